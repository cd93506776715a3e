/*
 * Reports client certificate information to an EmsDownloadReport listener, once at construction
 * and again as VPN status broadcasts arrive. The constructor builds one CertificateInfo, registers
 * the status receiver, then records the certificate unless the listener already has it active or
 * no options bundle was given. The receiver reuses that CertificateInfo and the lastVpnState
 * field.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import javax.security.cert.X509Certificate;

import net.fenrirel.android.cip.emsc.EmsDownloadReport;

public class EmsCertificateReporter {

    private Context context;
    private EmsDownloadReport listener;
    private CertificateInfo certificateInfo;
    /**
     * Starts below every state, so the first broadcast is recorded even when it has no state
     * extra.
     */
    private int lastVpnState = -1;

    public EmsCertificateReporter(Context context, EmsDownloadReport listener, X509Certificate[] clientCertNames, Bundle clientCertOptions) {
        certificateInfo = new CertificateInfo(context, clientCertNames);
        this.context = context;
        this.listener = listener;

        IntentFilter intentFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        // statusReceiver is declared below, but field initializers run before this constructor
        // body, so it is already set here; it stays registered even when the early return is
        // taken.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);

        if (listener.hasActiveCertificate(certificateInfo) || clientCertOptions == null) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "EMSCertificateReport certificates already reported");
            }
            return;
        }

        listener.recordCertificate(certificateInfo, clientCertOptions.getString("EXTRA_STATUS_TEXT"));
    }

    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || listener == null) return;
            // Only increasing states are recorded, and a missing state extra reads as 0. Reaching
            // state 2 or above unregisters the receiver.
            if (intent.getIntExtra("EXTRA_VPN_STATE", 0) > lastVpnState) {
                // Example: states 0, 1, 1, 3 record three times, for 0, 1 and 3, and the 3
                // unregisters the receiver.
                listener.recordCertificate(certificateInfo, intent.getStringExtra("EXTRA_STATUS_TEXT"));
                lastVpnState = intent.getIntExtra("EXTRA_VPN_STATE", 0);
            }

            if (lastVpnState >= 2) {
                LocalBroadcastManager.getInstance(EmsCertificateReporter.this.context).unregisterReceiver(statusReceiver);
            }
        }
    };
}
