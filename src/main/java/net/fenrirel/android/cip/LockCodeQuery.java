package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks the user to set a new lock code after MiniMdm found the current one insufficient or
 * expired. The policies are set on this user's (or work profile's) own DevicePolicyManager, so
 * ACTION_SET_NEW_PASSWORD is the matching screen. The static flag keeps MiniMdm from opening a
 * second query until this one has finished.
 */
public class LockCodeQuery extends Activity {
    /**
     * is the query or the lock code screen it opened currently active?
     */
    public static boolean passwordChangePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugConfig.loggingEnabled) { Log.i("SafeMove","LockCodeQuery.onCreate()"); }

        passwordChangePending = true;
        new AlertDialog.Builder(this)
                .setMessage(R.string.lock_code_query_message)
                .setCancelable(false)
                .setPositiveButton(R.string.lock_code_query_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 0);
                    }
                })
                .setNegativeButton(R.string.lock_code_query_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        passwordChangePending = false;
                        finish();
                    }
                })
                .show();
    }

    // the lock code screen has closed, whether or not a new code was set
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (DebugConfig.loggingEnabled) { Log.i("SafeMove","LockCodeQuery onActivityResult resultCode: " + result); }

        passwordChangePending = false;
        finish();
    }
}
