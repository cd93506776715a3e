package net.fenrirel.android.cip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.EmsHandler;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Imports a .safemove configuration package: a ZIP file laid out like the files directory, with
 * an optional manifest.json of configuration profiles and an optional .p12 with the VPN keys (the
 * README describes the format). The import starts in the constructor and runs on its own thread,
 * which makes every StatusListener call.
 */
public class ConfigImporter {
    /**
     * The element types a manifest may name; the files of the previous manifest are deleted before
     * an import.
     */
    private static final String[] ELEMENT_TYPES = {"drd.ems", "drd.pol", "drd.xra", "drd.iptables", "drd.appconfig",
            "drd.appwl", "drd.analytics", "drd.zone", "ngn", "ca.lst", "wifi.lst"};

    private Context context;
    private Uri uri;
    private Bundle options;
    private StatusListener listener;
    private HandlerThread thread;
    private Handler handler;
    private volatile boolean stopped = false;
    private File source = null;
    private boolean sourceIsCopy = true;
    private File packageDir = null;
    private File p12File = null;
    private String password;
    private int wrongPasswordCount = 0;

    /**
     * uri names the .safemove file (file:// or a bare path, or content://). Without a uri the
     * options must hold a managed configuration's "safemove_file" (Base64 .safemove) or
     * "safemove_qr_code" (Base64 encrypted provisioning QR payload). Other options:
     * "bundle_key_safemove_config_password", "com.birdstep.android.deleteFile",
     * "config_is_from_ems", "config_is_from_app_config" and "EXTRA_IMPORT_CONF_UI".
     */
    public ConfigImporter(Context context, Uri uri, Bundle options, StatusListener listener) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.options = (options != null) ? options : new Bundle();
        this.listener = listener;
        this.password = this.options.getString("bundle_key_safemove_config_password", null);

