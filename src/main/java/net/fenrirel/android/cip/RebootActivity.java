/*
 * Builds a single AlertDialog in onCreate whose message and buttons depend on the REBOOT
 * permission. With the permission, Yes reboots through PowerManager and No closes. Without it, one
 * OK button closes. Cancelling closes in both cases. The created dialog is kept in a field so the
 * listeners can dismiss it before finishing the activity.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

/**
 * This Activity shows a dialog that reboots the device when the reboot
 * permission is granted and asks the user to restart it if not.
 */

public class RebootActivity extends Activity {

    /**
     * Assigned in onCreate before the dialog is shown, so it is set whenever a listener runs.
     */
    private AlertDialog dialog = null;

    /**
     * Check if reboot is permitted.
     *
     * @return true if reboot is allowed
     */
    private boolean hasRebootPermission() {
        Context context = this.getApplicationContext();
        // Checks the app's own process; the result is PERMISSION_GRANTED only if the app holds the
        // system reboot permission.
        int permissionCheck = context.checkCallingOrSelfPermission("android.permission.REBOOT");
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * At creation shows the dialog prompt requesting for reboot.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "RebootActivity onCreate");
        }

        //create dialog before shown
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // with title
        alert.setTitle(Html.fromHtml("<font color='" + SafeMoveUtils.toColorHex(getResources().getColor(R.color.BittiumIceBlue)) + "'>" + getResources().getString(R.string.app_name) + "</font>"));

        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Declared final so the anonymous listeners below can read the same decision that chose
        // the message.
        final boolean rebootPermission = hasRebootPermission();

        // with message
        alert.setMessage(getString(rebootPermission ? R.string.restart_device_firewall : R.string.restart_device_firewall_please));

        // Back or an outside tap cancels the dialog and closes the activity, the same as No.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RebootActivity.this.dialog.dismiss();
                RebootActivity.this.finish();
            }
        });

        //button
        if (rebootPermission) {
            // A No button is added only when rebooting is possible; otherwise OK is the only
            // button.
            alert.setNegativeButton(this.getApplicationContext().getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RebootActivity.this.dialog.dismiss();
                    RebootActivity.this.finish();
                }
            });
        }

        // yes/no button
        alert.setPositiveButton(this.getApplicationContext().getString(rebootPermission ? R.string.alert_dialog_yes : R.string.ts_ok_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (rebootPermission) {
                    PowerManager pw = (PowerManager) RebootActivity.this.getApplicationContext().getSystemService(POWER_SERVICE);
                    if (pw != null) {
                        // "Enable VPN" is passed as the reboot reason; after a successful reboot
                        // the device restarts, so the activity is not finished here.
                        pw.reboot("Enable VPN");
                    } else {
                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "RebootActivity reboot failed");
                        }
                    }
                } else {
                    // Without the permission, OK only closes, leaving the user to restart the
                    // device by hand.
                    RebootActivity.this.dialog.dismiss();
                    RebootActivity.this.finish();
                }
            }
        });


        dialog = alert.create();
        dialog.show();

        //clear activity title
        this.setTitle("");
        return;
    }
}
