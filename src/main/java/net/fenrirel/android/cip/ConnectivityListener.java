/*
 * Turns system connectivity-change broadcasts into actions for UpdaterService and starts delayed
 * log uploads. Each CONNECTIVITY_ACTION is checked against the active network. When there is one,
 * the service gets a network-connected action, plus a Wi-Fi action when that network is connected
 * Wi-Fi, and LogUploader schedules delayed logs. When there is none, the service gets a
 * no-connection action.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.fenrirel.android.cip.audit.LogUploader;

// This BroadcastReceiver is listening changes in network connectivity.
public class ConnectivityListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Other actions delivered to this receiver are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "ConnectivityListener CONNECTIVITY_ACTION");

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network; a non-null value
            // sends the connected action even if isConnected is still false, for example while the
            // network is still connecting.
            if (ni != null) {

                Intent connectedIntent = new Intent(context, UpdaterService.class);
                connectedIntent.setAction("net.fenrirel.cip.NETWORK_CONNECTED");
                SafeMoveUtils.startServiceSafely(context, connectedIntent, false);

                // If Wi-Fi connected, notify UpdaterService
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (ni.isConnected()) {
                        if (DebugConfig.loggingEnabled)
                            Log.i("SafeMove", " Wi-Fi connected event");
                        // Wi-Fi connected event

                        Intent wifiIntent = new Intent(context, UpdaterService.class);
                        wifiIntent.setAction("net.fenrirel.cip.ACTION_WIFI_CONNECTED");
                        SafeMoveUtils.startServiceSafely(context, wifiIntent, false);
                    }
                }

                // Schedule delayed log uploads
                LogUploader.scheduleDelayedLogs(context);
            } else {
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "CONNECTIVITY_ACTION no connection!");
                Intent noConnectionIntent = new Intent(context, UpdaterService.class);
                noConnectionIntent.setAction("net.fenrirel.cip.ACTION_NO_CONNECTION");
                SafeMoveUtils.startServiceSafely(context, noConnectionIntent, false);
            }
        }
    }
}
