/*
 * Redirects each received intent to SafeMoveEbPushHandler in this package and starts it with a
 * wake lock. The wake lock is held until the handler calls completeWakefulIntent.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * EbBroadcastReceiver forwards incoming EB push messages to SafeMoveEbPushHandler
 *
 *
 */
public class SafeMoveEbBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), SafeMoveEbPushHandler.class.getName());
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(component));
        // Sets RESULT_OK as the result code for the broadcast.
        setResultCode(Activity.RESULT_OK);
        return;
    }
}
