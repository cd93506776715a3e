/*
 * For each intent with a non-empty transaction id and status list, it starts an "install" error
 * report and adds one item per status, then sends the report. The wake lock is released whether or
 * not anything was sent.
 */
package net.fenrirel.android.cip;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.ArrayList;

/**
 *  Reports application install results as error reports.
 *
 */
public class SafeMoveAppInstallHandler extends IntentService {

    private static final String transIdExtra = "transId";
    private static final String installResultsExtra = "installResults";

    public SafeMoveAppInstallHandler() {
        super("SafeMoveAppInstallHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DebugConfig.loggingEnabled)
            Log.d("SafeMove", "SafeMoveAppInstallHandler.onHandleIntent()");

        String transaction_id = intent.getStringExtra(transIdExtra);
        ArrayList<String> installStatuses = intent.getStringArrayListExtra(installResultsExtra);

        // Both extras must be present and non-empty; otherwise no report is started.
        if ((transaction_id != null) && (installStatuses != null) && !transaction_id.isEmpty() && !installStatuses.isEmpty()) {
            ErrorReporter.startNewErrReport(getApplicationContext(), "install", transaction_id);
            for (String installStatus : installStatuses) {
                // Each status is "<name>:<code>"; for example, "my.app:-3" gives the name "my.app"
                // and the code -3.
                String[] parts = installStatus.split(":");
                ErrorReporter.putNewInstallErrorItem(getApplicationContext(), "install", Integer.parseInt(parts[1]), parts[0]);
            }
            ErrorReporter.sendErrorReport(getApplicationContext(), "install", "install");
        }
        // Runs on every path, so the wake lock taken for this intent is released even when no
        // report was sent.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
