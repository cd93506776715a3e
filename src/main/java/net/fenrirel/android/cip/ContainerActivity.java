package net.fenrirel.android.cip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.postprovisioning.PostProvisioningEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a container, asks how to provision it (QR code, configuration file or none), then starts
 * managed profile provisioning with the device admin. Restrictions that block adding profiles are
 * lifted for that step. Every finished or failed path ends in finish().
 */
public class ContainerActivity extends Activity {

    // Request codes for other activities:
    private static final int REQUEST_CODE_PROVISION_PROFILE = 13372;
    private static final int REQUEST_CODE_QR_CODE = 13373;

    // Request codes for permission callbacks:
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 3;

    // Request code for the system document picker used on Android 11 and newer
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 4;

    // Preference key telling whether the provisioning file is deleted after it has been read
    private static final String DELETE_PROVISIONING_FILE_KEY = "DELETE_CONTAINER_PROVISIONING_FILE";

    private boolean deleteProvisioningFile = false;
    private boolean disallowAddUserRestriction = false;
    private boolean disallowAddManagedProfileRestriction = false;
    private boolean enabledForSingleStandaloneContainer = false;
    private boolean provisionReceiverRegistered = false;
    /**
     * This holds whichever selection dialog is currently shown.
     */
    private AlertDialog selectionDialog = null;
    private ComponentName adminComponent = null;
    private DevicePolicyManager devicePolicyManager = null;
    private FileChooserDialog fileBrowser = null;
    /**
     * The extras bundle collects configuration and QR data across steps until the provisioning
     * intent is built.
     */
    private PersistableBundle adminExtras = null;
    private ProgressDialog progressDialog = null;
    private String containerName = null;
    private UserManager userManager = null;

