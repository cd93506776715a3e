/*
 * Opens the system KeyChain alias picker with the alias stored in "used-cert" preselected. alias
 * receives the choice, stops the VPN service if the alias changed, saves it, and finishes the
 * activity. A cancelled pick leaves the preference unchanged.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

@SuppressWarnings("deprecation")
public class SafeMoveCertificate extends Activity implements KeyChainAliasCallback {

    SharedPreferences prefs = null;
    AlertDialog dialog = null;

    /*
     * (non-Javadoc)
     *
     * @see
     * android.security.KeyChainAliasCallback#alias(java.lang.String)
     */
    @Override
    public void alias(String p_alias) {
        final SharedPreferences.Editor l_edit = prefs.edit();
        // KeyChain delivers null when the user cancels or no key is chosen, and then nothing is
        // stored.
        if (p_alias != null) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", " Selected Cert " + p_alias);
            }

            // With nothing stored yet, "" never equals a real alias, so the first selection also
            // sends the VPN stop request.
            if (!prefs.getString("used-cert", "").equals(p_alias)) {
                // Certificate changed, stop VPN
                Intent intent = new Intent(this.getApplicationContext(), SafeMoveVpnService.class);
                intent.setAction("net.fenrirel.cip.VPN_STOP");
                SafeMoveUtils.startServiceSafely(this.getApplicationContext(), intent, false);
            }
            l_edit.putString("used-cert", p_alias);
            // commit writes synchronously, so the new alias is saved before the activity finishes.
            l_edit.commit();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Null key types, issuers and host, with port 0, put no filter on the offered keys.
        KeyChain.choosePrivateKeyAlias(this, this, null, null, null, 0, prefs.getString("used-cert", null));
    }
}
