/*
 * Turns settings read from ConfigStore into DevicePolicyManager calls, and carries out remote
 * commands: password change, screen lock, device wipe and log upload. applyPolicy is the main
 * entry point. It checks admin or owner status and then walks the configuration keys in a fixed
 * order, pushing user restrictions, keyguard flags, password rules, VPN, hidden apps, kiosk
 * packages, time and DNS settings. Failures become numbered error items under "ongoingEmsReport",
 * and that report part is marked ready when the method ends. A password change may span two calls:
 * requestPasswordChange stores pending values and asks the user to confirm credentials, and
 * onCredentialsConfirmed resumes the change. The reset token stays AES-GCM encrypted in default
 * SharedPreferences, and the sendingLogs flag set by sendLogs is cleared by the onComplete
 * callback.
 */
package net.fenrirel.android.cip;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.annotation.RequiresApi;

import net.fenrirel.android.cip.audit.SendCallback;
import net.fenrirel.android.cip.config.ConfigStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SendCallback so the log collector can report back through onComplete when an upload
 * started by sendLogs has finished.
 */
public class MiniMdm implements SendCallback {

    /**
     * Lazily created by getInstance and never replaced, so the Context passed on the first call is
     * the one every later call works with.
     */
    private static MiniMdm instance = null;

    private static final String TAG = MiniMdm.class.getSimpleName();

    /**
     * Context, admin component and policy manager are captured once in the constructor and shared
     * by all the methods below, though several methods also fetch a fresh DevicePolicyManager.
     */
    private Context context;
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;

    private static final String CLEAR_ACTION = "clear";
    private static final String ADD_ACTION = "add";

    /* Sending logs flag to avoid multiple simultaneous log sending operations */
    private boolean sendingLogs = false;

    /**
     * The shared editor is used by handleAlwaysOnVpnAndVpnLockdown to record whether this app set
     * the Always-on VPN package, which decides whether a later disable is needed.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /* Fields to temporarily store password information during password change (password token was not active) */
    private String pendingPassword = null;
    /**
     * Both pending fields are set by requestPasswordChange, read by onCredentialsConfirmed, and
     * reset to null by handleNoPasswordToken or by a token-based reset in changePassword.
     */
    private String pendingTransactionId = null;

    /* These user restrictions are skipped when not operating under user 0 (e.g. in a managed profile) */
    public static final List<String> MANAGED_PROFILE_RESTRICTIONS = Arrays.asList(
            UserManager.DISALLOW_BLUETOOTH,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_CONFIG_TETHERING,
            UserManager.DISALLOW_NETWORK_RESET,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_CONFIG_CELL_BROADCASTS,
            UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_SMS,
            UserManager.DISALLOW_FUN,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_CREATE_WINDOWS,
            UserManager.DISALLOW_DATA_ROAMING,
            UserManager.DISALLOW_AIRPLANE_MODE
    );

