/*
 * Exposes the IVpnApiService binder interface to bound clients and forwards both of its calls,
 * tagged with the caller's uid, to a VpnApiReceiver that lives from onCreate until onDestroy stops
 * it.
 */
package net.fenrirel.android.cip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VpnApiService extends Service {
    private VpnApiReceiver vpnController = null;

    private final IVpnApiService.Stub binder = new IVpnApiService.Stub() {
        @Override
        public void registerCallBack(IVpnCallBack cb) {
            // Binder.getCallingUid is read inside the incoming binder call, where it names the
            // remote caller.
            int uid = Binder.getCallingUid();

            vpnController.registerCallback(uid, cb);
        }

        @Override
        public void sendIntent(Intent intent) {
            vpnController.queueIntent(Binder.getCallingUid(), intent);
        }
    };

    public VpnApiService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        vpnController = new VpnApiReceiver(getApplicationContext());
    }

    public void onDestroy() {
        vpnController.stop();

        super.onDestroy();
    }
}
