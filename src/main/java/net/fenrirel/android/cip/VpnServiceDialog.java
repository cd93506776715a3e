/*
 * Gets the user's consent for this app's VPN through VpnService.prepare and starts
 * SafeMoveVpnService with VPN_START once consent exists. The static questionAsked flag stops a
 * second instance from asking while one dialog is open. onActivityResult clears the flag,
 * broadcasts the result code and finishes. onStop waits for the device to be unlocked before
 * retrying a question left unanswered.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

public class VpnServiceDialog extends Activity {
    /**
     * is the question dialog currently active?
     */
    public static boolean questionAsked = false;

    /**
     * when was the question asked?
     */
    private static long requestTime = 0;

    // here we get the result of the VpnService.prepare call
    @Override
    protected void onActivityResult(int request, int result,
                                    Intent data) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove","VpnServiceDialog onActivityResult requestCode: " + request + " resultCode: " + result + " time: " + (System.currentTimeMillis() - requestTime));
        }
        if (result == Activity.RESULT_OK) {
            Intent serviceIntent = new Intent(this, SafeMoveVpnService.class);
            serviceIntent.setAction("net.fenrirel.cip.VPN_START");
            SafeMoveUtils.startServiceSafely(getApplicationContext(), serviceIntent, true);
        }
        else {
            // A refusal that arrives 500 ms or more after the request is taken as the user's
            // decision. A faster one, such as at 120 ms, counts as a dialog that closed by itself,
            // so prepare is asked again: the request is retried, or the VPN is started if consent
            // now exists.
            if (System.currentTimeMillis() - requestTime >= 500) {
                // some time has passed, so the user declined the request
                SafeMoveVpnService.onPermissionRequired();
            }
            else {
                // the dialog closed right away
                if (VpnService.prepare(getApplicationContext()) != null) {
                    SafeMoveVpnService.retryPermissionRequest();
                }
                else {
                    Intent serviceIntent = new Intent(this, SafeMoveVpnService.class);
                    serviceIntent.setAction("net.fenrirel.cip.VPN_START");
                    SafeMoveUtils.startServiceSafely(getApplicationContext(), serviceIntent, true);
                }
            }
        }

        // inform interested receivers
        Intent resultIntent = new Intent();
        resultIntent.setAction("net.fenrirel.cip.ACTION_VPN_PERMISSION_RESULT");
        resultIntent.putExtra("EXTRA_VPN_PERMISSION_RESULT_CODE", result);
        // Sent as a broadcast for every outcome with the raw result code, such as RESULT_OK (-1)
        // or RESULT_CANCELED (0), before the flag is cleared and the activity finishes.
        getApplicationContext().sendBroadcast(resultIntent);

        questionAsked = false;
        finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugConfig.loggingEnabled) { Log.i("SafeMove","VpnServiceDialog.onCreate()"); }

        // prepare returns null when consent already exists, and then the service starts at once.
        // That branch does not finish here; onStop finishes the activity later because
        // questionAsked is false.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (questionAsked) {
            if (DebugConfig.loggingEnabled) { Log.i("SafeMove","VpnServiceDialog.onCreate() question already being asked in another instance, closing this instance..."); }
            finish();
        }
        else if (intent != null) {
            questionAsked = true;
            requestTime = System.currentTimeMillis();

            startActivityForResult(intent, 0);
        }
        else {
            Intent serviceIntent = new Intent(this, SafeMoveVpnService.class);
            serviceIntent.setAction("net.fenrirel.cip.VPN_START");
            SafeMoveUtils.startServiceSafely(getApplicationContext(), serviceIntent, true);
        }
    }

    @Override
    protected void onStop() {
        if (DebugConfig.loggingEnabled) { Log.i("SafeMove","VpnServiceDialog.onStop() mQuestionAsked = " + questionAsked); }

        // The question is still open when the activity stops, for instance when the screen locks.
        // A receiver on the application context waits for ACTION_USER_PRESENT, unregisters itself
        // on the first one, and retries the request if no result has cleared the flag in the
        // meantime.
        if (questionAsked) {
            // we want to wait until the user unlocks the device
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DebugConfig.loggingEnabled) { Log.i("SafeMove","VpnServiceDialog ACTION_USER_PRESENT " + intent.getAction()); }

                    VpnServiceDialog.this.getApplicationContext().unregisterReceiver(this);

                    if (questionAsked) {
                        SafeMoveVpnService.retryPermissionRequest();
                    }

                    questionAsked = false;
                    VpnServiceDialog.this.finish();
                }
            };
            getApplicationContext().registerReceiver(recv, filter);
        }
        else {
            finish();
        }

        super.onStop();
    }
}