        thread = new HandlerThread("ConfigImporter");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                unpack();
            }
        });
    }

    /**
     * Answers StatusListener.onPasswordNeeded with the password of the .p12.
     */
    public void setPassword(final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConfigImporter.this.password = password;
                importKeys();
            }
        });
    }

    /**
     * Ends the import where it is, without a result, and removes its temporary files.
     */
    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                cleanUp();
            }
        });
        thread.quitSafely();
    }

    /**
     * Ends the import thread once the import has finished.
     */
    public void stopThread() {
        thread.quitSafely();
    }

    /**
     * Compares the SHA-256 of the file with the one stored for its name (preference
     * "file_hash_<name>") and stores the new one. A file seen for the first time, or one that
     * cannot be read, counts as changed.
     */
    public static boolean isContentChanged(File file, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String hash = SafeMoveUtils.toHexString(
                    MessageDigest.getInstance("SHA-256").digest(FileUtils.readFileToByteArray(file)));
            if (hash.equals(prefs.getString("file_hash_" + file.getName(), ""))) {
                return false;
            }
            prefs.edit().putString("file_hash_" + file.getName(), hash).commit();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ConfigImporter.isContentChanged(): ", e);
            }
        }
        return true;
    }

    private void unpack() {
        try {
            if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
                source = new File(uri.getPath());
                sourceIsCopy = false;
            } else if (uri != null) {
                source = File.createTempFile("import", ".tmp", context.getCacheDir());
                FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(uri), source);
            } else if (!options.getString("safemove_file", "").isEmpty()) {
                source = File.createTempFile("import", ".tmp", context.getCacheDir());
                FileUtils.writeByteArrayToFile(source, Base64.decode(options.getString("safemove_file"), 0));
            } else {
                startProvisioningDownload(options.getString("safemove_qr_code", ""));
                return;
            }
            // The name is made unique here; unzip replaces the file with the directory.
            packageDir = File.createTempFile("import", ".safemove", context.getCacheDir());
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ConfigImporter.unpack(): ", e);
            }
            finish(false, R.string.error_configuration_import);
            return;
        }

        if (!EmsHandler.unzip(source, packageDir.getPath())
                || (!new File(packageDir, "config.xml").exists() && !new File(packageDir, "manifest.json").exists())) {
            finish(false, R.string.error_configuration_import);
            return;
        }

        File[] files = packageDir.listFiles();
        for (File file : files) {
            if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".p12")) {
                p12File = file;
            }
        }
        if (p12File == null) {
            install();
            return;
        }
        listener.onFileReady(p12File);
        importKeys();
    }

    /**
     * Stores the VPN keys of the .p12 with the password, asking the listener for one while none
     * is known or the known one is wrong.
     */
    private void importKeys() {
        if (stopped) {
            return;
        }
        if (password != null) {
            try (FileInputStream in = new FileInputStream(p12File)) {
                KeyStore.getInstance("PKCS12").load(in, password.toCharArray());
            } catch (IOException e) {
                // Wrong password
                password = null;
                wrongPasswordCount++;
            } catch (Exception e) {
                finish(false, R.string.p12_file_import_failed);
                return;
            }
        }
        if (password == null) {
            listener.onPasswordNeeded(wrongPasswordCount);
            return;
        }
        if (!SafeMoveKeyStore.getInstance(context).storeVpnKeysFromP12ToKeyStore(p12File.getPath(), password)) {
            finish(false, R.string.p12_file_import_failed);
            return;
        }
        install();
    }

    /**
     * Puts the files of the package in place, selects the profile and asks UpdaterService to apply
     * the configuration.
     */
    private void install() {
        if (stopped) {
            return;
        }
        ConfigManager configManager = ConfigManager.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File filesDir = context.getFilesDir();
        boolean hasManifest = new File(packageDir, "manifest.json").exists();

        try {
            for (String type : ELEMENT_TYPES) {
                configManager.deleteElementFiles(type);
            }
            if (hasManifest) {
                FileUtils.copyFile(new File(packageDir, "manifest.json"), new File(filesDir, "manifest.json"));
                configManager.setConfigManifestPath(new File(filesDir, "manifest.json").getPath());
            } else {
                prefs.edit().remove("config_manifest_path").remove("allow_config_profile_change")
                        .remove("current_config_profile").commit();
            }

            for (File file : FileUtils.listFiles(packageDir, null, true)) {
                String name = packageDir.toURI().relativize(file.toURI()).getPath();
                String type = configManager.getElementType(name);
                if (file.equals(p12File) || name.equals("manifest.json")) {
                    continue;
                }
                // The signer certificate and the VPN policy, XRA and iptables files belong under
                // conf/, where MdmMessageUtil, the VPN engine and ConfigManager read them.
                if (name.startsWith("META-INF/") || (!name.contains("/") && (VpnProfiles.isPolicyFile(name)
                        || type.equals("drd.pol") || type.equals("drd.xra") || type.equals("drd.iptables")))) {
                    name = "conf/" + name;
                }
                FileUtils.copyFile(file, new File(filesDir, name));
            }
        } catch (IOException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "IOException at ConfigImporter.install(): ", e);
            }
            finish(false, R.string.error_configuration_import);
            return;
        }

        if (hasManifest) {
            // The current profile stays when the new manifest still has it.
            if (!configManager.hasProfile(prefs.getString("current_config_profile", ""))) {
                configManager.selectFirstProfile();
            }
            configManager.deleteUnusedConfigs();
        }
        ConfigStore.reload(context);

        String iptablesName = configManager.getCurrentElementFile("drd.iptables");
        File iptablesFile = new File(filesDir, "conf/" + iptablesName);
        if (!iptablesName.isEmpty() && iptablesFile.exists()) {
            SafeMoveUtils.resolveUidPlaceholders(context, iptablesFile);
            if (isContentChanged(iptablesFile, context)) {
                prefs.edit().putBoolean("restartNeeded", true).commit();
            }
        }

        // Each action with the EMS report part that its handler marks ready.
        Map<String, String> actions = new LinkedHashMap<String, String>();
        actions.put("net.fenrirel.cip.ACTION_RELOAD_CONFIG", "isEmsConfigOngoing");
        if (new File(packageDir, "cacerts.json").exists() || !configManager.getCurrentElementFile("ca.lst").isEmpty()) {
            actions.put("net.fenrirel.cip.ACTION_RELOAD_CACERTS", "isEmsCacertsOngoing");
        }
        if (new File(packageDir, "wifilist.json").exists() || !configManager.getCurrentElementFile("wifi.lst").isEmpty()) {
            actions.put("net.fenrirel.cip.ACTION_CONFIG_WIFI", "isEmsWifilistOngoing");
        }
        if (new File(packageDir, "app_whitelist.xml").exists() || !configManager.getCurrentElementFile("drd.appwl").isEmpty()) {
            actions.put("net.fenrirel.cip.ACTION_RELOAD_WHITELIST", "isEmsWhitelistOngoing");
        }
        if (new File(packageDir, "appconfigs").exists() || !configManager.getCurrentElementFile("drd.appconfig").isEmpty()) {
            actions.put("net.fenrirel.cip.ACTION_RELOAD_APP_CONFIGS", "isEmsAppConfigOngoing");
        }
        actions.put("net.fenrirel.cip.ACTION_CHECK_RUNTIME_PERMISSIONS", "isEmsRuntimePermissionCheckOngoing");

        // All parts are marked before any action is sent, so the report waits for every one.
        if (options.getBoolean("config_is_from_ems", false)) {
            for (String part : actions.values()) {
                ErrorReporter.setEmsReportStatus(context, part, true);
            }
        }
        for (String action : actions.keySet()) {
            Intent intent = new Intent(context, UpdaterService.class);
            intent.setAction(action);
            intent.putExtra("EXTRA_IMPORT_CONF_UI", options.getBoolean("EXTRA_IMPORT_CONF_UI", false));
            SafeMoveUtils.startServiceSafely(context, intent, false);
        }
        if (SafeMoveUtils.hasAnyConfigFile(context)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_RESTART"));
        }

        if (options.getBoolean("com.birdstep.android.deleteFile", false) && !sourceIsCopy) {
            source.delete();
        }
        finish(true, R.string.config_import_successful);
    }

    /**
     * A managed-configuration QR string holds the encrypted payload of a provisioning QR code, so
     * the download and the import go the same way through UpdaterService.
     */
    private void startProvisioningDownload(String qrCode) {
        try {
            byte[] decoded = Base64.decode(qrCode, 0);
            String decrypted = SafeMoveUtils.Crypt.decryptStatic(Arrays.copyOfRange(decoded, 16, decoded.length),
                    Arrays.copyOfRange(decoded, 0, 16), SafeMoveUtils.getDefaultKey());
            JSONObject payload = new JSONObject(decrypted);
            Map<String, String> config = new HashMap<String, String>();
            for (String key : new String[] {"accessCode", "configurationFile", "serverUrl"}) {
                config.put(key, payload.getString(key));
            }
            for (String key : new String[] {"password", "fingerprint", "serverVersion"}) {
                config.put(key, payload.optString(key, null));
            }
            config.put("tlsandfingerprint", Boolean.toString(payload.optBoolean("tlsandfingerprint")));
            UpdaterService.setProvisioningConfig(config);

            Intent intent = new Intent(context, UpdaterService.class);
            intent.setAction("net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD");
            // Without a config.xml the service is started as a plain one.
            SafeMoveUtils.startServiceSafely(context, intent, true);
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at ConfigImporter.startProvisioningDownload(): ", e);
            }
            finish(false, R.string.error_configuration_import);
            return;
        }
        finish(true, R.string.config_import_download_started);
    }

    private void cleanUp() {
        FileUtils.deleteQuietly(packageDir);
        if (sourceIsCopy) {
            FileUtils.deleteQuietly(source);
        }
    }

    /**
     * Removes the temporary files, reports the result and lets the thread end.
     */
    private void finish(boolean isSuccessful, int resId) {
        cleanUp();
        if (isSuccessful && options.getBoolean("config_is_from_app_config", false)) {
            // SafeMove asks for the permissions and the device admin that the provisioning needs.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("config_is_from_app_config", true).commit();
        }
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ConfigImporter finished, success: " + isSuccessful);
        }
        listener.onImportFinished(isSuccessful, resId);
        thread.quitSafely();
    }
}
