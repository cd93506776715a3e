/*
 * Runs one configuration import from the intent's URI: after an optional confirmation it hands the
 * URI and a copy of the extras to a ConfigImporter, then follows its StatusListener callbacks.
 * Those callbacks come on the importer's thread, so each one posts its UI work with runOnUiThread.
 * A password query opens PasswordDialog, whose callback answers with importer.setPassword or ends
 * the import with importer.stop.
 */
package net.fenrirel.android.cip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Imports the .safemove file named by the VIEW intent's data with ConfigImporter, showing the
 * progress. Extras: "bundle_key_safemove_config_password" (password of the .p12 in the file),
 * "com.birdstep.android.deleteFile" (delete the file after a successful import) and
 * "skip_import_queries" (import without asking the user first). A password the file needs and
 * the extras lack is asked with PasswordDialog. The result is RESULT_OK after a successful
 * import, RESULT_CANCELED otherwise.
 */
public class ImportExternalConfig extends AppCompatActivity implements StatusListener {
    /**
     * Null until startImport; the password callback uses it only after the importer has asked for
     * a password, so it is set by then.
     */
    private ConfigImporter importer = null;
    private TextView statusText;
    /**
     * Number of wrong passwords so far, copied from onPasswordNeeded; 0 means the first query.
     */
    private int wrongPasswordCount = 0;

    /**
     * Answers the importer's password queries.
     */
    private PasswordCallback passwordCallback = new PasswordCallback() {
        @Override
        public void onPasswordEntered(String password) {
            importer.setPassword(password);
        }

        @Override
        public String getErrorMessage() {
            // For example, count 0 shows the plain password title, while count 2, after two
            // failures, shows the wrong-password text.
            return getString(wrongPasswordCount > 0 ? R.string.zipWrongPassword : R.string.config_password_title);
        }

        @Override
        public int getMinLength() {
            return 1;
        }

        @Override
        public void onCancelled() {
            // The importer is stopped before finishing, as StatusListener requires when no
            // password is given.
            importer.stop();
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_external_config);
        statusText = findViewById(R.id.import_status_text);
        // Set first so every early exit (a missing URI, Cancel or back) reports RESULT_CANCELED;
        // only onImportFinished can change it.
        setResult(RESULT_CANCELED);

        final Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        if (getIntent().getBooleanExtra("skip_import_queries", false)) {
            startImport(uri);
        } else {
            // Not cancelable, so the user must pick a button; Cancel finishes with the result
            // already set to cancelled.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.config_import_query, uri.getLastPathSegment()))
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startImport(uri);
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void startImport(Uri uri) {
        statusText.setText(R.string.config_import_in_progress);
        // Copied so the added flag stays out of the intent's own extras, while the password and
        // delete extras still pass through to the importer.
        Bundle options = (getIntent().getExtras() != null) ? new Bundle(getIntent().getExtras()) : new Bundle();
        // UpdaterService then checks the lock code against the new policy.
        options.putBoolean("EXTRA_IMPORT_CONF_UI", true);
        importer = new ConfigImporter(getApplicationContext(), uri, options, this);
    }

    @Override
    public void onPasswordNeeded(int count) {
        // Stored before posting so getErrorMessage, called later on the UI thread, sees this
        // query's count.
        wrongPasswordCount = count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PasswordDialog().showPasswordDialog(passwordCallback, ImportExternalConfig.this);
            }
        });
    }

    @Override
    public void onFileReady(final File file) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(getString(R.string.config_import_certificate, file.getName()));
            }
        });
    }

    @Override
    public void onImportFinished(final boolean isSuccessful, final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
                // The result is set before finish so it reaches the caller.
                setResult(isSuccessful ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }
}
