/*
 * Screen where the user types a message and sends logs through the log collector held by
 * UpdaterService. A send shows a progress dialog, and onComplete, called back by the collector,
 * clears sendPending and closes the screen. onStop dismisses the dialog, but sendPending stays
 * set, so onStart shows a new dialog while the upload is still outstanding.
 */
package net.fenrirel.android.cip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.fenrirel.android.cip.audit.LogCollector;
import net.fenrirel.android.cip.audit.SendCallback;

public class BugReportActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, SendCallback {

    private Button sendButton = null;
    private EditText messageInput = null;
    private ProgressDialog progressDialog = null;
    private boolean sendPending = false;

    /**
     * Called by the log collector when sending finishes.
     */
    @Override
    public void onComplete() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "BugReportActivity logsSent");
        }

        sendPending = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        // The message field is registered with the same listener, so taps on it reach here and are
        // ignored.
        if (v != findViewById(R.id.buttonSendLogz)) {
            return;
        }

        // A non-null dialog means a send is already showing progress, so repeated taps do nothing.
        if (progressDialog != null) {
            return;
        }

        LogCollector logger = UpdaterService.logCollector;
        // With no collector yet, the service is started and the user is told the logs could not be
        // sent; nothing is queued, so the user must tap again.
        if (logger == null) {
            Intent i = new Intent(this, UpdaterService.class);
            SafeMoveUtils.startServiceSafely(getApplicationContext(), i, true);
            Toast.makeText(this, R.string.vpnCouldNotSendLogs, Toast.LENGTH_SHORT).show();
            return;
        }

        Editable text = messageInput.getEditableText();
        // Passing this activity as the callback makes onComplete run when the send ends.
        logger.sendLogs(text.toString(), this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.show();
        sendPending = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "BugReportActivity onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bugreport);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        sendButton = (Button) findViewById(R.id.buttonSendLogz);
        sendButton.setOnClickListener(this);
        messageInput = (EditText) findViewById(R.id.EditText02);
        messageInput.setOnClickListener(this);
        ((Button) findViewById(R.id.buttonCollectLogz)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textView3)).setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "BugReportActivity onStart");
        }
        // Restores the progress dialog when the screen returns while a send is still pending.
        if (sendPending && progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.show();
        }
    }

    @Override
    public void onStop() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "BugReportActivity onStop");
        }
        // The dialog is dropped here; sendPending alone records the outstanding send.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }
}
