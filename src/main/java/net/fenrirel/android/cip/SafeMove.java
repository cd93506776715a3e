/*
 * Main screen of the app: it hosts a navigation drawer and a tabbed pager that shows VPN and push
 * status. It takes that status from local broadcasts and shared-preference changes, then redraws
 * through refreshUi. From the drawer it imports configuration and PKCS#12 certificate files, using
 * the system document picker on API 30+ and an in-app file chooser below that. It also drives the
 * provisioning, device-admin and lock-screen credential flows. The order of calls matters:
 * onCreate builds the views, onStart registers the receivers and sends the status queries,
 * onResume continues any pending provisioning, and onStop unregisters what onStart registered.
 */
package net.fenrirel.android.cip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.postprovisioning.PostProvisioningEntryActivity;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

// Main screen of the application with the navigation drawer and the VPN status tabs.
public class SafeMove extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, PasswordCallback {
    /**
     * Set to this instance in onResume and cleared in onPause, so getCurrentActivity returns null
     * while no instance is in the foreground.
     */
    private static Activity currentActivity;

    /**
     * Request codes 1, 2, 3 and 5 come back through onRequestPermissionsResult, and 4, 6, 7 and 8
     * through onActivityResult. Both dispatchers compare with ==, so every value must stay
     * distinct.
     */
    private final static int requestFilePickerPermission = 1;
    private final static int requestCertificatePermission = 2;
    private final static int requestQrScanPermission = 3;
    private final static int requestCredentialConfirmation = 4;
    private final static int requestAppConfigPermission = 5;
    private final static int requestDeviceAdmin = 6;
    private final static int requestFilePickerResult = 7;
    private final static int requestCertificateResult = 8;

    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    /**
     * Read from the launch intent extra in onCreate and handed to handleProvisionedSettings in
     * onResume. That method sets it to null first, so each value is tried once.
     */
    private String pendingConfig;
    /**
     * Limits the VPN error dialog to one showing per resumed period; onPause resets it.
     */
    private boolean vpnErrorShown;
    /**
     * Set once the device-admin prompt is launched from onStart, so later onStart calls do not
     * repeat it. Only onCreate clears it.
     */
    private boolean adminPromptShown;

    /**
     * Replaced with ConfigStore.getInstance in onCreate, in refreshUi and on a config reload
     * broadcast.
     */
    ConfigStore config = null;
    /**
     * Created in onCreate as a pool with a single worker thread.
     */
    ExecutorService executor = null;

