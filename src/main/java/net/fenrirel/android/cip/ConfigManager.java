package net.fenrirel.android.cip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.fenrirel.android.cip.config.ConfigStore;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup rereads and parses the manifest file named by the "config_manifest_path"
 * preference. Results therefore follow the file on disk, and nothing is cached between calls.
 */
public class ConfigManager {

    private static ConfigManager instance = null;
    private Context context;
    private SharedPreferences preferences;

    private ConfigManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * The first non-null context creates the instance, and later contexts are ignored. A null
     * context before that returns null. The application context is kept so the singleton holds no
     * Activity.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new ConfigManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Reloads the configuration and asks the UpdaterService to reload it as well.
     */
    private void reloadConfig() {
        // The store is reloaded before the service is told, so the service reads the configuration
        // of the profile just stored.
        ConfigStore.reload(context);
        Intent intent = new Intent(context, UpdaterService.class);
        intent.setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        SafeMoveUtils.startServiceSafely(context, intent, false);
    }

    /**
     * Sets the preference value 'allow_config_profile_change' according to the loaded config manifest file.
     */
    private void syncProfileChangeFlag() {

        // The preference is only written when the manifest parses and holds the key. A missing key
        // throws and leaves the previous value in place.
        boolean allowProfileChange = false;

        File file = new File(preferences.getString("config_manifest_path", ""));
        if (!file.exists()) {
            return;
        }

        String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());

