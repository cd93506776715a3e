/*
 * Reacts only to ACTION_MY_PACKAGE_REPLACED, which the system sends to this app after it is
 * updated: it records the in-app disclosure as already shown and forwards the event to
 * UpdaterService as ACTION_APP_UPGRADED.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "SafeMove";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "UpgradeReceiver.onReceive()");
        }

        // A null context, intent or action ends the call quietly, and any other action also falls
        // through without effect.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();

        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "UpgradeReceiver action: " + action);
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // mark the prominent in-app disclosure as already shown
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("prominent_in_app_disclosure_screen_shown", true);
            // apply writes the flag asynchronously, so the service is started without waiting for
            // the write to reach disk.
            editor.apply();

            // let UpdaterService handle the upgrade
            Intent i = new Intent(context, UpdaterService.class);
            i.setAction("net.fenrirel.cip.ACTION_APP_UPGRADED");
            SafeMoveUtils.startServiceSafely(context, i, false);
        }
    }

}
