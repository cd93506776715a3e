/*
 * Forwards a return-logs broadcast to UpdaterService as ACTION_LOGS_RECEIVED, carrying the
 * broadcast's data URI. It does so only when the action matches, the "request_logs_from_packages"
 * setting is non-empty and the intent has a URI. Any other broadcast is ignored.
 */
package net.fenrirel.android.cip.audit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;

public class LogsReturnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent==null||intent.getAction()==null || !intent.getAction().equals("net.fenrirel.cip.action.ACTION_RETURN_LOGS"))
            return;

        String packages = ConfigStore.getInstance(context).getString("request_logs_from_packages","");

        if(packages.isEmpty())
            return;

        Uri uri = intent.getData();
        if(uri==null)
            return;

        Intent serviceIntent = new Intent(context, UpdaterService.class);
        serviceIntent.setAction("net.fenrirel.cip.ACTION_LOGS_RECEIVED");
        serviceIntent.setData(uri);

        SafeMoveUtils.startServiceSafely(context, serviceIntent, false);

    }
}
