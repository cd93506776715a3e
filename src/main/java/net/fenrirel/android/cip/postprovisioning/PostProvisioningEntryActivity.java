/*
 * Runs post-provisioning from a scanned QR code: onCreate reads the caller's options and starts
 * the scanner, and the result comes back in onActivityResult. If the caller asked for the QR code,
 * its raw contents are returned as the activity result. Otherwise the QR JSON yields an encrypted
 * bundle string, which is Base64-decoded, split into a 16-byte IV and ciphertext, and decrypted
 * with the key from onCreate into JSON with an access code, configuration file and server URL.
 * ConfigurationDownloader fetches that file and reports back through the listener callbacks. On
 * success the file is handed to ImportExternalConfig; on failure the reason is shown next to an OK
 * button. The password, file name and bundle survive activity recreation through saved state.
 */
package net.fenrirel.android.cip.postprovisioning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Arrays;

import net.fenrirel.android.cip.ImportExternalConfig;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloadListener;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloader;

import org.json.JSONObject;

/**
 * Starts the QR code scanner. A scanned provisioning QR code is decrypted and the SafeMove
 * configuration it points to is downloaded and imported; if the caller requested the QR code,
 * its contents are returned instead.
 *
 */


public class PostProvisioningEntryActivity extends PortraitActivity implements ConfigurationDownloadListener {

    /* Request code for QR scanning */
    private static final int QR_SCAN_REQUEST = 0xC0DE;

    /**
     * Read from the container_qr_code_request extra; when true, the scanned contents are returned
     * to the caller and no configuration is downloaded.
     */
    private boolean qrRequested = false;
    private Button okButton = null;
    private final Object lock = new Object();
    private PersistableBundle adminExtras = null;
    private String containerName = null;
    private String deviceSupported = null;
    private TextView resultText = null;
    private String configPassword = null;
    private String configFile = null;


