/*
 * Broadcast receiver that ignores the intent's contents and calls the ReloadCallback given at
 * construction for every broadcast it gets.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    ReloadCallback callback = null;

    CallbackReceiver(ReloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onReloadRequested();
    }

}
