/*
 * Tracks whether a push connection is up by listening for connected, disconnected and SSL-timeout
 * broadcasts, and re-announces that state over LocalBroadcastManager. onReceive updates the
 * connected flag, stamps the time of the change in default SharedPreferences, asks for a VPN
 * restart on an SSL timeout, and then broadcasts the current state. Any local
 * ACTION_PUSH_STATUS_QUERY reaches queryReceiver, registered in the constructor, which sends the
 * same state broadcast on request.
 */
package net.fenrirel.android.cip;

import static net.fenrirel.android.cip.SafeMoveConstants.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A class to handle push connection state change messages.
 */
public class PushConnectionMonitor extends BroadcastReceiver {

    /**
     * Starts false, so until a connected action arrives every query is answered with the
     * disconnected action.
     */
    private boolean connected;
    private Context context;

    BroadcastReceiver queryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugConfig.loggingEnabled) {
                Log.i(SAFEMOVE_TAG, "query push status");
            }
            broadcastConnectionState();
        }
    };

    PushConnectionMonitor(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ACTION_PUSH_STATUS_QUERY);
        // From here on, every local ACTION_PUSH_STATUS_QUERY makes this instance resend its state.
        LocalBroadcastManager.getInstance(context).registerReceiver(queryReceiver, filter);
    };

    public boolean broadcastConnectionState() {
        // When context is null nothing is sent, but the current flag is still returned to the
        // caller.
        if (context != null) {
            Intent statusIntent;
            if (connected) {
                statusIntent = new Intent(BITTIUM_CONNECTED_ACTION);
            } else {
                statusIntent = new Intent(BITTIUM_DISCONNECTED_ACTION);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
        }
        return connected;
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Keeps the newest Context so that later query answers are sent through it.
        this.context = context;
        if (DebugConfig.loggingEnabled) {
            Log.i(SAFEMOVE_TAG, "PushConnectionMonitor received action: " + action);
        }
        SharedPreferences.Editor preferenceEditor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (action.equals(BITTIUM_CONNECTED_ACTION)) {
            connected = true;
            preferenceEditor.putLong(SP_PUSH_CONNECTED_TS_KEY, System.currentTimeMillis());
        } else if (action.equals(BITTIUM_DISCONNECTED_ACTION)) {
            connected = false;
            preferenceEditor.putLong(SP_PUSH_DISCONNECTED_TS_KEY, System.currentTimeMillis());
        } else if (action.equals(BITTIUM_SSL_TIMEOUT_ACTION)) {
            // Restart VPN in order to attempt a reconnection
            Intent vpnIntent = new Intent(ACTION_VPN_RESTART);
            LocalBroadcastManager.getInstance(context).sendBroadcast(vpnIntent);
        }
        // commit() writes synchronously and runs for every action, even the SSL timeout, where
        // nothing was put.
        preferenceEditor.commit();
        // Runs after any action, recognised or not, so listeners always get the last known state
        // again.
        broadcastConnectionState();
    }
}