    /**
     * Builds an explicit VIEW intent for ImportExternalConfig that carries the file URI, the
     * password and flags telling the importer to delete the file and skip its queries.
     */
    private void launchImport(final Context context, final String password, final Uri configFile) {
        try {

            Intent importFile = new Intent();
            importFile.putExtra("bundle_key_safemove_config_password", password);

            // Delete post-provisioning config file after import
            importFile.putExtra("com.birdstep.android.deleteFile", true);

            importFile.putExtra("skip_import_queries", true);

            importFile.setAction("android.intent.action.VIEW");
            importFile.setClass(context, ImportExternalConfig.class);
            importFile.setData(configFile);
            importFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Clear preference
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes the removal of config_file_uri synchronously, so it is done before the
            // import activity starts.
            sharedPreferences.edit()
                    .remove("config_file_uri")
                    .commit();

            context.startActivity(importFile);

        } catch (Exception e) {

            // Any failure is only logged, and only with logging enabled; no failure text is shown
            // to the user.
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at PostProvisioningEntryActivity.continueFromProvisioningImport(): ",
                        e);
            }
        }
    }

    /**
     * Return QR result to the caller.
     *
     * @param isSuccessful true if the QR code was scanned successfully
     * @param contents     the raw contents of the QR code, if available, otherwise pass null
     */
    private void setScanResult(boolean isSuccessful, String contents) {

        // The container name from the starting intent is echoed back, and the contents may be
        // null.
        Intent result = new Intent();
        result.putExtra("container_qr_code_string", contents);
        result.putExtra("container_name", containerName);
        setResult(isSuccessful ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    private void showFailure(final String detailedReason) {

        // Print an error, show button for exiting application, update text
        if (DebugConfig.loggingEnabled) {

            Log.e("SafeMove", "QR post provisioning failed: "
                    + detailedReason);
        }

        final String failString =
                getResources().getString(R.string.post_provisioning_result_fail);

        // The view updates are posted to the UI thread, so this method can be called from any
        // thread, including download callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                okButton.setVisibility(View.VISIBLE);
                resultText.setText(failString + " " + detailedReason);
            }
        });
    }

    private void handleQrJson(String qrJson) {

        String extras = null;

        try {

            // A non-JSON code or a missing extras key throws here, which flags the code as invalid
            // and reopens the scanner so that screen shows the error dialog.
            JSONObject obj = new JSONObject(qrJson);
            extras = obj.getString("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("bundle_key_safemove_config_encrypted", extras);

            adminExtras = bundle;
            handleAdminExtras();

        } catch (Exception e) {

            Log.e("SafeMove",
                    "Exception when handling the QR code JSON object: " + e.toString());

            PostProvisioningActivity.invalidQrCode = true;
            startQrScanner();
        }
    }

    private void handleAdminExtras() {

        // Length of the IV at the start of the decoded bytes. For 48 decoded bytes, bytes 0 to 15
        // are the IV and 16 to 47 are the ciphertext; fewer than 16 bytes makes the second copy
        // throw, which ends in the generic failure text.
        final int versionIndex = 16;

        if (adminExtras == null) {

            if (DebugConfig.loggingEnabled) {

                Log.e("SafeMove", "Admin extras not available!");
            }

            showFailure(getResources().getString(R.string.provisioning_result_fail_reason_no_bundle));
            return;
        }

        String encryptedConfiguration = adminExtras.getString("bundle_key_safemove_config_encrypted");
        String accessCode = null;
        String confFile = null;
        String serverUrl = null;
        String fingerprint = null;
        String targetproduct = null;
        String serverVersion = null;
        boolean tlsandfingerprint = false;

        // No encrypted value ends processing with no failure text shown.
        if (encryptedConfiguration == null) {
            return;
        }

        try {

            // A value wrapped as a JSON object with a "content" field is unwrapped to that field
            // before decoding.
            if (encryptedConfiguration.startsWith("{\"content\"")) {

                JSONObject jsonObject = new JSONObject(encryptedConfiguration);
                encryptedConfiguration = jsonObject.getString("content");
            }

            // Base64 is used for the whole configuration
            byte[] configurationByte =
                    Base64.decode(encryptedConfiguration, Base64.DEFAULT);

            byte[] iv = Arrays.copyOfRange(configurationByte, 0,
                    versionIndex);
            byte[] configurationDataByte = Arrays.copyOfRange(configurationByte, versionIndex,
                    configurationByte.length);

            String decryptedConfigurationJSONString =
                    SafeMoveUtils.Crypt.decryptStatic(configurationDataByte, iv, deviceSupported);

            if (decryptedConfigurationJSONString == null) {
                showFailure(getResources().getString(R.string.provisioning_result_fail_reason_bundle_dc));
                return;
            }

            if (decryptedConfigurationJSONString == null) {
                    return;
                }

            // Get accesscode, config file and server url (required), then the optional values
            JSONObject obj = new JSONObject(decryptedConfigurationJSONString);
            // getString throws when any of these three keys is missing, which leads to the outer
            // catch and its failure text.
            accessCode = obj.getString("accessCode");
            confFile = obj.getString("configurationFile");
            serverUrl = obj.getString("serverUrl");
            configPassword = null;
            // Each optional value is read on its own; a missing key leaves only that value at
            // null or false.
            try {
                // Each optString and optBoolean call returns its fallback for a missing key, so
                // missing optional values stay null or false.
                configPassword = obj.optString("password", null);
                fingerprint = obj.optString("fingerprint", null);
                serverVersion = obj.optString("serverVersion", null);
                targetproduct = obj.optString("targetproduct", null);
                tlsandfingerprint = obj.optBoolean("tlsandfingerprint", false);
            }
            catch (Exception e)
            {
                Log.w("SafeMove", "Exception at PostProvisioningEntryActivity.handleAdminExtras(): " + e);
            }

            // An absent targetproduct skips both checks. A present one must be generic, container
            // or custom, and container is refused for Android user 0.
            if (targetproduct != null) {
                if (SafeMoveUtils.getAndroidUserId()==0 && targetproduct.equals("container")) {
                    showFailure(getString(R.string.config_error_target_product));
                    return;
                }
                if (!targetproduct.equals("generic") && !targetproduct.equals("container") && !targetproduct.equals("custom")) {
                    showFailure(getString(R.string.config_error_target_product));
                    return;
                }
            }

            // Accesscode, confFile and server URL found in bundle? Configuration is downloaded
            // and imported now
            if (accessCode != null &&  confFile != null && serverUrl != null) {

                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Accesscode, configuration file and server URL OK, " +
                            "downloading config...");
                }

                // Kept so onConfigurationDownloaded can find "<name>.safemove" in the files
                // directory; it is also saved across recreation.
                configFile = confFile;

                // This activity is both context and listener; the outcome arrives in
                // onConfigurationDownloaded or onConfigurationDownloadFailed.
                ConfigurationDownloader.startDownload(this,
                        this,
                        accessCode,
                        confFile,
                        fingerprint,
                        serverUrl,
                        serverVersion,
                        tlsandfingerprint,
                        true);
            }
            else {
                Log.e("SafeMove","accessCode, configurationFile, password or serverUrl missing");
            }

        } catch (Exception e) {
            // Any other failure is logged and shown as failure text.
            Log.e("SafeMove", "Exception at PostProvisioningEntryActivity.handleAdminExtras(): " + e);
            showFailure(getResources().getString(R.string.provisioning_result_fail_reason_bundle_dc));
        }
    }

    /**
     * Launches PostProvisioningActivity as the capture screen, limited to QR codes with beep off;
     * its result arrives in onActivityResult.
     */
    private void startQrScanner() {

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setCaptureActivity(net.fenrirel.android.cip.postprovisioning.PostProvisioningActivity.class);
        integrator.setDesiredBarcodeFormats(new String[] { "QR_CODE" });
        integrator.setOrientationLocked(false);
        integrator.setPrompt("");
        integrator.initiateScan();
    }


    @Override
    public void onConfigurationDownloaded() {

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "PostProvisioningEntryActivity.onConfigurationDownloaded()");
        }

        // The downloaded file is expected in the app's files directory, so a configFile of "corp"
        // gives files/corp.safemove.
        File confFile = new File(getFilesDir(), configFile + ".safemove");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // A password stored in the preferences replaces the one taken from the QR code.
        String extraPassword = pref.getString("bundle_key_safemove_config_password", null);

        if (extraPassword != null) {
            configPassword = extraPassword;
        }

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMove configuration downloaded successfully during the provisioning process");
        }

        // The caller gets a cancelled result with no contents, and this activity finishes before
        // the import is started with it as context.
        setScanResult(false, null);
        finish();
        launchImport(PostProvisioningEntryActivity.this, configPassword, Uri.fromFile(confFile));
    }

    @Override
    public void onConfigurationDownloadFailed(String reason) {

        if (DebugConfig.loggingEnabled) {

            Log.e("SafeMove",
                    "PostProvisioningEntryActivity.onConfigurationDownloadFailed() for "
                            + "reason: " + reason);
        }

        // Only the generic download failure text is shown; the reason reaches the log only with
        // logging enabled.
        showFailure(getResources().getString(R.string.post_provisioning_result_fail_reason_config_dl));
    }

    /**
     * Returns a cancelled result and finishes, to be run when the user clicks the "OK" button
     */
    public void ok(View v) {
        // Bound to the OK button that showFailure makes visible.
        setScanResult(false, null);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        /* Call super method */
        super.onActivityResult(requestCode, resultCode, intent);

        if (DebugConfig.loggingEnabled) {

            Log.i("SafeMove", "PostProvisioningEntryActivity.onActivityResult()");
            Log.d("SafeMove", "resultCode = " + resultCode);
        }

        IntentResult intentResult;
        boolean success = false;
        String qrCodeString = null;

        // Only a QR_SCAN_REQUEST result with RESULT_OK and non-null contents counts as success.
        // When the QR code was not requested, its contents are handled and the method returns
        // without finishing; unknown result codes also return and leave the activity open.
        switch (requestCode) {

            case QR_SCAN_REQUEST:
                switch (resultCode) {

                    case Activity.RESULT_OK:
                        intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                        if (intentResult != null) {

                            qrCodeString = intentResult.getContents();

                            if (qrCodeString != null) {

                                if (DebugConfig.loggingEnabled) {
                                    Log.i("SafeMove", "User scanned a QR code");
                                }

                                success = true;

                                if (!qrRequested) {
                                    handleQrJson(qrCodeString);
                                    return;
                                }

                            } else {

                                if (DebugConfig.loggingEnabled) {
                                    Log.e("SafeMove", "qrCodeString null");
                                }

                                success = false;
                            }

                        } else {

                            if (DebugConfig.loggingEnabled) {
                                Log.e("SafeMove", "intentResult null");
                            }

                            success = false;
                        }

                        break;

                    case Activity.RESULT_CANCELED:
                        success = false;
                        break;

                    default:
                        // Other result codes are ignored
                        return;
                }
                break;

            default:
                success = false;
                break;
        }

        setScanResult(success, qrCodeString);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call super method
        super.onCreate(savedInstanceState);

        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "PostProvisioningEntryActivity.onCreate()");
        }

        // Show layout file
        setContentView(R.layout.activity_postprovisioning_entry);

        // Get toolbar used in activity_postprovisioning_entry, and set it as an action bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        okButton = (Button) findViewById(R.id.button_provisioning_ok);
        okButton.setVisibility(View.GONE);
        resultText = (TextView) findViewById(R.id.textView_post_provisioning_result_text);
        // This key is passed to decryptStatic for every QR configuration decrypted by this
        // activity.
        deviceSupported = SafeMoveUtils.getDefaultKey();
        qrRequested = getIntent().getBooleanExtra("container_qr_code_request", false);
        containerName = getIntent().getStringExtra("container_name");
        // onCreate runs again after recreation, so the scanner is started again then as well.
        startQrScanner();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        configPassword = savedInstanceState.getString("mConfigPassword", null);
        // An empty name is used when nothing was saved, unlike the password, which stays null.
        configFile = savedInstanceState.getString("mConfigFile", "");
        adminExtras = savedInstanceState.getParcelable("mAdminExtrasBundle");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saved so a recreated activity still knows the password, the file name and the encrypted
        // bundle after the download callbacks.
        savedInstanceState.putString("mConfigPassword", configPassword);
        savedInstanceState.putString("mConfigFile", configFile);
        savedInstanceState.putParcelable("mAdminExtrasBundle", adminExtras);
        super.onSaveInstanceState(savedInstanceState);
    }
}
