/*
 * Applies a list of Wi-Fi networks from a JSON configuration file to the device's saved networks.
 * configureWifi proceeds only when the app is device or profile owner. It reads the JSON through
 * WifiConfigurationParser and hands it to setConfiguration, which uses a restriction flag to
 * either clear or add the DISALLOW_CONFIG_WIFI user restriction, removing every saved network
 * first in the add case. Both paths bring Wi-Fi up and disconnected, let updateNetworks replace
 * each listed SSID with an entry built by configureNetwork, then switch Wi-Fi back off or
 * reconnect. Failures are recorded through ErrorReporter with codes 200 to 205.
 */
package net.fenrirel.android.cip;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class WifiConfigurationManager {

    /**
     * The two code sets overlap: OPEN and NONE are both 0, and WEP and PSK are both 1. The switch
     * in configureNetwork therefore maps the security_mode values from the JSON as 0 open, 1 WEP,
     * 2 WPA PSK with a TKIP group cipher and 3 WPA2 PSK.
     */
    private static final int SECURITY_OPEN = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_PSK = 1;
    private static final int SECURITY_EAP = 2;
    private static final int SECURITY_OTHER = 3;

    private WifiConfigurationManager() {

    }

    /**
     * Walks the networks array of the JSON and, for each entry with a non-empty SSID, deletes any
     * saved configuration with that SSID and then adds a fresh one through configureNetwork.
     * Returns how many adds succeeded. A failed removal is reported as 203 but the add is still
     * tried, and an empty SSID is reported as 204 and skipped. For three entries where one SSID is
     * empty and one add fails, the result is 1.
     */
    private static int updateNetworks(final Context context, final JSONObject configurationJson, final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.updateNetworks");

        int updatedNetworksCount = 0;

        final JSONArray networks = WifiConfigurationParser.getNetworks(configurationJson);
        if(networks == null) {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.updateNetworks, no networks to update");
        } else {
            final int networkCount = networks.length();
            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "WifiConfigurationManager.updateNetworks, new networks: " + networkCount);
            if (networkCount > 0) {
                for (int i = 0; i < networkCount; i++) {
                    final String knownNetworkSsid = WifiConfigurationParser.getSsid(networks, i);
                    if (!knownNetworkSsid.equals("")) {
                        final WifiConfiguration existingNetwork = findExistingNetwork(knownNetworkSsid, wifiManager);
                        // A negative networkId names no saved network, so nothing is removed in
                        // that case and the add below still follows.
                        if (existingNetwork != null && existingNetwork.networkId >= 0) {
                            if (!removeNetwork(wifiManager, existingNetwork.networkId)) {
                                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 203, knownNetworkSsid);
                                if (DebugConfig.loggingEnabled) {
                                    Log.e("SafeMove", "Configuration error: 203");
                                    Log.e("SafeMove", "Removing wifi network failed, SSID: " + knownNetworkSsid);
                                }
                            }
                        }
                        // configureNetwork reads the entry again from the JSON by the same index
                        // i, so the SSID it writes is the one just looked up.
                        if (!configureNetwork(configurationJson, i, wifiManager)) {
                            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 205, "");
                            if (DebugConfig.loggingEnabled) {
                                Log.e("SafeMove", "Configuration error: 205");
                                Log.e("SafeMove", "Configuring network fail");
                            }
                            // The configuration file is deleted after any failed add, yet the loop
                            // goes on with the remaining entries because they come from the JSON
                            // already in memory.
                            removeWifiConfigurationFile(context);
                        } else {
                            updatedNetworksCount++;
                        }
                    } else {
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 204, "");
                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Configuration error: 204");
                            Log.e("SafeMove", "WifiConfigurationManager.updateNetworks failed, SSID cannot be empty");
                        }
                    }
                }
            } else {
                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.updateNetworks: no networks to update");
            }
        }
        return updatedNetworksCount;
    }

    /**
     * Returns the first saved configuration whose SSID equals the given name wrapped in double
     * quotes, the form configureNetwork stores. For example, the name Office matches a saved SSID
     * written as Office with surrounding quotes. Returns null when the system gives no list or
     * nothing matches.
     */
    private static WifiConfiguration findExistingNetwork(final String ssid,
            final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.existingNetworkOfSSID: " + ssid);
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if(configuredNetworks != null) {
            for (int i = 0; i < configuredNetworks.size(); i++) {
                if (configuredNetworks.get(i).SSID.equals("\"" + ssid + "\"")) {
                    return configuredNetworks.get(i);
                }
            }
        } else  {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.existingNetworkOfSSID, no networks");
            return null;
        }
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.existingNetworkOfSSID, not found: " + ssid);
        return null;
    }

    /**
     * Refuses to act unless the app is device or profile owner, then reads the configuration file
     * and applies it. A missing or unparsable file is only logged, with no error item recorded.
     */
    public static void configureWifi(final ComponentName compName, final Context context) {
        if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.setWifiConfiguration()");

        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if(!(dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName()))){
            if(DebugConfig.loggingEnabled) Log.w("SafeMove", "SafeMove is not the Device/Profile Owner, Wi-Fi not configured");
            return ;
        }

        final JSONObject configurationJson = WifiConfigurationParser.readWifiConfigurationFile(context);
        if(configurationJson != null) {
            setConfiguration(configurationJson, dpm, compName, context, "wifilistJson");
        } else {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager: not able to configure Wi-Fi, problem with the Wi-Fi configuration JSON file");
        }
    }

    /**
     * Deletes the same file that readWifiConfigurationFile reads: wifilist.json in the app files
     * directory, unless ConfigManager names another file for wifi.lst.
     */
    private static void removeWifiConfigurationFile(final Context context) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Removing wifi configuration file");
        File mWifiListFile = new File( context.getFilesDir() + "/" + "WIFILIST.JSON".toLowerCase(Locale.ENGLISH) );
        final String wifiListFileName = ConfigManager.getInstance(context).getCurrentElementFile("wifi.lst");
        if( !wifiListFileName.isEmpty() ) mWifiListFile = new File( context.getFilesDir() + "/" + wifiListFileName );
        mWifiListFile.delete();
    }

    /**
     * Applies a parsed configuration; network_amount must be present and non-negative, then the
     * restriction flag picks the path. Flag 0 clears DISALLOW_CONFIG_WIFI and updates the listed
     * networks if network_amount is above 0. Flag 1 adds the restriction, removes every saved
     * network and updates if networks are listed. Any other flag is reported as 201 without
     * touching Wi-Fi, and a null object is reported as 202.
     */
    public static void setConfiguration(
            final JSONObject jsonObject,
            final DevicePolicyManager dpm,
            final ComponentName compName,
            final Context context,
            final String sourceFileName) {

        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "WifiConfigurationManager.setConfiguration, start configure");

        if (jsonObject != null) {
            final int userRestrictionFlag = SafeMoveUtils.getRestrictionsFlag(context);
            final int networkCount = WifiConfigurationParser.getNetworkAmount(jsonObject);

            // The parser returns -1 when network_amount is missing or unreadable, so this aborts
            // with error 200 before any Wi-Fi or restriction change.
            if (networkCount < 0) {
                ErrorReporter.putErrorItem(context,
                        "ongoingEmsReport",
                        200,
                        "");
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Configuration error: 200");
                    Log.e("SafeMove", "WifiConfigurationManager, settings error, no configuration done.");
                }
                return;
            }

            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi and connection state are captured before anything changes, because the end of
            // each path restores from them.
            final boolean wifiEnabledOnCreation = wifiManager.isWifiEnabled();
            final boolean nwConnectedOnCreation = SafeMoveUtils.isNetworkConnected(context);
            // -1 marks that updateNetworks did not run; like 0, it fails the greater-than-zero
            // test that allows a reconnect.
            int updatedNetworksCount = -1;

            switch (userRestrictionFlag) {
                case 0:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The owner check is repeated here because setConfiguration is public and
                        // does not pass through configureWifi's check.
                        if (dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName())) {
                            dpm.clearUserRestriction(compName, UserManager.DISALLOW_CONFIG_WIFI);
                        } else {
                            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "Not Device/Profile Owner, skip clearUserRestriction DISALLOW_CONFIG_WIFI");
                        }
                    }

                    // network_amount only gates this step. updateNetworks iterates the actual
                    // networks array, so network_amount 1 with three array entries still processes
                    // all three.
                    if (networkCount == 0) {
                        Log.i("SafeMove", "WifiConfigurationManager, no networks to configure.");
                        return;
                    }

                    // Before saved networks are edited, Wi-Fi is either disconnected from its
                    // current network or switched on.
                    if (wifiEnabledOnCreation) {
                        disconnectWifi(wifiManager);
                    } else {
                        enableWifi(wifiManager);
                    }

                    updatedNetworksCount = updateNetworks(context, jsonObject, wifiManager);

                    // Wi-Fi switched on only for the update is switched off again. When it was on
                    // but not connected, a reconnect is attempted only if at least one network was
                    // added. When it was connected, the dropped connection is restored.
                    if (!wifiEnabledOnCreation) {
                        disableWifi(wifiManager);
                    } else if (nwConnectedOnCreation || updatedNetworksCount > 0) {
                        wifiManager.reconnect();
                    }

                    break;

                // Unlike flag 0, this path has no early return for network_amount 0. The
                // restriction is added and all saved networks are removed even when the list is
                // empty, leaving the device with no saved networks.
                case 1:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName())) {
                            dpm.addUserRestriction(compName, UserManager.DISALLOW_CONFIG_WIFI);
                        } else {
                            if (DebugConfig.loggingEnabled)
                                Log.e("SafeMove", "Not Device/Profile Owner, skip addUserRestriction DISALLOW_CONFIG_WIFI");
                        }
                    }

                    if (wifiEnabledOnCreation) {
                        disconnectWifi(wifiManager);
                    } else {
                        enableWifi(wifiManager);
                    }

                    // Every saved network is removed first, so the findExistingNetwork lookup in
                    // updateNetworks usually finds nothing and each listed network is simply
                    // added.
                    removeAllWifiNetworks(wifiManager);

                    if (networkCount > 0)
                        updatedNetworksCount = updateNetworks(context, jsonObject, wifiManager);

                    // When no networks were listed, updatedNetworksCount stays -1, so a reconnect
                    // is attempted only if the device was connected before.
                    if (!wifiEnabledOnCreation) {
                        disableWifi(wifiManager);
                    } else if (nwConnectedOnCreation || updatedNetworksCount > 0) {
                        wifiManager.reconnect();
                    }

                    break;

                default:
                    // An unknown flag is reported before any Wi-Fi state change, so the device
                    // stays as it was.
                    ErrorReporter.putErrorItem(context,
                            "ongoingEmsReport",
                            201,
                            "");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 201");
                        Log.e("SafeMove", "WifiConfigurationManager.setUserRestrictions configure failed");
                    }
                    break;
            }
        } else {
            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 202, "");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Configuration error: 202");
                Log.e("SafeMove", "WifiConfigurationManager.setConfiguration failed, no JSON object");
            }
        }
    }

    /**
     * Turns Wi-Fi off and passes setWifiEnabled's result through, logging when it is false.
     */
    private static boolean disableWifi(final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.disableWifi");
        final boolean disableSuccess = wifiManager.setWifiEnabled(false);
        if(!disableSuccess) {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.disableWifi, disable failed");
            return false;
        }
        return true;
    }

    /**
     * Removes one saved network by id and saves the configuration only when the removal succeeded,
     * so the stored list is persisted after each deletion.
     */
    private static boolean removeNetwork(final WifiManager wifiManager, final int networkId) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.removeNetwork: " + networkId);
        final boolean removeSuccess = wifiManager.removeNetwork(networkId);
        if(!removeSuccess) {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.removeNetwork, not success: " + networkId);
            return false;
        } else {
            wifiManager.saveConfiguration();
            return true;
        }
    }

    /**
     * Builds a WifiConfiguration for the entry at networkIndex and adds it to the saved networks,
     * with a quoted SSID, key material chosen by security mode, priority clamped at 0 and
     * hidden-network probing on. Returns false when the array is missing, the SSID is empty, the
     * mode is unknown or addNetwork gives a negative id.
     */
    private static boolean configureNetwork(final JSONObject configuration, final int networkIndex,
            final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.configureNetwork");
        final JSONArray networks = WifiConfigurationParser.getNetworks(configuration);

        if(networks == null) {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.configureNetwork, no networks to configure");
            return false;
        }

        final WifiConfiguration wifiConfigurationTemp = new WifiConfiguration();

//                     ssid cannot be empty
        String ssid = WifiConfigurationParser.getSsid(networks, networkIndex);
        if(ssid.equals("")) {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.configureNetwork, SSID name cannot be empty");
            return false;
        } else {
            wifiConfigurationTemp.SSID = "\"" + ssid + "\"";
//                     psk is needed if not an open or WEP network
            final int securityMode = WifiConfigurationParser.getSecurityMode(networks, networkIndex);
            // A missing security_mode comes back as -1, passes this test and gets a preSharedKey,
            // but the switch below then rejects it. Mode 1 takes its key into wepKeys instead.
            if (securityMode != SECURITY_OPEN && securityMode != SECURITY_WEP) {
                // Quoting the decoded key tells the framework it is an ASCII passphrase rather
                // than a 64-digit hex key.
                wifiConfigurationTemp.preSharedKey = "\"" + WifiConfigurationParser.getPsk(networks, networkIndex) + "\"";
            }

            // set priority
            wifiConfigurationTemp.priority = WifiConfigurationParser.getPriority(networks, networkIndex);
            // getPriority returns -1 for a missing or unreadable priority, so such entries end up
            // at priority 0, as do explicit negative values.
            if(wifiConfigurationTemp.priority < 0) {
                if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.configureNetwork, priority forced to 0");
                wifiConfigurationTemp.priority = 0;
            }

            // hiddenSSID makes the device probe for the SSID directly, so networks that do not
            // broadcast their name are still found.
            wifiConfigurationTemp.hiddenSSID = true;

            switch (securityMode) {

                case SECURITY_NONE:
                    // Open networks
                    wifiConfigurationTemp.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;

                case SECURITY_OTHER:
                    // WPA2 (RSN) PSK configuration
                    wifiConfigurationTemp.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfigurationTemp.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfigurationTemp.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfigurationTemp.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfigurationTemp.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    break;

                case SECURITY_EAP:
                    // WPA PSK configuration with TKIP group cipher
                    wifiConfigurationTemp.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfigurationTemp.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfigurationTemp.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfigurationTemp.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    break;

                case SECURITY_WEP:
                    // WEP configuration
                    wifiConfigurationTemp.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfigurationTemp.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfigurationTemp.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfigurationTemp.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfigurationTemp.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    wifiConfigurationTemp.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfigurationTemp.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfigurationTemp.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfigurationTemp.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    // The key goes into slot 0 with quotes, marking it as an ASCII WEP key, and
                    // the transmit index points at that slot.
                    wifiConfigurationTemp.wepKeys[0] = "\"" + WifiConfigurationParser.getPsk(networks, networkIndex) + "\"";
                    wifiConfigurationTemp.wepTxKeyIndex = 0;
                    break;
                default:
                    if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.configureNetwork failed, unknown security mode");
                    return false;
            }

            // addNetwork gives a negative id when the framework rejects the configuration.
            int id = wifiManager.addNetwork(wifiConfigurationTemp);
            if (id >= 0) {
                wifiManager.saveConfiguration();
                // saveConfiguration persists the new entry. Passing false to enableNetwork enables
                // it without disabling the other saved networks, so the later reconnect can choose
                // among them.
                wifiManager.enableNetwork(id, false);
                if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.configureNetwork successful: " + wifiConfigurationTemp.SSID);
                return true;

            } else {
                if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.configureNetwork failed: " + wifiConfigurationTemp.SSID);
                return false;
            }
        }
    }

    /**
     * Drops the current association and passes disconnect's result through, logging a failure.
     */
    private static boolean disconnectWifi(final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.disconnectWifi");
        final boolean disableSuccess = wifiManager.disconnect();
        if(!disableSuccess) {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.disconnectWifi, disconnect failed");
            return false;
        }
        return true;
    }

    /**
     * Switches Wi-Fi on and passes setWifiEnabled's result through, logging a failure.
     */
    private static boolean enableWifi(final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.enableWifi");
        final boolean enableSuccess = wifiManager.setWifiEnabled(true);
        if(!enableSuccess) {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.enableWifi, enable failed");
            return false;
        }
        return true;
    }

    /**
     * Removes every saved network one by one, with each removal saving the configuration. A null
     * list is fetched once more before giving up with only a log entry, and failed removals are
     * logged inside removeNetwork.
     */
    private static void removeAllWifiNetworks(final WifiManager wifiManager) {
        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.removeAllWifiNetworks");
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        if(networks == null) {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationManager.removeAllWifiNetworks, retry to get networks");
            networks = wifiManager.getConfiguredNetworks();
        }

        if(networks != null) {
            for (int j = 0; j < networks.size(); j++) {
                removeNetwork(wifiManager, networks.get(j).networkId);
            }
        } else {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationManager.removeAllWifiNetworks, no network list available");
        }
    }
}
