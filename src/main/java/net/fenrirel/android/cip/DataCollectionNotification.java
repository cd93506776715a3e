/*
 * Posts one notification as soon as it is constructed, and cancel() removes it again under the
 * same fixed id. Tapping the notification opens SettingsActivity. The back stack is built from the
 * parent activities of SafeMove, so pressing back leads through them.
 */
package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class DataCollectionNotification {
    /**
     * The same id is used to post and cancel the notification, and as the request code of the
     * pending intent. Posting again with this id replaces the shown notification instead of adding
     * a second one.
     */
    private int m_NotificationId;
    private NotificationCompat.Builder m_Builder;
    private Context m_Context;
    private NotificationManager m_NotificaionManager;

    public DataCollectionNotification(Context context) {
        m_Context = context;
        m_NotificationId = 1008;
        m_NotificaionManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);

        m_Builder = new NotificationCompat.Builder(m_Context, "safemovegeneric");
        m_Builder.setContentTitle(m_Context.getResources().getText(R.string.data_collection_notification_title));
        m_Builder.setContentText(m_Context.getResources().getText(R.string.data_collection_notification_text));
        m_Builder.setColor(m_Context.getColor(R.color.BittiumIceBlue));
        m_Builder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        m_Builder.setAutoCancel(true);
        m_Builder.setOngoing(true);

        // The expanded view repeats the same text as the collapsed content, so long text is shown
        // in full and not cut off.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                .bigText(m_Context.getResources().getText(R.string.data_collection_notification_text));

        m_Builder.setStyle(bigText);

        // build pending intent
        Intent resultIntent = new Intent(m_Context, SettingsActivity.class);
        // addParentStack adds the parent activities declared in the manifest for the given class,
        // ahead of the settings intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(m_Context);
        // Add the intent, which inflates the back stack
        stackBuilder.addParentStack(SafeMove.class);
        stackBuilder.addNextIntent(resultIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(m_NotificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m_Builder.setContentIntent(resultPendingIntent);

        // Posting happens in the constructor, so creating the object is enough to show the
        // notification.
        m_NotificaionManager.notify(m_NotificationId, m_Builder.build());

    }

    public void cancel() {
        m_NotificaionManager.cancel(m_NotificationId);
    }
}
