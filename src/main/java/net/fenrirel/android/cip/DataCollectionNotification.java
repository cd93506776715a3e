package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

/**
 * Posts the notification as soon as it is constructed, and cancel() removes it. The fixed id 1008
 * is used for notify, cancel and the PendingIntent request code.
 */
public class DataCollectionNotification {
    private int m_NotificationId;
    private NotificationCompat.Builder m_Builder;
    private Context m_Context;
    private NotificationManager m_NotificaionManager;

    public DataCollectionNotification(Context context) {
        m_Context = context;
        m_NotificationId = 1008;
        m_NotificaionManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later the channel "safemovegeneric" must already exist, or the
        // notification is not shown.
        m_Builder = new NotificationCompat.Builder(m_Context, "safemovegeneric");
        m_Builder.c(m_Context.getResources().getText(R.string.data_collection_notification_title));
        m_Builder.b(m_Context.getResources().getText(R.string.data_collection_notification_text));
        m_Builder.b(m_Context.getColor(R.color.BittiumIceBlue));
        m_Builder.g(R.drawable.ic_safemove_icon_android_white);
        m_Builder.a(true);
        m_Builder.e(true);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                .a(m_Context.getResources().getText(R.string.data_collection_notification_text));

        m_Builder.setStyle(bigText);

        // build pending intent
        Intent resultIntent = new Intent(m_Context, SettingsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.a(m_Context);
        // Add the intent, which inflates the back stack
        stackBuilder.addParentStack(SafeMove.class);
        stackBuilder.a(resultIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(m_NotificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m_Builder.a(resultPendingIntent);

        m_NotificaionManager.notify(m_NotificationId, m_Builder.a());

    }

    public void cancel() {
        m_NotificaionManager.cancel(m_NotificationId);
    }
}
