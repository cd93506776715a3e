/*
 * Loads a JSON list of CA certificates from the app's files directory and pushes it into the
 * device's user CA store through DevicePolicyManager. The constructor reads and checks the file
 * once and keeps the parsed object in cacertsJson, which stays null on any failure;
 * installUserCertificates then walks its "usercacertificates" array, so it needs a constructor
 * that succeeded. matchesInstalledCerts reads a second file and compares it with what is currently
 * installed, and uninstallUserCertificates removes all user CA certificates. Install and uninstall
 * act only for a device or profile owner on API 21 or later, lifting the credential-config user
 * restriction around the call and restoring it afterwards.
 */
package net.fenrirel.android.cip;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaCertInstaller {
    private static final String USER_CERTS_KEY = "usercacertificates";
    private static final String SYSTEM_CERTS_KEY = "systemcacertificates";
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String CERTIFICATE_KEY = "certificate";
    private Context context;
    private ComponentName adminComponent;
    private String logTag;
    private String certsFilePath = null;
    /**
     * Parsed certificate file, set only after the text parsed and its "usercacertificates" value
     * proved to be a JSON array; otherwise it stays null.
     */
    public JSONObject cacertsJson = null;

    public CaCertInstaller(Context context, ComponentName deviceAdminName) {
        this.context = context;
        this.adminComponent = deviceAdminName;
        this.logTag = "SafeMove.CAcertsParser";
        // The default path is <filesDir>/cacerts.json, and Locale.ENGLISH keeps the lowercasing
        // the same on every device locale, for example a Turkish one with its dotless i.
        this.certsFilePath = this.context.getFilesDir() + "/" + "CACERTS.JSON".toLowerCase(Locale.ENGLISH);
        // A "ca.lst" element file of the current configuration profile replaces the default name.
        // It is appended to the files directory after "/", so it is read as a relative name.
        String path = ConfigManager.getInstance(this.context).getCurrentElementFile("ca.lst");
        if (!path.isEmpty()) {
            certsFilePath = this.context.getFilesDir() + "/" + path;
        }
        if (DebugConfig.loggingEnabled) {
            Log.i(this.logTag,  "Parsing file: " + certsFilePath);
        }


        // A missing file is reported as code 303 and leaves cacertsJson null.
        File file = new File(certsFilePath);
        try {
            if (file.exists()) {
                // Read the certificates file
                InputStream inputStream = new FileInputStream(file);
                // Every line is joined back with "\n", so the JSON text keeps its line breaks and
                // always ends with one.
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                } catch (IOException e) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 303, "Handling of the cacerts.json file failed");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 303");
                        Log.e("SafeMove", "cacerts file handling fail: ", e);
                    }
                    // Returning here still runs the finally block, so the stream is closed before
                    // the constructor exits with cacertsJson null.
                    return;
                } finally {
                    // A failure while closing is reported as 303 but does not stop parsing; the
                    // text already read is still used.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        ErrorReporter.putErrorItem(context, "ongoingEmsReport", 303, "Handling of the cacerts.json file failed");
                        if (DebugConfig.loggingEnabled) {
                            Log.e("SafeMove", "Configuration error: 303");
                            Log.e("SafeMove", "cacerts file handling fail: ", e);
                        }
                    }
                }
                try {
                    JSONObject tempObject = new JSONObject(stringBuilder.toString());
                    // isNull is true both when the key is absent and when it holds JSON null, and
                    // either case becomes a JSONException so it is reported as 304 just like a
                    // syntax error.
                    if (!tempObject.isNull(USER_CERTS_KEY)) {
                        // The array is fetched only to check the type: getJSONArray throws if the
                        // value is, say, a string or an object, and the result is discarded.
                        tempObject.getJSONArray(USER_CERTS_KEY);
                    } else {
                        throw new JSONException("No \"usercacertificates\" tag found");
                    }
                    this.cacertsJson = tempObject;
                } catch (JSONException e2) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 304, "JSON exception when handling the cacerts.json file");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 304");
                        Log.e(this.logTag, "JSONException: ", e2);
                    }
                }
            } else {
                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 303, "Handling of the cacerts.json file failed");
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Configuration error: 303");
                    Log.e("SafeMove", "Certs file does not exist: " + file.getPath());
                }
            }
        } catch (IOException e3) {
            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 303, "Handling of the cacerts.json file failed");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Configuration error: 303");
                Log.e("SafeMove", "Certs file handling error", e3);
            }
        }
    }

    /**
     * For each entry of "usercacertificates", reads its "id" for logging and its "certificate"
     * string and installs that string's bytes as a CA certificate. A missing "id" or "certificate"
     * throws JSONException out of the method, leaving earlier entries installed and later ones
     * untried, while a rejected install only records code 301 and goes on. The context parameter
     * gives the package name and the error report target; system services come from the
     * constructor's context.
     */
    public void installUserCertificates(Context context) throws JSONException {
        if (DebugConfig.loggingEnabled) {
            Log.i(this.logTag, "Installing user certificates. ");
        }
        // Code 300 is reported when the parsed object has no usable "usercacertificates" value.
        if (!this.cacertsJson.isNull("usercacertificates")) {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Only a device owner or profile owner may call installCaCert, so any other app is
            // reported with code 2 and nothing is installed.
            if (mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                if (mDevicePolicyManager.isAdminActive(this.adminComponent) || mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                    JSONArray caCertArray = this.cacertsJson.getJSONArray("usercacertificates");
                    for (int i = 0; i < caCertArray.length(); i++) {
                        JSONObject jsonObj = caCertArray.getJSONObject(i);
                        String caID = jsonObj.getString(ID_KEY);
                        if (DebugConfig.loggingEnabled) {
                            Log.i(this.logTag, "Installing user cert: " + caID);
                        }

                        byte[] certificate = jsonObj.getString(CERTIFICATE_KEY).getBytes();
                        // installCaCert with an admin component exists from API 21; on older
                        // devices each entry is only logged.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                                UserManager userManager = (UserManager) this.context.getSystemService(Context.USER_SERVICE);
                                // If DISALLOW_CONFIG_CREDENTIALS is set it is cleared just for
                                // this call and added back afterwards, so the restriction state
                                // after each entry matches the state before it.
                                boolean restricted = userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS);
                                if (restricted) {
                                    mDevicePolicyManager.clearUserRestriction(this.adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                                }
                                // installCaCert returns false when the platform rejects the bytes;
                                // the entry's id goes into the 301 report.
                                boolean status = mDevicePolicyManager.installCaCert(this.adminComponent, certificate);
                                if (restricted) {
                                    mDevicePolicyManager.addUserRestriction(this.adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                                }
                                if (!status) {
                                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 301, "Installing of certificate failed: " + caID);
                                    if (DebugConfig.loggingEnabled) {
                                        Log.e("SafeMove", "Configuration error: 301");
                                        Log.e(this.logTag, "User cert install failed: " + caID);
                                    }
                                }
                            } else if (DebugConfig.loggingEnabled) {
                                Log.e(this.logTag, "Not Device/Profile Owner, skip installCaCert");
                            }
                        } else if (DebugConfig.loggingEnabled) {
                            Log.e(this.logTag, "Installing CA certs not supported ");
                        }
                    }
                } else {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 2, "Could not install CA certificates for the User " + SafeMoveUtils.getAndroidUserId() + ", because SafeMove is not the Device/Profile Owner");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 2");
                        Log.e(this.logTag, "Not device admin active: " + this.adminComponent.toString());
                    }
                }
            } else {
                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 2, "Could not install CA certificates for the User " + SafeMoveUtils.getAndroidUserId() + ", because SafeMove is not the Device/Profile Owner");
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Configuration error: 2");
                    Log.e(this.logTag, "Device/Profile Owner is not net.fenrirel.android.cip");
                }
            }
        } else {
            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 300, "");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Configuration error: 300");
                Log.i(this.logTag, "No usercacertificates element found from JSON object");
            }
        }
    }

    /**
     * Returns true only when the certificates in certsFile and the installed user CA certificates
     * each contain the other. Both sides are compared as one-line PEM text: file entries lose
     * every "\n", and installed bytes are Base64 encoded with flag 2 (Base64.NO_WRAP) between
     * BEGIN and END markers, so "-----BEGIN CERTIFICATE-----\nAAAA\nBBBB\n-----END
     * CERTIFICATE-----" in the file matches an installed certificate that encodes to "AAAABBBB". A
     * missing file, any read or parse error, or an app that is neither device nor profile owner
     * gives false.
     */
    public boolean matchesInstalledCerts(File certsFile) {
        try {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (certsFile.exists()) {
                InputStream inputStream = new FileInputStream(certsFile);
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                } catch (IOException e) {
                    // Returning from the catch still runs the finally block, and a failed close
                    // there returns false as well.
                    if (DebugConfig.loggingEnabled) {
                        Log.e(this.logTag, "Certificate file comparison failed : " + e.getMessage());
                        return false;
                    }
                    return false;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        if (DebugConfig.loggingEnabled) {
                            Log.e(this.logTag, "Certificate file comparison failed : " + e2.getMessage());
                        }
                        return false;
                    }
                }

                JSONObject oldCacertsJson;

                try {
                    JSONObject tempObject = new JSONObject(stringBuilder.toString());
                    // Unlike the constructor, a missing "usercacertificates" key is not rejected
                    // here; getJSONArray throws below and the method returns false.
                    if (!tempObject.isNull("usercacertificates")) {
                        tempObject.getJSONArray("usercacertificates");
                    }
                    oldCacertsJson = tempObject;
                } catch (JSONException e32) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e(this.logTag, "Certificate file comparison failed : " + e32.getMessage());
                    }
                    return false;
                }

                try {
                    JSONArray certificateArray = oldCacertsJson.getJSONArray(USER_CERTS_KEY);
                    boolean foundCert = false;
                    String caCertFromFile = null;
                    List<byte[]> installedCaCerts = null;
                    for (int i = 0; i < certificateArray.length(); i++) {
                        caCertFromFile = certificateArray.getJSONObject(i).getString(CERTIFICATE_KEY).replaceAll("\n", "");
                        if (mDevicePolicyManager.isDeviceOwnerApp(this.context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(this.context.getPackageName())) {
                            // The installed list is fetched again for each entry; for a non-owner
                            // it stays null, and the first entry ends the check with false.
                            installedCaCerts = mDevicePolicyManager.getInstalledCaCerts(this.adminComponent);
                        }
                        if (installedCaCerts == null) {
                            return false;
                        }
                        foundCert = false;
                        // Linear search: one file entry with no equal installed certificate makes
                        // the whole result false at once.
                        for (int j = 0; j < installedCaCerts.size(); j++) {
                            byte[] certBytes = installedCaCerts.get(j);
                            String installedCaCert = "-----BEGIN CERTIFICATE-----" + new String(Base64.encode(certBytes, 2)) + "-----END CERTIFICATE-----";
                            if (caCertFromFile.equals(installedCaCert)) {
                                foundCert = true;
                                break;
                            }
                        }
                        if (!foundCert) {
                            return false;
                        }
                    }
                    // installedCaCerts can still be null here only when the file's array is empty,
                    // so the list is fetched for the reverse check; with an empty array the result
                    // is true only if no user CA certificate is installed.
                    if (installedCaCerts == null && (mDevicePolicyManager.isDeviceOwnerApp(this.context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(this.context.getPackageName()))) {
                        installedCaCerts = mDevicePolicyManager.getInstalledCaCerts(this.adminComponent);
                    }
                    if (installedCaCerts == null) {
                        return false;
                    }
                    // Reverse direction: every installed certificate must appear in the file.
                    // Copies are not counted, so a file listing one certificate twice still
                    // matches a single installed copy.
                    for (int k = 0; k < installedCaCerts.size(); k++) {
                        byte[] certBytes = installedCaCerts.get(k);
                        String installedCaCert = "-----BEGIN CERTIFICATE-----" + new String(Base64.encode(certBytes, 2)) + "-----END CERTIFICATE-----";
                        foundCert = false;
                        for (int j = 0; j < certificateArray.length(); j++) {
                            if (installedCaCert.equals(certificateArray.getJSONObject(j).getString(CERTIFICATE_KEY).replaceAll("\n", ""))) {
                                foundCert = true;
                                break;
                            }
                        }
                        if (!foundCert) {
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e4) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e(this.logTag, "Certificate file comparison failed : " + e4.getMessage());
                    }
                    return false;
                }
            }
            return false;
        } catch (IOException e5) {
            if (DebugConfig.loggingEnabled) {
                Log.e(this.logTag, "Certificate file comparison failed : " + e5.getMessage());
            }
            return false;
        }
    }

    /**
     * Removes every user-installed CA certificate, not only those from the file, under the same
     * owner and API 21 checks as installation. A SecurityException from the policy calls is
     * reported as code 302 through the given context; the other outcomes are only logged.
     */
    public void uninstallUserCertificates(Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i(this.logTag, "Uninstalling all user's certificates.");
        }
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            if (mDevicePolicyManager.isDeviceOwnerApp(this.context.getPackageName()) || mDevicePolicyManager.isProfileOwnerApp(this.context.getPackageName())) {
                try {

                    UserManager userManager = (UserManager) this.context.getSystemService(Context.USER_SERVICE);
                    boolean restricted = userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS);
                    // The credential restriction is lifted only for the uninstall call and
                    // restored afterwards, the same way installUserCertificates does it.
                    if (restricted) {
                        mDevicePolicyManager.clearUserRestriction(this.adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                    }

                    mDevicePolicyManager.uninstallAllUserCaCerts(this.adminComponent);
                    if (restricted) {
                        mDevicePolicyManager.addUserRestriction(this.adminComponent, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                    }

                } catch (SecurityException e) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 302, "");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 302");
                        Log.e("SafeMove", "Uninstalling user CA certs fail: ", e);
                        return;
                    }
                    return;
                }
            } else if (DebugConfig.loggingEnabled) {
                Log.e(this.logTag, "Not Device/Profile Owner, skip uninstalling all user's certificates");
                return;
            } else {
                return;
            }
        } else if (DebugConfig.loggingEnabled) {
            Log.e(this.logTag, "Uninstalling all user's certificates not supported ");
        }
    }
}