    // Helper functions
    private void startContainerActivity() {
        Intent intent = new Intent(getApplicationContext(), ContainerActivity.class);
        startActivity(intent);
    }

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Runs only while no configuration XML has been imported. It looks in the internal files
     * directory for the first file whose path ends in .safemove and copies it to a public SafeMove
     * folder as provisioning.safemove. The source is deleted only if copyFile reports success.
     * Every exception is logged and swallowed, so the picker that calls this always opens
     * afterwards.
     */
    private void moveUnimportedConfiguration(){
        try {
            if (SafeMoveUtils.hasConfigXml(getApplicationContext()))
                return;
            File dir = getFilesDir();
            File[] subFiles = dir.listFiles();

            File unimportedConfiguration = null;
            // listFiles returns null for an unreadable directory, so a null listing, an empty
            // listing and a listing with no .safemove file all return without copying anything.
            if (subFiles != null && subFiles.length != 0){
                for (File f : subFiles) {
                    if (f.getAbsolutePath().endsWith(".safemove")) {
                        unimportedConfiguration = f;
                        break;
                    }
                }
                if (unimportedConfiguration == null){
                    return;
                }
            } else {
                return;
            }

            String sourcePath = unimportedConfiguration.getAbsolutePath();
            File safeMoveDirectory = new File(Environment.getExternalStorageDirectory() + "/SafeMove");
            // On API 30+ the folder goes under the public Documents directory instead of the
            // storage root.
            if (Build.VERSION.SDK_INT >= 30) {
                // Android 11+ scoped storage
                safeMoveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        + "/SafeMove");
            }
            if (!safeMoveDirectory.exists()) {
                safeMoveDirectory.mkdirs();
            }
            // The destination name is fixed, so whichever .safemove file was found first is stored
            // under this one name.
            String destinationPath = safeMoveDirectory.getAbsolutePath() + "/provisioning.safemove";
            boolean fileMovingOk = SafeMoveUtils.copyFile(sourcePath, destinationPath);
            if (fileMovingOk) {
                if(DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Unimported SafeMove configuration file moved successfully from internal to external storage");
                }
                // remove original file
                unimportedConfiguration.delete();
            }
        }
        catch (Exception ex)
        {
            if(DebugConfig.loggingEnabled) {
                Log.e("SafeMove",
                        "Exception at SafeMove.handlePossibleUnimportedConfiguration(): ", ex);
            }
        }
    }

    /**
     * Both branches end in ImportExternalConfig. On API 30+ the picked document comes back as
     * requestFilePickerResult and is copied to a temp file first. Below API 30 the chosen file is
     * passed directly as a file Uri.
     */
    private void openFilePicker() {
        moveUnimportedConfiguration();

        // Android 11 scoped storage
        if (Build.VERSION.SDK_INT >= 30) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // grant read, write and persistable permissions
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The picker is limited to the generic binary MIME type, not to a file extension.
            intent.setType("application/octet-stream");   // filter
            // If no app handles ACTION_OPEN_DOCUMENT, the error is only logged and nothing is
            // shown to the user.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(Intent.createChooser(intent, null), requestFilePickerResult);
            else
                Log.e("SafeMove", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT");
        }
        else {
            // Legacy path: an in-app chooser rooted at external storage and filtered to .safemove
            // files.
            File dir = new File("" + Environment.getExternalStorageDirectory());
            fileChooser = new FileChooserDialog(this, dir);
            fileChooser.setExtensionFilter(".safemove");
            fileChooser.addDirectoryListener(new FileChooserDialog.OnDirectorySelectedListener() {
                @Override
                public void onDirectorySelected(File directory) {

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ImportExternalConfig.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(directory));

                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                }
            });
            fileChooser.showDialog();
        }
    }

    /**
     * A configuration file must exist before a certificate is accepted. Otherwise a message is
     * shown and no picker opens.
     */
    private void importCertificate()
    {
        if (!SafeMoveUtils.hasAnyConfigFile(getApplicationContext()))
        {
            showMessageDialog(getApplicationContext().getResources().getString(R.string.safemove_must_be_configured_before_importing_p12));
            return;
        }

        // Reset so the first password prompt of each import shows no wrong-password text through
        // getErrorMessage.
        wrongPasswordCount = 0;
        if (Build.VERSION.SDK_INT >= 30) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // grant read, write and persistable permissions
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The picker is limited to the PKCS#12 MIME type, and the result returns as
            // requestCertificateResult.
            intent.setType("application/x-pkcs12");
            // prompt user with intent
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(Intent.createChooser(intent, null), requestCertificateResult);
            else
                Log.e("SafeMove", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT");
        }
        else {
            File dir = new File("" + Environment.getExternalStorageDirectory());
            fileChooser = new FileChooserDialog(this, dir, getString(R.string.select_vpn_certificate_p12_file));
            fileChooser.setExtensionFilter(".p12");
            fileChooser.addDirectoryListener(new FileChooserDialog.OnDirectorySelectedListener() {
                @Override
                public void onDirectorySelected(File file) {
                    // p12File is the file that onPasswordEntered later opens, so it must be set
                    // before the prompt is posted.
                    p12File = file;
                    if (DebugConfig.loggingEnabled) {
                        Log.d("SafeMove", "SafeMove.fileSelected(): " + p12File.getAbsolutePath());
                    }

                    // A chosen path that does not end in .p12 reopens the chooser instead of
                    // asking for a password.
                    if (!p12File.getAbsolutePath().endsWith(".p12")) {
                        fileChooser.showDialog();
                    } else {
                        runOnUiThread(passwordPromptRunnable);
                    }
                }

                @Override
                public void onCancel() {
                }
            });

            fileChooser.showDialog();
        }
    }

    /**
     * Reads the flag that onStart checks and then removes after it starts the credential
     * confirmation.
     */
    private boolean isPasswordChangeOngoing()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return prefs.getBoolean("password_change_ongoing", false);
    }

    private void startQrScan()
    {
        Intent intent = new Intent(getApplicationContext(), PostProvisioningEntryActivity.class);
        startActivity(intent);
    }

    /**
     * The details entry is shown only once a configuration XML exists. This runs in onCreate and
     * on every config reload broadcast.
     */
    private void updateMenu()
    {
        NavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();

        boolean hasConfig = SafeMoveUtils.hasConfigXml(getApplicationContext());
        menu.findItem(R.id.details).setVisible(hasConfig);
    }

    /**
     * Shared by the receivers and the preference listener. runOnUiThread runs it at once when the
     * caller is already on the UI thread and posts it otherwise.
     */
    Runnable refreshUiRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUi();
        }
    };

    /**
     * Default shared preferences, assigned in onCreate. onStart, onResume, onPause and onStop all
     * use it without a null check.
     */
    private SharedPreferences prefs = null;
    /**
     * The one message dialog this activity tracks. showMessageDialog dismisses it before replacing
     * it.
     */
    private AlertDialog currentDialog = null;
    private FileChooserDialog fileChooser = null;
    /**
     * Push connection state: set by the push CONNECTED broadcast, cleared by DISCONNECTED, and
     * exposed through isPushConnected.
     */
    private boolean bittiumConnected = false;
    /**
     * Holds VPN_DISCONNECTED until the first ACTION_VPN_SERVICE_STATUS broadcast overwrites it.
     */
    private SafeMoveVpnService.VpnState vpnState = SafeMoveVpnService.VpnState.VPN_DISCONNECTED;

    /**
     * Set either by the legacy chooser or to the temp copy made in onActivityResult.
     */
    private File p12File = null;
    private int wrongPasswordCount = 0;
    /**
     * Stays title_cip until an ACTION_VPN_STATUS broadcast switches it to the NGN or IKEv2 title.
     */
    private int vpnTypeTitleRes = R.string.title_cip;
    private NavigationView navigationView = null;

    /**
     * Called from onStart and mirrored by unregisterReceivers in onStop. The receivers are
     * registered before the two status queries are sent, so the replies reach receivers that are
     * already listening.
     */
    private void registerReceivers()
    {
        // The listener is also registered in onResume, and it is unregistered in both onPause and
        // onStop.
        prefs.registerOnSharedPreferenceChangeListener(this);

        IntentFilter filter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_PERMISSION_RESULT");
        // This receiver is registered with the context, not with LocalBroadcastManager, so it can
        // receive the permission result from other processes of this app. The other receivers only
        // see in-process local broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a flag is passed: RECEIVER_NOT_EXPORTED delivers only broadcasts sent
            // from this app's own uid.
            registerReceiver(vpnPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(vpnPermissionReceiver, filter);
        }

        // Any pending VPN-permission state is dropped each time the receivers are registered
        // again.
        vpnPermissionPending = false;
        filter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_NETWORK_INFO");
        filter.addAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        filter.addAction("net.fenrirel.cip.ACTION_VPN_STATUS");
        filter.addAction("com.bittium.push.action.CONNECTED");
        filter.addAction("com.bittium.push.action.DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(generalReceiver, filter);

        filter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnServiceStateReceiver, filter);
        // The service is expected to answer with ACTION_VPN_SERVICE_STATUS, which
        // vpnServiceStateReceiver handles.
        Intent intent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        intent = new Intent("net.fenrirel.cip.ACTION_PUSH_STATUS_QUERY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows a PasswordDialog with this activity as its PasswordCallback. Entry goes to
     * onPasswordEntered and cancel to onCancelled. getMinLength and getErrorMessage come from the
     * same interface.
     */
    private Runnable passwordPromptRunnable = new Runnable() {
        @Override
        public void run() {
            PasswordDialog passwordDialog = new PasswordDialog();
            passwordDialog.showPasswordDialog(SafeMove.this,
                    SafeMove.this);
        }
    };

    /**
     * Lists every profile except the current one. A tap switches profile only when
     * allow_config_profile_change is true; otherwise a toast says switching is not allowed.
     */
    private void showConfigProfileDialog() {
        final ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // do not list current config profile!
        final ArrayList<String> profileNames = configManager.getProfileNames();
        // The empty default means that with no stored current profile, nothing is removed from the
        // list.
        String currentProfileName = prefs.getString("current_config_profile", "");
        if (!currentProfileName.isEmpty()) {
            // The tapped index points into this reduced list, which matches the displayed items.
            // For example, profiles [A, B, C] with B current show [A, C], and index 1 switches to
            // C.
            profileNames.remove(currentProfileName);
        }

        // title text in the prominent color
        String spannedText =
                getString(R.string.config_profile_select);
        int prominentColor =
                getResources().getColor(R.color.BittiumIceBlue);
        // The title is coloured by wrapping it in an HTML font tag with the hex form of the colour
        // resource.
        String hexPromColor = SafeMoveUtils.toColorHex(prominentColor);
        spannedText = "<font color='" + hexPromColor + "'>"
                + spannedText + "</font>";

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(Html.fromHtml(spannedText))
                .setItems(profileNames.toArray(new String[0]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int profileIndex) {
                                if (prefs.getBoolean(
                                        "allow_config_profile_change",
                                        false)) {
                                    configManager.switchToProfile(
                                            profileNames.get(profileIndex));
                                    SafeMoveUtils.showToast(
                                            getApplicationContext(),
                                            getResources().getString(R.string.config_profile_switched));
                                } else {
                                    SafeMoveUtils.showToast(
                                            getApplicationContext(),
                                            getResources().getString(R.string.config_profile_switch_not_allowed));
                                }
                            }
                        });

        // create dialog and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Must match registerReceivers call for call. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so this depends on onStart
     * having run before onStop.
     */
    private void unregisterReceivers()
    {
        unregisterReceiver(vpnPermissionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(generalReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnServiceStateReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Rebuilds the pager adapter only when there is none yet or its mode, configured or not, has
     * changed. Otherwise it refreshes just the selected tab's fragment. It then updates the
     * container menu item's visibility.
     */
    private void refreshUi()
    {
        // The selected position is read before any adapter swap, because setupWithViewPager resets
        // the tabs.
        int selectedTabPos = tabLayout.getSelectedTabPosition();

        config = ConfigStore.getInstance(getApplicationContext());
        final boolean hasConfigXml = SafeMoveUtils.hasConfigXml(getApplicationContext());

        // to determine whether the pager adapter has to be re-created
        boolean modeChanged = (pagerAdapter != null) && pagerAdapter.isModeChanged(hasConfigXml);

        // otherwise just refresh the page content
        if (modeChanged || pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getApplicationContext(), getSupportFragmentManager(),
                    hasConfigXml);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
        else pagerAdapter.refreshFragment(selectedTabPos);

        ContainerAdmin.configureContainerMenu(getApplicationContext());
        // Looked up lazily, in case refreshUi runs before onCreate has cached the view.
        if(navigationView == null)
            navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            MenuItem createContainerMenuItem = null;
            Menu menu = navigationView.getMenu();
            if(menu != null)
                createContainerMenuItem = menu.findItem(R.id.menu_create_container);
            if(createContainerMenuItem != null)
                createContainerMenuItem.setVisible(ContainerAdmin.containerMenuVisible);
        }
    }

    /**
     * Non-cancellable, so only OK closes it. OK also clears currentDialog, so the next call has
     * nothing to dismiss.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                });
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = builder.create();
        currentDialog.show();
    }

    public int getVpnTypeTitleRes()
    {
        return vpnTypeTitleRes;
    }

    public SafeMoveVpnService.VpnState getVpnState()
    {
        return vpnState;
    }

    public boolean isPushConnected() {
        return bittiumConnected;
    }

    // Callbacks
    BroadcastReceiver vpnServiceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getSerializableExtra returns null when the extra is missing, so vpnState can become
            // null here.
            vpnState = (SafeMoveVpnService.VpnState)intent.getSerializableExtra("EXTRA_VPN_SERVICE_STATE");
            // An ERROR state shows the dialog once. Later ERROR broadcasts only refresh the UI
            // until onPause clears vpnErrorShown.
            if ((vpnState == SafeMoveVpnService.VpnState.ERROR) && !vpnErrorShown) {
                vpnErrorShown = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Resources res = getResources();

                        AlertDialog.Builder builder = new AlertDialog.Builder(SafeMove.this);
                        builder.setMessage(res.getString(R.string.vpn_connection_error_message))
                                .setTitle(res.getString(R.string.vpn_connection_error_title))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }
            runOnUiThread(refreshUiRunnable);
        }
    };

    private boolean vpnPermissionPending = false;
    /**
     * Handles ACTION_VPN_PERMISSION_RESULT. Any other non-null action skips straight to the UI
     * refresh.
     */
    private BroadcastReceiver vpnPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("net.fenrirel.cip.ACTION_VPN_PERMISSION_RESULT")) {
                        vpnPermissionPending = false;

                        // A broadcast without a result code only refreshes the UI. The 0 default
                        // is never used, because hasExtra is checked first.
                        if (intent.hasExtra("EXTRA_VPN_PERMISSION_RESULT_CODE")) {
                            int rc =
                                    intent.getIntExtra("EXTRA_VPN_PERMISSION_RESULT_CODE",
                                            0);

                            // Any code other than RESULT_OK (-1) shows the not-granted message and
                            // calls SafeMoveVpnService.onPermissionRequired.
                            if (rc != Activity.RESULT_OK) {
                                showMessageDialog(getApplicationContext().getResources().getString(R.string.vpnPermissionNotGranted));
                                SafeMoveVpnService.onPermissionRequired();
                                // When the configuration has allow_vpn_bypass set,
                                // start_vpn_on_start is also removed, and commit writes the change
                                // synchronously.
                                if (ConfigStore.getInstance(context).getBoolean("allow_vpn_bypass") == true) {
                                    // continue without SafeMove when
                                    // decline is allowed
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("start_vpn_on_start");
                                    editor.commit();
                                }
                            }
                        }
                    }
                    runOnUiThread(refreshUiRunnable);
                }
            }
        }
    };

    /**
     * Holds the last VPN IP and network type. Each broadcast overwrites only the keys it carries,
     * so a value stays until a later broadcast replaces it.
     */
    private HashMap<String, String> vpnNetworkInfo = new HashMap<String, String>();

    private BroadcastReceiver generalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("net.fenrirel.cip.ACTION_VPN_NETWORK_INFO")) {
                        if (intent.hasExtra("EXTRA_VPN_NETWORK_IP")) {
                            vpnNetworkInfo.put("EXTRA_VPN_NETWORK_IP",
                                    intent.getStringExtra("EXTRA_VPN_NETWORK_IP"));
                        }

                        if (intent.hasExtra("EXTRA_VPN_NETWORK_TYPE")) {
                            vpnNetworkInfo.put("EXTRA_VPN_NETWORK_TYPE",
                                    intent.getStringExtra("EXTRA_VPN_NETWORK_TYPE"));
                        }
                    } else if (action.equals("net.fenrirel.cip.ACTION_RELOAD_CONFIG")) {
                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "configReloaded");
                        }
                        config = ConfigStore.getInstance(getApplicationContext());
                        // Reloads the config reference and updates the details menu item, then
                        // falls through to the common UI refresh.
                        updateMenu();
                    } else if (action.equals("net.fenrirel.cip.ACTION_VPN_STATUS")) {
                        boolean useNgn = SafeMoveUtils.hasNgnConfig(getApplicationContext());
                        // Only the title changes here: an NGN configuration selects the NGN title
                        // and anything else selects the IKEv2 title.
                        vpnTypeTitleRes = useNgn ? R.string.vpn_type_ngn : R.string.vpn_type_ikev2;
                    } else if (action.equals("com.bittium.push.action.CONNECTED")) {
                        bittiumConnected = true;
                    } else if (action.equals("com.bittium.push.action.DISCONNECTED")) {
                        bittiumConnected = false;
                    }
                    runOnUiThread(refreshUiRunnable);
                }
            }
        }
    };

    /**
     * Closes the drawer and dispatches on the item id. Items gated by permissions continue here
     * only when the helper returns true. Otherwise the same action is started again from
     * onRequestPermissionsResult with the matching request code.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final UserManager um =
                (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
        Bundle restrictionsBundle = um.getUserRestrictions();
        Intent intent;
        item.setChecked(true);

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        if (id == R.id.menu_certificate) {
            if (PermissionUtil.requestPermissionsIfNeeded(SafeMove.this,
                    getApplicationContext(),
                    requestCertificatePermission,
                    PermissionUtil.REQUIRED_PERMISSIONS)) {
                importCertificate();
            }
        } else if (id == R.id.file_picker) {
            if (PermissionUtil.requestPermissionsIfNeeded(SafeMove.this,
                    getApplicationContext(),
                    requestFilePickerPermission,
                    PermissionUtil.REQUIRED_PERMISSIONS)) {
                openFilePicker();
            }
        } else if (id == R.id.menu_scan_qr_code) {
            // The QR branch calls requestPermissions without a permission list, and
            // onRequestPermissionsResult then checks camera, phone state and storage.
            if (PermissionUtil.requestPermissions(SafeMove.this,
                    getApplicationContext(),
                    requestQrScanPermission)) {

                startQrScan();
            }
        } else if (id == R.id.menu_create_container) {
            startContainerActivity();
        } else if (id == R.id.menu_admin_messages) {
            intent = new Intent(getApplicationContext(), AdminMessagesActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_settings) {
            intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_switch_profile) {
            showConfigProfileDialog();
        } else if (id == R.id.about) {
            intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.details) {
            intent = new Intent(getApplicationContext(), DetailsActivity.class);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Starts ImportExternalConfig with ACTION_VIEW and the given Uri. The picker result path and
     * handleProvisionedSettings both import through here.
     */
    public void importConfigFromUri(final Uri uri)
    {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClass(getApplicationContext(), ImportExternalConfig.class);
            intent.setData(uri);
            startActivity(intent);
    }

    // implements PasswordCallback
    @Override
    public void onPasswordEntered(String password) {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.passwordQueried()");
        }

        try
        {
            // Loads the PKCS#12 once here only to test the password; the keystore itself is then
            // discarded.
            KeyStore vpnP12Keystore = KeyStore.getInstance("PKCS12");
            try (FileInputStream p12Stream = new FileInputStream(p12File.getAbsolutePath())) {
                vpnP12Keystore.load(p12Stream, password.toCharArray());
            }
        }
        catch (IOException ex)
        {
            // A wrong password is detected by an IOException whose message contains "wrong
            // password". The count is raised and the prompt posted again, so getErrorMessage now
            // returns the wrong-password text, and the method returns before storing anything.
            if (ex.getMessage() != null && ex.getMessage().contains("wrong password")) {
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Wrong password");
                }
                wrongPasswordCount++;
                runOnUiThread(passwordPromptRunnable);
                return;
            }
            else if (DebugConfig.loggingEnabled) {
                // Any other load failure is only logged, and execution continues on to the
                // keystore import below.
                Log.e("SafeMove", "IOException at SafeMove.passwordQueried(): ", ex);
            }
        } catch (CertificateException ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateException at SafeMove.passwordQueried(): ", ex);
            }
        } catch (KeyStoreException ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "KeyStoreException at SafeMove.passwordQueried(): ", ex);
            }
        } catch (NoSuchAlgorithmException ex) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "NoSuchAlgorithmException at SafeMove.passwordQueried(): ", ex);
            }
        }

        // Stores the keys from the file with the entered password. On success, if a configuration
        // exists, ACTION_VPN_RESTART is broadcast; either way a success or failure message is
        // shown.
        boolean result = SafeMoveKeyStore.getInstance(
                getApplicationContext()).storeVpnKeysFromP12ToKeyStore(
                p12File.getAbsolutePath(),
                password);

        if (!result) {
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove",
                        "Something went wrong while storing the VPN keys to the KeyStore from the *.p12 file");
            }
        }
        else if (SafeMoveUtils.hasAnyConfigFile(getApplicationContext())){
            Intent intent = new Intent("net.fenrirel.cip.ACTION_VPN_RESTART");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        showMessageDialog(result ? getApplicationContext().getResources().getString(R.string.p12_file_imported_successfully):
                getApplicationContext().getResources().getString(R.string.p12_file_import_failed));
    }

    /**
     * Cancelling only logs; p12File and wrongPasswordCount are left as they are.
     */
    @Override
    public void onCancelled() {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.passwordCancelled()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.onActivityResult(): requestCode: " + requestCode +
                    " resultCode: " + resultCode);
        }

        // The confirmation result goes to MiniMdm only on API 26+, and the activity finishes
        // whether or not the credentials were confirmed.
        if (requestCode == requestCredentialConfirmation) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MiniMdm mdm = MiniMdm.getInstance(getApplicationContext());
                    mdm.onCredentialsConfirmed(true);
                }
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "User credentials not confirmed");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MiniMdm mdm = MiniMdm.getInstance(getApplicationContext());
                    mdm.onCredentialsConfirmed(false);
                }
            }

            finish();
        } else if (requestCode == requestDeviceAdmin) {
            if (DebugConfig.loggingEnabled) {
                if (resultCode == RESULT_OK) {
                    Log.i("SafeMove", "Device Admin enabled by the user");
                } else {
                    Log.e("SafeMove", "Device Admin not enabled by the user");
                }
            }
        } else if (requestCode == requestFilePickerResult) {
            if (resultCode == Activity.RESULT_OK) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Access granted / user selected a file to import");
                }
                if (data != null && data.getData() != null) {
                    InputStream inputStream = null;
                    OutputStream output = null;
                    try {
                        // The picked content is copied into a temp file in the default temporary
                        // directory and imported as a file Uri, so ImportExternalConfig receives a
                        // plain file rather than a content Uri.
                        File tempFile = File.createTempFile("conf", ".safemove");
                        inputStream = getContentResolver().openInputStream(data.getData());
                        // Transfer the bytes from the inputStream to some output stream, writing
                        // them to your temp file.
                        output = new FileOutputStream(tempFile.getAbsolutePath());
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;
                        // read returns -1 at end of stream, which ends the loop. It returns 0 only
                        // for a zero-length buffer, which this 4096-byte buffer is not.
                        while ((read = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                        importConfigFromUri(Uri.fromFile(tempFile));
                    } catch (Exception ex) {
                        Log.e("SafeMove",
                                "Exception at SafeMove.onActivityResult(): ", ex);
                    } finally {
                        // Close and flush errors are ignored, so a close failure is never
                        // reported.
                        try {
                            if (output != null) {
                                output.flush();
                                output.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        catch (Exception ex)
                        {}
                    }

                }
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "Access not granted / user did not select any file");
                }
            }
        }
        else if (requestCode == requestCertificateResult) {
            if (resultCode == Activity.RESULT_OK) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Access granted / user selected a *.p12 file to import");
                }
                if (data != null && data.getData() != null) {
                    InputStream inputStream = null;
                    OutputStream output = null;
                    try {
                        // Same copy as the configuration branch. The temp .p12 then becomes
                        // p12File, and the password prompt is shown for it.
                        File tempFile = File.createTempFile("cert", ".p12");
                        inputStream = getContentResolver().openInputStream(data.getData());
                        // Transfer the bytes from the inputStream to some output stream, writing
                        // them to your temp file.
                        output = new FileOutputStream(tempFile.getAbsolutePath());
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;
                        while ((read = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                        p12File = tempFile;
                        if (DebugConfig.loggingEnabled) {
                            Log.d("SafeMove", "SafeMove.fileSelected(): " + p12File.getAbsolutePath());
                        }
                        runOnUiThread(passwordPromptRunnable);
                    } catch (Exception ex) {
                        Log.e("SafeMove",
                                "Exception at SafeMove.onActivityResult(): ", ex);
                    } finally {
                        try {
                            if (output != null) {
                                output.flush();
                                output.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        catch (Exception ex)
                        {}
                    }

                }
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "Access not granted / user did not select any file");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back closes it instead of leaving the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String getErrorMessage() {
        // Empty until a wrong password has been entered during the current import;
        // importCertificate resets the count.
        return wrongPasswordCount > 0 ?
                getResources().getString(R.string.zipWrongPassword) : "";
    }

    /**
     * Imports the settings file given by the URI, provided it lies inside the app's files directory.
     *
     * @param uri URI of the settings file, may be null
     */
    public void handleProvisionedSettings(String uri) {

        if (uri != null) {
            try {
                pendingConfig = null;
                // The files directory is the only place a provisioned settings file is accepted
                // from.
                File configDirectory = new File(getApplicationContext().getFilesDir(), "");

                Uri parsedUri = Uri.parse(uri);
                String scheme = parsedUri.getScheme();
                String filePath = parsedUri.getPath();
                File configFile = new File(filePath);
                if ((scheme == null || "file".equals(scheme))
                        && TextUtils.isEmpty(parsedUri.getAuthority())
                        && configFile.getCanonicalPath().startsWith(
                                configDirectory.getCanonicalPath() + File.separator)) {
                    importConfigFromUri(Uri.parse(uri));
                } else if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "Paths do not match! Received:" + configFile.getCanonicalPath());
                }
            } catch (Exception ex) {
                // A Uri with no path makes new File throw, and that exception is printed here, so
                // nothing is imported.
                ex.printStackTrace();
            }
        } else if (DebugConfig.loggingEnabled) {
            Log.w("SafeMove", "handleProvisionedSettings: No settings available!");
        }
    }

    @Override
    public int getMinLength() {
        // The password dialog accepts passwords of one character or more.
        return 1;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.onCreate()");
        }

        // A second instance started on top of an existing task finishes at once, before any state
        // is set up.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        executor = Executors.newFixedThreadPool(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        config = ConfigStore.getInstance(getApplicationContext());
        adminPromptShown = false;

        /// show Prominent disclosure first if not accepted yet
        if (!PermissionUtil.isInAppDisclosureShown(getApplicationContext()))
        {
            Intent intent =
                    new Intent(getApplicationContext(), ProminentInAppDisclosureActivity.class);
            startActivity(intent);
        }

        setContentView(R.layout.safe_move_main);

        // Notifies UpdaterService that the UI has started, using the ACTION_UI_STARTED action.
        Intent intent = new Intent(this, UpdaterService.class);
        intent.setAction("net.fenrirel.cip.ACTION_UI_STARTED");
        SafeMoveUtils.startServiceSafely(getApplicationContext(), intent, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        updateMenu();

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab_layout);
        // The tab strip starts hidden.
        tabLayout.setVisibility(View.GONE);

        pendingConfig = getIntent().getStringExtra("bundle_key_safemove_config");

        AppStoreAdmin.setConfig(getApplicationContext(),
                    config,
                    new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class),
                false);

        // update all UI components by asking for a fresh VPN connection state
        intent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.onDestroy()");
        }

        // The chooser is dismissed so its dialog does not outlive the activity.
        if (fileChooser != null) {
            fileChooser.dismiss();
            fileChooser = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent in onStart still returns the original launch
        // intent.
        super.onNewIntent(intent);

        Log.d("SafeMove", "SafeMove.onNewIntent()");

        if (intent != null && intent.getAction() != null) {
            // Unlike onStart, this path does not check adminPromptShown and opens the device-admin
            // prompt every time the action arrives.
            if (intent.getAction().equals("net.fenrirel.cip.ACTION_SHOW_SECURITY_POLICY")) {
                ComponentName mDPM = new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class);
                Intent intentAdminPermission = new Intent(
                        DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intentAdminPermission.putExtra(
                        DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDPM);
                intentAdminPermission.putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_extra_explanation_string));
                startActivityForResult(intentAdminPermission, requestDeviceAdmin);
            }
        }
    }

    @Override
    protected void onPause() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMove.onPause()");
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Lets the VPN error dialog appear again after the activity next resumes.
        vpnErrorShown = false;

        // Cleared so getCurrentActivity does not return an activity that has left the foreground.
        currentActivity = null;

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Each branch checks its own permission list with arePermissionsGranted instead of reading
        // grantResults, so it also works when onResume calls it with empty arrays.
        if (requestCode == requestFilePickerPermission)
        {
            String[] requiredPermissions =
                    {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (PermissionUtil.arePermissionsGranted(getApplicationContext(), requiredPermissions))
            {
                openFilePicker();
            }
        }
        else if (requestCode == requestCertificatePermission)
        {
            String[] requiredPermissions =
                    {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (PermissionUtil.arePermissionsGranted(getApplicationContext(), requiredPermissions))
            {
                importCertificate();
            }
        }
        else if (requestCode == requestQrScanPermission)
        {
            String[] requiredPermissions =
                    {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (PermissionUtil.arePermissionsGranted(getApplicationContext(), requiredPermissions))
            {
                startQrScan();
            }
        }
        else if (requestCode == requestAppConfigPermission)
        {
            // The app-config flag is removed whatever the grant result, so this branch runs once
            // for each time the flag is set.
            prefs.edit().remove("config_is_from_app_config")
            .commit();
            ComponentName mDPM = new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class);
            DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Device admin, device owner or profile owner each count as active. The admin prompt
            // opens only if none is active and device_admin_required is true, which is the default
            // when the key is missing.
            boolean deviceAdminIsActive = dpm.isAdminActive(mDPM) ||
                    dpm.isDeviceOwnerApp(getPackageName()) ||
                    dpm.isProfileOwnerApp(getPackageName());
            if (prefs.getBoolean("device_admin_required", true)
                    && !deviceAdminIsActive) {
                Intent intent =
                        new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDPM);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        getString(R.string.admin_extra_explanation_string));
                startActivityForResult(intent, requestDeviceAdmin);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.onResume()");
        }

        // Published for getCurrentActivity until onPause clears it.
        currentActivity = this;

        prefs.registerOnSharedPreferenceChangeListener(this);

        // Resets this static flag each time the activity resumes.
        VpnServiceDialog.questionAsked = false;

        // not yet configured but a provisioning URI is stored: grant permissions automatically
        // and continue the provisioning import
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            String providerUri = prefs.getString("config_file_uri", null);

            if (providerUri != null) {
                PermissionUtil.autoGrantPermissions(
                        getApplicationContext(), new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.welnovik.ebpush.permission.RECEIVE",
                        "com.welnovik.ebpush.permission.PUBLISH"});
                UpdaterService.continueFromProvisioningImport(getApplicationContext());
            } else {
                Log.i(
                    "SafeMove", "SafeMove.onResume() provisioning URI is null");
            }
        }

        // handleProvisionedSettings nulls pendingConfig, so this import is attempted once.
        if (pendingConfig != null) {
            handleProvisionedSettings(pendingConfig);
        }
        if (prefs.getBoolean("config_is_from_app_config", false))
        {
            // When the permissions are already granted, the handler is called directly so the same
            // app-config branch runs. Otherwise the system dialog's result arrives there later.
            if (PermissionUtil.requestPermissionsIfNeeded(
                    this, getApplicationContext(), requestAppConfigPermission,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "com.welnovik.ebpush.permission.RECEIVE", "com.welnovik.ebpush.permission.PUBLISH"})) {
                onRequestPermissionsResult(requestAppConfigPermission, new String[0], new int[0]);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "onSharedPreferenceChanged: " + key);
        }

        // contains matches any key that includes the substring, while the other keys must match
        // exactly. Any of them triggers a UI refresh.
        if (key.contains("ebPushServiceRegistered") || key.equals("adminActive") ||
            key.equals("ebPushServiceMsgDate") || key.equals("spPushConnectedTS") ||
            key.equals("spPushDisconnectedTS")) {
            runOnUiThread(refreshUiRunnable);
        } else if (key.contains("config_file_uri") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            // this.prefs is the field; the parameter named prefs hides it.
            String providerUri = this.prefs.getString("config_file_uri", null);

            if (providerUri != null) {
                PermissionUtil.autoGrantPermissions(
                        getApplicationContext(), new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.welnovik.ebpush.permission.RECEIVE",
                        "com.welnovik.ebpush.permission.PUBLISH"});
                UpdaterService.continueFromProvisioningImport(getApplicationContext());
            } else {
                Log.e("SafeMove", "Unable to import config, URI is null");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "SafeMove.onStart()");
        }

        registerReceivers();

        // Only an intent with an action reaches these branches. A missing intent or action clears
        // the error reports, and any other action does nothing here.
        if ((getIntent() != null) && (getIntent().getAction() != null)) {
            if (getIntent().getAction().equals("net.fenrirel.cip.ACTION_CONFIRM_USER_CREDENTIALS")
                    || isPasswordChangeOngoing()) {
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Confirming user credentials...");
                }

                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                startActivityForResult(km.createConfirmDeviceCredentialIntent(null, null),
                        requestCredentialConfirmation);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());

                // The flag is removed after the confirmation is launched, so the next onStart does
                // not ask again.
                prefs.edit().remove("password_change_ongoing").commit();
            } else if (getIntent().getAction().equals("net.fenrirel.cip.ACTION_SHOW_SECURITY_POLICY")) {
                if (!adminPromptShown)
                {
                    ComponentName mDPM = new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class);
                    Intent intent = new Intent(
                            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(
                            DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDPM);
                    intent.putExtra(
                            DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_extra_explanation_string));
                    startActivityForResult(intent, requestDeviceAdmin);
                    // Set after launching, so returning from the prompt to onStart does not open
                    // it a second time.
                    adminPromptShown = true;
                }
            }
        } else {
            ErrorReporter.clearAllReports(getApplicationContext());
        }
    }

    @Override
    protected void onStop() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMove.onStop()");
        }

        // Pairs with registerReceivers in onStart. It also unregisters the preference listener
        // that onPause has already removed.
        unregisterReceivers();

        super.onStop();
    }
}
