/*
 * Posts an ongoing battery-optimization notification as soon as the object is built, and dismiss()
 * removes it again. The constructor reads the title, text, color and icon from resources and picks
 * the tap target from a permission check. It then wraps that target in a back stack and calls
 * notify. The notification id is kept so that dismiss() can cancel that same notification.
 */
package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class BatteryOptimizationNotifier {
    private Context context;
    private int notificationId;
    private NotificationManager notificationManager;
    private androidx.core.app.NotificationCompat.Builder builder;

    public BatteryOptimizationNotifier(Context context) {

        this.context = context;

        // One id serves as the notify id, the cancel id and the PendingIntent request code, so a
        // second instance replaces the notification instead of adding another.
        this.notificationId = 1002;

        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new androidx.core.app.NotificationCompat.Builder(this.context, "safemovegeneric");
        builder.setContentTitle(this.context.getResources().getText(R.string.battery_settings_notification_title));
        builder.setContentText(this.context.getResources().getText(R.string.battery_settings_notification_text));
        builder.setColor(this.context.getColor(R.color.BittiumIceBlue));
        builder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        builder.setAutoCancel(false);
        // Ongoing with auto-cancel off means neither swiping nor tapping removes it; dismiss() is
        // the code path that clears it.
        builder.setOngoing(true);
        builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(this.context.getResources().getText(R.string.battery_settings_notification_text)));

        Intent resultIntent;
        // With this permission the per-app request dialog can be opened for a "package:" URI;
        // without it, only the general settings list is used.
        if (PermissionUtil.isPermissionGranted(context, android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
        {
            resultIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            resultIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        else {
            resultIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }

        androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(this.context);
        // Parents declared for SafeMove go under the settings screen, so pressing back from
        // settings returns into the app.
        stackBuilder.addParentStack(SafeMove.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code;
        // FLAG_IMMUTABLE stops its receiver from changing the intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(this.notificationId, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        notificationManager.notify(this.notificationId, builder.build());
    }

    public void dismiss() {
        notificationManager.cancel(this.notificationId);
    }
}
