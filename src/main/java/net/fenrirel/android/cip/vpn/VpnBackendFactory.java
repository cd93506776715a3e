/*
 * Chooses the NGN backend when ngn.toml, or the existing file of the current "ngn" element, is in
 * the files directory; otherwise the cip_fdpm backend. Both are singletons, so the first instance
 * of each kind is reused.
 */
package net.fenrirel.android.cip.vpn;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import net.fenrirel.android.cip.ConfigManager;

class VpnBackendFactory {
    static public VpnBackend createBackend(Context context, VpnEventHandler host, Handler handler) {
        boolean ngnConfigExists = new File(context.getFilesDir()+"/ngn.toml").exists();

        if (ngnConfigExists) {
            return NgnVpnBackend.getInstance(context, host, handler);
        } else {
            String currentFileName = ConfigManager.getInstance(context).getCurrentElementFile("ngn");
            if (!currentFileName.isEmpty()) {
                // Same lookup that NgnConfig uses, so the chosen backend finds a config file to
                // read.
                File localFile = new File(context.getFilesDir() + "/" + currentFileName);
                if (localFile.exists()) {
                    return NgnVpnBackend.getInstance(context, host, handler);
                }
            }
            return net.fenrirel.android.cip.vpn.SafeMoveFdpm.getInstance(context, host, handler);
        }
    }
}
