/*
 * Translates system and push-service broadcasts into actions on PushService. Network-up events
 * wake threads waiting on PushService.connectLock, and on Android 9 or later with mobile data they
 * also ask the service to reconnect. The connected broadcast wakes threads waiting on
 * PushService.deviceIdLock, such as queued SerialExecutor tasks. Shutdown calls shutdown, and
 * registration results cancel or schedule a refresh. Calls into the service are skipped when it
 * was constructed with null.
 */
package com.welnovik.ebpush.ebpushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

/**
 * Receives connectivity, connection, shutdown and registration broadcasts for the push service
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    private final static String tag = "PushBroadcastReceiver";

    public static final String connectivityChangeAction = ConnectivityManager.CONNECTIVITY_ACTION; // "android.net.conn.CONNECTIVITY_CHANGE"
    public static final String legacyConnectedAction = "com.welnovik.ebpush.action.CONNECTED";
    public static final String legacyDisconnectedAction = "com.welnovik.ebpush.action.DISCONNECTED";
    public static final String connectedAction = "com.bittium.push.action.CONNECTED";
    public static final String disconnectedAction = "com.bittium.push.action.DISCONNECTED";
    public static final String sslTimeoutAction = "com.bittium.push.action.SSL_TIMEOUT";
    public static final String registerSuccessAction = "com.bittium.push.action.REGISTER_SUCCESS";
    public static final String registerFailedAction = "com.bittium.push.action.REGISTER_FAILED";

    private PushService pushService;

    public PushBroadcastReceiver(PushService service) {
        this.pushService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(tag, "Received action " + action);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Only an active network in the CONNECTED state counts; a null NetworkInfo means no
            // active network and is ignored.
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {

                synchronized (PushService.connectLock) {
                    Log.d(tag, "NetworkInfo.State.CONNECTED, network type = " + ni.getType());
                    // notifyAll runs while holding connectLock, as Object.notifyAll requires, and
                    // the reconnect call below also runs under that lock.
                    PushService.connectLock.notifyAll();

                    // On Android 9 and later a mobile data connection requires a reconnect
                    if (pushService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN)) {
                        Log.d(tag, "Special mobile data case on Android 9, need to reconnect");
                        pushService.onVpnNetworkChanged();
                    }
                }

            }
        } else if (connectedAction.equals(action)) {
            synchronized (PushService.deviceIdLock) {
                // Holding deviceIdLock is required for notifyAll; every waiting thread wakes and
                // re-checks its own condition.
                PushService.deviceIdLock.notifyAll();
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            if (pushService != null) {
                pushService.shutdown();
            }
        } else if (registerSuccessAction.equals(action)) {
            // A successful registration cancels any pending refresh, while a failure below
            // schedules one.
            if (pushService != null)
                pushService.cancelPendingRefresh();
        }  else if (registerFailedAction.equals(action)) {
            if (pushService != null)
                pushService.scheduleRefresh();
        }
    }
}
