/*
 * Turns Wi-Fi system broadcasts into UpdaterService start requests. Network state changes are only
 * logged, with the reason added when the network is neither connected nor connecting. The
 * disabling and unknown Wi-Fi states start the service with a disabled action, the enabling state
 * starts it with an enabled action, and scan results are forwarded under the same action name.
 * Other Wi-Fi states and actions start nothing.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * wifi event broadcast handler
 */
public class WifiStateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, final Intent intent) {

        final String action = intent.getAction();

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "WifiEvents onReceive");
        }

        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "WifiEvents network state changed");
            }
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (info.isConnectedOrConnecting() == false) {
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "WifiEvents network state changed reason:" + info.getReason());
                    }

                }
            }

        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            // -1 is the default when the extra is missing; no Wi-Fi state constant uses it, so it
            // marks an absent state.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "WifiEvents wifi state changed wifiState:" + wifiState);
            }

            if (wifiState != -1) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "WifiEvents wifi state changed wifiState:" + wifiState);
                }

                Intent i;
                // WIFI_STATE_DISABLED and WIFI_STATE_ENABLED have no case here, so those
                // broadcasts start nothing.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        i = new Intent(context, UpdaterService.class);
                        i.setAction("net.fenrirel.cip.ACTION_WIFI_DISABLED");
                        SafeMoveUtils.startServiceSafely(context, i, false);
                        break;

                    case WifiManager.WIFI_STATE_ENABLING:
                        i = new Intent(context, UpdaterService.class);
                        i.setAction("net.fenrirel.cip.ACTION_WIFI_ENABLED");
                        SafeMoveUtils.startServiceSafely(context, i, false);
                        break;
                }

            }

        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "WifiEvents scan result availabled");
            }

            Intent i = new Intent(context, UpdaterService.class);
            // The system action string is reused as the service action, so UpdaterService sees the
            // same name the receiver got.
            i.setAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            SafeMoveUtils.startServiceSafely(context, i, false);
        }
    }

}
