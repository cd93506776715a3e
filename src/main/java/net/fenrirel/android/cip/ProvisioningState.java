package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import net.fenrirel.android.cip.config.ConfigStore;

/**
 * Tells whether the MDM (push) or the VPN client certificate needs re-enrollment. A certificate
 * needs it once it is within the configured number of days of its end of validity:
 * "mdm_re_enroll_start_d" for the MDM certificate ("PushCertificate") and "vpn_re_enroll_start_d"
 * for the VPN certificate ("SafeMoveVPN"), both in the Android key store. A missing certificate
 * needs none, since re-enrollment authenticates with the current one. The state is read again by
 * refreshState only.
 */
public class ProvisioningState {
    private Context context;
    private boolean mdmProvisioningNeeded = false;
    private boolean vpnProvisioningNeeded = false;

    /**
     * Both states start false until the first refreshState.
     */
    public ProvisioningState(Context context) {
        this.context = context;
    }

    public void refreshState() {
        ConfigStore config = ConfigStore.getInstance(context);
        mdmProvisioningNeeded = isRenewalDue(KeyManager.CERT_ALIAS, config.getInt("mdm_re_enroll_start_d", 0));
        vpnProvisioningNeeded = isRenewalDue("SafeMoveVPN", config.getInt("vpn_re_enroll_start_d", 0));
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ProvisioningState MDM: " + mdmProvisioningNeeded + ", VPN: " + vpnProvisioningNeeded);
        }
    }

    public boolean isMdmProvisioningNeeded() {
        return mdmProvisioningNeeded;
    }

    public boolean isVpnProvisioningNeeded() {
        return vpnProvisioningNeeded;
    }

    private boolean isRenewalDue(String alias, int startDays) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            return certificate != null
                    && System.currentTimeMillis() + startDays * 86400000L >= certificate.getNotAfter().getTime();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "ProvisioningState could not read " + alias + ": ", e);
            }
            return false;
        }
    }
}
