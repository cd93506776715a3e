/*
 * Loads the Wi-Fi list JSON from the app's files directory and extracts typed values from it for
 * WifiConfigurationManager. Top-level getters take the whole object, while per-network getters
 * take the networks array and an index and check that index first. On a missing key, a bad index
 * or a JSONException they return a fallback instead of throwing: -1 for numbers, an empty string
 * for text, and null for the array or the file. Callers test for those values. PSKs are stored
 * base64-encoded and are decoded before being returned.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiConfigurationParser {

    /**
     * The JSON key names are case-sensitive. network_amount, networks and disallow_config_wifi sit
     * at the top level, while SSID, security_mode, psk and priority sit inside each networks
     * entry.
     */
    private static final String NETWORK_AMOUNT_KEY = "network_amount";
    private static final String DISALLOW_CONFIG_WIFI_KEY = "disallow_config_wifi";
    private static final String NETWORKS_KEY = "networks";
    private static final String SSID_KEY = "SSID";
    private static final String SECURITY_MODE_KEY = "security_mode";
    private static final String PSK_KEY = "psk";
    private static final String PRIORITY_KEY = "priority";

    private WifiConfigurationParser() {
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, giving -1. getInt also
     * accepts a numeric string, so "3" yields 3, while a non-numeric value throws and likewise
     * gives -1.
     */
    public static int getNetworkAmount(final JSONObject configuration) {
        try {
            if (configuration.isNull(NETWORK_AMOUNT_KEY)) {
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "WifiConfigurationParser.getNetworkAmount, no " +
                            NETWORK_AMOUNT_KEY + " element in JSONobject");
                return -1;
            }

            final int result = configuration.getInt(NETWORK_AMOUNT_KEY);

            if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getNetworkAmount: " + result);
            return result;

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getNetworkAmount: ", e);
            return -1;
        }
    }

    /**
     * Decodes base64 with Base64.DEFAULT and reads the bytes as UTF-8. Malformed base64 throws
     * IllegalArgumentException, which leaves the result empty, the same value an empty key
     * produces.
     */
    private static String base64DecodePsk(final String encodedPsk) {
        String decodedPsk = "";
        try {
            final byte[] decodedPskBytes = Base64.decode(encodedPsk, Base64.DEFAULT);
            decodedPsk = new String(decodedPskBytes, "UTF-8");
        } catch (UnsupportedEncodingException e){
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "UnsupportedEncodingException in WifiConfigurationParser.base64decodePSK ", e);
        } catch (IllegalArgumentException e){
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "IllegalArgumentException in WifiConfigurationParser.base64decodePSK ", e);
        }
        return decodedPsk;
    }

    /**
     * Returns the decoded psk of one entry, or an empty string when the index is out of range, the
     * key is missing, the entry is not an object or the base64 is malformed.
     */
    public static String getPsk(final JSONArray networks, final int networkIndex) {
        try {
            if(networkIndex >= 0 && networkIndex < networks.length()) {
                final JSONObject network = networks.getJSONObject(networkIndex);
                if (network.isNull(PSK_KEY)) {
                    if (DebugConfig.loggingEnabled)
                        Log.e("SafeMove", "WifiConfigurationParser.getPSK, unsuccessful: " + networkIndex);
                    return "";
                }
                final String result = network.getString(PSK_KEY);
                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getPSK was successful");

                final String decodedPsk = base64DecodePsk(result);

                // An empty decoded key is only logged and still returned; configureNetwork then
                // stores it as two quote characters.
                if(decodedPsk.equals("")){
                    Log.i("SafeMove", "WifiConfigurationParser.getPSK, empty decoded PSK: ");
                }
                return decodedPsk;

            } else {
                if (DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationParser.getPSK, index error: " + networkIndex);
                return "";
            }

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getPSK: ", e);
        }
        return "";
    }

    /**
     * Picks the file the same way removeWifiConfigurationFile does, wifilist.json or the name
     * ConfigManager gives for wifi.lst, reads it line by line and parses it as one JSON object.
     * Returns null when the file is absent, reading or closing fails, or the text is not a JSON
     * object.
     */
    public static JSONObject readWifiConfigurationFile(final Context context) {
        String fileNameFromCip = context.getFilesDir() + "/" + "WIFILIST.JSON".toLowerCase(Locale.ENGLISH);
        final String elementFileName = ConfigManager.getInstance(context).getCurrentElementFile("wifi.lst");
        if( !elementFileName.isEmpty() ) {
            fileNameFromCip = context.getFilesDir() + "/" + elementFileName;
        }

        File file = new File(fileNameFromCip);
        try {
            final boolean fileExists = file.exists();
            if(fileExists) {
                InputStream inputStream = new FileInputStream(file);
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // No charset is given, so the platform default is used, which on Android is
                    // UTF-8.
                    BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
                    String receiveString;
                    while ( (receiveString = reader.readLine()) != null ) {
                        // readLine strips line endings; appending a newline keeps tokens on
                        // adjacent lines apart, and JSONObject accepts the trailing whitespace.
                        stringBuilder.append(receiveString).append("\n");
                    }
                } catch (IOException e) {
                    if(DebugConfig.loggingEnabled) Log.e("SafeMove", "Wifi config file buffering error", e);
                    return null;
                } finally {
                    // The stream is closed on every path out of the read. An IOException from
                    // close falls to the outer catch and yields null.
                    inputStream.close();
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(stringBuilder.toString());
                } catch(JSONException e) {
                    if(DebugConfig.loggingEnabled) Log.e("SafeMove", "JSONException: ", e);
                    return null;
                }
                return jsonObject;
            } else {
                if(DebugConfig.loggingEnabled) Log.e("SafeMove", "Wifi config file does not exist: " + file.getPath());
            }
        } catch(IOException e)  {
            if(DebugConfig.loggingEnabled) Log.e("SafeMove", "Wifi config file handling error", e);
            return null;
        }
        return null;
    }

    /**
     * Returns the integer priority of one entry, or -1 when it is missing, unreadable or the index
     * is out of range. A stored negative value is returned unchanged.
     */
    public static int getPriority(final JSONArray networks, final int networkIndex) {
        try {
            if(networkIndex >= 0 && networkIndex < networks.length()) {
                final JSONObject network = networks.getJSONObject(networkIndex);
                if (!network.isNull(PRIORITY_KEY)) {
                    final int result = network.getInt(PRIORITY_KEY);
                    if (DebugConfig.loggingEnabled)
                        Log.i("SafeMove", "WifiConfigurationParser.getPriority successful: " + result);
                    return result;
                }

                if (DebugConfig.loggingEnabled)
                    Log.e("SafeMove", "WifiConfigurationParser.getPriority, unsuccessful: " + networkIndex);
                return -1;

            } else {
                if (DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationParser.getPriority, index error: " + networkIndex);
                return -1;
            }

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getPSK: ", e);
        }

        return -1;
    }

    /**
     * Returns the networks array, or null when the key is missing, null or holds something other
     * than an array, since getJSONArray then throws.
     */
    public static JSONArray getNetworks(final JSONObject configuration) {
        try {
            if (configuration.isNull(NETWORKS_KEY)) {
                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getNetworks, no " + NETWORKS_KEY + " element in JSONobject");
                return null;
            }
            final JSONArray networks = configuration.getJSONArray(NETWORKS_KEY);
            if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getNetworks: " + networks.length());
            return networks;

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getNetworks: ", e);
        }
        return null;
    }

    /**
     * Reads disallow_config_wifi as an integer, giving -1 when it is missing, null or not numeric;
     * any other value is returned as stored.
     */
    public static int getUserRestriction(final JSONObject configuration) {
        if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getUserRestriction");
        try {
            if (configuration.isNull(DISALLOW_CONFIG_WIFI_KEY)) {
                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getUserRestriction, no "
                        + DISALLOW_CONFIG_WIFI_KEY + " element in JSONobject");
                return -1;
            }
            final int result = configuration.getInt(DISALLOW_CONFIG_WIFI_KEY);

            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getUserRestriction: " + result);
            return result;

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getUserRestriction: ", e);
        }
        return -1;
    }

    /**
     * getString turns non-string values into text, so an SSID stored as the number 123 comes back
     * as "123". Any failure yields an empty string, which WifiConfigurationManager rejects as an
     * invalid SSID.
     */
    public static String getSsid(final JSONArray networks, final int networkIndex) {
        try {
            if(networkIndex >= 0 && networkIndex < networks.length()) {
                final JSONObject network = networks.getJSONObject(networkIndex);
                if(network.isNull(SSID_KEY)) {
                    if (DebugConfig.loggingEnabled)
                        Log.e("SafeMove", "WifiConfigurationParser.getSSID, unsuccessful: " + networkIndex);
                    return "";
                }

                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getSSID successful: " + network.getString(SSID_KEY));
                return network.getString(SSID_KEY);
            } else {
                if (DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationParser.getSSID, index error: " + networkIndex);
                return "";
            }

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getSSID: ", e);
            return "";
        }
    }

    /**
     * Returns the security_mode of one entry, or -1 when it is missing, not numeric or the index
     * is out of range. -1 matches no case in configureNetwork's switch, so that network is not
     * added.
     */
    public static int getSecurityMode(final JSONArray networks, final int networkIndex) {
        try {
            if(networkIndex >= 0 && networkIndex < networks.length()) {
                final JSONObject network = networks.getJSONObject(networkIndex);
                if (network.isNull(SECURITY_MODE_KEY)) {
                    if (DebugConfig.loggingEnabled)
                        Log.e("SafeMove", "WifiConfigurationParser.getSecurityMode, unsuccessful: " + networkIndex);
                    return -1;
                }

                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "WifiConfigurationParser.getSecurityMode successful: "
                        + network.getInt(SECURITY_MODE_KEY));
                return network.getInt(SECURITY_MODE_KEY);

            } else {
                if (DebugConfig.loggingEnabled) Log.e("SafeMove", "WifiConfigurationParser.getSecurityMode, index error: " + networkIndex);
                return -1;
            }

        } catch (final JSONException e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "JSON exception in WifiConfigurationParser.getSecurityMode: ", e);
            return -1;
        }
    }

}
