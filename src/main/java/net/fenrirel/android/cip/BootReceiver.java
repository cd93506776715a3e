/*
 * Forwards each received broadcast's action, including a null one, to UpdaterService as the
 * BOOT_RECEIVER_ACTION extra of an ACTION_BOOTRECEIVER intent. On BOOT_COMPLETED it also starts
 * PushService.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welnovik.ebpush.ebpushservice.PushService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "BootReceiver action: " + action);
        }
        // hand the received action over to the updater service
        Intent i = new Intent(context, UpdaterService.class);
        i.setAction("ACTION_BOOTRECEIVER");
        i.putExtra("BOOT_RECEIVER_ACTION", action);
        SafeMoveUtils.startServiceSafely(context, i, false);
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "onReceive'd");
        }
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            Intent pushIntent = new Intent(context, PushService.class);

            // Below API 26 PushService is always started; from API 26 on it is started only when a
            // config XML is present.
            if (Build.VERSION.SDK_INT < 26 || SafeMoveUtils.hasConfigXml(context)) {
                context.startService(pushIntent);
            }
        }
    }
}
