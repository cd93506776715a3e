/*
 * Posts an ongoing notification as soon as an instance is constructed, asking the user to grant
 * permissions in this app's system details settings. Tapping it opens that settings screen with
 * the app's main activity behind it in the back stack. The same id 1005 is used to post and to
 * cancel. So a second construction replaces the notification instead of adding another, and
 * cancelNotification removes only this one.
 */
package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class PermissionNotifier
{
    private Context context;

    public PermissionNotifier(Context _context)
    {
        context = _context;

        // The notification is posted on the channel with this id; on Android 8 and later that
        // channel must exist for it to appear.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, "safemovegeneric");
        builder.setContentTitle(context.getResources().getText(R.string.permissions_settings_notification_title));
        builder.setContentText(context.getResources().getText(R.string.permissions_settings_notification_text));
        builder.setColor(context.getColor(R.color.BittiumIceBlue));
        builder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        // Ongoing and not auto-cancelled, so neither a swipe nor a tap dismisses it; it stays
        // until cancelNotification runs.
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        // Big text style shows the whole body text when the notification is expanded instead of
        // cutting it to one line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(context.getResources().getText(R.string.permissions_settings_notification_text));

        builder.setStyle(style);

        Intent resultIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        resultIntent.setData(uri);

        // Create the TaskStackBuilder and add the intents, which inflate the back stack
        androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(new Intent(context, SafeMove.class));
        stackBuilder.addNextIntent(resultIntent);
 
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(1005, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1005, builder.build());
    }

    public void cancelNotification()
    {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1005);
    }
}
