package com.welnovik.ebpush.ebpushservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * VPNConnectionListener checks for any existing or new VPN
 * connections. If the status of any VPN connection changes, the
 * onVpnNetworkChanged() function in the PushService is called.
 *
 */
public class VpnConnectionListener {
    // Tag for application logging
    private final static String TAG = "VPNConnectionListener";
    PushService pushService;
    private final ConnectivityManager connectivityManager;


    /**
     * The callback is registered here and stays registered until unregister is called. The
     * networkCallback field initializer runs before this constructor body, so the field is already
     * set at registration.
     */
    public VpnConnectionListener(PushService ps) {
        pushService = ps;

        connectivityManager = (ConnectivityManager) pushService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Build network listener to check for VPN
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
		// Requests carry NOT_VPN by default; without removing it the request could never match a
		// VPN network.
		builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    public void unregister() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    // Notified whenever a VPN network becomes available or is lost.
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

		// Both gaining and losing a VPN make the same call, so the service has to work out the
		// current VPN state itself.
		@Override
		public void onAvailable(Network   network) {
			Log.d(TAG, "VPN onAvailable()");
			pushService.onVpnNetworkChanged();
		}

		@Override
		public void onLost(Network   network) {
			Log.d(TAG, "VPN onLost()");
			pushService.onVpnNetworkChanged();
		}
	};
}
