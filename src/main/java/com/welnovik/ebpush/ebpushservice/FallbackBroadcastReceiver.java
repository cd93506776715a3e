/*
 * Gives an ordered broadcast a second route: when no earlier receiver set the result code to
 * RESULT_OK, it resends the same intent under the action and permission fixed at construction.
 */
package com.welnovik.ebpush.ebpushservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FallbackBroadcastReceiver extends BroadcastReceiver {
    private final String action;
    private final String permission;

    public FallbackBroadcastReceiver(String action, String permission) {
        this.action = action;
        this.permission = permission;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() == Activity.RESULT_OK) {
            // Already handled
            return;
        }

        Log.d("PushFramework", "Trying different intent");
        // The received intent itself is changed and resent, so its extras carry over and only the
        // action differs.
        intent.setAction(action);
        context.sendOrderedBroadcast(intent, permission);
    }
}