        try {
            JSONObject manifest = new JSONObject(content);
            allowProfileChange = manifest.getBoolean("allow_profile_change");
            preferences.edit().putBoolean("allow_config_profile_change", allowProfileChange).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an intent action to the UpdaterService.
     * @param action Action to send.
     */
    private void sendAction(String action) {
        // Every action goes to UpdaterService as a service start, so each call is handled as a
        // separate command.
        Intent intent = new Intent(context, UpdaterService.class);
        intent.setAction(action);
        SafeMoveUtils.startServiceSafely(context, intent, false);
    }

    /**
     * Returns file name of an element type of the given profile.
     * @param profileName Name of the profile which the element is located in.
     * @param elementType Type of the requested element.
     * @return File name of the element type.
     */
    public String getElementFile(String profileName, String elementType) {

        // Returns the file of the first element of that type in the named profile. It returns ""
        // when the manifest is absent, the profile or type is not found, or the JSON is malformed.
        if (elementType == null || elementType.isEmpty()) {
            return "";
        }

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return "";
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");

            JSONObject profile = null;
            boolean found = false;
            for (int i = 0; i < profiles.length(); i++) {
                profile = profiles.getJSONObject(i);
                // The first profile with this name wins, so later duplicates are never seen. A
                // null profileName never matches.
                if (profile.getString("name").equals(profileName)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                JSONArray elements = profile.getJSONArray("elements");
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    if (element.getString("type").equals(elementType)) {
                        return element.getString("file");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Deletes all unused configuration files from the application private directory according to the loaded config manifest.
     */
    public void deleteUnusedConfigs() {

        // Without a manifest nothing is deleted.
        File file = new File(preferences.getString("config_manifest_path", ""));
        if (!file.exists()) {
            return;
        }

        Log.i("SafeMove", "Deleting unused config elements.");
        // Names listed under any profile are kept. If reading or parsing fails, nothing is
        // deleted.
        ArrayList<String> elements = new ArrayList<String>();
        try {
            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());

            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONArray elementArray = profiles.getJSONObject(i).getJSONArray("elements");
                for (int j = 0; j < elementArray.length(); j++) {
                    elements.add(elementArray.getJSONObject(j).getString("file"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        File mainDir = context.getFilesDir();
        for (File mainFile : mainDir.listFiles()) {

            String name = mainFile.getName();
            // This is a case-sensitive substring match against the lowercase names, so
            // "site_config.xml" matches but "CONFIG.XML" does not.
            if (name.contains("CONFIG.XML".toLowerCase(Locale.ENGLISH))
                    || name.contains("ANALYTICS.XML".toLowerCase(Locale.ENGLISH))
                    || name.contains("ZONE.XML".toLowerCase(Locale.ENGLISH))
                    || name.contains("APP_WHITELIST.XML".toLowerCase(Locale.ENGLISH))
                    || name.contains("CACERTS.JSON".toLowerCase(Locale.ENGLISH))
                    || name.contains("WIFILIST.JSON".toLowerCase(Locale.ENGLISH))) {
                // Files in the top directory are compared by bare name, in the same form the
                // manifest lists them.
                if (!elements.contains(name)) {
                    // File is not part of the configuration.
                    // Remove this file from files directory as it is no longer relevant.
                    mainFile.delete();
                }
            }
        }

        String configDirName = context.getFilesDir() + "/conf/";
        File configDir = new File(configDirName);
        if (configDir.exists()) {
            for (File configFile : configDir.listFiles()) {

                String name = configFile.getName();
                // All three tests match lower case. Files here are also compared by bare name.
                if (name.contains("POLICY.XML".toLowerCase(Locale.ENGLISH))
                        || name.contains("EXTRAS.XML".toLowerCase(Locale.ENGLISH))
                        || name.contains("ngn.toml".toLowerCase(Locale.ENGLISH))) {
                    if (!elements.contains(name)) {
                        // File is not part of the configuration.
                        // Remove this file from files directory as it is no longer relevant.
                        configFile.delete();
                    }
                }
            }
        }

        String appConfigDirName = context.getFilesDir() + "/appconfigs";
        File appConfigDir = new File(appConfigDirName);
        if (appConfigDir.exists()) {
            for (File appConfigFile : appConfigDir.listFiles()) {
                // Manifest entries for this directory carry the "appconfigs/" prefix, so the
                // prefix is added before the lookup. Every file here that is not listed is
                // deleted, whatever its name.
                if (!elements.contains("appconfigs/" + appConfigFile.getName())) {
                    // File is not part of the configuration.
                    // Remove this file from files directory as it is no longer relevant.
                    appConfigFile.delete();
                }
            }
        }
    }

    /**
     * Deletes all the elements of the given type from the application private directory.
     * @param elementType Type of the element.
     */
    public void deleteElementFiles(String elementType) {

        // The file of this type is deleted for every profile, not only the current one.
        for (String profile : getProfileNames()) {

            String fileName = getElementFile(profile, elementType);

            if (!fileName.isEmpty()) {
                File file;
                // Policy and "drd.xra" elements live under conf/, and every other type lives at
                // the root of the files directory.
                if (elementType.equals("drd.pol") || elementType.equals("drd.xra")) {
                    file = new File(context.getFilesDir() + "/conf/" + fileName);
                } else {
                    file = new File(context.getFilesDir() + "/" + fileName);
                }

                Log.i("SafeMove", "deleting config file: " + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Returns the file name of an element type in the currently active profile.
     * @param elementType Element type.
     * @return File name.
     */
    public String getCurrentElementFile(String elementType) {

        // Same lookup as getElementFile, using the profile stored in "current_config_profile".
        // With none stored, only a profile named "" would match.
        if (elementType == null || elementType.isEmpty()) {
            return "";
        }

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return "";
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            String profileName = preferences.getString("current_config_profile", "");

            JSONArray profiles = manifest.getJSONArray("profiles");
            JSONObject profile = null;
            boolean found = false;
            for (int i = 0; i < profiles.length(); i++) {
                profile = profiles.getJSONObject(i);
                if (profile.getString("name").equals(profileName)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                JSONArray elements = profile.getJSONArray("elements");
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    if (element.getString("type").equals(elementType)) {
                        return element.getString("file");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the list of all the profile names found in the config manifest.
     * @return List of all profile names.
     */
    public ArrayList<String> getProfileNames() {
        // Names come in manifest order. An absent manifest gives an empty list, and malformed JSON
        // gives the names read before the error.
        ArrayList<String> profiles = new ArrayList<String>();
        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return profiles;
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profileArray = manifest.getJSONArray("profiles");
            for (int i = 0; i < profileArray.length(); i++) {
                profiles.add(profileArray.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return profiles;
    }

    /**
     * Returns the first profile name in the config manifest.
     * @return First profile name.
     */
    public String getFirstProfileName() {

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return "";
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");
            // An empty profile array gives "".
            if (profiles.length() > 0) {
                return profiles.getJSONObject(0).getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the element type of a given file name.
     * @param fileName File name of the element.
     * @return Element type.
     */
    public String getElementType(String fileName) {

        // Searches all profiles in manifest order and returns the type of the first element whose
        // file name matches.
        if (fileName == null || fileName.isEmpty()) return "";


        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return "";
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                JSONArray elements = profile.getJSONArray("elements");
                for (int j = 0; j < elements.length(); j++) {
                    JSONObject element = elements.getJSONObject(j);
                    if (element.getString("file").equals(fileName)) {
                        return element.getString("type");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns all the file names of an element type in the currently active profile.
     * @param elementType Element type.
     */
    public ArrayList<String> getCurrentElementFiles(String elementType) {

        // Unlike getCurrentElementFile, this collects every matching file, not just the first. A
        // null elementType matches nothing and gives an empty list.
        ArrayList<String> list = new ArrayList<String>();

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return list;
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            String profileName = preferences.getString("current_config_profile", "");

            JSONArray profiles = manifest.getJSONArray("profiles");
            JSONObject profile = null;
            boolean found = false;
            for (int i = 0; i < profiles.length(); i++) {
                profile = profiles.getJSONObject(i);
                if (profile.getString("name").equals(profileName)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                JSONArray elements = profile.getJSONArray("elements");
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    if (element.getString("type").equals(elementType)) {
                        list.add(element.getString("file"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Selects the first profile in the config manifest as the currently active profile.
     */
    public void selectFirstProfile() {

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return;
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");
            // Only the preference is written here. The configuration is not reloaded and the
            // service gets no action. With no profiles nothing changes.
            if (profiles.length() > 0) {
                String profileName = profiles.getJSONObject(0).getString("name");
                // Store selected profile name in the preferences.
                preferences.edit().putString("current_config_profile", profileName).commit();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a profile with the given name exists in the config manifest.
     * @param profileName Name of the profile.
     * @return Whether the profile exists.
     */
    public boolean hasProfile(String profileName) {
        // A missing manifest or malformed JSON reports the profile as absent.
        File file = new File(preferences.getString("config_manifest_path", ""));
        if (!file.exists()) {
            return false;
        }

        try {
            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).getString("name").equals(profileName)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the path of the config manifest file which will be used for reading the configuration
     * elements.
     * @param path Path of the config manifest file.
     */
    public void setConfigManifestPath(String path) {
        // A null, empty or nonexistent path is ignored, and the previous path stays. The flag is
        // synced after the commit because syncProfileChangeFlag reads the stored path.
        if (path != null && !path.isEmpty()) {
            if (new File(path).exists()) {
                preferences.edit().putString("config_manifest_path", path).commit();

                // Sync the profile change flag to preference 'allow_config_profile_change'
                syncProfileChangeFlag();
            }
        }
    }

    /**
     * Switches to the profile with name 'profileName'. All related changes will be done.
     * @param profileName Name of the profile to switch to.
     */
    public void switchToProfile(String profileName) {

        // An unknown profile name, a missing manifest or malformed JSON leaves the current profile
        // and every element unchanged.
        Log.i("SafeMove", "switchToProfile() " + profileName);

        try {
            File file = new File(preferences.getString("config_manifest_path", ""));
            if (!file.exists()) {
                return;
            }

            String content = SafeMoveUtils.readFileContent(file.getAbsolutePath());
            JSONObject manifest = new JSONObject(content);
            JSONArray profiles = manifest.getJSONArray("profiles");

            JSONObject profile = null;
            boolean found = false;
            for (int i = 0; i < profiles.length(); i++) {
                profile = profiles.getJSONObject(i);
                if (profile.getString("name").equals(profileName)) {
                    found = true;
                    break;
                }
            }

            // The previous profile name has to be read before it is overwritten, because the Wi-Fi
            // step below compares against it.
            if (found) {

                // Store the current profile name for comparisons
                String currentProfile = preferences.getString("current_config_profile", "");
                // Store new profile name into shared preferences
                preferences.edit().putString("current_config_profile", profileName).commit();
                // Reload configuration
                reloadConfig();

                // Check if the new profile has CA configurations
                if (!getElementFile(profileName, "ca.lst").isEmpty()) {
                    // The CA step runs only when the listed file exists in the files directory. If
                    // the installed certificates already match it, no reload is requested.
                    CaCertInstaller certInstaller = new CaCertInstaller(context, new ComponentName(context, UpdaterService.DeviceAdmin.class));
                    File newCaListFile = new File(context.getFilesDir() + "/" + getElementFile(profileName, "ca.lst"));
                    if (newCaListFile.exists()) {
                        // Check if the CAs contained in the list are already installed. If they are then we don't have to do anything
                        // here.
                        if (certInstaller.matchesInstalledCerts(newCaListFile)) {
                            Log.i("SafeMove", "CAs in new profile are already installed, no config done!");
                        } else {
                            Log.i("SafeMove", "Switching CA element...");
                            sendAction("net.fenrirel.cip.ACTION_RELOAD_CACERTS");
                        }
                    }
                }

                // Check if the new profile has an application configuration element
                if (!getElementFile(profileName, "drd.appconfig").isEmpty()) {
                    sendAction("net.fenrirel.cip.ACTION_RELOAD_APP_CONFIGS");
                }

                // Reload the application whitelist if the new profile has an existing whitelist element.
                String newWhitelistFile = getElementFile(profileName, "drd.appwl");
                if (!newWhitelistFile.isEmpty()) {
                    File f = new File(context.getFilesDir() + "/" + newWhitelistFile);
                    if (f.exists()) {
                        sendAction("net.fenrirel.cip.ACTION_RELOAD_WHITELIST");
                    }
                }

                // Check if the new profile has a CIP policy
                String newPolicyFile = getElementFile(profileName, "drd.pol");
                // A profile may hold both a policy and an NGN element. Each sends its own VPN
                // restart broadcast, so one switch can broadcast twice.
                if (!newPolicyFile.isEmpty()) {
                    File f = new File(context.getFilesDir() + "/conf/" + newPolicyFile);
                    if (f.exists()) {
                        Log.i("SafeMove", "Switching CIP policy element...");
                        // Broadcast an intent to restart the VPN.
                        Intent i = new Intent();
                        i.setAction("net.fenrirel.cip.ACTION_VPN_RESTART");
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
                    }
                }

                // Check if new profile contains the NGN configuration file.
                String newNgnFile = getElementFile(profileName, "ngn");
                if (!newNgnFile.isEmpty()) {
                    File f = new File(context.getFilesDir() + "/" + newNgnFile);
                    if (f.exists()) {
                        Log.i("SafeMove", "Switching NGN element...");
                        // Broadcast an intent to restart the VPN.
                        Intent i = new Intent();
                        i.setAction("net.fenrirel.cip.ACTION_VPN_RESTART");
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
                    }
                }

                // Check if the new profile contains an iptables configuration
                String newIptablesFile = getElementFile(profileName, "drd.iptables");
                if (!newIptablesFile.isEmpty()) {
                    File f = new File(context.getFilesDir() + "/conf/" + newIptablesFile);
                    if (f.exists()) {
                        // Placeholders are resolved in the file before the content check, so the
                        // comparison sees the final content. The "restartNeeded" flag is only ever
                        // set to true here, never cleared.
                        SafeMoveUtils.resolveUidPlaceholders(context, f);
                        Log.i("SafeMove", "Switching IP tables element...");
                        if (ConfigImporter.isContentChanged(f, this.context)) {
                            // File content has changed, set the flag 'restartNeeded' to true.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                            editor.putBoolean("restartNeeded", true);
                            editor.commit();
                        }
                    }
                }

                // Check if the new profile has a Wi-Fi list configuration
                String newWifiFile = getElementFile(profileName, "wifi.lst");
                String oldWifiFile = getElementFile(currentProfile, "wifi.lst");
                // Switching to the same profile always reconfigures Wi-Fi. Between two profiles
                // that both list a file, contents are compared, and an unchanged file only reports
                // the part as ready. When only the new profile lists one, it is configured. When
                // the new profile has none, nothing is sent.
                if (!newWifiFile.isEmpty() && !oldWifiFile.isEmpty()) {
                    if (profileName.equals(currentProfile)) {
                        Log.i("SafeMove", "Switching Wi-Fi element...");
                        sendAction("net.fenrirel.cip.ACTION_CONFIG_WIFI");

                    } else {
                        // Check if the old and new Wifi config files are equal
                        File newWifiConfig = new File(context.getFilesDir() + "/" + newWifiFile);
                        File oldWifiConfig = new File(context.getFilesDir() + "/" + oldWifiFile);

                        try {
                            // Commons IO treats two missing files as equal, so two absent files
                            // also take the "equal" branch.
                            if (FileUtils.contentEquals(oldWifiConfig, newWifiConfig)) {
                                Log.i("SafeMove", "Old and new Wifi config files are equal, no config done !");
                                ErrorReporter.emsReportPartReady(context, "isEmsWifilistOngoing");
                            } else {
                                Log.i("SafeMove", "Switching Wi-Fi element...");
                                sendAction("net.fenrirel.cip.ACTION_CONFIG_WIFI");
                            }
                        } catch (IOException e) {
                            // On a read failure neither the Wi-Fi action nor the ready report is
                            // sent.
                            Log.e("SafeMove", "File compare failed: ", e);
                        }
                    }
                } else {
                    if (newWifiFile.isEmpty()) return;
                    Log.i("SafeMove", "Switching Wi-Fi element...");
                    sendAction("net.fenrirel.cip.ACTION_CONFIG_WIFI");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