    /**
     * Private, so instances come only from getInstance. The admin component points at
     * UpdaterService.DeviceAdmin, and every policy call in this class is made on behalf of that
     * receiver.
     */
    private MiniMdm(Context context) {
        this.context = context;
        adminComponent = new ComponentName(this.context, UpdaterService.DeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        preferencesEditor = preferences.edit();
    }

    /**
     * Maps a config value onto a restriction action: 1 adds the restriction, 0 clears it, and any
     * other number such as 2 or -1 returns without touching the restriction. The actual policy
     * call and all owner and version checks happen in applyUserRestriction.
     */
    private void setUserRestrictionEnabled(Context context, String key, int value) {
        String action = "";
        if ( value == 1 ) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove","MiniMDM addUserRestriction:" + key);
            action = ADD_ACTION;
        } else if ( value == 0 ) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove","MiniMDM clearUserRestriction:" + key);
            action = CLEAR_ACTION;
        } else {
            // Other values are skipped silently.
            return;
        }
        applyUserRestriction(context, action, key);
    }

    /**
     * Value 1 hides the package and 0 unhides it. Any other value leaves result false, so with
     * logging on the "failed" warning is written even though no call was made. A false return from
     * setApplicationHidden is only logged and is not reported as an error item.
     */
    private void setAppHidden(Context context, String key, int value, DevicePolicyManager devicePolicyManager){
        boolean result = false;
        if ( value == 1 ) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove","MiniMDM setDisabledApps disable:" + key);
            result = devicePolicyManager.setApplicationHidden(adminComponent, key, true);
        } else if ( value == 0 ) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove","MiniMDM setDisabledApps enable:" + key);
            result = devicePolicyManager.setApplicationHidden(adminComponent, key, false);
        }
        if ( !result && DebugConfig.loggingEnabled )
            Log.w("SafeMove","MiniMDM setDisabledApps:" + key + " failed!");
    }

    /**
     * Apply the restriction (add/clear) for the current user; restrictions listed in MANAGED_PROFILE_RESTRICTIONS
     * are not set when operating under a user other than 0.
     */
    private boolean applyUserRestriction(Context context, String action, String restriction) {

        // Restrictions need API 21 or later here. Older devices return false before the policy
        // manager is even fetched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove","Device Policy Manager, "+ action +" not supported: " + restriction);
            return false;
        }

        // A user id other than 0 means a secondary user or managed profile. Listed restrictions
        // are skipped there with a false result and no error item.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        /* Skip if the restriction is listed and we do not operate under user 0 */
        if (SafeMoveUtils.getAndroidUserId() != 0 && MANAGED_PROFILE_RESTRICTIONS.contains(restriction)) {
            if ( DebugConfig.loggingEnabled )
                Log.w("SafeMove","Skip setting " + restriction + " for managed profile");
            return false;
        }

        // The restriction calls need device or profile owner status. A merely active device admin
        // returns false here without reporting an error.
        if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) &&
                !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            if ( DebugConfig.loggingEnabled )
                Log.e(TAG, "Not Device/Profile Owner, skip operation "+ action +", with value: " + restriction);
            return false;
        }

        // Returns true once the matching policy call returns. Callers in this class ignore the
        // boolean, so failures are visible only through logs and the error item below.
        try {
            /* Operation is switched off of the action command */
            switch (action) {
                case ADD_ACTION:
                    devicePolicyManager.addUserRestriction(adminComponent, restriction);
                    break;
                case CLEAR_ACTION:
                    devicePolicyManager.clearUserRestriction(adminComponent, restriction);
                    break;
            }
            return true;

        } catch (SecurityException e) {
            // A SecurityException queues error 3 with detail "action, restriction", for example
            // "add, no_config_wifi", so the server report shows which restriction failed.
            ErrorReporter.putErrorItem(context,
                    "ongoingEmsReport",
                    3,
                    action + ", " + restriction);

            if ( DebugConfig.loggingEnabled ) {
                Log.e("SafeMove", "Configuration error: 3");
                Log.e("SafeMove", "Device Policy Manager, "+ action +" fail: " + restriction);
            }
            return false;
        }
    }

    /*
      Encrypts the token with a key from the Android KeyStore; the IV is stored in SharedPreferences.
     */
    private byte[] encryptPasswordToken(byte[] passwordToken) {
        // Uses the AndroidKeyStore alias "SafeMovePWEDK". The key is generated once, on first use,
        // as a 256-bit AES-GCM key with no padding and randomized encryption, so the keystore
        // picks a fresh IV for every encryption.
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            // The alias check keeps the existing key. Regenerating it would make tokens already
            // stored under pw_token impossible to decrypt.
            if ( !keystore.containsAlias("SafeMovePWEDK")) {
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "Creating ED key...");
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("SafeMovePWEDK",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true) // Generate a new, random IV
                        .build());
                keyGenerator.generateKey();
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "Created ED key");
            }
            // Loaded with null protection parameters, which is how AndroidKeyStore entries are
            // read.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keystore.getEntry("SafeMovePWEDK", null);
            SecretKey key = entry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encodedBytes = cipher.doFinal(passwordToken);

            // The IV must be read after doFinal from the same cipher. It is stored Base64-encoded
            // under pw_iv and overwrites any earlier IV, so only the ciphertext from this call
            // matches the stored IV.
            byte[] iv = cipher.getIV();
            String ivString = Base64.getEncoder().encodeToString(iv);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() writes asynchronously, while the caller then stores the ciphertext under
            // pw_token with a second apply(). The two keys are written in separate edits.
            preferences.edit().putString("pw_iv", ivString).apply();

            return encodedBytes;
        } catch (BadPaddingException | CertificateException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException | InvalidKeyException | IOException
                | KeyStoreException | NoSuchAlgorithmException | NoSuchPaddingException
                | NoSuchProviderException | UnrecoverableEntryException e) {
            Log.e("SafeMove", "Exception at MiniMDM.encryptPasswordToken(): ", e);
            return null;
        }
    }

    /**
     * Builds a JSON array with one object per installed package: package name, local label,
     * versionName, versionCode, an English label and, where present, split names. Packages are
     * read with flags 0, so no extra package details are requested.
     */
    public static String getInstalledAppsJson(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> AppList = packageManager.getInstalledPackages(0);

        JSONArray returnJsonArray = new JSONArray();

        for(PackageInfo tempInfo: AppList){
            JSONObject appData = new JSONObject();
            try {
                // The English label comes from SafeMoveUtils.getAppLabel. When it is empty, the
                // label in the device's current locale is used instead, so applicationNameEng is
                // filled whenever loadLabel returns text.
                String applicationNameEng = SafeMoveUtils.getAppLabel(context, tempInfo.packageName, packageManager, Locale.ENGLISH);
                if (applicationNameEng.isEmpty()) {
                    applicationNameEng = tempInfo.applicationInfo.loadLabel(packageManager).toString();
                }
                appData.put("packageName", tempInfo.packageName);
                appData.put("applicationName", tempInfo.applicationInfo.loadLabel(packageManager).toString());
                appData.put("versionName", tempInfo.versionName);
                appData.put("versionCode", tempInfo.versionCode);
                appData.put("applicationNameEng", applicationNameEng);
                // Split names exist on API 21 and later. A package with no splits gets no
                // "splitPackages" key at all rather than an empty array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (tempInfo.splitNames != null && tempInfo.splitNames.length > 0)
                    {
                        JSONArray splitPackages = new JSONArray();
                        for (int i = 0; i < tempInfo.splitNames.length; i++) {
                            JSONObject splitPackage = new JSONObject();
                            splitPackage.put("splitName", tempInfo.splitNames[i]);
                            splitPackages.put(splitPackage);
                        }
                        appData.put("splitPackages",splitPackages);
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops filling this object, but the next line still appends it,
                // so the array keeps one entry per package even if some entries lack fields.
                e.printStackTrace();
            }
            returnJsonArray.put(appData);
        }
        return returnJsonArray.toString();
    }

    /**
     * Reads a comma-separated list from "locktaskmodeapps", for example "a.b,c.d", which becomes
     * the two-element array {"a.b", "c.d"}. Entries are not trimmed, so spaces after commas stay
     * part of the package names.
     */
    private void setLockTaskApps(Context context, ConfigStore config, DevicePolicyManager devicePolicyManager) {
        String lockTaskAppsStr = config.getString("locktaskmodeapps");
        if (lockTaskAppsStr == null )
            lockTaskAppsStr = "";

        // A missing value has become "" above, and "".split(",") yields a one-element array
        // holding the empty string, which is what gets passed on in that case.
        String[] packageNames = lockTaskAppsStr.split(",");
        devicePolicyManager.setLockTaskPackages(adminComponent, packageNames);
    }

    /**
     * Produces 64 random bytes, or null when no suitable algorithm exists. getPasswordToken then
     * reports that null as a missing token and registers nothing.
     */
    private byte[] createRandomPasswordToken() {
        try {
            // On API 26 and later the platform's strong SecureRandom fills a 64-byte array.
            // Earlier releases ask a SHA1PRNG instance for a 64-byte seed instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final SecureRandom random = SecureRandom.getInstanceStrong();
                final byte[] randomToken = new byte[64];
                random.nextBytes(randomToken);
                return randomToken;
            } else {
                return SecureRandom.getInstance("SHA1PRNG").generateSeed(64);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("SafeMove", "NoSuchAlgorithmException at MiniMDM.createRandomPasswordToken(): ", e);
            return null;
        }
    }

    /**
     * Lazy, unsynchronized singleton. The context passed here matters only on the first call;
     * later arguments are ignored.
     */
    public static MiniMdm getInstance(Context context) {
        if (instance == null) {
            instance = new MiniMdm(context);
        }
        return instance;
    }

    /**
     * Returns the raw reset-password token. It tries three sources in turn: a stored token that
     * decrypts, a stored value that does not decrypt and is treated as an older plain Base64
     * token, and a newly generated token that is registered with the policy manager. Null means no
     * usable token, in which case handleNoPasswordToken has already run.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private byte[] getPasswordToken() {
        byte[] token = null;

        /* If no password token has been generated yet, create a new one; it is needed for
           DevicePolicyManager.resetPasswordWithToken(). */

        /* Save/get token from SharedPreferences (as Base64 -encoded string) */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // pw_token holds the Base64 form of the ciphertext, and pw_iv holds the IV needed to
        // decrypt it.
        String encryptedBase64Token = preferences.getString("pw_token", null);
        if (encryptedBase64Token != null) {
            /* Load encrypted password token from preferences */
            token = decryptPasswordToken(encryptedBase64Token);
            // decryptPasswordToken returns null when the key, the IV or the GCM check fails. All
            // of these are taken to mean the value was stored as plain Base64.
            if (token == null) {
                // Token was stored into preferences previously w/o encryption, so use it directly and then
                // encrypt the token for storage.
                token = Base64.getDecoder().decode(encryptedBase64Token.getBytes(StandardCharsets.UTF_8));
                // Migrates the older plain value: it is encrypted and written back, so the next
                // call takes the decrypt path.
                byte[] encryptedToken = encryptPasswordToken(token);
                String encryptedTokenStr = Base64.getEncoder().encodeToString(encryptedToken);
                preferences.edit().putString("pw_token", encryptedTokenStr).apply();
            }
        } else {
            /* Create and store a new password token */
            token = createRandomPasswordToken();
            // setResetPasswordToken throws SecurityException unless this app is device or profile
            // owner. In that case nothing is stored and the pending password request is abandoned.
            try {
                // The token is registered before it is persisted. If persisting fails, the token
                // just registered is still the one returned to the caller.
                devicePolicyManager.setResetPasswordToken(adminComponent, token);
                /* Encrypt password token into preferences */
                byte[] encryptedToken = encryptPasswordToken(token);
                String encryptedTokenStr = Base64.getEncoder().encodeToString(encryptedToken);
                preferences.edit().putString("pw_token", encryptedTokenStr).apply();
            } catch (SecurityException e) {
                Log.e("SafeMove", "SecurityException at MiniMDM.getPasswordToken(): Could not set reset password token, are you sure SafeMove is the Device/Profile Owner?", e);
                handleNoPasswordToken("Could not set reset password token: " + e.getMessage());
                return null;
            }
        }
        return token;
    }

    /**
     * The reverse of encryptPasswordToken. Without the keystore alias or the pw_iv preference it
     * returns null at once, and any crypto or keystore failure also yields null. GCM
     * authentication failure shows up as a BadPaddingException subtype, so a value that was never
     * encrypted lands here too.
     */
    private byte[] decryptPasswordToken(String encryptedBase64Token) {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            if ( !keystore.containsAlias("SafeMovePWEDK")) {
                if ( DebugConfig.loggingEnabled )
                    Log.w("SafeMove", "No ED key");
                return null;
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The IV saved by the latest encryption. It must belong to the same encryption that
            // produced the pw_token value, or GCM authentication fails.
            String ivString = preferences.getString("pw_iv", null);
            if (ivString == null) {
                if ( DebugConfig.loggingEnabled )
                    Log.w("SafeMove", "No IV");
                return null;
            }
            byte[] iv = Base64.getDecoder().decode(ivString.getBytes(StandardCharsets.UTF_8));

            byte[] encodedToken = Base64.getDecoder().decode(encryptedBase64Token.getBytes(StandardCharsets.UTF_8));

            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keystore.getEntry("SafeMovePWEDK", null);
            SecretKey key = entry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length is used here. It matches the platform default that
            // encryptPasswordToken relied on when it let the cipher choose its parameters.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] passwordToken = cipher.doFinal(encodedToken);

            return passwordToken;
        } catch (BadPaddingException | CertificateException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | InvalidKeyException | IOException |
                KeyStoreException | NoSuchAlgorithmException | NoSuchPaddingException |
                UnrecoverableEntryException e) {
            Log.e("SafeMove", "Exception at MiniMDM.decryptPasswordToken(): ", e);
            return null;
        }
    }

    /**
     * Ends a pending password change that cannot continue. An error item is reported only when a
     * server transaction id is pending; both pending fields are then cleared, so a later
     * onCredentialsConfirmed returns at its null check.
     */
    private void handleNoPasswordToken(String errorMessage) {
        if ( DebugConfig.loggingEnabled )
            Log.e("SafeMove", "MiniMDM.handleNoPasswordToken(): " + errorMessage);
        // An empty or null transaction id marks a locally started change, which has no server
        // report to send.
        if (pendingTransactionId != null && !pendingTransactionId.equals("")) {
            ErrorReporter.putErrorItem(context,
                    "changepassword",
                    600,
                    "No password token: " + errorMessage);
            // Error 600 is queued under "changepassword" and that report is sent straight away
            // rather than waiting for other items.
            ErrorReporter.sendErrorReport(context, "changepassword", "changepassword");
        }
        pendingPassword = null;
        pendingTransactionId = null;
    }

    /**
     * Logs the nonce and returns null without performing any attestation, so callers receive no
     * attestation result.
     */
    String attestDevice(String nonce) {
        if ( DebugConfig.loggingEnabled )
            Log.i("SafeMove","MiniMDM attestDevice\n" + nonce);
        return null;
    }

    /**
     * Applies the "always_on_vpn" setting. When it is on, this app's own package becomes the
     * Always-on VPN, with lockdown taken from "always_on_vpn_lockdown". When it is off, the VPN
     * package is cleared only if a preference shows this method set it earlier.
     */
    public void handleAlwaysOnVpnAndVpnLockdown()
    {
        if ( DebugConfig.loggingEnabled )
            Log.d("SafeMove","MiniMDM.handleAlwaysOnVpnAndVpnLockdown()");
        // setAlwaysOnVpnPackage needs API 24, so older devices leave before any configuration is
        // read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if ( DebugConfig.loggingEnabled )
                Log.w("SafeMove","Setting the Always-on VPN is not supported on devices running API level lower than 24 (Android 7.0 N) - returning...");
            return;
        }

        final ConfigStore configStore = ConfigStore.getInstance(context);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only a device or profile owner may change the Always-on VPN. Plain admins leave here
        // with a warning and no error item.
        if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            if ( DebugConfig.loggingEnabled )
                Log.w("SafeMove","SafeMove is not the Device/Profile Owner app - cannot modify the Always-on VPN nor the VPN lockdown settings for the User "+SafeMoveUtils.getAndroidUserId()+", returning...");
            return;
        }
        ComponentName adminName = new ComponentName(context, UpdaterService.DeviceAdmin.class);

        // Lockdown starts as false and is read from config only on releases above API 26, so on 24
        // through 26 the VPN is set without lockdown even when config asks for it.
        boolean vpnEnabled = configStore.getBoolean("always_on_vpn");
        boolean vpnLockdownEnabled = false;
        try{
            // Always-on VPN
            if(vpnEnabled){
                // VPN Lockdown (No VPN traffic outside VPN)
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    vpnLockdownEnabled = configStore.getBoolean("always_on_vpn_lockdown");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    devicePolicyManager.setAlwaysOnVpnPackage(adminName, context.getPackageName(), vpnLockdownEnabled);
                    // commit() writes synchronously, so the flag is on disk before a later call
                    // reads it in the disable branch.
                    preferencesEditor.putBoolean("always_on_vpn", true).commit();
                    if ( DebugConfig.loggingEnabled )
                        Log.d("SafeMove","Set Always-on VPN, lockdown: " + vpnLockdownEnabled);
                }
            }else{
                // Disable Always-on VPN
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && preferences.getBoolean("always_on_vpn", false)) {
                    // Passing a null package removes the Always-on VPN. The preference check in
                    // the condition above means a VPN configured by another source is not cleared
                    // when this app never set one.
                    devicePolicyManager.setAlwaysOnVpnPackage(adminName, null, false);
                    preferencesEditor.putBoolean("always_on_vpn", false).commit();
                    if ( DebugConfig.loggingEnabled )
                        Log.d("SafeMove","Disabled Always-on VPN");
                }
            }
        } catch (PackageManager.NameNotFoundException | SecurityException e){
            if ( DebugConfig.loggingEnabled )
                Log.e("SafeMove", "Exception at MiniMDM.handleAlwaysOnVpnAndVpnLockdown(): ", e);
        }
    }

    /**
     * Checks the current lock screen password against the admin policy. If it is insufficient, or
     * its expiration time has passed, a toast is shown and LockCodeQuery is opened so the user can
     * set a new one.
     */
    void validateCurrentPassword(Context context) {
        if ( DebugConfig.loggingEnabled )
            Log.i("SafeMove", "MiniMDM validateCurrentPassword");
        // While LockCodeQuery reports a password change in progress, no second prompt is started.
        if (LockCodeQuery.passwordChangePending) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove", "MiniMDM PasswordQueryOngoing");
            return;
        }
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Needs at least one of active admin, device owner or profile owner. The next check
        // tightens this on API 29 and later.
        if (!devicePolicyManager.isAdminActive(adminComponent) &&
                !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) &&
                !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            if ( DebugConfig.loggingEnabled )
                Log.e("SafeMove", "MiniMDM validateCurrentPassword failed: SafeMove is not a Device administrator");
            return;
        }
        // From API 29 a plain device admin is not allowed to query password sufficiency here, so
        // only owners continue on those releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            if ( DebugConfig.loggingEnabled )
                Log.w("SafeMove", "Could not check the active password sufficiency for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device");
            return;
        }
        // The insufficient-password case wins. Expiration is checked only when the current
        // password already meets the policy.
        if (!devicePolicyManager.isActivePasswordSufficient()) {
            // Inform the user and open the lock code query
            Toast.makeText(context, context.getString(R.string.device_admin_label) + " " + context.getString(R.string.password_insufficient), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setClass(context, LockCodeQuery.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else if (devicePolicyManager.getPasswordExpiration(adminComponent) != 0
                && System.currentTimeMillis() > devicePolicyManager.getPasswordExpiration(adminComponent)) {
            // Inform the user and open the lock code query
            Toast.makeText(context, context.getString(R.string.device_admin_label) + " " + context.getString(R.string.admin_receiver_password_expiring), Toast.LENGTH_LONG).show();
            // An expiration of 0 means no expiration is set. Otherwise the prompt opens once the
            // current time is past the returned timestamp.
            Intent intent = new Intent();
            intent.setClass(context, LockCodeQuery.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * "setuserrestrictions" is a JSON object mapping restriction names to 0 or 1, for example
     * {"no_sms": 1}, which adds DISALLOW_SMS. A missing object changes nothing, and each key is
     * handled on its own, so one bad value does not stop the rest.
     */
    void setUserRestrictions(Context context, ConfigStore configStore) {

        JSONObject userRestrictions = configStore.getJson("setuserrestrictions");
        if (userRestrictions == null) return;

        Iterator<?> keys = userRestrictions.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                int value;
                // For DISALLOW_CONFIG_WIFI the JSON value is ignored and the flag comes from
                // SafeMoveUtils.getRestrictionsFlag, so this key is in effect only a trigger.
                if ( key.equals(UserManager.DISALLOW_CONFIG_WIFI)) {
                    value = SafeMoveUtils.getRestrictionsFlag(context);
                } else {
                    value = userRestrictions.getInt(key);
                }
                // Values other than 0 or 1 are dropped silently by setUserRestrictionEnabled, and
                // a non-integer value goes to the JSONException log below.
                setUserRestrictionEnabled(context, key, value);
            } catch (JSONException e) {
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "MiniMDM parse error on setuserrestrictions: " + key);
            }

        }
    }
    /**
     * "setdisabledapps" maps package names to 1 (hide) or 0 (unhide). Each entry is applied
     * through setAppHidden, and an unparsable value skips only its own package.
     */
    void setDisabledApps(Context context, ConfigStore configStore, DevicePolicyManager devicePolicyManager) {

        JSONObject disabledApps = configStore.getJson("setdisabledapps");
        if (disabledApps == null) return;

        Iterator<?> keys = disabledApps.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                int value = disabledApps.getInt(key);
                setAppHidden(context, key, value, devicePolicyManager);
            } catch (JSONException e) {
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "MiniMDM parse error on setdisabledapps: " + key);
            }

        }
    }

    /**
     * Starts a remote password change. If the reset token is already active, the password is
     * changed at once. Otherwise the user must first confirm the current credentials, and the
     * change resumes in onCredentialsConfirmed using the pending fields set here.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void requestPasswordChange(String password, String transactionId) {
        // Both pending values are stored before the token lookup, because a failing lookup calls
        // handleNoPasswordToken, which reports against pendingTransactionId and then clears both
        // fields.
        pendingPassword = password;
        pendingTransactionId = transactionId;
        byte[] passwordToken = getPasswordToken();
        if (passwordToken == null) {
            return;
        }
        // A freshly registered token stays inactive until the user has unlocked or confirmed
        // credentials. resetPasswordWithToken would fail until then.
        if (! devicePolicyManager.isResetPasswordTokenActive(adminComponent)) {
            if ( DebugConfig.loggingEnabled )
                Log.w("SafeMove", "Password token not active yet, asking to confirm current password");
            // The "password_change_ongoing" flag is committed synchronously before the
            // confirmation screen is launched, so the activity can read it when it starts.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("password_change_ongoing", true).commit();
            // Confirm user credentials
            Intent confirmIntent = new Intent(context, SafeMove.class);
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            confirmIntent.setAction("net.fenrirel.cip.ACTION_CONFIRM_USER_CREDENTIALS");
            context.startActivity(confirmIntent);
        } else {
            // Change password here and now
            changePassword(passwordToken, password, transactionId);
        }
    }


    /**
     * Main configuration pass. It verifies admin or owner status, then applies each policy area in
     * a fixed order, queuing numbered error items for bad values or refused calls. errorCode names
     * the step in progress so that an escaping SecurityException is reported with the right code.
     * The report part "isEmsConfigOngoing" is marked ready at the end.
     */
    void applyPolicy(ConfigStore configStore, Context context, boolean isFullConfig) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        UserManager userManager = (UserManager)this.context.getSystemService(Context.USER_SERVICE);
        // Captured once, before any policy calls. It gates ContainerAdmin.refreshContainers near
        // the end, while the kiosk check asks the UserManager again.
        boolean systemUser = userManager.isSystemUser();

        String msg;
        // With none of active admin, device owner or profile owner, nothing is applied. Error 2 is
        // queued with an empty message, and the list of active admin packages built here is not
        // added to it.
        if (!devicePolicyManager.isAdminActive(adminComponent) && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            StringBuilder sb = new StringBuilder();
            List<ComponentName> adminReceivers = devicePolicyManager.getActiveAdmins();
            if (adminReceivers != null)
                for (int i = 0; i < adminReceivers.size(); i++) {
                    if (i == (adminReceivers.size() - 1))
                        sb.append(adminReceivers.get(i).getPackageName());
                    else
                        sb.append(adminReceivers.get(i).getPackageName()).append(", ");
                }
            msg = "";
            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 2, msg);
            if ( DebugConfig.loggingEnabled ) {
                Log.e("SafeMove", "Configuration error: 2");
                Log.e("SafeMove", "setMdm failed:  SafeMove is not a Device administrator");
            }
        } else {
            // Error code reported if a SecurityException aborts the configuration
            int errorCode = 0;
            // Any exception thrown between here and the end of the try skips every later step, so
            // order matters: steps placed earlier still take effect when a later one throws.
            try {
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "MiniMDM AdminActive");

                // Set logging enabled or disabled based on the configuration
                DebugConfig.loggingEnabled = DebugConfig.isLoggingEnabled(configStore, "");
                // The logging flag is updated from the new config first, so every later log line
                // in this pass follows the new setting. This notice goes out unconditionally
                // because it is the last line before logging stops.
                if (!DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Logging is disabled, logging will stop now.");
                }

                // whitelist_enabled is only logged here; no policy call depends on it in this
                // method.
                int whiteListEnabled = configStore.getInt("whitelist_enabled");
                if (whiteListEnabled == 1) {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM whitelist enabled");
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM whitelist disabled");
                }

                // Disabling smart lock.
                if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                    // Keyguard features are changed only by a device owner. Both booleans default
                    // to false, which clears the matching flags.
                    boolean disableSmartLock = configStore.getBoolean("disable_smart_lock", false);
                    boolean disableUnredactedNotifications = configStore.getBoolean("disable_unredacted_notifications", false);
                    errorCode = 137;
                    if ( DebugConfig.loggingEnabled ) {
                        Log.i("SafeMove", "MDM parameter CONFIG_ITEM_DISABLE_SMART_LOCK = " + disableSmartLock);
                        Log.i("SafeMove", "MDM parameter CONFIG_ITEM_DISABLE_UNREDACTED_NOTIFICATIONS = " + disableUnredactedNotifications);
                    }
                    // Starts from the flags already set and changes only the two bits this config
                    // controls. For example, current flags TRUST_AGENTS|FINGERPRINT with
                    // disable_smart_lock false become FINGERPRINT alone, and other features keep
                    // their state.
                    int keyguardDisabledFeatures = devicePolicyManager.getKeyguardDisabledFeatures(adminComponent);
                    int modifiedFlags = keyguardDisabledFeatures;
                    if (disableSmartLock) {
                        modifiedFlags = modifiedFlags | DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
                    } else {
                        modifiedFlags = modifiedFlags & ~DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
                    }
                    if (disableUnredactedNotifications) {
                        modifiedFlags = modifiedFlags | DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
                    } else {
                        modifiedFlags = modifiedFlags & ~DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
                    }

                    try {
                        // Older admin receivers may lack the disable-keyguard-features policy
                        // until the user re-activates the admin. In that case a notification is
                        // shown and error 137 carries an explanation instead of attempting the
                        // call.
                        if (devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES)) {
                            devicePolicyManager.setKeyguardDisabledFeatures(adminComponent, modifiedFlags);
                        } else {
                            // Not accepted policy changes.
                            SafeMoveUtils.showPolicyNotification(context);
                            Log.e("SafeMove", "Setting keyguard disabled features failed, user has not accepted policy changes.");
                            msg = "Keyguard policy not granted, user has not yet reactivated SafeMove as device administrator.";
                            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 137, msg);
                        }
                    } catch (SecurityException e) {
                        Log.e("SafeMove", "Setting keyguard disabled features failed.");
                        msg = "";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 137, msg);
                    }
                }

                // Security logging is switched on or off from "security_logging", default false,
                // on API 28 and later and only for owners. A refusal is logged without an error
                // item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                            devicePolicyManager.setSecurityLoggingEnabled(adminComponent, configStore.getBoolean("security_logging", false));
                        }
                    } catch (SecurityException exception) {
                        Log.e("SafeMove", "Cannot enable/disable security logs, not Device/Profile Owner");
                    }
                }

                // Generic restrictions from "setuserrestrictions" are applied before the specific
                // keys below. Bluetooth, location, debugging and unknown sources can therefore be
                // overridden by the dedicated settings that follow.
                setUserRestrictions(context, configStore);

                // The VPN is touched only when the key exists, so a config without "always_on_vpn"
                // leaves an earlier VPN setting in place.
                if (configStore.hasKey("always_on_vpn")) {
                    handleAlwaysOnVpnAndVpnLockdown();
                }

                setDisabledApps(context, configStore, devicePolicyManager);

                // Set the lock task (kiosk mode) packages
                if (userManager.isSystemUser() && (devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName()))) {
                    // Lock task packages are set only for the system user acting as device or
                    // profile owner. Otherwise the existing kiosk list is left unchanged.
                    setLockTaskApps(context, configStore, devicePolicyManager);
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "Did not call setLockTaskPackages (i.e. set the Kiosk Mode), because not being the Device Owner / system user");
                }


                // Before API 26, disallow_bt == 1 turns Bluetooth off directly and adds
                // DISALLOW_CONFIG_BLUETOOTH. From API 26 the single DISALLOW_BLUETOOTH restriction
                // is used instead, set or cleared from the same key.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (configStore.getInt("disallow_bt") == 1) {
                        if ( DebugConfig.loggingEnabled )
                            Log.i("SafeMove", "MiniMDM addUserRestriction DISALLOW_CONFIG_BLUETOOTH");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter != null) {
                                // Only an enabled adapter is turned off. A failed disable() queues
                                // error 101, but the config restriction is still added afterwards,
                                // and a device with no adapter gets error 100 and no restriction.
                                if (adapter.isEnabled()) {
                                    // Disable bluetooth directly
                                    if (!adapter.disable()) {
                                        msg = "";
                                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 101, msg);
                                        if ( DebugConfig.loggingEnabled ) {
                                            Log.e("SafeMove", "Configuration error: 101");
                                            Log.i("SafeMove", "Disable Bluetooth failed");
                                        }
                                    }
                                }
                                // Apply the bluetooth config restriction
                                applyUserRestriction(context, ADD_ACTION, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                            } else {
                                msg = "";
                                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 100, msg);
                                if ( DebugConfig.loggingEnabled ) {
                                    Log.e("SafeMove", "Configuration error: 100");
                                    Log.i("SafeMove", "Bluetooth is not supported on this device");
                                }
                            }
                        } else {
                            if ( DebugConfig.loggingEnabled )
                                Log.i("SafeMove", "MiniMDM addUserRestriction DISALLOW_CONFIG_BLUETOOTH not supported");
                        }

                    } else {
                        if ( DebugConfig.loggingEnabled )
                            Log.i("SafeMove", "MiniMDM clearUserRestriction DISALLOW_CONFIG_BLUETOOTH");
                        applyUserRestriction(context, CLEAR_ACTION, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                    }
                } else {
                    // Any disallow_bt value other than 1 maps to 0, so unlike the generic
                    // restriction list this key always ends in an add or a clear.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setUserRestrictionEnabled(
                                context,
                                UserManager.DISALLOW_BLUETOOTH,
                                configStore.getInt("disallow_bt") == 1 ? 1 : 0);
                    }
                }

                // Location sharing follows the boolean "disallow_location". An absent key is read
                // through getBoolean and decides between adding and clearing the restriction.
                if (configStore.getBoolean("disallow_location")) {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM addUserRestriction DISALLOW_SHARE_LOCATION");
                    applyUserRestriction(context, ADD_ACTION, UserManager.DISALLOW_SHARE_LOCATION);
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM clearUserRestriction DISALLOW_SHARE_LOCATION");
                    applyUserRestriction(context, CLEAR_ACTION, UserManager.DISALLOW_SHARE_LOCATION);
                }

                // disallow_mms is only logged; no restriction is set or cleared for it.
                if (configStore.getInt("disallow_mms") == 1) {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM addUserRestriction DISALLOW_MMS not supported");
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM clearUserRestriction DISALLOW_MMS not supported");
                }

                // Debugging features follow disallow_debug == 1. Any other value clears the
                // restriction, on API 21 and later.
                if (configStore.getInt("disallow_debug") == 1) {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM addUserRestriction MDM_DISALLOW_DEBUGGING_FEATURES");
                    applyUserRestriction(context, ADD_ACTION, UserManager.DISALLOW_DEBUGGING_FEATURES);
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "MiniMDM clearUserRestriction MDM_DISALLOW_DEBUGGING_FEATURES");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        applyUserRestriction(context, CLEAR_ACTION, UserManager.DISALLOW_DEBUGGING_FEATURES);
                    } else {
                        if ( DebugConfig.loggingEnabled )
                            Log.i("SafeMove", "MiniMDM addUserRestriction DISALLOW_DEBUGGING_FEATURES not supported");
                    }

                }


                // errorCode is set before the camera call so a SecurityException escaping this
                // step would be reported as 107, although the local catch below already handles
                // the usual case.
                boolean isCameraDisabled = configStore.getBoolean("camera_disabled");
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "setMdm Camera disabled " + isCameraDisabled);
                errorCode = 107;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                        if ( DebugConfig.loggingEnabled )
                            Log.w("SafeMove", "Could not disable/enable the camera for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device");
                        msg = "Could not disable/enable the camera for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 107, msg);
                    } else
                        devicePolicyManager.setCameraDisabled(adminComponent, isCameraDisabled);
                } catch (SecurityException exception) {
                    if ( DebugConfig.loggingEnabled )
                        Log.e("SafeMove", "SecurityException at MiniMDM setCameraDisabled(): ", exception);
                    msg = "Could not disable/enable the camera for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 107, msg);
                }

                // pin_quality is an index into SafeMoveConstants.PASSWORD_QUALITY_VALUES and defaults to 2
                // from API 26 and to 0 before. An index past the end is clamped to the last entry
                // with error 102. For example, with 5 entries a value of 9 becomes 4. A negative
                // index queues error 119 and leaves quality unchanged.
                int defaultPinQuality = 2;
                // The default quality index depends on the release: 2 from API 26 and 0 before it,
                // as the comment above explains.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    defaultPinQuality = 0;
                }
                int pinQuality = configStore.getInt("pin_quality", defaultPinQuality);
                if (pinQuality >= SafeMoveConstants.PASSWORD_QUALITY_VALUES.length) {
                    pinQuality = SafeMoveConstants.PASSWORD_QUALITY_VALUES.length - 1;
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 102, String.valueOf(pinQuality));
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 102");
                        Log.e("SafeMove", "Pin Quality too high, set to: " + pinQuality);
                    }
                }
                // A negative index queues error 119 and skips setPasswordQuality, so the quality
                // already in force stays. errorCode is still moved to 108 so later failures are
                // attributed past the camera step.
                if (pinQuality < 0) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 119, String.valueOf(pinQuality));
                    errorCode = 108;
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 119");
                        Log.e("SafeMove", "Pin Quality value error, value: " + pinQuality);
                    }
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "setMdm Pin Quality " + pinQuality);
                    errorCode = 108;

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                            if ( DebugConfig.loggingEnabled )
                                Log.w("SafeMove", "Could not set the password quality for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device");
                            msg = "Could not set the password quality for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 108, msg);
                        } else
                            devicePolicyManager.setPasswordQuality(adminComponent, SafeMoveConstants.PASSWORD_QUALITY_VALUES[pinQuality]);
                    } catch (SecurityException exception) {
                        if ( DebugConfig.loggingEnabled )
                            Log.e("SafeMove", "SecurityException at MiniMDM setPasswordQuality(): ", exception);
                        msg = "Could not set the password quality for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 108, msg);
                    }

                }

                // pin_length is clamped before use: values above 16 become 16 (error 103), 1 to 3
                // become 4 (error 104), and negatives become 0 (error 105), while 0 passes
                // through. For example 20 becomes 16 and 2 becomes 4.
                int pinLength = configStore.getInt("pin_length");
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "setMdm Pin Length " + pinLength);
                if (pinLength > 16) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 103, String.valueOf(16));
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 103");
                        Log.e("SafeMove", "Pin length too long, set to: " + 16);
                    }
                    pinLength = 16;
                }
                // 0 falls through both inner checks unchanged. -3 fails the first check, passes
                // the second and is set to 0.
                if (pinLength < 4) {
                    if (pinLength > 0) {
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 104, String.valueOf(4));
                        if ( DebugConfig.loggingEnabled ) {
                            Log.e("SafeMove", "Configuration error: 104");
                            Log.e("SafeMove", "Pin length too short, set to: " + 4);
                        }
                        pinLength = 4;
                    }
                    if (pinLength < 0) {
                        msg = "";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 105, msg);
                        if ( DebugConfig.loggingEnabled ) {
                            Log.e("SafeMove", "Configuration error: 105");
                            Log.e("SafeMove", "Pin length negative, set to: " + 0);
                        }
                        pinLength = 0;
                    }
                }
                // setPasswordMinimumLength may throw IllegalStateException when the current
                // quality does not allow a length, hence the separate catch reporting the same
                // code 109 with a quality message.
                errorCode = 109;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                        if ( DebugConfig.loggingEnabled )
                            Log.w("SafeMove", "Could not set the password minimum length for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device");
                        msg = "Could not set the password minimum length for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 109, msg);
                    } else
                        devicePolicyManager.setPasswordMinimumLength(adminComponent, pinLength);
                } catch (SecurityException exception) {
                    if ( DebugConfig.loggingEnabled )
                        Log.e("SafeMove", "SecurityException at MiniMDM setPasswordMinimumLength(): ", exception);
                    msg = "Could not set the password minimum length for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 109, msg);
                } catch (IllegalStateException exception) {
                    if ( DebugConfig.loggingEnabled )
                        Log.e("SafeMove", "IllegalStateException at MiniMDM set PasswordMinimumLength(): ", exception);
                    msg = "Could not set the password minimum length for the User "+SafeMoveUtils.getAndroidUserId()+", because pin quality is not sufficient";
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 109, msg);
                }

                int pinTimeout = configStore.getInt("pin_timeout");
                // pin_timeout is in days, converted to milliseconds with long arithmetic. For
                // example 30 gives 1000*60*60*24*30 = 2,592,000,000 ms, which would overflow an
                // int. 0 means no expiration.
                long pinTimeoutInMillis = 1000L * 60 * 60 * 24 * configStore.getInt("pin_timeout");
                errorCode = 110;
                // A negative timeout queues error 120 and is not applied. Because it is non-zero,
                // the auto-time step further down is also skipped.
                if (pinTimeoutInMillis < 0) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 120, String.valueOf(pinTimeout));
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 120");
                        Log.e("SafeMove", "Pin time out is negative: " + pinTimeout);
                    }
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "setMdm Pin Timeout " + pinTimeoutInMillis);
                    try {
                        // The timeout and the related auto-time setting are written only when the
                        // stored timeout differs, so an unchanged timeout leaves auto-time to the
                        // separate "auto_time" step below.
                        if (devicePolicyManager.getPasswordExpirationTimeout(adminComponent) != pinTimeoutInMillis) {
                            devicePolicyManager.setPasswordExpirationTimeout(adminComponent, pinTimeoutInMillis);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Then also configure auto-time
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // On API 30 and later, a non-zero expiry turns automatic time
                                    // on and locks the date and time settings. A zero expiry turns
                                    // automatic time off and unlocks them. Password expiry depends
                                    // on the clock, which is why the two are linked.
                                    boolean autoTimeEnabled = pinTimeoutInMillis != 0;
                                    if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                                        if ( DebugConfig.loggingEnabled )
                                            Log.e(TAG, "Not Device Owner, skip setAutoTimeEnabled()");
                                    } else {
                                        errorCode = 114;
                                        devicePolicyManager.setAutoTimeEnabled(adminComponent, autoTimeEnabled);
                                        if (autoTimeEnabled) {
                                            devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
                                        } else {
                                            devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
                                        }
                                    }
                                } else {
                                    // Before API 30, setAutoTimeRequired is used. It is allowed
                                    // for a device owner, or for a profile owner from API 26;
                                    // otherwise it is skipped with a log line.
                                    if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !devicePolicyManager.isProfileOwnerApp(context.getPackageName()))) {
                                        if ( DebugConfig.loggingEnabled )
                                            Log.e(TAG, "Not Device/Profile Owner, skip setAutoTimeRequired");
                                    } else {
                                        errorCode = 114;
                                        devicePolicyManager.setAutoTimeRequired(adminComponent, pinTimeoutInMillis != 0);
                                    }
                                }
                            } else {
                                if ( DebugConfig.loggingEnabled )
                                    Log.i("SafeMove", "MiniMDM setAutoTimeRequired not supported");
                            }
                        }
                    } catch (SecurityException exception) {
                        if ( DebugConfig.loggingEnabled )
                            Log.e("SafeMove", "SecurityException at MiniMDM get/setPasswordExpirationTimeout() or setAutoTimeRequired(): ", exception);
                        msg = "Could not set the password expiration timeout or auto-time (SafeMove is not the Device Owner on an Android 10 device?)";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 110, msg);
                    }
                }
                // A negative history length queues error 121 and is skipped. 0 or more is passed
                // on, subject to the API 29 owner check below.
                int pinHistory = configStore.getInt("pin_history");
                errorCode = 111;
                if (pinHistory < 0) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 121, String.valueOf(pinHistory));
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 121");
                        Log.e("SafeMove", "Pin history length is negative: " + pinHistory);
                    }
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "setMdm Pin History Length " + pinHistory);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                        if ( DebugConfig.loggingEnabled )
                            Log.w("SafeMove", "Could not set the password history length for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device");
                        msg = "Could not set the password history length for the User "+SafeMoveUtils.getAndroidUserId()+", because SafeMove is not the Device/Profile Owner on an Android 10+ device";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 111, msg);
                    } else
                        devicePolicyManager.setPasswordHistoryLength(adminComponent, pinHistory);
                }

                // A negative attempt count queues error 122. Otherwise the value goes straight to
                // setMaximumFailedPasswordsForWipe, where 0 keeps wipe-on-failure turned off.
                int pinAttempts = configStore.getInt("pin_attempts");
                errorCode = 112;
                if (pinAttempts < 0) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 122, String.valueOf(pinAttempts));
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 122");
                        Log.e("SafeMove", "Maximum PIN attempts is negative: " + pinAttempts);
                    }
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "setMdm Pin Attempts " + pinAttempts);
                    devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, pinAttempts);
                }

                // max_time_to_lock is in seconds, for example 300 becomes 300,000 ms. A negative
                // result is reported as error 106 and replaced by 0, which leaves no admin-imposed
                // lock timeout.
                long maxTimeToLock = 1000L * configStore.getInt("max_time_to_lock");
                if (maxTimeToLock < 0L) {
                    msg = "";
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 106, msg);
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 106");
                        Log.e("SafeMove", "Pin max time to lock is negative");
                    }
                    maxTimeToLock = 0L;
                }
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "setMdm Max time to lock " + maxTimeToLock / 1000 + "s");

                errorCode = 113;

                // This call has no local catch, so a SecurityException here ends the whole pass
                // and is reported with code 113 by the outer handler.
                devicePolicyManager.setMaximumTimeToLock(adminComponent, maxTimeToLock);

                // Configure auto-time, if and only if PIN Timeout has not been set
                if (pinTimeoutInMillis == 0) {
                    try {
                        // Runs only when pin timeout is exactly 0, because otherwise the timeout
                        // step above controls auto-time. auto_time > 0 turns automatic time on.
                        boolean autoTime = configStore.getInt("auto_time") > 0;
                        errorCode = 114;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // On API 30 and later, a profile owner may change automatic time only
                            // on an organization-owned device with a managed profile; a device
                            // owner always passes this check.
                            if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && (!devicePolicyManager.isProfileOwnerApp(context.getPackageName()) || !devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile())) {
                                if ( DebugConfig.loggingEnabled )
                                    Log.e(TAG, "Not Device/Profile Owner, skip setAutoTimeEnabled()");
                            } else {
                                devicePolicyManager.setAutoTimeEnabled(adminComponent, autoTime);
                                if (autoTime) {
                                    devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
                                } else {
                                    devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME);
                                }
                                if ( DebugConfig.loggingEnabled )
                                    Log.i("SafeMove", "setMdm Auto Network Time " + autoTime);
                            }
                        } else {
                            // Before API 30 the call is made only when the required state actually
                            // changes. From API 28, an unaffiliated user is skipped even when this
                            // app is owner.
                            if (autoTime != devicePolicyManager.getAutoTimeRequired()) {
                                if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !devicePolicyManager.isProfileOwnerApp(context.getPackageName()))) {
                                    if ( DebugConfig.loggingEnabled )
                                        Log.e(TAG, "Not Device/Profile Owner, skip setAutoTimeRequired()");
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !devicePolicyManager.isAffiliatedUser()) {
                                        if ( DebugConfig.loggingEnabled )
                                            Log.e(TAG, "Cannot set auto time from this profile.");
                                    } else {
                                        devicePolicyManager.setAutoTimeRequired(adminComponent, autoTime);
                                        if ( DebugConfig.loggingEnabled )
                                            Log.i("SafeMove", "setMdm Auto Network Time " + autoTime);
                                    }
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        Log.e("SafeMove", "Failed to set auto time.");
                        msg = "";
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 114, msg);
                    }
                } else {
                    if ( DebugConfig.loggingEnabled )
                        Log.d("SafeMove", "setMdm Auto Network Time ignored: Forced by pinTimeout");
                }

                // The AppStoreAdmin and ContainerAdmin steps run within the same try, so an
                // exception from them also ends the pass.
                AppStoreAdmin.setConfig(context, configStore, adminComponent, false);

                // Uses the systemUser value captured at the start, so containers are refreshed
                // only for the system user.
                if (systemUser) {
                    ContainerAdmin.refreshContainers(context);
                }

                // Reading the value as a string tells an absent key apart from false. When the key
                // is absent, the unknown-sources restriction is left as it is.
                if (configStore.getString("allow_install_untrusted", null) != null) {
                    boolean allowInstall = configStore.getBoolean("allow_install_untrusted");
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "setMdm Allow install from untrusted sources " + allowInstall);

                    if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                        if (allowInstall) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                applyUserRestriction(context, CLEAR_ACTION, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                            } else {
                                if ( DebugConfig.loggingEnabled )
                                    Log.i("SafeMove", "MiniMDM DISALLOW_INSTALL_UNKNOWN_SOURCES not supported");
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                applyUserRestriction(context, ADD_ACTION, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                            } else {
                                if ( DebugConfig.loggingEnabled )
                                    Log.i("SafeMove", "MiniMDM DISALLOW_INSTALL_UNKNOWN_SOURCES not supported");
                            }
                        }
                    } else {
                        if ( DebugConfig.loggingEnabled )
                            Log.e("SafeMove", "setMdm Allow install from untrusted sources failed:  SafeMove is not a Device Owner App");
                    }
                }

                // Screen capture is disabled only on "user" builds, and the value is taken from
                // "enable_container", default false. Other build types keep their current setting.
                if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                    errorCode = 128;
                    if (Build.TYPE.equals("user")) {
                        boolean disableScreenCapture = configStore.getBoolean("enable_container", false);
                        if ( DebugConfig.loggingEnabled )
                            Log.d("SafeMove", "setScreenCaptureDisabled = " + disableScreenCapture);
                        devicePolicyManager.setScreenCaptureDisabled(adminComponent, disableScreenCapture);
                    }
                }

                // Input methods are limited only by a device owner. A first entry "none" allows no
                // third-party methods, other lists are trimmed and passed on, and a missing or
                // empty list passes null, which lifts the limit.
                if( devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) ) {
                    List<String> permittedInputMethods = configStore.getStringList("permitted_input_methods");
                    try {
                        if (permittedInputMethods != null && !permittedInputMethods.isEmpty()) {
                            // Only the first entry is checked for "none". For example ["none",
                            // "x"] still yields an empty list and "x" is ignored.
                            if (permittedInputMethods.get(0).equalsIgnoreCase("none")) {
                                devicePolicyManager.setPermittedInputMethods(adminComponent, new ArrayList<>());
                            } else {
                                ArrayList<String> whiteList = new ArrayList<>();
                                for (String input : permittedInputMethods) {
                                    whiteList.add(input.trim());
                                }
                                devicePolicyManager.setPermittedInputMethods(adminComponent, whiteList);
                            }
                        } else {
                            devicePolicyManager.setPermittedInputMethods(adminComponent, null);
                        }
                    } catch (SecurityException securityException) {
                        Log.e("SafeMove", "MiniMDM failed to set permitted input methods.");
                        securityException.printStackTrace();
                    } catch (IllegalArgumentException argumentException) {
                        Log.e("SafeMove", "MiniMDM failed to set permitted input methods.");
                        argumentException.printStackTrace();
                    }
                }

                // Cross-profile packages apply to a profile owner on API 29 and later. The same
                // trimmed set goes to calendar access and, from API 30, to general cross-profile
                // access; an empty or missing list clears both.
                if( devicePolicyManager.isProfileOwnerApp(context.getPackageName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    List<String> crossProfilePackages = configStore.getStringList("cross_profile_packages");
                    try {
                        if (crossProfilePackages != null && !crossProfilePackages.isEmpty()) {
                            ArrayList<String> whiteList = new ArrayList<>();
                            for (String input : crossProfilePackages) {
                                whiteList.add(input.trim());
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                devicePolicyManager.setCrossProfilePackages(adminComponent, new HashSet<>(whiteList));
                            }
                            devicePolicyManager.setCrossProfileCalendarPackages(adminComponent, new HashSet<>(whiteList));
                            Log.i("SafeMove", "cross-profile packages set.");
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                devicePolicyManager.setCrossProfilePackages(adminComponent, new HashSet<>());
                            }
                            devicePolicyManager.setCrossProfileCalendarPackages(adminComponent, new HashSet<>());
                            Log.i("SafeMove", "cross-profile packages disabled.");
                        }
                    } catch (SecurityException securityException) {
                        Log.e("SafeMove", "MiniMDM failed to set cross-profile packages.");
                        securityException.printStackTrace();
                    }
                }

                // A device owner on API 29 and later sets global private DNS. An empty value
                // leaves the current mode untouched rather than resetting it.
                if( devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String privateDNS = configStore.getString("private_dns", "");
                    try {
                        if (!privateDNS.isEmpty()){
                            // "opportunistic", matched case-insensitively, selects the automatic
                            // mode. Any other text is taken as a resolver hostname, and an invalid
                            // one raises the IllegalArgumentException caught below.
                            int status = (privateDNS.equalsIgnoreCase("opportunistic") ? devicePolicyManager.setGlobalPrivateDnsModeOpportunistic(adminComponent) : devicePolicyManager.setGlobalPrivateDnsModeSpecifiedHost(adminComponent, privateDNS));
                            if (status == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) {
                                Log.i("SafeMove", "private DNS set.");
                            } else {
                                Log.e("SafeMove", "failed to set private DNS.");
                            }
                        }
                    } catch (SecurityException securityException) {
                        Log.e("SafeMove", "failed to set private DNS.");
                        securityException.printStackTrace();
                    } catch (IllegalArgumentException argumentException) {
                        Log.e("SafeMove", "failed to set private DNS, hostname not valid.");
                        argumentException.printStackTrace();
                    }

                }
            }
            catch (Exception e) {
                // Only a SecurityException is turned into an error item, using the code of the
                // step that was running. For example, a refusal in setMaximumTimeToLock reports
                // 113. Other exceptions are only logged.
                if (e instanceof SecurityException) {
                    if (errorCode != 0){
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", errorCode, "");
                        if ( DebugConfig.loggingEnabled ) {
                            Log.e("SafeMove", "Configuration error: " + errorCode);
                            Log.e("SafeMove", "Device Policy Manager fail: " + errorCode);
                        }
                    } else {
                        if ( DebugConfig.loggingEnabled ) {
                            Log.e("SafeMove", "setMdm Failed Exception Message: " + e.getLocalizedMessage());
                            Log.e("SafeMove", "", e);
                        }
                    }
                }

                if ( DebugConfig.loggingEnabled ) {
                    Log.e("SafeMove", "setMdm Failed Exception Message: " + e.getLocalizedMessage());
                    Log.e("SafeMove", "", e);
                }
                // The report part is marked ready here, and the line after the if/else runs as
                // well, so an aborted pass reaches that call a second time.
                ErrorReporter.emsReportPartReady(context, "isEmsConfigOngoing");
            }
        }
        // Reached after the admin-check failure, after a complete pass and after the catch, so
        // every run signals that its configuration report part is ready.
        ErrorReporter.emsReportPartReady(context, "isEmsConfigOngoing");
    }

    /**
     * Uploads collected logs to "log_url" through UpdaterService.logCollector. A missing or empty
     * URL produces error 700 instead: queued for a server transaction, or shown as a notification
     * in engineering mode for a local request.
     */
    void sendLogs(ConfigStore configStore, String transactionId) {
        String url = configStore.getString("log_url");

        if (url != null && configStore.getString("log_url").length() != 0) {
            if ( DebugConfig.loggingEnabled )
                Log.i("SafeMove", "MiniMDM sendLogs url=" + url);

            // Only one upload at a time. A second call while the flag is set returns without
            // queuing, and the flag is cleared only when onComplete fires.
            if (sendingLogs == true) {
                if ( DebugConfig.loggingEnabled )
                    Log.i("SafeMove", "MiniMDM sendLogs called while sending logs, exit");
                return;
            }
            // The flag is raised before sendLogs is called and passes this object as the callback,
            // so a collector that never calls onComplete would block every later upload.
            sendingLogs = true;
            UpdaterService.logCollector.sendLogs("", this);
        } else {
            // A non-empty transaction id marks a server-issued command, whose failure goes into
            // the "sendlogs" report; local requests only notify when eng_mode_enabled is true.
            if (!transactionId.equals("")) {
                ErrorReporter.putErrorItem(context, "sendlogs", 700, "");
            } else {
                if (configStore.getBoolean("eng_mode_enabled", false)) {
                    ErrorReporter.showErrorNotification(context,context.getString(R.string.config_error_code)+ "700",700);
                    Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                }
            }
            if ( DebugConfig.loggingEnabled )
                Log.e("SafeMove", "Configuration error: 700");
            Log.w("SafeMove", "log_url not set -> Logs not sent");
        }
    }

    /**
     * Resumes a password change after the confirmation screen. A declined confirmation ends the
     * request through handleNoPasswordToken, and an already cleared request returns silently, so
     * repeated callbacks do nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onCredentialsConfirmed(boolean credentialConfirmed) {
        if (!credentialConfirmed) {
            handleNoPasswordToken("User did not confirm current credentials");
            return;
        }
        if (pendingTransactionId == null) {
            return;
        }
        // The token is fetched again rather than cached. It should now decrypt from preferences
        // and, after the user's confirmation, be active.
        byte[] passwordToken = getPasswordToken();
        if (passwordToken == null) {
            return;
        }
        // Change password here and now
        changePassword(passwordToken, pendingPassword, pendingTransactionId);
    }

    /**
     * Returns true only when the reset call succeeds. The order is: reject passwords over 16
     * characters with error 600, note an unknown quality, check admin or owner status, then reset.
     * On API 26 and later the token-based reset is used; earlier releases use resetPassword.
     * Errors go to the "changepassword" report for server transactions or to a notification in
     * engineering mode.
     */
    boolean changePassword(byte[] passwordToken, String password, String transactionId) {
        boolean success = true;
        if ( DebugConfig.loggingEnabled )
            Log.i("SafeMove", "Changing password remotely, transactionId: " + transactionId);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ConfigStore config = ConfigStore.getInstance(this.context);
        int passwordQuality = devicePolicyManager.getPasswordQuality(adminComponent);
        // Converts the current quality constant to its index in SafeMoveConstants. A negative
        // index means the constant is not in the table; it only marks the result as failed, and
        // the reset is still attempted.
        int passwordQualityIndex = SafeMoveConstants.indexOfPasswordQuality(passwordQuality);

        // The detail string packs quality index, minimum length and the 16-character cap, for
        // example "2 / 6 - 16". This check runs before the admin check, so an over-long password
        // is rejected even without admin rights, and the pending fields stay set.
        if (password != null && password.length() > 16) {
            ErrorReporter.putErrorItem(context,
                    "changepassword",
                    600,
                    String.valueOf(passwordQualityIndex)+" / "+devicePolicyManager.getPasswordMinimumLength(adminComponent) + " - "+16);
            if ( DebugConfig.loggingEnabled ) {
                Log.e("SafeMove", "Configuration error: 600");
                Log.e("SafeMove", "Changing password failed: too long password");
            }
            return false;
        }

        // Check for error
        if (passwordQualityIndex < 0 ) {
            success = false;
            if ( DebugConfig.loggingEnabled )
                Log.e("SafeMove", "Password quality internal error " + passwordQuality);
        }

        // Fails with error 2 only when the app is neither an active admin nor an owner. No reset
        // is attempted in that case.
        if (!devicePolicyManager.isAdminActive(adminComponent) && !devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                success = false;
            if ( !transactionId.equals("") )
                ErrorReporter.putErrorItem(context, "changepassword", 2, "");
            else if ( config.getBoolean("eng_mode_enabled", false)){
                ErrorReporter.showErrorNotification(context,context.getString(R.string.config_error_code)+ "2",2);
                Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
            }
            if ( DebugConfig.loggingEnabled ) {
                Log.e("SafeMove", "Configuration error: 2");
                Log.e("SafeMove", "changePassword failed:  SafeMove is not a device administrator");
            }
        } else {
            if (password != null && !password.isEmpty()) {
                boolean passwordChangeStatus;
                // On API 26 and later the token-based reset is used, and
                // RESET_PASSWORD_REQUIRE_ENTRY in both branches makes the user type the new
                // password at the next unlock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    passwordChangeStatus = devicePolicyManager.resetPasswordWithToken(adminComponent,
                            password, passwordToken,
                            DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    /* Clear to prevent retrying possibly faulty onCredentialsConfirmed() call */
                    pendingPassword = null;
                    pendingTransactionId = null;
                } else {
                    passwordChangeStatus = devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }
                // On success the report is sent even without new items, so the server receives the
                // transaction's outcome. The method returns true here, ignoring any earlier
                // quality-index failure.
                if (passwordChangeStatus) {
                    if ( DebugConfig.loggingEnabled )
                        Log.i("SafeMove", "Changing password successful");
                    if ( !transactionId.equals("") )
                        ErrorReporter.sendErrorReport(context, "changepassword", "changepassword");
                    return true;
                } else {
                    success = false;
                    // On failure the detail "quality index / minimum length", for example "2 / 6",
                    // is queued and sent immediately, which helps explain why the platform refused
                    // the password.
                    if ( !transactionId.equals("") ) {
                        ErrorReporter.putErrorItem(context,
                                "changepassword",
                                600,
                                String.valueOf(passwordQualityIndex)+" / "+devicePolicyManager.getPasswordMinimumLength(adminComponent));
                        if ( !transactionId.equals("") )
                            ErrorReporter.sendErrorReport(context, "changepassword", "changepassword");
                    }
                    else if ( config.getBoolean("eng_mode_enabled", false)) {
                        ErrorReporter.showErrorNotification(context,context.getString(R.string.config_error_code)+ "600",600);
                        Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                    }
                    if ( DebugConfig.loggingEnabled ) {
                        Log.e("SafeMove", "Configuration error: 600");
                        Log.e("SafeMove", "Changing password unsuccessful");
                        Log.i("SafeMove", "Password quality: " + passwordQualityIndex);
                        Log.i("SafeMove", "Password min len: " + devicePolicyManager.getPasswordMinimumLength(adminComponent));
                    }
                }
            } else {
                // A null or empty password is never sent to the platform and is reported as error
                // 600 with the same quality and length detail.
                success = false;
                if ( !transactionId.equals("") )
                    ErrorReporter.putErrorItem(context, "changepassword", 600,String.valueOf(passwordQualityIndex)+" / "+devicePolicyManager.getPasswordMinimumLength(adminComponent));
                else if (config.getBoolean("eng_mode_enabled", false)) {
                    ErrorReporter.showErrorNotification(context,context.getString(R.string.config_error_code)+ "600",600);
                    Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                }
                if ( DebugConfig.loggingEnabled ) {
                    Log.e("SafeMove", "Configuration error: 600");
                    Log.e("SafeMove", "Changing password failed: null or empty");
                }
            }
        }
        // Reaching this line means some check failed or the reset returned false, unless success
        // was left true by a path with no failure, so callers should treat false as an already
        // reported error.
        return success;
    }

    /**
     * Locks the device immediately. A SecurityException becomes error 500 in the "screenlock"
     * report for server transactions, or a notification in engineering mode for local calls.
     */
    void lockScreen(String transactionId) {
        if ( DebugConfig.loggingEnabled )
            Log.i("SafeMove", "Locking screen remotely, transactionId: " + transactionId);
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.lockNow();
        } catch (SecurityException exception) {
            ConfigStore config = ConfigStore.getInstance(this.context);
            if (!transactionId.equals("")) {
                ErrorReporter.putErrorItem(context, "screenlock", 500, "");
                if ( DebugConfig.loggingEnabled ) {
                    Log.e("SafeMove", "Configuration error: 500");
                    Log.e("SafeMove", "Locking screen remotely failed");
                }
            } else {
                if (config.getBoolean("eng_mode_enabled", false)) {
                    ErrorReporter.showErrorNotification(context, context.getString(R.string.config_error_code) + "500", 500);
                    Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    void wipeDevice(String transactionId) {
        // The factory-reset restriction is cleared first so it cannot block the wipe. In a managed
        // profile applyUserRestriction skips this restriction and the wipe is attempted anyway.
        applyUserRestriction(context, CLEAR_ACTION, UserManager.DISALLOW_FACTORY_RESET);

        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        } catch (SecurityException e) {
            ConfigStore config = ConfigStore.getInstance(this.context);
            if (!transactionId.equals("")) {
                ErrorReporter.putErrorItem(context, "wipe", 400, "");
            } else {
                if (config.getBoolean("eng_mode_enabled", false)) {
                    ErrorReporter.showErrorNotification(context,context.getString(R.string.config_error_code)+ "400",400);
                    Toast.makeText(context, context.getString(R.string.error_notification_toast_text), Toast.LENGTH_LONG).show();
                }
            }
            if ( DebugConfig.loggingEnabled ) {
                Log.e("SafeMove", "Configuration error: 400");
                Log.e("SafeMove", "Device wipe failed");
            }
        }
    }

    /**
     * Called by the log collector when an upload finishes, so sendLogs accepts the next request.
     */
    @Override
    public void onComplete() {
        if ( DebugConfig.loggingEnabled )
            Log.i("SafeMove", "MiniMDM Send Logs finished");
        // Cleared whatever the upload's outcome, because the callback carries no result.
        sendingLogs = false;
    }
}