    // Finishes the activity once the managed profile has been provisioned
    private BroadcastReceiver provisionFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED)) {

                // Profile provisioning was successful.
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "ACTION_MANAGED_PROFILE_PROVISIONED intent received");
                }
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "\"" + containerName + "\" container created");
                }
                // The dialog exists only after a RESULT_OK provisioning result on API 26 and
                // newer. Otherwise the activity has already finished.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    finish();
                }
            }
        }
    };

    /**
     * Create the intent that triggers the Android Managed Profile creation together with
     * the SafeMove provisioning extras.
     *
     * @return The Intent of the triggered Managed Profile creation.
     */
    private Intent createProvisioningIntent(String containerName, String configPassword) {

        // Choosing the localized "work" entry takes the single stand-alone path. It enables
        // containers here, and onActivityResult disables them again if the user cancels and the
        // configuration does not enable them.
        if (containerName.equals(getString(R.string.work))) {

            // Add a special case management for "Single stand-alone container", which is actually one container
            this.containerName = "Single Stand-alone Container";
            enabledForSingleStandaloneContainer = true;

            // Enable containers
            ContainerAdmin.enableContainers(getApplicationContext());
        }

        // Add extras that is used as input parameters for the SafeMove profile creation
        adminExtras.putString("container_name", this.containerName);
        // Every caller in this class passes null as the password.
        adminExtras.putString("bundle_key_safemove_config_password", configPassword);

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false);

        // On Android 8 or greater, skip user consent and pass an affiliation ID to the profile
        if (Build.VERSION.SDK_INT >= 26) {
            // Consent skipping and affiliation IDs are used only on API 26 and newer.
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, true);
            try {

                // Check if affiliation ids does not exist
                Set<String> affiliationIds = devicePolicyManager.getAffiliationIds(adminComponent);
                // An ID is created only when the admin has none, so every later profile receives
                // the same stored ID.
                if (affiliationIds.isEmpty()) {

                    // Set a new random affiliation ID
                    affiliationIds.add(UUID.randomUUID().toString());
                    devicePolicyManager.setAffiliationIds(adminComponent, affiliationIds);
                }

                // Pass the affiliation id to the new profile
                adminExtras.putString("net.fenrirel.cip.EXTRA_USER_AFFILIATION_ID", affiliationIds.iterator().next());

            } catch (SecurityException securityException) {

                // Not allowed to handle affiliation IDs, continue without
                Log.w("SafeMove", "SecurityException when starting to create a container: " + securityException.getMessage());
            }
        }
        // The bundle is added last so that the affiliation ID and any earlier configuration or QR
        // data go with it.
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);

        // Temporarily allow containers to be provisioned
        clearUserRestrictions();

        // Return
        return intent;
    }

    /**
     * Check the user restrictions and temporarily clear them if present (SafeMove will enable them back again later).
     */
    private void clearUserRestrictions() {

        // Make sure user restrictions are not set
        try {

            // DISALLOW_ADD_USER
            disallowAddUserRestriction = userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER);
            // The flag records that this code cleared the restriction, so reEnableUserRestrictions
            // adds back only what was set before. It is saved in instance state to survive
            // recreation.
            if (disallowAddUserRestriction) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Temporarily disabled DISALLOW_ADD_USER user restriction");
                }
            }

            // DISALLOW_ADD_MANAGED_PROFILE
            disallowAddManagedProfileRestriction = userManager.hasUserRestriction(UserManager.DISALLOW_ADD_MANAGED_PROFILE);
            if (disallowAddManagedProfileRestriction) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_ADD_MANAGED_PROFILE);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Temporarily disabled DISALLOW_ADD_MANAGED_PROFILE user restriction");
                }
            }
        } catch (Exception exception) {
            // An exception here skips any remaining check. If the first clear throws, the managed
            // profile restriction is neither checked nor cleared, and its flag keeps its previous
            // value.
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.checkAndClearUserRestrictions(): ", exception);
            }
        }
    }

    /**
     * Set whether the container provisioning file is deleted once it has been read.
     *
     * @param context Context to be use.
     * @param enabled If Container provisioning file removal is enabled with this.
     */
    public static void setDeleteProvisioningFile(Context context, boolean enabled) {
        // commit() writes synchronously. The value is read only in onCreate, so a change applies
        // to the next instance.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ContainerActivity.DELETE_PROVISIONING_FILE_KEY, enabled).commit();
    }

    /**
     * Select a file from the file system, to be used to create a work profile.
     */
    private void chooseConfigFile(final String containerName) {

        // On Android 11 and newer, use the system document picker
        if (Build.VERSION.SDK_INT >= 30) {

            // Manually creating the intent in this case
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Only documents openable as a stream are offered, which the copy in onActivityResult
            // needs.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // Set 'application/octet-stream' type as a workaround to allow any file types
            intent.setType("application/octet-stream");

            // Ensure that there's a document picker activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {

                // Start the result activity
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_OPEN_DOCUMENT);

            } else {
                Log.e("SafeMove", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT");
                finish();
            }

        } else {

            // Open a file selector for this purpose
            File mPath = new File(Environment.getExternalStorageDirectory() + "");
            // This pre-API-30 path depends on the storage permission requested from the method
            // dialog.
            fileBrowser = new FileChooserDialog(this, mPath, getString(R.string.provisioning_select_configuration) + " " + containerName);

            // Set filter for file extension
            fileBrowser.setExtensionFilter(".safemove");
            fileBrowser.addDirectoryListener(new FileChooserDialog.OnDirectorySelectedListener() {
                @Override
                public void onDirectorySelected(File file) {

                    // Add the selected config file to admin extras
                    if (!addConfigFileToAdminExtras(file)) {
                        // On a read failure, provisioning is not started.
                        finish();
                    } else {

                        // If required, the configuration file is deleted now that it is already read
                        if (deleteProvisioningFile) {
                            // The content is already Base64 in adminExtras, so deleting the file
                            // does not affect provisioning.
                            deleteImportFile(file);
                        }

                        // Start the actual provisioning
                        startActivityForResult(createProvisioningIntent(containerName, null), REQUEST_CODE_PROVISION_PROFILE);
                    }
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });

            fileBrowser.showDialog();
        }
    }

    /**
     * Show profile container selection dialog.
     *
     * @param containers The list of containers that can be created.
     */
    private void showContainerSelectionDialog(final String[] containers) {

        // Try to show dialog, but cancel if app state is somehow broken / unknown
        try {

            // Show the dialog
            CharSequence messageColored = Html.fromHtml("<font color='" + SafeMoveUtils.toColorHex(getResources().getColor(R.color.BittiumIceBlue)) +
                "'>" + getString(R.string.container_select_container_to_be_created) + "</font>");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setItems(containers, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Delete selection dialog
                    if (selectionDialog != null) {
                        // selectionDialog is shared with the provisioning method dialog. It must
                        // be cleared before showProvisioningMethodDialog stores the next one.
                        selectionDialog.dismiss();
                        selectionDialog = null;
                    }

                    // Start profile creation
                    showProvisioningMethodDialog(containers[which].toString());
                }
            }).setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    // Delete selection dialog
                    if (selectionDialog != null) {
                        selectionDialog.dismiss();
                        selectionDialog = null;
                    }
                    finish();
                }
            }).setTitle(messageColored);
            selectionDialog = builder.create();
            selectionDialog.show();
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.showContainerSelectionDialog(): ", ex);
            }
            finish();
        }
    }

    /**
     * Add a config file to container admin extras. Used when the container is provisioned from a configuration file.
     */
    private boolean addConfigFileToAdminExtras(File file) {
        DataInputStream inputStream = null;
        // The whole file is held in memory, so the int cast limits it to files under 2 GiB. An
        // existing empty file reads as success with an empty buffer. A missing file makes
        // FileInputStream throw, so false is returned.
        byte[] buffer = new byte[(int) (file.length())];
        boolean fileReadCompleted = false;

        // Try to read the file
        try {

            // Open a file stream
            inputStream = new DataInputStream(new FileInputStream(file));

            // Read and close
            inputStream.readFully(buffer);
            inputStream.close();

            // Success
            fileReadCompleted = true;
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.addConfigFileToAdminExtras(): ", ex);
            }
        } finally {

            // Finally close the file if it is still open
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Exception at ContainerActivity.addConfigFileToAdminExtras(): ", ex);
                    }
                }
            }
        }

        // If successful, put it to extras
        if (fileReadCompleted) {
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
            // breaks. Padding is kept, so 10 bytes give 16 characters. The receiver must decode
            // with the URL-safe alphabet.
            String content = Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP);
            adminExtras.putString("bundle_key_safemove_config", content);
            adminExtras.putString("bundle_key_safemove_config_name", file.getName());
        }
        return fileReadCompleted;
    }

    /**
     * Re-enable container creation restrictions, if needed.
     */
    private void reEnableUserRestrictions() {
        try {

            // DISALLOW_ADD_USER
            if (disallowAddUserRestriction) {
                // Only restrictions that were present before clearUserRestrictions are added back.
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_USER);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Enabled DISALLOW_ADD_USER user restriction back again");
                }
            }

            // DISALLOW_ADD_MANAGED_PROFILE
            if (disallowAddManagedProfileRestriction) {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_ADD_MANAGED_PROFILE);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Enabled DISALLOW_ADD_MANAGED_PROFILE user restriction back again");
                }
            }
        } catch (Exception exception) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.checkAndReEnableUserRestrictions(): ", exception);
            }
        }
    }

    /**
     * Delete the provisioning file once it has been read.
     */
    private void deleteImportFile(File importFile) {
        try {
            // The URI is built before deleting because it is only needed for the log lines.
            String fileUri = Uri.fromFile(importFile).toString();
            // delete() reports failure by returning false, not by throwing.
            if (importFile.delete()) {

                // Deleted
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Container import file " + fileUri + " deleted");
                }
            } else {

                // Not deleted
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Container import file " + fileUri + " not deleted for unknown reason");
                }
            }
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Container Import file " + importFile.getName() + " not deleted for reason: ", ex);
            }
        }
    }

    /**
     * Delete the provisioning document picked through the system document picker.
     */
    private void deleteImportDocument(Uri documentUri) {
        try {
            if (!DocumentsContract.deleteDocument(getContentResolver(), documentUri) && DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Container import document " + documentUri + " not deleted for unknown reason");
            }
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Container import document " + documentUri + " not deleted for reason: ", ex);
            }
        }
    }

    /**
     * Start scanning the container configuration from a QR code.
     */
    private void startQrCodeScan(final String containerName) {
        Intent qrCodeScanner = new Intent(getApplicationContext(), PostProvisioningEntryActivity.class);
        qrCodeScanner.putExtra("container_qr_code_request", true);
        // The result is read back with the keys "container_name" and "container_qr_code_string".
        qrCodeScanner.putExtra("container_name", containerName);
        startActivityForResult(qrCodeScanner, REQUEST_CODE_QR_CODE);
    }

    /**
     * Show a non-cancelable progress dialog with the given message and title.
     */
    private void showProgressDialog(final String message, final String title) {

        // Try to show dialog, but cancel if app state is somehow broken / unknown
        try {

            // Show the dialog
            CharSequence titleColored = Html.fromHtml("<font color='" + SafeMoveUtils.toColorHex(getResources().getColor(R.color.BittiumIceBlue)) + "'>" + title + "</font>");
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so only the provisioned broadcast, the timer or onDestroy closes it.
            // A non-null progressDialog is the signal both finish paths test.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.setTitle(titleColored);
            progressDialog.show();
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.showProgressDialog(): ", ex);
            }
            finish();
        }
    }

    private void startCreatingContainer() {

        // Try to show dialog, but cancel if app state is somehow broken / unknown
        try {

            // Get allowed containers array from the configuration
            JSONArray allowedContainers = null;
            JSONObject accessListJson = ConfigStore.getInstance(getApplicationContext()).getJson("containers");
            if (accessListJson != null) {
                // getJSONArray throws if the object has no "containers" array. The catch below
                // then finishes the activity.
                allowedContainers = accessListJson.getJSONArray("containers");
            }

            // Generate an array list
            ArrayList<String> containerNames = new ArrayList<>();
            if (allowedContainers != null) {
                for (int x = 0; x < allowedContainers.length(); x++) {

                    // Ensure we do not create more containers than so far allowed
                    if (x == ContainerAdmin.containerLimit) {
                        break;
                    }

                    // Get existing container data
                    JSONObject container = allowedContainers.getJSONObject(x);
                    String name;
                    try {

                        // Get name
                        name = container.getString("name");
                    } catch (Exception ex) {

                        // Name is mandatory for a container
                        if (DebugConfig.loggingEnabled) {
                            Log.w("SafeMove", "No container name specified, so will not create this container");
                        }
                        // An entry without a name is skipped but still counts toward
                        // containerLimit.
                        continue;
                    }

                    // Only allow such profiles creation that do not yet exist
                    if (!SafeMoveUtils.userAlreadyExists(getApplicationContext(), name)) {
                        containerNames.add(name);
                        Log.i("SafeMove", "Added container to list: " + name);
                    }
                }
            }

            // If we cannot create work, then do not give user any choice to create a container
            if (ContainerAdmin.maxContainers == 0) {
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "No containers allowed, finishing...");
                }
                finish();
            } else if (ContainerAdmin.maxContainers == 1) {

                // In case we have only one allowed container, go straight to provisioning method selection
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "One container allowed, show method selection...");
                }
                // The localized "work" name is used unless exactly one name was collected. That
                // name selects the single stand-alone path in createProvisioningIntent.
                String name = getString(R.string.work);
                if (containerNames.size() == 1) {
                    name = containerNames.get(0);
                }
                showProvisioningMethodDialog(name);
            } else {

                // Show the user a list of possible containers to create
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Containers allowed, show container selection...");
                }
                // The array may be empty, in which case the dialog shows only the cancel button.
                showContainerSelectionDialog(containerNames.toArray(new String[containerNames.size()]));
            }
        } catch (Exception exception) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.startCreatingContainer(): ", exception);
            }
            finish();
        }
    }

    /**
     * Open a dialog to ask how the container should be provisioned - with QR code, with a config file or later.
     *
     * @param containerName The name of the container to be created.
     */
    private void showProvisioningMethodDialog(final String containerName) {

        // Try to show dialog, but cancel if app state is somehow broken / unknown
        try {

            // Remember chosen container name
            this.containerName = containerName;

            // Generate the information box
            final String[] providers = new String[]{getString(R.string.qr_code), getString(R.string.configuration_file), getString(R.string.provision_later)};
            CharSequence messageColored = Html.fromHtml("<font color='" + SafeMoveUtils.toColorHex(
                getResources().getColor(R.color.BittiumIceBlue)) + "'>" + getString(R.string.container_select_provisioning_method) + " " + this.containerName + "</font>");

            // Ask provisioning method
            final ContainerActivity owner = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setItems(providers, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Delete selection dialog
                    if (selectionDialog != null) {
                        // Clearing here keeps onDestroy from dismissing a dialog that is already
                        // gone.
                        selectionDialog.dismiss();
                        selectionDialog = null;
                    }

                    // Start the provisioning, based on given method
                    switch (which) {
                        // Case numbers follow the order of the providers array. Reordering that
                        // array means changing these cases.
                        case 0:

                            // Read provisioning data from QR code
                            if (PermissionUtil.requestPermissionsIfNeeded(owner, getApplicationContext(), REQUEST_CODE_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA})) {
                                // If the permission is already granted, scanning starts now.
                                // Otherwise onRequestPermissionsResult continues with the
                                // containerName field.
                                startQrCodeScan(ContainerActivity.this.containerName);
                            }
                            break;
                        case 1:

                            // Read provisioning data from selected file
                            if (PermissionUtil.requestPermissionsIfNeeded(owner, getApplicationContext(), REQUEST_CODE_STORAGE_PERMISSION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                                chooseConfigFile(ContainerActivity.this.containerName);
                            }
                            break;
                        case 2:

                            // Create the container without provisioning data
                            startActivityForResult(createProvisioningIntent(ContainerActivity.this.containerName, null), REQUEST_CODE_PROVISION_PROFILE);
                            break;
                    }
                }
            }).setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    // Delete selection dialog
                    if (selectionDialog != null) {
                        selectionDialog.dismiss();
                        selectionDialog = null;
                    }
                    finish();
                }
            }).setTitle(messageColored);
            selectionDialog = builder.create();
            selectionDialog.show();
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.showContainerSelectionDialog(): ", ex);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Try to react, but cancel if app state is somehow broken / unknown
        try {

            // Show a debug message for event
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "ContainerActivity.onActivityResult()");
                Log.d("SafeMove", "requestCode = " + requestCode);
                Log.d("SafeMove", "resultCode = " + resultCode);
            }

            // Handle different requests case by case basis
            if (requestCode == REQUEST_CODE_QR_CODE) {

                // Check if user scanned the code and request profile provisioning with scanned data or exit in case of error
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK with null data throws here. The outer catch then finishes the
                    // activity.
                    String containerName = data.getStringExtra("container_name");
                    String containerQrCodeString = data.getStringExtra("container_qr_code_string");
                    // This is stored in the shared extras before the provisioning intent is built,
                    // so it is sent with it.
                    adminExtras.putString("container_qr_code_string", containerQrCodeString);
                    startActivityForResult(createProvisioningIntent(containerName, null), REQUEST_CODE_PROVISION_PROFILE);
                } else {

                    // QR code reading failure
                    if (DebugConfig.loggingEnabled) {
                        Log.w("SafeMove", "QR code was not read or something else went wrong");
                    }
                    finish();
                }
            } else if (requestCode == REQUEST_CODE_PROVISION_PROFILE) {

                // Re-enable user restrictions
                reEnableUserRestrictions();

                // Check if user actually created a managed profile or exit in case of error / declined profile creation
                if (resultCode == Activity.RESULT_OK) {

                    // On Android 8 or greater, show a progress dialog while the container is being finalized
                    if (Build.VERSION.SDK_INT >= 26) {

                        // Show a progress dialog and hide it automatically after a while
                        showProgressDialog(getResources().getString(R.string.container_finalize), getResources().getString(R.string.app_title));
                        // The broadcast receiver and this timer both test progressDialog.
                        // Whichever runs first dismisses and finishes, and the other then does
                        // nothing. 20000 ms is 20 seconds.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                // After 20 seconds, close the progress dialog on the UI thread
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Finish unless the provisioned broadcast already did
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                            finish();
                                        }
                                    }
                                });
                            }
                        }, 20000);
                        // Returning skips the finish() below, so the activity stays open until the
                        // broadcast or the timer. Below API 26 it finishes at once.
                        return;
                    }
                } else {

                    // User cancelled the container creation
                    if (DebugConfig.loggingEnabled) {
                        Log.w("SafeMove", "User cancelled container creation!");
                    }

                    // Check whether containers are enabled by the configuration
                    ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
                    boolean enabledByConfiguration = false;
                    // The value stays false when the configuration has no "enable_container" key.
                    if (configStore.configFileContains(getApplicationContext(), "enable_container")) {
                        enabledByConfiguration = configStore.getBoolean("enable_container");
                    }

                    // Disable containers again if they were only enabled for the single stand-alone container
                    if (enabledForSingleStandaloneContainer && !enabledByConfiguration) {
                        ContainerAdmin.disableContainers(getApplicationContext());
                        enabledForSingleStandaloneContainer = false;
                    }
                }

                // The container provisioning request is finished
                finish();
            } else if (requestCode == REQUEST_CODE_OPEN_DOCUMENT) {

                // User granted the access for the provisioning file?
                if (resultCode == Activity.RESULT_OK) {

                    // Let result be processed as normal
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "Access granted / user selected a file for container");
                    }

                    // Ensure valid env
                    if ((data == null) || (data.getData() == null)) {
                        finish();
                        return;
                    }

                    // Copy config file from Uri to the localfile name & path
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {

                        // Get unique name for config local path and file
                        final File tempConfigFile = File.createTempFile("conf", ".safemove");

                        // Open buffers
                        inputStream = getContentResolver().openInputStream(data.getData());
                        outputStream = new FileOutputStream(tempConfigFile.getAbsolutePath());
                        // The copy uses a 4 KiB buffer. read() returns -1 at end of stream, which
                        // ends the loop.
                        byte buf[] = new byte[1024 * 4];
                        int len;

                        // Copy data
                        while ((len = inputStream.read(buf)) > 0) {
                            // FileOutputStream writes go straight to the file, so the temp copy is
                            // complete for the read below even though the stream is only closed in
                            // finally.
                            outputStream.write(buf, 0, len);
                        }

                        // Add config file to admin extras
                        if (!addConfigFileToAdminExtras(tempConfigFile)) {
                            // If the temp copy cannot be read, the activity finishes without
                            // provisioning.
                            finish();
                        } else {

                            // If required, the configuration file is deleted now that it is already read
                            if (deleteProvisioningFile) {
                                // The temp copy is deleted only after its content has been placed
                                // in adminExtras.
                                deleteImportFile(tempConfigFile);
                                deleteImportDocument(data.getData());
                            }

                            // Start the actual provisioning with file gotten from content provider File open
                            startActivityForResult(createProvisioningIntent(containerName, null), REQUEST_CODE_PROVISION_PROFILE);
                        }
                    } catch (Exception exception) {
                        // An exception here is logged, and the activity is finished.
                        Log.e("SafeMove", "Exception at SafeMove.onActivityResult(): ", exception);
                        finish();
                    } finally {

                        // Close buffers
                        try {
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } else {

                    // User did not select anything, exit the activity
                    if (DebugConfig.loggingEnabled) {
                        Log.w("SafeMove", "Access not granted / user did not select any file");
                    }
                    finish();
                }
            } else {

                // By default, ignore the request
                if (DebugConfig.loggingEnabled) {
                    // Other request codes leave the activity as it is.
                    Log.w("SafeMove", "ContainerActivity received some other result, should not happen");
                }
            }
        } catch (Exception ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ContainerActivity.onActivityResult(): ", ex);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get default shared preferences for the app
        deleteProvisioningFile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(DELETE_PROVISIONING_FILE_KEY, false);

        // Get SafeMove device admin
        adminComponent = new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class);

        // Get device policy manager service
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Get user manager service
        userManager = (UserManager) getSystemService(USER_SERVICE);

        // Setup provisioning intent extras
        adminExtras = new PersistableBundle();

        // Listen for the profile provisioned broadcast
        if (!provisionReceiverRegistered) {
            // The receiver is registered on the application context before any provisioning can
            // start. It must be unregistered on that same context.
            getApplicationContext().registerReceiver(provisionFinishedReceiver, new IntentFilter(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
            provisionReceiverRegistered = true;
        }

        // Launch container creation process
        startCreatingContainer();
    }

    @Override
    protected void onDestroy() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }

        // Close the file browser if active
        if (fileBrowser != null) {
            fileBrowser.dismiss();
            fileBrowser = null;
        }

        // Hide the progress dialog, if visible
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // If registered, unregister
        if (provisionReceiverRegistered) {
            // The same application context is used as for registering, and the flag stops a second
            // unregister.
            getApplicationContext().unregisterReceiver(provisionFinishedReceiver);
            provisionReceiverRegistered = false;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handle different request codes
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:

                // Handle camera request permissions case
                if (PermissionUtil.arePermissionsGranted(getApplicationContext(), new String[]{Manifest.permission.CAMERA})) {
                    // containerName is the field, restored from instance state if the activity was
                    // recreated.
                    startQrCodeScan(containerName);
                    return;
                }
                break;
            case REQUEST_CODE_STORAGE_PERMISSION:

                // Handle storage request permissions case
                if (PermissionUtil.arePermissionsGranted(getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    chooseConfigFile(containerName);
                    return;
                }
                break;
            // This returns without finishing, unlike a denied permission.
            default:

                // Other request codes are ignored
                return;
        }

        // The requested permission was not granted, finish the activity
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState.
        disallowAddUserRestriction = savedInstanceState.getBoolean("mDisallowAddUserRestriction", false);
        disallowAddManagedProfileRestriction = savedInstanceState.getBoolean("mDisallowAddManagedProfileRestriction", false);
        enabledForSingleStandaloneContainer = savedInstanceState.getBoolean("mEnabledContainersForSingleStandaloneContainer", false);
        provisionReceiverRegistered = savedInstanceState.getBoolean("mProvisionFinishedReceiverRegistered", false);
        containerName = savedInstanceState.getString("mContainerName", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // adminExtras, the system services and the dialogs are not saved. onCreate rebuilds them,
        // so the extras bundle starts empty after recreation.
        outState.putBoolean("mDisallowAddUserRestriction", disallowAddUserRestriction);
        outState.putBoolean("mDisallowAddManagedProfileRestriction", disallowAddManagedProfileRestriction);
        outState.putBoolean("mEnabledContainersForSingleStandaloneContainer", enabledForSingleStandaloneContainer);
        outState.putBoolean("mProvisionFinishedReceiverRegistered", provisionReceiverRegistered);
        outState.putString("mContainerName", containerName);
        super.onSaveInstanceState(outState);
    }
}
