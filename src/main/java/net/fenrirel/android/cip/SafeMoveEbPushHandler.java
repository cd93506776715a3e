/*
 * Reads the push type through EbPushClient. When the intent has extras and the type is "ebpm", it
 * forwards the "msg" extra to UpdaterService as an ACTION_EB_PUSH_MESSAGE intent. The wake lock
 * from SafeMoveEbBroadcastReceiver is released afterwards.
 */
package net.fenrirel.android.cip;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.push.client.EbPushClient;

/**
 * EbPushHandler handles incoming EB push messages
 *
 *
 */
public class SafeMoveEbPushHandler extends IntentService {

    public SafeMoveEbPushHandler() {
        super("SafeMoveEbPushHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        String type = EbPushClient.getMessageType(intent);
        if (!data.isEmpty()) {
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "Message received with type " + type);
            }
            // Only "ebpm" messages are forwarded; other types are only logged and then dropped.
            if (type.equals("ebpm")) {
                Intent i = new Intent(getApplicationContext(), UpdaterService.class);
                i.setAction("net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE");
                i.putExtra("eb_msg_content", data.getString("msg"));
                SafeMoveUtils.startServiceSafely(getApplicationContext(), i, false);
            }
        }
        // Releases the wake lock taken by SafeMoveEbBroadcastReceiver, whether or not the message
        // was forwarded.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
