/*
 * Runs a long-lived background service and its nested device-admin receiver, which together handle
 * device enrollment, configuration reloads and regular server contact. The receiver handles admin
 * lifecycle events and tells QR from NFC provisioning by the keys in the admin extras bundle. It
 * passes decoded provisioning data to the service through the static provisioningConfig, and
 * forwards bug reports and security logs as service start intents. onStartCommand maps each intent
 * action string to an ACTION_ code, then either acts at once or posts a Runnable to a private
 * HandlerThread that onCreate creates. Default shared preferences carry state across calls, such
 * as the re-enrollment marks, adminActive and logging_allowed. onCreate must run first, because it
 * builds the handler, receivers and clients that every other path uses.
 */
package net.fenrirel.android.cip;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.welnovik.ebpush.ebpushservice.PushService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fenrirel.android.cip.audit.LogCollector;
import net.fenrirel.android.cip.audit.LogsReturnReceiver;
import net.fenrirel.android.cip.audit.SecurityLogWriter;
import net.fenrirel.android.cip.config.AppConfigInstaller;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.EmsClient;
import net.fenrirel.android.cip.emsc.EmsDownloadReport;
import net.fenrirel.android.cip.emsc.EmsHandler;
import net.fenrirel.android.cip.v1.EstEnroller;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloadListener;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloader;
import net.fenrirel.android.cip.provisioning.PostProfileProvisioningTask;
import net.fenrirel.android.cip.scep.ScepEnroller;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;
import net.fenrirel.android.cip.vpn.f.CipStatus;
import net.fenrirel.android.cip.vpn.f.PolicyRestorer;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterService extends Service
        implements ConfigurationDownloadListener, LocationCallback, ActionListener,
        SharedPreferences.OnSharedPreferenceChangeListener, StatusListener {
    /**
     * Receiver for device-admin callbacks. Most callbacks only record state in default
     * preferences, or hand work to UpdaterService through an explicit start intent so that it runs
     * in the service rather than inside the callback.
     */
    public static class DeviceAdmin extends DeviceAdminReceiver {
        /**
         * showAdminToast shows a toast only while this flag is false, and the flag starts as true.
         */
        protected static boolean debugLogging = true;

        /**
         * NEITHER is returned whenever the extras bundle lacks both recognised keys, and
         * onProfileProvisioningComplete stops provisioning on it.
         */
        public enum ProvisioningMethod {
            NEITHER,
            NFC,
            QR
        }

        /**
         * Decides by which key the admin extras hold: "content" means QR and
         * bundle_key_safemove_config means NFC. QR is checked first, so a bundle holding both keys
         * counts as QR. A null intent and a missing extras bundle both give NEITHER, with the same
         * error log.
         */
        public static ProvisioningMethod getProvisioningMethod(Intent adminBundleIntent) {
            if (adminBundleIntent == null) {
                Log.e("SafeMove", "QR provisioning Admin Bundle not available, cannot continue with QR or NFC provisioning, returning...");
                return ProvisioningMethod.NEITHER;
            }

            if (adminBundleIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) == null) {
                Log.e("SafeMove", "QR provisioning Admin Bundle not available, cannot continue with QR or NFC provisioning, returning...");
                return ProvisioningMethod.NEITHER;
            }

            // The extra is read a second time, now as a PersistableBundle; the null check above
            // guarantees it is present.
            PersistableBundle adminExtras = adminBundleIntent.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            if (adminExtras.getString("content", null) != null) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Provisioning method is QR");
                }
                return ProvisioningMethod.QR;
            } else if (adminExtras.getString("bundle_key_safemove_config") != null) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Provisioning method is NFC");
                }
                return ProvisioningMethod.NFC;
            }
            return ProvisioningMethod.NEITHER;
        }

        /**
         * The status string resource takes msg as its format argument, and every caller passes
         * another resolved string resource.
         */
        void showAdminToast(Context context, String msg) {
            if (!debugLogging) {
                Toast.makeText(context, context.getString(R.string.admin_receiver_status, msg), Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        public void onBugreportShared(@NonNull Context context, @NonNull Intent intent,
                                      @NonNull String hash) {
            // Forwards the shared bug report to the service under ACTION_SAVE_BUG_REPORT, with its
            // URI as the intent data; the service stores that URI in bugReportUri and copies the
            // file on its handler thread. This callback is the return leg of the requestBugreport
            // call made for the senddiag push action.
            Intent i = new Intent(context, UpdaterService.class);
            i.setAction("net.fenrirel.cip.ACTION_SAVE_BUG_REPORT");
            i.setData(intent.getData());

            SafeMoveUtils.startServiceSafely(context, i, false);
            Toast.makeText(context, R.string.bug_report_shared, Toast.LENGTH_LONG).show();
        }

        /**
         * The returned text is shown before the user confirms disabling the admin. The variant
         * that warns about clearing the policy is chosen when
         * clear_vpn_profile_when_admin_disabled is set, which matches what onDisabled then does.
         */
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            ConfigStore config = ConfigStore.getInstance(context);
            if (config.getBoolean("clear_vpn_profile_when_admin_disabled")) {
                return context.getString(R.string.admin_receiver_status_disable_warning_clear_policy);
            }
            return context.getString(R.string.admin_receiver_status_disable_warning);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "UpdaterService.DeviceAdmin.onDisabled()");
            }

            // adminActive in default preferences mirrors the admin state for the rest of the app;
            // onEnabled and onProfileProvisioningComplete write it back to true.
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            p.edit().putBoolean("adminActive", false).apply();

            ConfigStore config = ConfigStore.getInstance(context);
            if (config.getBoolean("clear_vpn_profile_when_admin_disabled")) {
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Clearing VPN profile because Device Admin/Owner was disabled...");
                }

                // The VPN policy and keys are removed only when the config asks for it; otherwise
                // they remain after the admin rights are lost.
                SafeMoveUtils.clearPolicyAndKeys(context);
            }

            showAdminToast(context, context.getString(R.string.admin_receiver_status_disabled));
        }

        @Override
        public void onEnabled(Context context, Intent intent) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService.DeviceAdmin.onEnabled()");
            }

            // Setting Device Admin/Owner's status to enabled
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // Enabling the admin also marks the in-app disclosure screen as shown, so that screen
            // counts as passed.
            p.edit().putBoolean("adminActive", true).putBoolean("prominent_in_app_disclosure_screen_shown", true).apply();

            showAdminToast(context, context.getString(R.string.admin_receiver_status_enabled));

            try {
                // An owner app gets every permission granted at once, while a plain device admin
                // does not, so ownership decides which path runs.
                DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null) {
                    boolean isDeviceOwner = dpm.isDeviceOwnerApp(context.getPackageName());
                    boolean isProfileOwner = dpm.isProfileOwnerApp(context.getPackageName());
                    if (isDeviceOwner || isProfileOwner) {
                        PermissionUtil.autoGrantAllPermissions(context);
                    } else {
                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "System says that we are not the Device/Profile Owner yet, " +
                                           "auto-grant permissions after 5 seconds delay...");
                        }
                        // Check the ownership again after a 5 seconds delay
                        Handler handler = new Handler();
                        // The Handler is bound to the calling thread's looper, which for a
                        // receiver callback is the main thread. After 5000 ms ownership is checked
                        // once more, and permissions are granted only if the app has become device
                        // or profile owner by then; there is no further retry.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean isDeviceOwner = dpm.isDeviceOwnerApp(context.getPackageName());
                                boolean isProfileOwner = dpm.isProfileOwnerApp(context.getPackageName());
                                if (isDeviceOwner || isProfileOwner) {
                                    if (DebugConfig.loggingEnabled) {
                                        Log.i("SafeMove", "Auto-granting permissions after 5 seconds delay, as we are now the Device/Profile Owner...");
                                    }
                                    PermissionUtil.autoGrantAllPermissions(context);
                                } else {
                                    if (DebugConfig.loggingEnabled) {
                                        Log.i("SafeMove", "Not auto-granting permissions, as we are most probably just a Device Admin");
                                    }
                                }
                            }
                        }, 5000);
                    }
                }
            } catch (Exception e) {
                Log.e("SafeMove", "Exception at UpdaterService.DeviceAdmin.onEnabled(): ", e);
            }
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            showAdminToast(context, context.getString(R.string.admin_receiver_status_pw_changed));
        }

        @Override
        public void onPasswordExpiring(Context context, Intent intent) {
            showAdminToast(context, context.getString(R.string.admin_receiver_password_expiring));
        }

        @Override
        public void onPasswordFailed(Context context, Intent intent) {
            showAdminToast(context, context.getString(R.string.admin_receiver_status_pw_failed));
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
            showAdminToast(context, context.getString(R.string.admin_receiver_status_pw_succeeded));
        }

        @Override
        public void onProfileProvisioningComplete(Context context, Intent intent) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService.DeviceAdmin.onProfileProvisioningComplete()");
            }

            // Counts as active if any one of three checks holds: active admin, device owner or
            // profile owner.
            ComponentName adminReceiver = new ComponentName(context, DeviceAdmin.class);
            DevicePolicyManager devicePolicy = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
            boolean isAdminActive = devicePolicy.isAdminActive(adminReceiver) ||
                    devicePolicy.isDeviceOwnerApp(context.getPackageName()) ||
                    devicePolicy.isProfileOwnerApp(context.getPackageName());

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Device Admin / Device Owner / Profile Owner enabled = " + isAdminActive);
            }

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // Written with apply, so the write happens in the background while provisioning goes
            // on below.
            p.edit().putBoolean("adminActive", isAdminActive).putBoolean("prominent_in_app_disclosure_screen_shown", true).apply();

            // A non-zero Android user id leads into the managed-profile branch. That branch names
            // and enables the profile, sets affiliation ids and hands the extras bundle to
            // PostProfileProvisioningTask, then returns without any QR or NFC handling.
            int userId = SafeMoveUtils.getAndroidUserId();
            if (userId != 0) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Starting managed profile provisioning...");
                }

                PersistableBundle bundle = intent.getParcelableExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

                // A missing or empty container_name falls back to the fixed default profile name.
                String containerName = bundle.getString("container_name");
                if (containerName != null && containerName.length() != 0) {
                    devicePolicy.setProfileName(adminReceiver, containerName);
                } else {
                    // fall back to default name
                    devicePolicy.setProfileName(adminReceiver, "Single Stand-alone Container");
                }
                devicePolicy.setProfileEnabled(adminReceiver);

                // setAffiliationIds needs API 26 (O). The single id from the extras is wrapped in
                // a one-element set, and getWho(context) supplies this receiver's component.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String affiliationId = bundle.getString("net.fenrirel.cip.EXTRA_USER_AFFILIATION_ID");
                    if (affiliationId != null) {
                        Set<String> affiliationIds = new HashSet<>(Arrays.asList(affiliationId));
                        devicePolicy.setAffiliationIds(getWho(context), affiliationIds);
                    }
                }

                new PostProfileProvisioningTask(bundle).execute(context);
                return;
            }

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Determining the provisioning type...");
            }

            // From here on the user id is 0, and the provisioning kind chooses between decrypting
            // QR data and saving an NFC config file.
            ProvisioningMethod method = getProvisioningMethod(intent);
            if (method == ProvisioningMethod.NEITHER) {
                Log.e("SafeMove", "Something went wrong with the provisioning method, " +
                        "could not determine if this is QR or NFC provisioning, returning...");
                return;
            }

            if (method == ProvisioningMethod.QR) {
                PersistableBundle qrCodeData = intent.getParcelableExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                String base64Content = qrCodeData.getString("content", null);
                if (base64Content == null) {
                    Log.e("SafeMove", "QR provisioning bundle key \"content\" not available, cannot continue with QR provisioning, returning...");
                    return;
                }

                try {
                    // Wi-Fi QR code is provided with the following JSON structure, encrypted and
                    // encoded in a Base64 string:
                    //   {
                    //     "accessCode": "123456789012",
                    //     "configurationFile": "AAA.safemoveconfig",
                    //     "password": "config file password", // Optional
                    //     "serverUrl": "<server URL>",
                    //     "fingerprint": "0123456780abcdefghi", // optional if tlsAndFingerprint false, omitted if password not set
                    //     "serverVersion": "6.0", // optional if tlsAndFingerprint false, omitted if password not set
                    //     "tlsandfingerprint": false // optional, omitted if password not set
                    //   }

                    String accessCode = null;
                    String configurationFile = null;
                    String password = null;
                    String serverUrl = null;
                    String fingerprint = null;
                    String serverVersion = null;
                    boolean tlsAndFingerprint = false;
                    String targetProduct = null;
                    try {
                        byte[] decodedBytes = Base64.decode(base64Content, 0);
                        // The decoded payload is a 16-byte IV followed by the ciphertext, and both
                        // slices go to decryptStatic together with the app's default key. A
                        // payload shorter than 16 bytes makes the second copyOfRange throw; the
                        // catch below logs it and leaves every value null, so no provisioning
                        // config is stored.
                        byte[] ivBytes = Arrays.copyOfRange(decodedBytes, 0, 16); // Initialization Vector
                        byte[] data = Arrays.copyOfRange(decodedBytes, 16, decodedBytes.length);
                        String decryptedBase64 = SafeMoveUtils.Crypt.decryptStatic(data, ivBytes, SafeMoveUtils.getDefaultKey());
                        if (decryptedBase64 != null) {
                            String decodedString = decryptedBase64;
                            if (decodedString != null) {
                                JSONObject decodedJson = new JSONObject(decodedString);
                                // The three required keys are read with getString, which throws
                                // JSONException when a key is missing. The outer catch logs that
                                // exception, and the null check further down then skips storing
                                // the config.
                                accessCode = decodedJson.getString("accessCode");
                                configurationFile = decodedJson.getString("configurationFile");
                                serverUrl = decodedJson.getString("serverUrl");
                                // Each optional key is read on its own; a missing key leaves only
                                // that value at null or false.
                                try {
                                    password = decodedJson.optString("password", null);
                                    fingerprint = decodedJson.optString("fingerprint", null);
                                    serverVersion = decodedJson.optString("serverVersion", null);
                                    targetProduct = decodedJson.optString("targetproduct", null);
                                    tlsAndFingerprint = decodedJson.optBoolean("tlsandfingerprint", false);
                                } catch (Exception e) {
                                    Log.w("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): " + e);
                                }
                            }
                        } else {
                            // A null decryption result ends provisioning here, before any target
                            // product check.
                            Log.e("SafeMove", "QR provisioning AdminBundle DC failed, cannot continue with QR provisioning, returning...");
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): ", e);
                    }

                    // userId is always 0 at this point, because the managed-profile branch
                    // returned earlier; so a targetproduct of "container" is always refused on
                    // this path.
                    if (targetProduct != null && userId == 0) {
                        if( targetProduct.equals("container")) {
                            Log.e("SafeMove", "failed to import config: " + context.getString(R.string.config_error_target_product));
                            return;
                        }
                    }

                    // Only generic, container and custom are accepted. A missing targetproduct
                    // passes both checks.
                    if (targetProduct != null) {
                        if (!(targetProduct.equals("generic") || targetProduct.equals("container") || targetProduct.equals("custom"))) {
                            Log.e("SafeMove", "failed to import config: " + context.getString(R.string.config_error_target_product));
                            return;
                        }
                    }

                    if (accessCode != null && configurationFile != null && serverUrl != null) {
                        if (DebugConfig.loggingEnabled) {
                            Log.d("SafeMove", "Accesscode, configuration file and server URL OK...");
                        }

                        // The map holds strings only, so the flag is stored as "true" or "false"
                        // and parsed back with Boolean.parseBoolean in
                        // continueFromProvisioningDownload. Optional values may be stored as null.
                        Map<String, String> config = new HashMap<>();
                        config.put("accessCode", accessCode);
                        config.put("configurationFile", configurationFile);
                        config.put("serverUrl", serverUrl);
                        config.put("password", password);
                        config.put("fingerprint", fingerprint);
                        config.put("serverVersion", serverVersion);
                        config.put("tlsandfingerprint", Boolean.toString(tlsAndFingerprint));
                        UpdaterService.setProvisioningConfig(config);
                    }
                } catch (Exception e) {
                    Log.e("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): ", e);
                }

                // Note: If QR had the server URL specified, then getProvisioningConfig()
                //       will not be null and we can continue with SafeMove config download
                if (UpdaterService.getProvisioningConfig() != null) {
                    // Starting the service with a non-null provisioning config makes onCreate call
                    // startForegroundSafely. onStartCommand begins the download only if a network
                    // is connected; otherwise the next ACTION_NEW_NETWORK_CONNECTION retries it.
                    Intent continueFromProvisioningDownload = new Intent(context, UpdaterService.class);
                    continueFromProvisioningDownload.setAction("net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(continueFromProvisioningDownload);
                    } else {
                        context.startService(continueFromProvisioningDownload);
                    }
                    return;
                }
            }

            // Reached by NFC provisioning, and also by QR provisioning that stored no config; a QR
            // bundle without bundle_key_safemove_config ends at the key check below.
            PersistableBundle adminExtras = intent.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            if (adminExtras == null) {
                if (!DebugConfig.loggingEnabled) {
                    return;
                }

                Log.i("SafeMove", "NFC provisioning extras not available");
                return;
            }

            String base64 = adminExtras.getString("bundle_key_safemove_config");
            if (base64 == null) {
                if (!DebugConfig.loggingEnabled) {
                    return;
                }

                Log.i("SafeMove", "NFC provisioning bundle key not available");
                return;
            }

            // The Base64 config is written as provisioning.safemove in the app's files directory.
            // The activity receives the saved path under bundle_key_safemove_config, and nothing
            // is launched when saving returned null.
            String filePath = SafeMoveUtils.saveBase64ToFile("provisioning.safemove",
                    context.getFilesDir().toString(), base64);

            // Auto-grant permissions after NFC provisioning
            PermissionUtil.autoGrantAllPermissions(context);

            Intent i = new Intent(context, SafeMove.class);
            if (filePath != null) {
              i.putExtra("bundle_key_safemove_config", filePath);
              // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context
              // rather than from an activity.
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(i);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onSecurityLogsAvailable(@NonNull Context context, @NonNull Intent intent) {
            // Security logs are not read in the receiver; the service's securityLogRunnable
            // fetches and writes them on its handler thread.
            Intent i = new Intent(context, UpdaterService.class);
            i.setAction("net.fenrirel.cip.ACTION_WRITE_SECURITY_LOGS");

            SafeMoveUtils.startServiceSafely(context, i, false);
        }
    }

    // Actions for handler
    static final int ACTION_EST_REFRESH = 0;
    /**
     * Internal codes for the second switch in onStartCommand. Each known action string maps to one
     * of them, and an unknown string leaves -1, which ends in the default branch. The values only
     * need to be distinct.
     */
    static final int ACTION_RELOAD_CONFIG = 1;
    static final int ACTION_RELOAD_WHITELIST = 2;
    static final int ACTION_RELOAD_CACERTS = 3;
    static final int ACTION_RELOAD_APP_CONFIGS = 4;
    static final int ACTION_CONFIGURE_WIFI = 5;
    static final int ACTION_PUSH_MESSAGE = 6;
    static final int ACTION_SOLICIT = 7;
    static final int ACTION_POWER_CONNECTED = 8;
    static final int ACTION_NEW_NETWORK_CONNECTION = 9;
    static final int ACTION_NO_NETWORK = 10;
    static final int ACTION_LOG_UPLOAD = 11;
    static final int ACTION_BOOTRECEIVER = 12;
    static final int ACTION_RE_ENROLL_MDM = 13;
    static final int ACTION_VALIDATE_BATTERY_SETTINGS = 14;
    static final int ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD = 15;
    static final int ACTION_APP_UPGRADED = 16;
    static final int ACTION_SAVE_BUGREPORT = 17;
    static final int ACTION_UI_STARTED = 18;
    static final int ACTION_PROVISION_FROM_APP_CONFIG = 19;
    static final int ACTION_WRITE_SECURITY_LOGS = 20;
    static final int ACTION_CHECK_RUNTIME_PERMISSIONS = 21;
    static final int ACTION_LOGS_RECEIVED = 22;
    static final int ACTION_REQUEST_LOGS = 23;

    /**
     * The most recent fix from onLocationUpdate, kept static so that getRecentLocation can serve
     * callers without a service reference. It may be null, and getRecentLocation ignores it once
     * it is too old.
     */
    public static Location lastLocation;

    /**
     * Keepalive in seconds, used when neither the preferences nor the config hold
     * ems_pushkeepaliveinterval_s.
     */
    private static final int defaultKeepaliveIntervalS = 600;

    // Default timeout for a location fix and for the moving detection
    private static final int emsTimeoutMs = 90000;

    private static Bundle pendingBundle;
    /**
     * Set by DeviceAdmin after QR decoding, and read by onCreate, onStartCommand and
     * continueFromProvisioningImport. It is cleared once the import activity has been started, or
     * when the download fails, and that ends the retry on each new connection.
     */
    private static Map<String, String> provisioningConfig;
    private static Uri lastConfigUri;
    /**
     * Created in onCreate with the service handler; it collects local logs and saves the logs that
     * other apps return.
     */
    static LogCollector logCollector;
    private PowerManager powerManager;
    private NotificationManager notificationManager;
    private ConnectivityListener connectivityReceiver;
    private PushConnectionMonitor pushConnectionReceiver;
    private PackageInstalledReceiver packageAddedReceiver;
    private PowerReceiver powerConnectedReceiver;
    private ScreenReceiver screenReceiver;
    private KeyChainEventReceiver keyAccessReceiver;
    private AppConfigReceiver appRestrictionsReceiver;
    private LogsReturnReceiver logResultReceiver;

    private SafeMoveMqttClient emsUpdater;
    private EmsHandler emsClient;
    private ComponentName adminComponent;
    /**
     * Handler on the looper of the "UpdaterService" HandlerThread, so every Runnable posted to it
     * runs one after another on that single thread. onDestroy quits the looper, and anything still
     * queued is dropped.
     */
    private Handler handler;
    /**
     * Set the first time a push-registration key turns true, so the follow-up EMS update runs only
     * once per service instance.
     */
    private boolean scepDone;
    /**
     * Records that a solicit was held back, either for lack of a network or for a tunnel that was
     * not ready; scheduleEmsForVpn and ACTION_NEW_NETWORK_CONNECTION read it.
     */
    private boolean vpnSolicitDelayed;

    private MiniMdm passwordManager;
    ProvisioningState provisioningState;
    private PhoneLocator locationProvider;
    private BatteryOptimizationNotifier batteryOptimizer;
    private PowerManager.WakeLock wakeLock;
    private HardwareSensors locationWatcher;
    /**
     * Set by uploadLogsIfDue when no network was available; the next network connection then
     * reschedules the log upload.
     */
    private boolean noNetwork;
    /**
     * Guard that lets only one provisioning download run at a time; both download callbacks clear
     * it.
     */
    private boolean provisioningDownloadOngoing;
    private WifiStateReceiver wifiReceiver;
    /**
     * Handoff from onStartCommand to bugReportRunnable; a newer intent overwrites it before the
     * queued runnable reads it.
     */
    private Uri bugReportUri;
    /**
     * URI of the logs returned by another app, stored by ACTION_LOGS_RECEIVED and read by
     * attestationRunnable.
     */
    private Uri attestationUri;

    /**
     * Timeout leg of a location request. emsUpdateRunnable posts it emsTimeoutMs (90000 ms) ahead,
     * and onLocationUpdate cancels it if a real fix arrives first. If it fires, the provider's
     * last known location, which may be null, goes through the same onLocationUpdate path.
     */
    private final Runnable locationFixRunnable = new Runnable() {
        @Override
        public void run() {
            // No fix in time, use the last known location
            onLocationUpdate(locationProvider.getLastLocation());
        }
    };

    /**
     * EMS update posted by scheduleEmsUpdate. A location is attached only when ems_add_location is
     * set in the config, the user has not turned location off, and coarse or fine location
     * permission is granted. In that case the report waits for a fix or the timeout; otherwise it
     * goes straight to scheduleEmsForVpn with the latest VPN status extras.
     */
    private final Runnable emsUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "mEmsUpdate started");
            }

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean userAllowsLocation = p.getBoolean("location_allowed", true);

            ConfigStore store = ConfigStore.getInstance(getApplicationContext());
            boolean emsAddLocation = store.getBoolean("ems_add_location") && userAllowsLocation
                    && (PermissionUtil.isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION")
                    || PermissionUtil.isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION"));

            if (emsAddLocation) {
                if (locationProvider == null) {
                    locationProvider = PhoneLocator.getInstance(getApplicationContext());
                }

                if (locationWatcher == null) {
                    locationWatcher = new HardwareSensors(getApplicationContext(), UpdaterService.this);
                }

                // The hardware sensor watcher reports back through onComplete, which drives the
                // moving timeout.
                locationWatcher.startListening();

                // Start a new fix attempt
                handler.removeCallbacks(locationFixRunnable);
                // Removing before posting keeps at most one timeout pending, even when EMS updates
                // overlap.
                handler.postDelayed(locationFixRunnable, emsTimeoutMs);

                // onLocationUpdate removes this listener again, so each EMS update asks for a
                // single fix.
                locationProvider.addListener(UpdaterService.this, handler);
            } else {
                // No location available, so we will just EMS update now
                if (locationWatcher != null) {
                    // Without location, the sensor watcher is stopped and dropped, so a later
                    // location-enabled run builds a fresh one.
                    locationWatcher.stopListening();
                    locationWatcher = null;
                }
                scheduleEmsForVpn(vpnStatusExtras);
            }
        }
    };

    /**
     * Shows a notifier while the app is not exempt from battery optimizations and a config exists,
     * and dismisses it once the exemption is granted. While the screen is unlocked it reposts
     * itself every 5 s, so it polls only when the user is on the device.
     */
    private final Runnable batteryOptimizationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
                if (batteryOptimizer == null && SafeMoveUtils.hasConfigXml(getApplicationContext())) {
                    batteryOptimizer = new BatteryOptimizationNotifier(getApplicationContext());
                }
            } else {
                if (batteryOptimizer != null) {
                    batteryOptimizer.dismiss();
                    batteryOptimizer = null;
                }
            }

            // Removing any pending copy first keeps a single polling chain, even when onCreate or
            // ACTION_VALIDATE_BATTERY_SETTINGS post the runnable again while a repost is waiting.
            handler.removeCallbacks(batteryOptimizationRunnable);
            // Repeat the battery optimization validation while the screen is unlocked
            if (screenReceiver.isScreenUnlocked()) {
                handler.postDelayed(batteryOptimizationRunnable, 5 * 1000);
            }
        }
    };

    /**
     * Copies the bug report whose URI onStartCommand stored in bugReportUri.
     */
    private final Runnable bugReportRunnable = new Runnable() {
        @Override
        public void run() {
            BugReportHelper.copyBugReport(getApplicationContext(), bugReportUri);
        }
    };

    /**
     * Runs on every new network connection and uploads the bug reports that are still pending.
     */
    private final Runnable networkUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            BugReportHelper.uploadPendingReports(getApplicationContext());
        }
    };

    /**
     * Security logs are fetched only on API 28 (P) and later, and only for a device or profile
     * owner; the batch goes to SecurityLogWriter. A SecurityException from the policy manager is
     * only logged.
     */
    private final Runnable securityLogRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DevicePolicyManager devicePolicy = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

                try {
                    if (devicePolicy.isDeviceOwnerApp(getPackageName()) ||
                        devicePolicy.isProfileOwnerApp(getPackageName())) {
                        List<SecurityLog.SecurityEvent> events = devicePolicy.retrieveSecurityLogs(adminComponent);
                        SecurityLogWriter.getInstance(getApplicationContext()).writeEvents(events);
                    }
                } catch (SecurityException e) {
                    Log.e("SafeMove", "Cannot retrieve security logs, not Device/Profile Owner");
                }
            }
        }
    };

    /**
     * Grants missing runtime permissions. A non-null message from the grant is recorded as error
     * 136 in the ongoing EMS report. The isEmsRuntimePermissionCheckOngoing part is marked ready
     * in either case.
     */
    private final Runnable runtimePermissionRunnable = new Runnable() {
        @Override
        public void run() {
            String message = PermissionUtil.grantMissingPermissions(getApplicationContext());
            if (message != null) {
                ErrorReporter.putErrorItem(getApplicationContext(), "ongoingEmsReport", 136, message);
            }
            ErrorReporter.emsReportPartReady(getApplicationContext(), "isEmsRuntimePermissionCheckOngoing");
        }
    };

    /**
     * Saves the logs another app returned, read from the URI that ACTION_LOGS_RECEIVED stored in
     * attestationUri.
     */
    private Runnable attestationRunnable = new Runnable() {
        @Override
        public void run() {
            // Save the logs returned by other apps
            logCollector.saveOtherAppLogs(attestationUri);
        }
    };

    /**
     * Posted 60 s after a log request to close the window for returned logs. onDestroy also
     * unregisters the receiver, so either one may find it already gone, and the exception is
     * ignored.
     */
    private final Runnable unregisterLogReceiverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                unregisterReceiver(logResultReceiver);
            } catch (IllegalArgumentException e) {
                // OK, was not registered
            }
        }
    };

    /**
     * Replaces the user CA certificates only when the installer has certificate JSON. A JSON error
     * records code 304 in the ongoing EMS report. The isEmsCacertsOngoing part is marked ready at
     * the end on every path.
     */
    private Runnable caCertRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "mCaCertRunnable acting");
            }

            Context context = getApplicationContext();
            CaCertInstaller installer = new CaCertInstaller(context, adminComponent);

            if (installer.cacertsJson != null) {
                // Remove the previously installed user certificates before installing the current ones
                installer.uninstallUserCertificates(context);

                try {
                    installer.installUserCertificates(context);
                } catch (JSONException e) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 304, "");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 304");
                        Log.e("SafeMove", "JSONException:", e);
                        ErrorReporter.emsReportPartReady(context, "isEmsCacertsOngoing");
                    }
                }
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "No CA certificates installed");
                }
            }

            ErrorReporter.emsReportPartReady(context, "isEmsCacertsOngoing");
        }
    };

    /**
     * Applies the Wi-Fi configuration through the admin component, then marks the
     * isEmsWifilistOngoing report part ready.
     */
    private Runnable wifiConfigRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "mConfigWifiRunnable acting");
            }

            Context context = getApplicationContext();
            WifiConfigurationManager.configureWifi(adminComponent, context);

            ErrorReporter.emsReportPartReady(context, "isEmsWifilistOngoing");
        }
    };

    /**
     * Uninstalls apps that are not whitelisted, but only when whitelist_enabled equals 1; any
     * other value just logs. The isEmsWhitelistOngoing part is marked ready either way.
     */
    private Runnable whitelistRunnable = new Runnable() {
        @Override
        public void run() {
            ConfigStore store = ConfigStore.getInstance(getApplicationContext());

            if (store.getInt("whitelist_enabled") == 1) {
                store = ConfigStore.getInstance(getApplicationContext());
                WhitelistUninstaller.uninstallNonWhitelistedApps(getApplicationContext(), store);
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "whitelist disabled");
                }
            }

            ErrorReporter.emsReportPartReady(getApplicationContext(), "isEmsWhitelistOngoing");
        }
    };

    /**
     * Installs the managed app configurations with this service as the context, then marks
     * isEmsAppConfigOngoing ready.
     */
    private Runnable appConfigRunnable = new Runnable() {
        @Override
        public void run() {
            AppConfigInstaller installer = new AppConfigInstaller();
            installer.installAppConfigs(UpdaterService.this);

            ErrorReporter.emsReportPartReady(getApplicationContext(), "isEmsAppConfigOngoing");
        }
    };

    /**
     * Asks the VPN service to refresh its connection state. ACTION_RELOAD_CONFIG removes any
     * pending copy before posting it 2 s ahead, so several quick reloads lead to a single start.
     */
    private Runnable vpnStartRunnable = new Runnable() {
        @Override
        public void run() {
            startVpnService("net.fenrirel.cip.VPN_UPDATE_CONNECTION_STATE");
        }
    };

    /**
     * Retry path for showStatusIcon when the notification service was not available; it is posted
     * 20 s ahead.
     */
    private final Runnable startIconRunnable = new Runnable() {
        @Override
        public void run() {
            showStatusIcon();
        }
    };

    /**
     * First provisioning-state refresh, posted from onCreate so that it runs on the handler
     * thread.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            provisioningState.refreshState();
        }
    };

    /**
     * Registered with LocalBroadcastManager for ACTION_VPN_STATUS. It keeps only the latest
     * extras, which scheduleEmsForVpn reads to tell whether the tunnel is negotiating or
     * connected; they stay null until the first broadcast arrives.
     */
    BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdaterService.this.vpnStatusExtras = intent.getExtras();
        }
    };

    private Bundle vpnStatusExtras;

    /**
     * Posts a one-off task that copies changed broker, SCEP and keepalive values into preferences,
     * stops emsUpdater (or creates it on first use), registers it again and reapplies the password
     * policy with the current screen-unlock state. The delay goes straight to postDelayed, which
     * counts milliseconds, so callers passing 100 get 100 ms. When arrived is true,
     * validateCurrentPassword is called as well.
     */
    private void postEmsUpdate(int seconds, final boolean arrived) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
               ConfigStore config = ConfigStore.getInstance(getApplicationContext());
               if (configChanged(config)) {
                   saveConfigToPreferences(config);
               }

               if (emsUpdater != null) {
                   emsUpdater.stop();
               } else {
                   emsUpdater = SafeMoveMqttClient.getInstance(getApplicationContext());
               }

               emsUpdater.register();
               passwordManager.applyPolicy(config, getApplicationContext(), screenReceiver.isScreenUnlocked());

               if (arrived) {
                   // a config file was imported from the UI
                   passwordManager.validateCurrentPassword(getApplicationContext());
               }
            }
        };

        handler.postDelayed(runnable, seconds);
    }

    /**
     * Starts the import of the configuration file downloaded during provisioning. The file URI and
     * password come from preferences (the password else from the QR code's provisioning config),
     * and the URI key is removed synchronously before the import starts. The provisioning config is cleared only after startActivity returns. If starting the
     * import throws, the config stays set and the next network connection starts the download
     * again.
     */
    public static void continueFromProvisioningImport(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored password takes precedence over the one from the QR code.
            String safeMovePassword = prefs.getString("bundle_key_safemove_config_password",
                    provisioningConfig != null ? provisioningConfig.get("password") : null);
            String configurationFile = prefs.getString("config_file_uri", "");

            Intent i = new Intent();
            i.putExtra("bundle_key_safemove_config_password", safeMovePassword);

            // Delete the configuration file after successful import
            // (used in provisioning)
            i.putExtra("com.birdstep.android.deleteFile", true);
            // Information for ImportExternalConfig to skip
            // unnecessary queries during import
            i.putExtra("skip_import_queries", true);

            i.setAction("android.intent.action.VIEW");
            i.setClass(context, ImportExternalConfig.class);
            i.setData(Uri.parse(configurationFile));
            // The activity is started from a service context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().remove("config_file_uri").commit();
            context.startActivity(i);

            setProvisioningConfig(null);
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at UpdaterService.continueFromProvisioningImport(): ", e);
            }
        }
    }

    /**
    * Wipe the device after delay.
    */
    private class WipeDeviceRunnable implements Runnable {
        /**
         * The transaction id passed to wipeDevice, and the context used only for the final error
         * report.
         */
        String transactionId;
        Context context;

        WipeDeviceRunnable(Context context, String transactionId) {
            this.transactionId = transactionId;
            this.context = context;
        }

        @Override
        public void run() {
            // The "wipe" error report is sent only after wipeDevice has returned.
            passwordManager.wipeDevice(transactionId);
            ErrorReporter.sendErrorReport(context, "wipe", "wipe");
        }
    }

    /**
     * Posts the wipe 1000 ms ahead on the handler thread. For the wipe push action,
     * handlePushMessage sends the wipe_success report before calling this, so that report is
     * issued ahead of the wipe.
     */
    private void wipeDeviceWithDelay(Context context, String transactionId) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "Wipe device with delay, transactionId: " + transactionId);
        }

        WipeDeviceRunnable wipeDeviceRunnable = new WipeDeviceRunnable(context, transactionId);
        handler.postDelayed(wipeDeviceRunnable, 1000);
    }

    /**
     * Starts the download from the provisioning map at most once at a time.
     * provisioningDownloadOngoing is set before posting, and only onConfigurationDownloaded or
     * onConfigurationDownloadFailed clears it.
     */
    private void continueFromProvisioningDownload(Context context, final Map<String, String> params) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService.continueFromProvisioningDownload()");
        }

        if (provisioningDownloadOngoing) {
            // Only one provisioning download at a time
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Provisioning download already ongoing, return...");
            }
            return;
        }

        provisioningDownloadOngoing = true;
        // The Handler is bound to the calling thread's looper. The only caller is onStartCommand,
        // which runs on the main thread, so the download starts on the main thread after the
        // current command has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String accessCode = params.get("accessCode");
                    String configurationFile = params.get("configurationFile");
                    String serverUrl = params.get("serverUrl");
                    String fingerprint = null;
                    String serverVersion = null;
                    boolean tlsAndFingerprint = false;
                    try {
                        fingerprint = params.get("fingerprint");
                        serverVersion = params.get("serverVersion");
                        // A missing tlsandfingerprint entry parses as false, because
                        // Boolean.parseBoolean(null) returns false.
                        tlsAndFingerprint = Boolean.parseBoolean(params.get("tlsandfingerprint"));
                    } catch (Exception e) {
                        Log.w("SafeMove", "Exception at UpdaterService.continueFromProvisioningDownload(): " + e);
                    }

                    if (DebugConfig.loggingEnabled) {
                        Log.d("SafeMove", "Accesscode, configuration file and server URL OK, downloading config...");
                    }

                    // Auto-grant the phone permission
                    PermissionUtil.autoGrantPermissions(context, new String[] {
                            Manifest.permission.READ_PHONE_STATE
                    });

                    // This service is the listener, so the outcome comes back through
                    // onConfigurationDownloaded or onConfigurationDownloadFailed.
                    ConfigurationDownloader.startDownload(context, UpdaterService.this, accessCode,
                            configurationFile, fingerprint, serverUrl, serverVersion,
                            tlsAndFingerprint, true);
                } catch (Exception e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Exception at UpdaterService.continueFromProvisioningDownload(): ", e);
                    }
                }
            }
        });
    }

    /**
     * Clears the download guard, grants the storage and push permissions, then starts the import;
     * the import in turn clears provisioningConfig.
     */
    @Override
    public void onConfigurationDownloaded() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "configurationDownloaded()");
            Log.i("SafeMove", "Configuration download finished");
        }
        provisioningDownloadOngoing = false;
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMove configuration downloaded successfully after the provisioning process");
        }

        Context context = getApplicationContext();

        String permissions[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "com.welnovik.ebpush.permission.RECEIVE",
                "com.welnovik.ebpush.permission.PUBLISH"
        };
        PermissionUtil.autoGrantPermissions(context, permissions);
        continueFromProvisioningImport(getApplicationContext());
    }

    @Override
    public void onConfigurationDownloadFailed(String reason) {
        if (DebugConfig.loggingEnabled) {
            Log.e("SafeMove", "configurationDownloadFailed() for reason: " + reason);
            Log.e("SafeMove", "Configuration download failed during the setup wizard and also " +
                    "after the setup wizard, so not trying the configuration download again anymore...");
        }

        // Clearing the map ends the per-connection retry in ACTION_NEW_NETWORK_CONNECTION, and
        // stops onCreate from going foreground for provisioning.
        setProvisioningConfig(null);
        provisioningDownloadOngoing = false;

        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        // The error 800 notification and toast appear only in engineering mode; otherwise the
        // failure is only logged.
        if (config.getBoolean("eng_mode_enabled", false)) {
            String strCode = getApplicationContext().getString(R.string.config_error_code);
            ErrorReporter.showErrorNotification(getApplicationContext(), strCode + "800", 800);
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.error_configuration_import), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPasswordNeeded(int i) {
        // This service does not count
    }

    @Override
    public void onFileReady(File file) {
        // Do nothing
    }

    /**
     * Written with commit so the mark is on disk before re-enrollment begins. isMdmReEnrollOngoing
     * reads it from preferences, so it survives service restarts.
     */
    private void setMdmReEnrollOngoing(boolean ongoing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putBoolean("mdm_re_enroll_ongoing", ongoing).commit();
    }

    /**
     * Compares the broker URL, SCEP password, SCEP URL and keepalive between preferences and the
     * config, by the same rules saveConfigToPreferences uses, so the two agree on what counts as a
     * change. A keepalive difference counts only when the config value is positive; for example,
     * preferences at 600 and config at 0 is logged and ignored.
     */
    private boolean configChanged(ConfigStore config) {
        boolean ret = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String brokerUrl = prefs.getString("brokerUrl", "");

        if (!brokerUrl.equals(config.getString("brokerUrl", ""))) {
            ret = true;
        }

        String scepPassword = prefs.getString("scepPassword", "");
        if (!scepPassword.equals(config.getString("scepPassword", ""))) {
            ret = true;
        }

        String scepUrl = prefs.getString("scepUrl", "");
        if (!scepUrl.equals(config.getString("scepUrl", ""))) {
            ret = true;
        }

        int i = prefs.getInt("ems_pushkeepaliveinterval_s", defaultKeepaliveIntervalS);
        if (i != config.getInt("ems_pushkeepaliveinterval_s", defaultKeepaliveIntervalS)) {
            if (config.getInt("ems_pushkeepaliveinterval_s") > 0) {
                ret = true;
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "ems_pushkeepaliveinterval_s value not accepted");
                }
            }
        }

        return ret;
    }

    public static Location getRecentLocation(Context context) {
        if (lastLocation != null) {
            // Age is measured on the elapsed-realtime clock in nanoseconds, which keeps counting
            // through deep sleep and ignores wall-clock changes.
            long age = SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos();

            ConfigStore config = ConfigStore.getInstance(context);
            int timeoutS = config.getInt("location_discard_old_time_s", 300);

            // With the default location_discard_old_time_s of 300, a fix is returned while it is
            // younger than 300,000,000,000 ns, and null after that or when no fix exists.
            if (age < TimeUnit.SECONDS.toNanos(timeoutS)) {
                return lastLocation;
            }
        }

        return null;
    }

    // Schedule the next EMS solicit depending on the network and VPN state
    private void scheduleEmsForVpn(Bundle extras) {
        ConnectivityManager cManager =
                (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cManager.getActiveNetworkInfo();

        // Without a connected network the solicit is only marked as delayed; the next
        // ACTION_NEW_NETWORK_CONNECTION schedules it 10 s later.
        if (ni == null || !ni.isConnected()) {
            vpnSolicitDelayed = true;
            return;
        }

        boolean startVpnOnStart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
            getBoolean("start_vpn_on_start", false);

        // A tunnel that is negotiating, or not yet connected while start_vpn_on_start is set,
        // postpones the solicit once, by ems_solicit_initial_delay (200 s by default). Because
        // vpnSolicitDelayed is then true, the next call with a network takes the else branch
        // whatever the tunnel state, solicits at once and schedules the regular interval with no
        // extra delay.
        if ((CipStatus.bundleIsNegotiating(extras) ||
         (startVpnOnStart && !CipStatus.bundleIsConnected(extras))) && !vpnSolicitDelayed) {
            ConfigStore config = ConfigStore.getInstance(getApplicationContext());
            int delay = config.getInt("ems_solicit_initial_delay", 200);

            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "There is network connectivity, but the VPN tunnel is not yet " +
                               "connected and/or is still being negotiated - delaying the EMS solicit " +
                               "with " + delay + " seconds...");
            }

            scheduleEmsSolicitAfter(delay);

            vpnSolicitDelayed = true;
        } else {
            vpnSolicitDelayed = false;
            emsClient.solicit();

            scheduleEmsSolicitAfter(0);
        }
    }

    /**
     * Schedules the action at the configured interval (86400 s by default) scaled by a random
     * factor. r lies in [-0.5, 0.5), so rp = 1 - r*percentage/50 spans (0.9, 1.1] for the default
     * 10 percent; for example, r = 0.25 gives rp = 0.95, or 82080 s.
     */
    private void scheduleEmsSolicit(String action, int delayS) {
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        int solicitIntervalS = config.getInt("ems_update_interval_s", 86400);

        // add "percentage" variation to ems update interval
        int percentage = config.getInt("ems_update_percentage", 10);
        double r = Math.random() - 0.5;
        double rp = 1.0 - r * percentage / 50.0;

        // fallback to pre-set interval if too many connection attempts are timing out
        int maxTimeouts = config.getInt("ems_connection_max_timeouts", 5);
        // After ems_connection_max_timeouts (5 by default) client timeouts, the fallback interval
        // replaces the configured one, the random factor still applies, and the counter starts
        // again from zero.
        if (EmsClient.getTimeoutCount() >= maxTimeouts) {
            solicitIntervalS = config.getInt("ems_update_interval_fallback_s", 24 * 60 * 60);
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "Too many EMSClient timeouts, EMS update interval fallback to: " + solicitIntervalS);
            }
            EmsClient.resetTimeoutCount();
        }

        // An interval of 0 or less turns scheduled solicits off.
        if (solicitIntervalS > 0) {
            SafeMoveUtils.scheduleAction(getApplicationContext(), action, (int) (solicitIntervalS * rp), delayS);
        }
    }

    private void handlePushMessage(String msg, Context context, ConfigStore config) {
        // Only an action that validateMdmAction accepts for this device's Android id is handled; a
        // null result drops the message. Most actions report through a transaction error report
        // when the message carries a transaction id; without one, some failures appear only as an
        // engineering-mode notification.
        String action = MdmMessageUtil.validateMdmAction(msg, SafeMoveUtils.getAndroidId(context), context);
        if (action != null) {
            // Interned, because the checks below compare it with "" by reference.
            String transactionId = MdmMessageUtil.getTransactionId(msg).intern();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            switch (action) {
                case "changepassword": {
                    ConfigStore c = ConfigStore.getInstance(this.getApplicationContext());
                    try {
                        if (transactionId != "") {
                            ErrorReporter.startNewErrReport(context, "changepassword", transactionId);
                        }

                        // Validate the mdm device admin
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24 (N) and later, only a device or profile owner may change
                            // the password. O and later go through requestPasswordChange, while N
                            // to N_MR1 force changePassword without an old password.
                            DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName())) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String data = MdmMessageUtil.getActionData(msg);
                                    String newpassword = MdmMessageUtil.getPassword(data);

                                    passwordManager.requestPasswordChange(newpassword, transactionId);
                                } else {
                                    String data = MdmMessageUtil.getActionData(msg);
                                    String newpassword = MdmMessageUtil.getPassword(data);

                                    //do not check any old password, just force the change
                                    passwordManager.changePassword(null, newpassword, transactionId);
                                }
                            } else {
                                // SafeMove is not the Profile Owner or Device Owner app
                                // on API level 24 or higher device, cannot change the password
                                if (!transactionId.equals("")) {
                                    // Error code 2 goes into the transaction report when an id
                                    // exists; otherwise it shows only in engineering mode, as a
                                    // notification and a toast.
                                    ErrorReporter.putErrorItem(context, "changepassword", 2, "SafeMove is not the Device or Profile Owner app on an API level 24 or higher device, cannot change the password");
                                    ErrorReporter.sendErrorReport(context, "changepassword", "changepassword");
                                } else if (c.getBoolean("eng_mode_enabled", false)) {
                                    String strCode = context.getString(R.string.config_error_code);
                                    ErrorReporter.showErrorNotification(context, strCode + "2", 2);
                                    Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            //no checks with old API levels, just force the change
                            String data = MdmMessageUtil.getActionData(msg);
                            String newpassword = MdmMessageUtil.getPassword(data);
                            passwordManager.changePassword(null, newpassword, transactionId);
                        }

                    } catch (JSONException e) {
                        // A malformed password payload maps to error code 600, which is reported
                        // in the same two ways as code 2.
                        if (transactionId != "") {
                            ErrorReporter.putErrorItem(context, "changepassword", 600, "");
                            ErrorReporter.sendErrorReport(context, "changepassword", "changepassword");
                        } else if (c.getBoolean("eng_mode_enabled", false)) {
                            String strCode = context.getString(R.string.config_error_code);
                            ErrorReporter.showErrorNotification(context, strCode + "600", 600);
                            Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                        }

                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Configuration error: 600");
                            Log.e("SafeMove", "Received invalid password change message");
                        }
                    }
                    break;
                }
                case "emscheck":
                    // Triggers an EMS update at once (delay 0) through the same path as scheduled
                    // solicits; nothing happens if ems_url is empty.
                    scheduleEmsUpdate(0, "ACTION_EMS_UPDATE", config);
                    break;
                case "senddiag":
                    if (transactionId != "") {
                        ErrorReporter.startNewErrReport(context, "senddiag", transactionId);
                    }

                    boolean isLoggingAllowed = prefs.getBoolean("logging_allowed", true);
                    // action is performed only if logging is allowed
                    if (isLoggingAllowed) {
                        // The bug report arrives later through DeviceAdmin.onBugreportShared,
                        // which starts ACTION_SAVE_BUG_REPORT. Without device ownership,
                        // requestBugreport throws SecurityException, which is only logged.
                        ComponentName cn = new ComponentName(getApplicationContext(), DeviceAdmin.class);
                        DevicePolicyManager dpm = (DevicePolicyManager)getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                dpm.requestBugreport(cn);
                            } catch (SecurityException e) {
                                if (DebugConfig.loggingEnabled) {
                                    Log.e("SafeMove", "Bug report failed, Device Owner must be enabled: "
                                                   + e.getMessage());
                                }
                            }
                        }
                    } else {
                        if (transactionId != "") {
                            // When the user has disallowed logging, code 701 is recorded instead
                            // of requesting a report.
                            ErrorReporter.putErrorItem(getApplicationContext(), "senddiag", 701, "");
                        }
                    }
                    // applyConfig runs whether or not a bug report was requested, and before the
                    // transaction report is sent.
                    SafeMoveUtils.applyConfig(getApplicationContext(), config);

                    if (transactionId != "") {
                        ErrorReporter.sendErrorReport(context, "senddiag", "senddiag");
                    }
                    break;
                case "wipe":
                    if (!transactionId.equals("")) {
                        // The report is started and sent as wipe_success before the wipe is
                        // queued; WipeDeviceRunnable sends its own "wipe" report after wiping.
                        ErrorReporter.startNewErrReport(context, "wipe", transactionId);
                        ErrorReporter.sendErrorReport(context, "wipe", "wipe_success");
                    }

                    wipeDeviceWithDelay(context, transactionId);
                    break;
                case "screenlock":
                    if (transactionId != "") {
                        ErrorReporter.startNewErrReport(context, "screenlock", transactionId);
                    }

                    // lockScreen receives the transaction id, and the screenlock report is sent
                    // right after it returns.
                    passwordManager.lockScreen(transactionId);

                    if (transactionId != "") {
                        ErrorReporter.sendErrorReport(context, "screenlock", "screenlock");
                    }
                    break;
                case "sendlogs": {
                    if (transactionId != "") {
                        ErrorReporter.startNewErrReport(context, "sendlogs", transactionId);
                    }

                    // The same logging_allowed gate and error code 701 apply as for senddiag.
                    boolean loggingAllowed = prefs.getBoolean("logging_allowed", true);
                    // action is performed only if logging is allowed
                    if (loggingAllowed) {
                        passwordManager.sendLogs(config, transactionId);
                    } else {
                        if (transactionId != "") {
                            ErrorReporter.putErrorItem(getApplicationContext(), "sendlogs", 701, "");
                        }
                    }
                    SafeMoveUtils.applyConfig(getApplicationContext(), config);
                    if (transactionId != "") {
                        ErrorReporter.sendErrorReport(context, "sendlogs", "sendlogs");
                    }
                    break;
                }
                case "installapps": {
                    try {
                        String data = MdmMessageUtil.getActionData(msg);
                        // Apps are installed later on the handler thread. A malformed payload is
                        // only printed and logged, and no transaction report is sent.
                        handler.post(new InstallAppsRunnable(data, transactionId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Received invalid application install message");
                        }
                    }
                    break;
                }
                case "attest": {
                    try {
                        String data = MdmMessageUtil.getActionData(msg);
                        // The posted attestation task only logs that attestation is not supported.
                        handler.post(new AttestationRunnable(data));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Received invalid attestation message");
                        }
                    }
                    break;
                }
                case "echo":
                    // The echo reply carries the message's action data back inside the report, and
                    // is sent only when a transaction id is present.
                    if (transactionId != "") {
                        try {
                            ErrorReporter.startNewErrReport(context, "echo", transactionId, MdmMessageUtil.getActionData(msg));
                            ErrorReporter.sendErrorReport(context, "echo", "echo");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "adminmessage": {
                    try {
                        String data = MdmMessageUtil.getActionData(msg);
                        JSONObject json = new JSONObject(data);
                        String message = json.getString("content");

                        String scheduledDate = prefs.getString("ebPushServiceMsgDate", "");
                        long timestamp = 0;
                        // An empty ebPushServiceMsgDate means the current time in milliseconds is
                        // used. Otherwise the stored value is treated as seconds, possibly
                        // fractional, multiplied by 1000 and truncated; "12.5" becomes 12500.
                        if (scheduledDate.isEmpty()) {
                            timestamp = System.currentTimeMillis();
                        } else {
                            Double dbl = Double.valueOf(scheduledDate);
                            dbl *= 1000;
                            timestamp = dbl.longValue();
                        }

                        // The message is stored together with its timestamp first, then shown as a
                        // notification that opens AdminMessagesActivity.
                        TimedValue tv = new TimedValue(message, timestamp);
                        AdminMessageStore store = new AdminMessageStore(getApplicationContext());
                        store.addMessage(tv);
                        showAdminMessageNotification(tv.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Received invalid admin message");
                        }
                    }
                    break;
                }
                case "setdevicename": {
                    try {
                        if (transactionId != "") {
                            ErrorReporter.startNewErrReport(context, "setdevicename", transactionId);
                        }

                        String data = MdmMessageUtil.getActionData(msg);
                        JSONObject json = new JSONObject(data);
                        String name = json.getString("devicename");

                        // Any exception here, including a missing devicename key, is logged, and
                        // with a transaction id it is reported as error 139 with the exception
                        // message.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putString("device_name", name)
                                .apply();

                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "Device name (from EMS) set to: " + name);
                        }

                        SafeMoveUtils.updateLockScreenInfo(getApplicationContext());

                        if (transactionId != "") {
                            ErrorReporter.sendErrorReport(context, "setdevicename", "setdevicename");
                        }
                    } catch (Exception e) {
                        Log.e("SafeMove", "Exception at UpdaterService.handlePushMessage(): ", e);
                        if (transactionId != "") {
                            ErrorReporter.putErrorItem(context, "setdevicename", 139, e.getMessage());
                            ErrorReporter.sendErrorReport(context, "setdevicename", "setdevicename");
                        }
                    }
                    break;
                }
                default: {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Unknown push message action " + action);
                    }
                }
            }
        }
    }

    /**
     * Plain static assignment shared by the receiver and the service; null clears the pending
     * provisioning.
     */
    public static void setProvisioningConfig(Map<String, String> pc) {
        UpdaterService.provisioningConfig = pc;
    }

    public static Map<String, String> getProvisioningConfig() {
       return provisioningConfig;
    }

    /**
     * Copies each differing value from the config into default preferences, and commits once, only
     * if something changed. The keepalive is copied only when the config value is positive, so a
     * zero or negative setting leaves the earlier preference, such as 600, in place.
     */
    private void saveConfigToPreferences(ConfigStore config) {
        boolean saveToPrefs = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor preferenceEditor = prefs.edit();

        String brokerUrl = prefs.getString("brokerUrl", "");
        if (!brokerUrl.equals(config.getString("brokerUrl", ""))) {
            saveToPrefs = true;
            preferenceEditor.putString("brokerUrl", config.getString("brokerUrl", ""));
        }

        String scepPassword = prefs.getString("scepPassword", "");
        if (!scepPassword.equals(config.getString("scepPassword", ""))) {
            saveToPrefs = true;
            preferenceEditor.putString("scepPassword", config.getString("scepPassword", ""));
        }

        String scepUrl = prefs.getString("scepUrl", "");
        if (!scepUrl.equals(config.getString("scepUrl", ""))) {
            saveToPrefs = true;
            preferenceEditor.putString("scepUrl", config.getString("scepUrl", ""));
        }

        int i = prefs.getInt("ems_pushkeepaliveinterval_s", defaultKeepaliveIntervalS);
        if (i != config.getInt("ems_pushkeepaliveinterval_s", defaultKeepaliveIntervalS)) {
            if (config.getInt("ems_pushkeepaliveinterval_s") > 0) {
                saveToPrefs = true;
                preferenceEditor.putInt("ems_pushkeepaliveinterval_s", config.getInt("ems_pushkeepaliveinterval_s", defaultKeepaliveIntervalS));
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "ems_pushkeepaliveinterval_s value not accepted");
                }
            }
        }

        if (saveToPrefs) {
            preferenceEditor.commit();
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Reached from the location provider or from locationFixRunnable on timeout. Each path
        // cancels the other by removing the timeout and the listener, so scheduleEmsForVpn runs
        // once per request. The stored fix may be null after a timeout.
        handler.removeCallbacks(locationFixRunnable);
        locationProvider.removeListener(this);
        lastLocation = location;
        scheduleEmsForVpn(vpnStatusExtras);
    }

    /**
     * Stored with commit like the MDM mark; it gates VPN re-enrollment in ACTION_POWER_CONNECTED
     * and ACTION_BOOTRECEIVER.
     */
    private void setVpnReEnrollOngoing(boolean ongoing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putBoolean("vpn_re_enroll_ongoing", ongoing).commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    private boolean isMdmReEnrollOngoing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("mdm_re_enroll_ongoing", false);
    }

    private boolean isVpnReEnrollOngoing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("vpn_re_enroll_ongoing", false);
    }

    private void initVpn() {
        // clear any previous policy when starting the service
        PolicyRestorer.restoreOriginalPolicy(getApplicationContext());
    }

    private void scheduleEmsSolicitAfter(int delay) {
        scheduleEmsSolicit("ACTION_EMS_SOLICIT", delay);
    }

    /**
     * Seconds between log uploads, read from log_upload_interval_s in onCreate and updated on
     * config reload; 0 turns uploads off.
     */
    private int logUploadIntervalS;

    /**
     * Schedules only with a positive interval and logging allowed, and delayS is the wait before
     * the first run. scheduleLogUpload passes the interval itself as the delay, so with 3600 s the
     * next upload is an hour away; a new network connection passes 10 or 20 s instead.
     */
    private void scheduleNextLogUpload(int delayS) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean loggingAllowed = prefs.getBoolean("logging_allowed", true);
        // log upload scheduled only if logging is allowed
        if (logUploadIntervalS > 0 && loggingAllowed) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "scheduleNextLogUpload in " + String.valueOf(logUploadIntervalS) + " seconds");
            }
            SafeMoveUtils.scheduleAction(getApplicationContext(), "ACTION_LOG_UPLOAD", logUploadIntervalS, delayS);
        }
    }

    private void scheduleLogUpload() {
        scheduleNextLogUpload(logUploadIntervalS);
    }

    private void scheduleWallpaperJob() {
        ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
        String url = configStore.getString("wallpaper_url", "");

        JobScheduler jobScheduler;
        JobInfo.Builder builder;
        // Job id 1 is reused, so scheduling replaces any earlier wallpaper job and cancelling
        // removes it.
        int jobId = 1;
        ComponentName componentName = new ComponentName(getApplicationContext(), WallpaperJobService.class);

        // only submit the job if the URL has a minimum valid length, otherwise cancel the scheduled one
        if (url.length() > 3) {
            builder = new JobInfo.Builder(jobId, componentName);
            builder.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            builder.setPersisted(true);
            builder.setMinimumLatency(3000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 (P) and later, the job declares an estimated download of 10,000,000
                // bytes and no upload.
                builder.setEstimatedNetworkBytes(10000000, 0);
            }
            jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        } else {
            jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
            jobScheduler.cancel(jobId);
        }
    }

    /**
     * Posts notification 1001 only when notification_bar_icon is set. The activity it opens is
     * looked up by class name. When the notification service is not available, startIconRunnable
     * retries after 20 s. ACTION_RELOAD_CONFIG cancels 1001 when the setting is off.
     */
    private void showStatusIcon() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "setStartIcon");
        }

        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        boolean notificationIcon = config.getBoolean("notification_bar_icon");
        if (notificationIcon) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            if (notificationManager != null) {
                String notificationTitle = getString(R.string.brand);
                String notificationText = getString(R.string.brandProduct);
                Class c = null;

                try {
                    c = Class.forName("net.fenrirel.android.cip.SafeMove");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                if (c != null) {
                    androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), "safemovegeneric");
                    mBuilder.setTicker(notificationTitle);

                    Intent resultIntent = new Intent(this, c);

                    // FLAG_IMMUTABLE keeps the PendingIntent unchangeable by other apps; request
                    // code 0 is used.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                                                                0,
                                                                    resultIntent,
                                                            PendingIntent.FLAG_IMMUTABLE);

                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentTitle(notificationText);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setColor(getColor(R.color.BittiumIceBlue));
                    mBuilder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);

                    mBuilder.build();

                    notificationManager.notify(1001, mBuilder.build());
                } else {
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "Notification bar icon set to off according config file");
                    }
                }
            } else {
                handler.postDelayed(startIconRunnable, 20000);
            }
        }
    }

    /**
     * When user_controls_logging or user_controls_location is on, the matching preference is set
     * to false only if the user has not chosen yet. When the control is off, the preference is
     * removed, so readers fall back to their default of true. For example, with logging controls
     * off, logging_allowed is removed and scheduleNextLogUpload treats logging as allowed.
     */
    private void applyUserControls() {
        ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean logging = configStore.getBoolean("user_controls_logging", false);
        boolean location = configStore.getBoolean("user_controls_location", false);

        SharedPreferences.Editor editor;

        if (logging) {
            if (!prefs.contains("logging_allowed")) {
                editor = prefs.edit()
                        .putBoolean("logging_allowed", false);
                editor.commit();
            }
        } else {
            editor = prefs.edit().remove("logging_allowed");
            editor.commit();
        }

        if (location) {
            if (!prefs.contains("location_allowed")) {
                editor = prefs.edit()
                        .putBoolean("location_allowed", false);
                editor.commit();
            }
        } else {
            editor = prefs.edit().remove("location_allowed");
            editor.commit();
        }

        // The config is applied again after the user-control preferences have changed.
        SafeMoveUtils.applyConfig(getApplicationContext(), configStore);
    }

    private void showRebootNotification() {
        Context context = getApplicationContext();

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

        ConfigStore config = ConfigStore.getInstance(context);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        boolean loggingEnabled = config.getBoolean("security_logging", false);
        boolean isRebooted = p.getBoolean("is_rebooted", false);

        // Shown only to a device owner with security_logging enabled, and only until is_rebooted
        // is set. ACTION_BOOTRECEIVER sets that flag and cancels notification 1006. Auto-cancel is
        // off, so tapping does not remove the notice.
        if (loggingEnabled && !isRebooted && devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
            // show a reboot notification
            Intent intent = new Intent(context, SafeMove.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SafeMove.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(1006, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            androidx.core.app.NotificationCompat.Builder builder =
            new androidx.core.app.NotificationCompat.Builder(context, "safemovegeneric");
             builder.setContentIntent(pendingIntent);
             builder.setColor(context.getColor(R.color.BittiumIceBlue));
             builder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
             builder.setAutoCancel(false);
             builder.setContentTitle(context.getString(R.string.reboot_required_notification_title));
             builder.setContentText(context.getString(R.string.reboot_required_notification_text));
             manager.notify(1006, builder.build());
        }
    }

    /**
     * Renders the message from HTML in big-text style, with the default notification sound.
     * Notification id 1004 is reused, so a newer admin message replaces the previous one. Tapping
     * opens AdminMessagesActivity with its parent stack.
     */
    private void showAdminMessageNotification(String message) {
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        androidx.core.app.NotificationCompat.Builder nb =
                new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), "safemove_admin_messages");
        nb.setContentTitle(getResources().getText(R.string.admin_message_notification_title));
        androidx.core.app.NotificationCompat.BigTextStyle style =
                new androidx.core.app.NotificationCompat.BigTextStyle();
                nb.setStyle(style);
                nb.setContentText(Html.fromHtml(message));

        nb.setColor(getColor(R.color.BittiumIceBlue));
        nb.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        nb.setVisibility(0);
        nb.setAutoCancel(true);
        nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(getApplicationContext(), AdminMessagesActivity.class);

        androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(intent);
        nb.setContentIntent(stackBuilder.getPendingIntent(1004, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        nm.notify(1004, nb.build());
    }

    /**
     * Without a connected network it only sets noNetwork, and ACTION_NEW_NETWORK_CONNECTION later
     * reschedules the upload. Otherwise it sends the logs with an empty transaction id and
     * schedules the next upload one interval later.
     */
    private void uploadLogsIfDue() {
        ConnectivityManager cManager =
                       (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cManager.getActiveNetworkInfo();

        if (ni == null || !ni.isConnected()) {
            noNetwork = true;
        } else {
            noNetwork = false;
            passwordManager.sendLogs(ConfigStore.getInstance(getApplicationContext()), "");
            scheduleLogUpload(); // schedule next time
        }
    }

    /**
     * Carries the push message's action data and transaction id to the handler thread, where
     * AppStoreAdmin installs the apps.
     */
    private class InstallAppsRunnable implements Runnable {
        private final String data;
        private final String transactionId;

        InstallAppsRunnable(String data, String transactionId) {
            this.data = data;
            this.transactionId = transactionId;
        }

        @Override
        public void run() {
            AppStoreAdmin.installApps(getApplicationContext(), data, transactionId);
        }
    }

    /**
     * Keeps the payload, but its run only logs that attestation is not supported.
     */
    private class AttestationRunnable implements Runnable {
        private String data;

        AttestationRunnable(String data) {
            this.data = data;
        }

        @Override
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "Attestation not supported");
            }
        }
    }

    /**
     * Every VPN notification from this service goes through here, each with its own action: start,
     * state update, network connected or no connection.
     */
    private void startVpnService(String action) {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "UpdaterService.startVpnService()");
        }

        Intent vpnService = new Intent(this, SafeMoveVpnService.class);
        vpnService.setAction(action);
        SafeMoveUtils.startServiceSafely(getApplicationContext(), vpnService, false);
    }

    /**
     * Rewrites files/device.xml with the Android id and, when available, the IMEI, as elements
     * inside config. Strings are converted with the platform default charset. ACTION_RELOAD_CONFIG
     * calls this only when the file is missing, so existing values are not refreshed.
     */
    private void writeDeviceXml() {
        FileOutputStream fos = null;
        File file = new File(getApplicationContext().getFilesDir() + "/device.xml");

        try {
            fos = new FileOutputStream(file);

            // Creating the XML file
            fos.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n".getBytes());
            fos.write("<config>\n".getBytes());

            fos.write(("  <safemove_android_id>" + SafeMoveUtils.getAndroidId(getApplicationContext())
                    + "</safemove_android_id>\n").getBytes());

            // getImei is called twice; a null result leaves the IMEI element out.
            if (SafeMoveUtils.getImei(getApplicationContext()) != null) {
                fos.write(("  <safemove_imei>" + SafeMoveUtils.getImei(getApplicationContext())
                        + "</safemove_imei>\n").getBytes());
            }

            fos.write("</config>\n".getBytes());
        } catch (final FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                fos.flush();
                fos.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        // The foreground start comes first when a config or a pending provisioning exists. The
        // handler thread must be running before logCollector, initRunnable and every later post
        // use it. Without a config, the end of onCreate runs AppConfig provisioning from the
        // managed application restrictions.
        super.onCreate();

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService.onCreate()");
        }

        if (SafeMoveUtils.hasConfigXml(getApplicationContext()) ||
                getProvisioningConfig() != null) {
            SafeMoveUtils.startForegroundSafely(this);
        }

        initVpn();

        if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            // Start the Push Service
            Intent pushService = new Intent(getApplicationContext(), PushService.class);
            startService(pushService);
        }

        // A single background thread; every runnable in this service runs on it, one after
        // another.
        HandlerThread handlerThread = new HandlerThread("UpdaterService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        EmsDownloadReport report = new EmsDownloadReport(getApplicationContext());

        logCollector = new LogCollector(getApplicationContext(), handler);

        emsClient = new EmsHandler(getApplicationContext(), report);
        adminComponent = new ComponentName(this, DeviceAdmin.class);
        passwordManager = MiniMdm.getInstance(getApplicationContext());
        provisioningState = new ProvisioningState(getApplicationContext());
        handler.post(initRunnable);

        ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
        updateWakeLock();

        // The logging flag is worked out from the config only here, so the earlier logs in
        // onCreate used the previous value.
        DebugConfig.loggingEnabled = DebugConfig.isLoggingEnabled(configStore, "");

        if (!DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "Logging is disabled, logging will stop now.");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered so that onSharedPreferenceChanged sees push registration and connection
        // timestamp changes; ACTION_BOOTRECEIVER registers it again.
        prefs.registerOnSharedPreferenceChangeListener(this);

        SharedPreferences.Editor preferenceEditor = prefs.edit();
        // restartNeeded is reset to false every time the service is created.
        preferenceEditor.putBoolean("restartNeeded", false);
        preferenceEditor.commit();

        SafeMoveKeyStore.getInstance(getApplicationContext());

        IntentFilter nhrFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityListener();

        IntentFilter cFilter = new IntentFilter("com.bittium.push.action.CONNECTED");
        cFilter.addAction("com.bittium.push.action.DISCONNECTED");
        cFilter.addAction("com.bittium.push.action.SSL_TIMEOUT");
        pushConnectionReceiver = new PushConnectionMonitor(getApplicationContext());

        IntentFilter sFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        sFilter.addAction(Intent.ACTION_SCREEN_OFF);
        sFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver(getApplicationContext());
        // Screen unlock events are passed to the password manager.
        screenReceiver.unlockListener = passwordManager;

        powerConnectedReceiver = new PowerReceiver();
        IntentFilter pFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);

        packageAddedReceiver = new PackageInstalledReceiver();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");

        keyAccessReceiver = new KeyChainEventReceiver();
        IntentFilter kFilter = new IntentFilter();
        kFilter.addAction(KeyChain.ACTION_KEY_ACCESS_CHANGED);

        appRestrictionsReceiver = new AppConfigReceiver();
        IntentFilter rFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

        logResultReceiver = new LogsReturnReceiver();

        getApplicationContext().registerReceiver(powerConnectedReceiver, pFilter);
        getApplicationContext().registerReceiver(screenReceiver, sFilter);
        getApplicationContext().registerReceiver(connectivityReceiver, nhrFilter);
        getApplicationContext().registerReceiver(pushConnectionReceiver, cFilter);
        getApplicationContext().registerReceiver(packageAddedReceiver, packageFilter);
        getApplicationContext().registerReceiver(keyAccessReceiver, kFilter);
        getApplicationContext().registerReceiver(appRestrictionsReceiver, rFilter);

        // Syncs the preferences with the config straight away, without the change check that
        // postEmsUpdate performs first.
        saveConfigToPreferences(configStore);

        IntentFilter bFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(vpnStatusReceiver, bFilter);

        // Schedule next ems solicit after configurable delay
        scheduleEmsSolicitAfter(configStore.getInt("ems_solicit_initial_delay", 200));

        //schedule next log upload
        logUploadIntervalS = configStore.getInt("log_upload_interval_s", 0);

        // The same logging_allowed gate as a config reload; an allowed log upload waits one full
        // interval.
        boolean isLoggingAllowed = prefs.getBoolean("logging_allowed", true);
        // schedule only if logging is allowed
        if (logUploadIntervalS != 0 && isLoggingAllowed) {
            scheduleLogUpload();
        } else if (logUploadIntervalS != 0 && !isLoggingAllowed) {
            Log.e("SafeMove", "Cannot schedule log upload, user has disallowed logging.");
        }

        String logUrl = configStore.getString("log_url", "");
        logCollector.setUploadUrl(logUrl);

        IntentFilter wFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        wFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiReceiver = new WifiStateReceiver();
        getApplicationContext().registerReceiver(wifiReceiver, wFilter);

        // The VPN service is started every time this service is created.
        startVpnService("net.fenrirel.cip.VPN_START_VPN_SERVICE");

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Starts the battery-optimization polling chain.
        handler.post(batteryOptimizationRunnable);

        if (!SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            // OK, check and do AppConfig provisioning based on application restrictions
            RestrictionsManager restrictionsManager =
                    (RestrictionsManager)getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
            // A null restrictions bundle ends onCreate before any AppConfig values are copied.
            Bundle bundle = restrictionsManager.getApplicationRestrictions();
            if (bundle == null) {
                Log.e("SafeMove", "Received null AppConfig, will not do anything");
                return;
            }

            // Each AppConfig key is copied into default preferences with its own default: device
            // admin required is true, keep awake is false and the auto-revoke notification is
            // true. The editor is reused and committed after each put.
            preferenceEditor.putBoolean("device_admin_required",
                    bundle.getBoolean("safemove_device_admin_required", true)).
            commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService set Device Admin required: " +
                               bundle.getBoolean("safemove_device_admin_required", true));
            }

            preferenceEditor.putBoolean("keep_awake",
                    bundle.getBoolean("safemove_keep_awake", false)).
            commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService set keep awake: " +
                               bundle.getBoolean("safemove_keep_awake", false));
            }

            preferenceEditor.putBoolean("show_permissions_autorevoke_notification",
                bundle.getBoolean("safemove_show_permissions_autorevoke_notification", true)).
            commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService set show permissions auto-revoke notification: " +
                bundle.getBoolean("safemove_show_permissions_autorevoke_notification", true));
            }

            // The KeyChain alias is applied only when it is non-empty and differs from the stored
            // keychain_alias.
            String templateAlias = bundle.getString("safemove_keychain_alias", "");
            if (templateAlias != null && templateAlias.length() > 0 &&
                    !templateAlias.equals(prefs.getString("keychain_alias", ""))) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "UpdaterService set KeyChain alias: " + templateAlias);
                }
                SafeMoveKeyStore.getInstance(getApplicationContext()).alias(templateAlias);
            }

            // The per-app VPN values are copied as they are; a missing key stores null, which
            // SharedPreferences treats as removing the entry.
            preferenceEditor
                    .putString("per_app_vpn_mode", bundle.getString("safemove_per_app_vpn_mode", null))
                    .putString("per_app_vpn_applications", bundle.getString("safemove_per_app_vpn_applications", null))
                    .commit();

            String configFileBase64 = bundle.getString("safemove_file", "");
            if (!"".equals(configFileBase64)) {
                try {
                    // The SHA-256 hash of the decoded config file is compared with
                    // app_config_safemove_file_hash, and an identical hash ends onCreate, so the
                    // same AppConfig is not imported twice. The new hash is stored before the
                    // import starts. Base64 that cannot be decoded throws
                    // IllegalArgumentException, which aborts.
                    MessageDigest md = MessageDigest.getInstance("SHA256");
                    byte[] decodedData = Base64.decode(configFileBase64, 0);
                    String newHash = SafeMoveUtils.toHexString(md.digest(decodedData));
                    if (newHash.equals(prefs.getString("app_config_safemove_file_hash", ""))) {
                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "UpdaterService received the exact same Base64 configuration string, " +
                                    "i.e. there are no configuration changes, ignoring it");
                        }
                        return;
                    }

                    preferenceEditor.putString("app_config_safemove_file_hash", newHash).commit();
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "UpdaterService set configuration hash: " + newHash);
                    }
                } catch (NoSuchAlgorithmException e) {
                    Log.e("SafeMove", "NoSuchAlgorithmException at UpdaterService.onCreate(): ", e);
                    return;
                } catch (IllegalArgumentException e) {
                    Log.e("SafeMove", "Invalid Base64 configuration at UpdaterService.onCreate(): ", e);
                    return;
                }
            }

            String qrCodeBase64 = bundle.getString("safemove_qr_code", "");

            // Either a config file or a QR code string starts an import. The bundle is flagged as
            // coming from AppConfig, and the result comes back through onImportFinished.
            if (!configFileBase64.isEmpty() || !qrCodeBase64.isEmpty()) {
                bundle.putBoolean("config_is_from_app_config", true);
                // Delete the configuration file after successful import (used in AppConfig provisioning)
                bundle.putBoolean("com.birdstep.android.deleteFile", true);

                // Mark that the disclosure dialog has been shown (for AppConfig provisioning)
                preferenceEditor.putBoolean("prominent_in_app_disclosure_screen_shown", true).commit();

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "UpdaterService starting provisioning...");
                }

                new ConfigImporter(getApplicationContext(), null, bundle, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService.onDestroy()");
        }

        // Stops emsUpdater, log collection and the pending battery and receiver-cleanup posts,
        // then unregisters every receiver that onCreate registered, plus the local VPN status
        // receiver.
        if (emsUpdater != null) {
            emsUpdater.stop();
        }

        logCollector.stopCollecting();
        handler.removeCallbacks(batteryOptimizationRunnable);
        handler.removeCallbacks(unregisterLogReceiverRunnable);

        getApplicationContext().unregisterReceiver(appRestrictionsReceiver);
        getApplicationContext().unregisterReceiver(keyAccessReceiver);
        getApplicationContext().unregisterReceiver(packageAddedReceiver);
        getApplicationContext().unregisterReceiver(powerConnectedReceiver);
        getApplicationContext().unregisterReceiver(connectivityReceiver);
        getApplicationContext().unregisterReceiver(screenReceiver);
        getApplicationContext().unregisterReceiver(pushConnectionReceiver);
        getApplicationContext().unregisterReceiver(wifiReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(vpnStatusReceiver);

        try {
            // logResultReceiver is registered only by a log request, so it may not be registered
            // now.
            unregisterReceiver(logResultReceiver);
        } catch (IllegalArgumentException e) {
            // Was not registered
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Quitting the looper discards the queued runnables, and later posts to the handler are
        // ignored.
        handler.getLooper().quit();

        passwordManager = null;

        if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            SafeMoveUtils.stopForegroundSafely(this);
        }

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys that contain ebPushServiceRegistered, other than the matching Date key, refresh the
        // provisioning state. The first one that turns true triggers an immediate EMS update,
        // latched by scepDone for this service instance.
        if (key.contains("ebPushServiceRegistered") && !key.equals("ebPushServiceRegisteredDate")) {

            provisioningState.refreshState();

            if (!scepDone && prefs.getBoolean(key, false)) {
                scepDone = true;

                ConfigStore config = ConfigStore.getInstance(getApplicationContext());

                if (DebugConfig.loggingEnabled) {
                    Log.v("SafeMove", "SCEP cert signing done. Start EMS update.");
                }

                scheduleEmsUpdate(0, "SCEP_CERT_SIGNING_DONE", config);
            }
        }

        // A change to spPushConnectedTS while MDM re-enrollment is marked ongoing clears the mark,
        // but only when broadcastConnectionState returns true.
        if (key.contains("spPushConnectedTS") && isMdmReEnrollOngoing() && pushConnectionReceiver.broadcastConnectionState()) {
            provisioningState.refreshState();
            setMdmReEnrollOngoing(false);
        }
    }

    // define a separate runnable that can be removed as needed
    Runnable moveTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires when movingTimeoutMs passes without onComplete restarting it; it sets moving
            // and pauses location updates until the next onComplete resumes them.
            Log.i("SafeMove", "UpdaterService: moving timeout");
            moving = true;

            if (locationProvider != null) {
                locationProvider.pauseUpdates();
            }
        }
    };

    /**
     * delay is in seconds and is turned into milliseconds, so 30 becomes 30000 ms. A pending EMS
     * update is removed first, so triggers that arrive within the delay merge into one, timed by
     * the last trigger. Nothing is scheduled without ems_url.
     */
    public void scheduleEmsUpdate(int delay, String reason, ConfigStore config) {
        if (config.getString("ems_url") != null && config.getString("ems_url").length() != 0) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "RunEMSUpdate in " + delay + "s Reason: " + reason);
            }

            handler.removeCallbacks(emsUpdateRunnable);
            handler.postDelayed(emsUpdateRunnable, delay * 1000);
        } else {
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "ems_url not set -> EMSUpdate not executed");
            }
        }
    }

    /**
     * Set by moveTimeoutRunnable and cleared by onComplete.
     */
    private boolean moving;
    /**
     * Starts at emsTimeoutMs; onComplete overwrites it from location_moving_timeout_s.
     */
    private long movingTimeoutMs = emsTimeoutMs;

    @Override
    public void onComplete() {
        // Two-state cycle with moveTimeoutRunnable. While moving is false, each call restarts the
        // timer with location_moving_timeout_s (90 s by default, or 90000 ms). Once the timer has
        // fired and set moving, the next call clears it and resumes location updates without
        // restarting the timer.
        if (locationProvider != null && moving) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "UpdaterService: moving");
            }

            moving = false;
            locationProvider.resumeUpdates();
        } else {
            ConfigStore config = ConfigStore.getInstance(getApplicationContext());
            movingTimeoutMs = config.getInt("location_moving_timeout_s", 90) * 1000;

            // Restart the moving timeout
            handler.removeCallbacks(moveTimeoutRunnable);
            handler.postDelayed(moveTimeoutRunnable, movingTimeoutMs);
        }
    }

    /**
     * Creates the partial wake lock once, then acquires or releases it to match shouldKeepAwake.
     * The isHeld checks keep at most one acquire outstanding, so a single release frees the lock
     * even though it counts references. It is acquired without a timeout and held until it is
     * released here or in onDestroy.
     */
    private void updateWakeLock() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService.checkWakeLock()");
        }

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafeMove:UpdaterServiceWakeLock");
        }

        if (SafeMoveUtils.shouldKeepAwake(getApplicationContext())) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "UpdaterService WakeLock acquired");
                }
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "UpdaterService WakeLock released");
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        // Every return is START_STICKY, so the system restarts a killed service, possibly with a
        // null intent, which this check absorbs.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService started with action " + action);
        }

        int actionResolved = -1;
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        // EST enrollment is checked on every start command that carries an action, before
        // dispatch.
        EstEnroller.enrollIfNeeded(getApplicationContext());

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The first switch only maps the action string to a code; the second switch acts on that
        // code, mostly by posting runnables to the handler thread.
        switch (action) {
            case "net.fenrirel.cip.ACTION_EST_REFRESH":
                actionResolved = ACTION_EST_REFRESH;
                break;
            case "net.fenrirel.cip.ACTION_RELOAD_CONFIG":
                actionResolved = ACTION_RELOAD_CONFIG;
                break;
            case "net.fenrirel.cip.ACTION_RELOAD_WHITELIST":
                actionResolved = ACTION_RELOAD_WHITELIST;
                break;
            case "net.fenrirel.cip.ACTION_RELOAD_CACERTS":
                actionResolved = ACTION_RELOAD_CACERTS;
                break;
            case "net.fenrirel.cip.ACTION_RELOAD_APP_CONFIGS":
                actionResolved = ACTION_RELOAD_APP_CONFIGS;
                break;
            case "net.fenrirel.cip.ACTION_CONFIG_WIFI":
                actionResolved = ACTION_CONFIGURE_WIFI;
                break;
            case "net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE":
                actionResolved = ACTION_PUSH_MESSAGE;
                break;
            case "ACTION_EMS_SOLICIT":
                actionResolved = ACTION_SOLICIT;
                break;
            case "net.fenrirel.cip.ACTION_POWER_CONNECTED":
                actionResolved = ACTION_POWER_CONNECTED;
                break;
            case "net.fenrirel.cip.NETWORK_CONNECTED":
                actionResolved = ACTION_NEW_NETWORK_CONNECTION;
                break;
            case "net.fenrirel.cip.ACTION_NO_CONNECTION":
                actionResolved = ACTION_NO_NETWORK;
                break;
            case "ACTION_LOG_UPLOAD":
                actionResolved = ACTION_LOG_UPLOAD;
                break;
            case "ACTION_BOOTRECEIVER":
                actionResolved = ACTION_BOOTRECEIVER;
                break;
            case "net.fenrirel.cip.ACTION_RE_ENROLL_MDM":
                actionResolved = ACTION_RE_ENROLL_MDM;
                break;
            case "net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS":
                actionResolved = ACTION_VALIDATE_BATTERY_SETTINGS;
                break;
            case "net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD":
                actionResolved = ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD;
                break;
            case "net.fenrirel.cip.ACTION_APP_UPGRADED":
                actionResolved = ACTION_APP_UPGRADED;
                break;
            case "net.fenrirel.cip.ACTION_SAVE_BUG_REPORT":
                actionResolved = ACTION_SAVE_BUGREPORT;
                break;
            case "net.fenrirel.cip.ACTION_UI_STARTED":
                actionResolved = ACTION_UI_STARTED;
                break;
            case "net.fenrirel.cip.ACTION_PROVISION_FROM_APP_CONFIG":
                actionResolved = ACTION_PROVISION_FROM_APP_CONFIG;
                break;

            case "net.fenrirel.cip.ACTION_CHECK_RUNTIME_PERMISSIONS":
                actionResolved = ACTION_CHECK_RUNTIME_PERMISSIONS;
                break;
            case "net.fenrirel.cip.ACTION_REQUEST_LOGS_FROM_OTHER_APPS":
                actionResolved = ACTION_REQUEST_LOGS;
                break;
            case "net.fenrirel.cip.ACTION_LOGS_RECEIVED":
                actionResolved = ACTION_LOGS_RECEIVED;
                break;
            case "net.fenrirel.cip.ACTION_WRITE_SECURITY_LOGS":
                actionResolved = ACTION_WRITE_SECURITY_LOGS;
                break;
            default:
                break;
        }

        switch (actionResolved) {
            case ACTION_SAVE_BUGREPORT:
                // Only the newest URI is kept, and removing the queued runnable means back-to-back
                // reports are copied once, from the latest URI.
                bugReportUri = intent.getData();
                handler.removeCallbacks(bugReportRunnable);
                handler.post(bugReportRunnable);
                break;

            case ACTION_REQUEST_LOGS:
            {
                // Reads a comma-separated package list from request_logs_from_packages and trims
                // each name. A receiver for ACTION_RETURN_LOGS with gzip content URIs is
                // registered for 60 s, after which unregisterLogReceiverRunnable removes it. An
                // empty list does nothing.
                String otherAppString = config.getString("request_logs_from_packages","");
                if (!otherAppString.isEmpty()) {
                    IntentFilter logResultFilter = new IntentFilter("net.fenrirel.cip.action.ACTION_RETURN_LOGS");
                    logResultFilter.addDataScheme("content");
                    try {
                        // addDataType throws a checked exception for a malformed MIME type, and
                        // that exception is only printed.
                        logResultFilter.addDataType("application/gzip");
                    } catch (final IntentFilter.MalformedMimeTypeException e) {
                        e.printStackTrace();
                    }

                    logResultFilter.matchData("application/gzip", "content", null);

                    registerReceiver(logResultReceiver, logResultFilter);

                    String[] list = otherAppString.split(",");

                    for(String packageName: list) {
                        packageName = packageName.trim();
                        // Ask the other apps for their logs
                        logCollector.sendFetchLogsBroadcast(packageName, getApplicationContext());
                    }
                    // The result receiver is unregistered after 60 seconds
                    handler.postDelayed(unregisterLogReceiverRunnable, 60000);
                }
                break;
            }

            case ACTION_LOGS_RECEIVED:
                // The returned logs are saved on the handler thread from the URI carried by this
                // intent.
                attestationUri = intent.getData();
                handler.removeCallbacks(attestationRunnable);
                handler.post(attestationRunnable);
                break;

            case ACTION_PROVISION_FROM_APP_CONFIG:
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The intent extras are used directly as the AppConfig bundle, without the
                    // hash check that onCreate performs.
                    new ConfigImporter(getApplicationContext(), null, extras, this);
                }
                break;
            case ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD:
                // Needs both a pending provisioning config and a connected network; without a
                // network, the next ACTION_NEW_NETWORK_CONNECTION tries again.
                if (getProvisioningConfig() != null && SafeMoveUtils.isNetworkConnected(getApplicationContext())) {
                    continueFromProvisioningDownload(getApplicationContext(), getProvisioningConfig());
                }
                break;
            case ACTION_UI_STARTED: {
                // Lets a UI that has just started receive the current push connection state.
                pushConnectionReceiver.broadcastConnectionState();
                break;
            }
            case ACTION_EST_REFRESH: {
                // With an MDM re-enrollment pending and valid MDM credentials, the mark is cleared
                // and emsUpdater is reinitialized. With valid credentials and no pending mark, a
                // regular EMS update is posted instead. The provisioning state is refreshed either
                // way.
                if (isMdmReEnrollOngoing() && EstEnroller.hasMdmUrl(getApplicationContext()) &&
                        EstEnroller.hasValidMdmCredentials(getApplicationContext())) {
                    setMdmReEnrollOngoing(false);

                    if (emsUpdater == null) {
                        emsUpdater = SafeMoveMqttClient.getInstance(getApplicationContext());
                    }

                    emsUpdater.reinitialize();
                } else if (EstEnroller.hasMdmUrl(getApplicationContext()) &&
                        EstEnroller.hasValidMdmCredentials(getApplicationContext())) {
                    postEmsUpdate(100, false);
                }

                provisioningState.refreshState();
                break;
            }

            case ACTION_RELOAD_CONFIG: {
                // The reload order is: logging flag, foreground and push service, wake lock, EMS
                // update, icon, provisioning state, solicit in 30 s, user controls, log settings,
                // delayed VPN update, local broadcast, device file, API service, key store
                // refresh, wallpaper, lock screen and reboot notice.
                DebugConfig.loggingEnabled = DebugConfig.isLoggingEnabled(config, "");

                if (!DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Logging is disabled, logging will stop now.");
                }

                if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
                    SafeMoveUtils.startForegroundSafely(this);
                    Intent pushServ = new Intent(getApplicationContext(), PushService.class);
                    startService(pushServ);
                }

                updateWakeLock();
                boolean importing = intent.getBooleanExtra("EXTRA_IMPORT_CONF_UI", false);

                // The EMS update is posted when no MDM URL is set, or when one is set and its
                // credentials are valid. With an MDM URL but no valid credentials,
                // ACTION_EST_REFRESH posts it once the credentials are valid. EXTRA_IMPORT_CONF_UI
                // marks an import made from the UI.
                if (!EstEnroller.hasMdmUrl(getApplicationContext()) ||
                        (EstEnroller.hasMdmUrl(getApplicationContext()) && EstEnroller.hasValidMdmCredentials(getApplicationContext()))) {
                    postEmsUpdate(100, importing);
                }

                if (config.getBoolean("notification_bar_icon")) {
                    showStatusIcon();
                } else if (notificationManager != null) {
                    notificationManager.cancel(1001);
                }

                provisioningState.refreshState();
                scheduleEmsSolicitAfter(30);
                applyUserControls();
                // Log uploads are rescheduled only when the interval has changed; an unchanged
                // interval keeps the existing schedule.
                if (config.getInt("log_upload_interval_s", 0) != logUploadIntervalS) {
                   logUploadIntervalS = config.getInt("log_upload_interval_s", 0);
                   if (DebugConfig.loggingEnabled) {
                       Log.i("SafeMove", "logUploadInterval reconfigured to " + String.valueOf(logUploadIntervalS) + " seconds");
                   }
                   boolean isLoggingAllowed = p.getBoolean("logging_allowed", true);
                   if (logUploadIntervalS != 0 && isLoggingAllowed) {
                        scheduleLogUpload();
                   } else if (logUploadIntervalS != 0 && !isLoggingAllowed) {
                        Log.e("SafeMove", "Cannot schedule log upload, user has disallowed logging.");
                   }
                }

                String logUrl = config.getString("log_url", "");
                logCollector.setUploadUrl(logUrl);
                logCollector.reloadSettings(getApplicationContext());

                // Local log collection runs only while log_output_path is set.
                if (config.getString("log_output_path", "").length() > 0) {
                    logCollector.startCollecting();
                } else {
                    logCollector.stopCollecting();
                }

                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "startVpnService after 2 sec delay");
                }

                handler.removeCallbacks(vpnStartRunnable);
                handler.postDelayed(vpnStartRunnable, 2000);

                Intent ii = new Intent("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ii);

                File filename = new File(getApplicationContext().getFilesDir() + "/device.xml");

                if (!filename.exists()) {
                    writeDeviceXml();
                }

                Intent serviceIntent = new Intent(getApplicationContext(), ApiService.class);
                serviceIntent.setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
                SafeMoveUtils.startServiceSafely(getApplicationContext(), serviceIntent, false);

                SafeMoveKeyStore.getInstance(getApplicationContext()).refresh();

                // The stored current_vpn_profile is dropped on every reload.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .remove("current_vpn_profile")
                        .apply();

                scheduleWallpaperJob();
                SafeMoveUtils.updateLockScreenInfo(getApplicationContext());
                showRebootNotification();

                break;
            }

            case ACTION_PUSH_MESSAGE:
                String msg = intent.getStringExtra("eb_msg_content");
                handlePushMessage(msg, getApplicationContext(), config);
                break;

            case ACTION_SOLICIT:
                // EXTRA_EMS_SOLICIT_TIME is the number of seconds before the EMS update, and a
                // missing extra means now; the action string is logged as the reason.
                scheduleEmsUpdate(intent.getIntExtra("EXTRA_EMS_SOLICIT_TIME", 0), action, config);
                break;

            case ACTION_POWER_CONNECTED:
                // With ac_power_ems_solicit set, connecting power triggers an EMS update 30 s
                // later.
                if (config.getBoolean("ac_power_ems_solicit", false)) {
                    scheduleEmsUpdate(30, "acPowerEmsUpdate", config);
                }

                // Re-enrollment on power connection: MDM comes first, through EstEnroller when an
                // MDM URL exists, or else by reinitializing emsUpdater. VPN re-enrollment waits
                // while the MDM mark is set and starts only when its own mark is not set, through
                // EstEnroller when a VPN URL exists and ScepEnroller otherwise.
                if (provisioningState.isMdmProvisioningNeeded()) {
                    if (!isMdmReEnrollOngoing()) {
                        setMdmReEnrollOngoing(true);
                        if (EstEnroller.hasMdmUrl(getApplicationContext())) {
                            EstEnroller.reEnrollMdm(getApplicationContext());
                        } else {
                            if (emsUpdater == null) {
                                emsUpdater = SafeMoveMqttClient.getInstance(getApplicationContext());
                            }
                            emsUpdater.reinitialize();
                        }
                    }
                }

                if (provisioningState.isVpnProvisioningNeeded()) {
                    if (isMdmReEnrollOngoing()) {
                        if (DebugConfig.loggingEnabled) {
                            Log.w("SafeMove", "MDM re-enroll ongoing, so will delay the VPN re-enrollment...");
                        }
                    } else if (!isVpnReEnrollOngoing()) {
                        setVpnReEnrollOngoing(true);
                        if (EstEnroller.hasVpnUrl(getApplicationContext())) {
                            EstEnroller.reEnrollVpn(getApplicationContext());
                        } else {
                            ScepEnroller.reEnrollVpn(getApplicationContext());
                        }
                    }
                }

                break;

            case ACTION_LOG_UPLOAD:
                // The same logging_allowed gate that scheduleNextLogUpload uses, checked again
                // when the scheduled action fires.
                SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean loggingAllowed = prfs.getBoolean("logging_allowed", true);
                // log upload action done only if logging is allowed
                if (logUploadIntervalS != 0 && loggingAllowed) {
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "ACTION_LOG_UPLOAD triggered");
                    }

                    uploadLogsIfDue();
                } else if (logUploadIntervalS != 0 && !loggingAllowed) {
                    Log.e("SafeMove", "Log upload failed, user has disallowed logging.");
                }
                break;

            case ACTION_BOOTRECEIVER:
                // Repeats what onCreate does for the preference listener and restartNeeded, then
                // applies the app store config.
                p.registerOnSharedPreferenceChangeListener(this);

                SharedPreferences.Editor pEd = p.edit();
                pEd.putBoolean("restartNeeded", false);
                pEd.commit();

                AppStoreAdmin.setConfig(getApplicationContext(), config, adminComponent, true);

                // Delay MDM re-enroll, if provisioning is needed
                if (provisioningState.isMdmProvisioningNeeded()) {
                    if (!isMdmReEnrollOngoing()) {
                        // MDM re-enrollment starts 30 s after boot and sets its mark only when it
                        // runs. The VPN check below therefore does not see this pending MDM work,
                        // and may start VPN re-enrollment at once.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMdmReEnrollOngoing(true);

                                if (EstEnroller.hasMdmUrl(getApplicationContext())) {
                                    EstEnroller.reEnrollMdm(getApplicationContext());
                                } else {
                                    if (emsUpdater == null) {
                                        emsUpdater = SafeMoveMqttClient.getInstance(getApplicationContext());
                                    }
                                    emsUpdater.reinitialize();
                                }
                            }
                        }, 30 * 1000);
                    }
                }

                // VPN re-enroll, if provisioning is needed
                if (provisioningState.isVpnProvisioningNeeded()) {
                    if (isMdmReEnrollOngoing()) {
                        if (DebugConfig.loggingEnabled) {
                            Log.w("SafeMove", "MDM re-enroll ongoing, so will delay the VPN re-enrollment...");
                        }
                    } else if (!isVpnReEnrollOngoing()) {
                        setVpnReEnrollOngoing(true);
                        if (EstEnroller.hasVpnUrl(getApplicationContext())) {
                            EstEnroller.reEnrollVpn(getApplicationContext());
                        } else {
                            ScepEnroller.reEnrollVpn(getApplicationContext());
                        }
                    }
                }

                // For a device owner with a config, the reboot notice from showRebootNotification
                // is cancelled, and is_rebooted stops it from coming back.
                if (dpm.isDeviceOwnerApp(getApplicationContext().getPackageName()) && SafeMoveUtils.hasConfigXml(getApplicationContext())) {
                    SharedPreferences.Editor ed = p.edit();
                    ed.putBoolean("is_rebooted", true);
                    ed.commit();
                    NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(1006);
                }

                break;

            case ACTION_RE_ENROLL_MDM: {
                // An explicit re-enroll request is ignored while an earlier MDM re-enrollment is
                // marked ongoing.
                if (!isMdmReEnrollOngoing()) {
                    setMdmReEnrollOngoing(true);
                    if (EstEnroller.hasMdmUrl(getApplicationContext())) {
                        EstEnroller.reEnrollMdm(getApplicationContext());
                    } else {
                        if (emsUpdater == null) {
                            emsUpdater = SafeMoveMqttClient.getInstance(getApplicationContext());
                        }
                        emsUpdater.reinitialize();
                    }
                }
                break;
            }

            case ACTION_NO_NETWORK:
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // spNoNetworkTS records when connectivity was first lost; later losses do not
                // overwrite it until a new connection removes it.
                if (!prefs2.contains("spNoNetworkTS")) {
                    long ts = System.currentTimeMillis();
                    prefs2.edit().putLong("spNoNetworkTS", ts).apply();
                }

                startVpnService("net.fenrirel.cip.ACTION_NO_CONNECTION");

                break;

            case ACTION_NEW_NETWORK_CONNECTION: {
                // Each new connection retries a pending provisioning download, which
                // continueFromProvisioningDownload skips while one is already running.
                if (getProvisioningConfig() != null) {
                    continueFromProvisioningDownload(getApplicationContext(), getProvisioningConfig());
                }

                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (prf.contains("spNoNetworkTS")) {
                    prf.edit().remove("spNoNetworkTS").apply();
                }

                // Registers an existing emsUpdater again if it lost its registration; nothing is
                // created here.
                if (emsUpdater != null && !emsUpdater.isRegistered()) {
                    emsUpdater.register();
                }

                // A solicit held back for lack of network is scheduled 10 s later. A log upload
                // skipped for lack of network is scheduled 10 s after that, at 20 s, or at 10 s
                // when no solicit was pending.
                int delay = 0;
                // check if we delayed vpn profile request after no network connectivity
                if (vpnSolicitDelayed) {
                    scheduleEmsSolicitAfter(10);
                    delay = 10;
                }

                if (noNetwork) {
                    scheduleNextLogUpload(delay + 10);
                }

                handler.removeCallbacks(networkUpdateRunnable);
                handler.post(networkUpdateRunnable);
                startVpnService("net.fenrirel.cip.NETWORK_CONNECTED");

                break;
            }

            case ACTION_CONFIGURE_WIFI:
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "action configure wifi");
                }

                // The Wi-Fi, CA certificate and app config actions post their runnable 300 ms
                // ahead without removing a pending one, so every intent runs the work once more.
                handler.postDelayed(wifiConfigRunnable, 300);

                break;
            case ACTION_RELOAD_CACERTS:
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "action reload cacert");
                }

                handler.postDelayed(caCertRunnable, 300);

                break;
            case ACTION_RELOAD_WHITELIST:
                handler.post(whitelistRunnable);

                break;
            case ACTION_RELOAD_APP_CONFIGS:
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "action reload app configs");
                }

                handler.postDelayed(appConfigRunnable, 300);

                break;

            case ACTION_VALIDATE_BATTERY_SETTINGS:
                handler.post(batteryOptimizationRunnable);

                break;
            case ACTION_APP_UPGRADED: {
                // After an app upgrade, a device owner that lacks the checked admin policy gets a
                // policy notification.
                if (dpm.isDeviceOwnerApp(getApplicationContext().getPackageName()) &&
                        !dpm.hasGrantedPolicy(new ComponentName(getApplicationContext(),
                                DeviceAdmin.class), 9)) {
                    SafeMoveUtils.showPolicyNotification(getApplicationContext());
                }
                break;
            }

            case ACTION_WRITE_SECURITY_LOGS:
                // Removing before posting merges several security-log notices that arrive before
                // the handler reaches the task.
                handler.removeCallbacks(securityLogRunnable);
                handler.post(securityLogRunnable);
                break;

            case ACTION_CHECK_RUNTIME_PERMISSIONS:
                handler.removeCallbacks(runtimePermissionRunnable);
                // The permission check waits 5 s, and each new request within that time restarts
                // the wait.
                handler.postDelayed(runtimePermissionRunnable, 5000);
                break;
            default:
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "UpdaterService started with unknown action " + action);
                }
        }

        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the trim level; no memory is released here.
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "UpdaterService onTrimMemory=" + level);
        }
    }

    @Override
    public void onImportFinished(boolean complete, int messageID) {
        // Callback for the ConfigImporter instances started from onCreate or
        // ACTION_PROVISION_FROM_APP_CONFIG; on failure, messageID is a string resource id used in
        // the log.
        if (complete) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "App Config provisioning successful");
            }
        } else {
            Log.e("SafeMove", "App Config provisioning failed: " + getApplicationContext().getString(messageID));
        }
    }
}
