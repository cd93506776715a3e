/*
 * Gathers static helpers shared by the app's services and screens: device identifiers cached in
 * default SharedPreferences, signing-certificate checks that grant VPN API access, alarms that
 * deliver actions to UpdaterService, foreground-service notifications, file copy, compression and
 * multipart upload, and checks for configuration files under the app's files directory. Settings
 * come from two sources, the ConfigStore singleton and default SharedPreferences, and several
 * helpers consult both. startForegroundSafely must create the notification channels before
 * building the notification that uses them. Many helpers catch their own exceptions and report
 * failure as null, an empty string, false or 0, so callers must check results.
 */
package net.fenrirel.android.cip;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.fenrirel.android.cip.config.ConfigStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods used in SafeMove that are in common across different modules.
 */
public final class SafeMoveUtils {

    /**
     * Result of getVpnApiStatus. MISSING means the package is not installed; DEBUG is returned
     * only for a debuggable package while vpnapi_allow_debuggable is off; BAD_SIGNATURE means the
     * signature check ran without a match; RELEASE means access is granted; UNKNOWN is the
     * starting value and is returned when the signature lookup itself fails.
     */
    enum VpnApiStatus {
        UNKNOWN,
        DEBUG,
        MISSING,
        BAD_SIGNATURE,
        RELEASE
    }

    /**
     * Boundary line that opens each multipart part, with its trailing CRLF; parts start with "--"
     * plus this value. The text before the CRLF must equal the boundary parameter in the
     * Content-Type header set in uploadFile, and closingBoundary is that same text with "--" on
     * both sides, so all three must change together.
     */
    private static String boundary = "----------------------------035b7d949156\r\n";
    private static String crlf = "\r\n";
    private static String awsAccessKeyIdField = "AWSAccessKeyId";
    private static String closingBoundary = "------------------------------035b7d949156--";
    public static String sharedValue = "";
    private static String uploadPolicy = "eyJjb25kaXRpb25zIjogW3siYnVja2V0IjogInVsLnNhZmVtb3ZlZG0uY29tIn0sIHsiYWNsIjogInByaXZhdGUifSwgWyJzdGFydHMtd2l0aCIsICIka2V5IiwgInNjLyJdLCBbImNvbnRlbnQtbGVuZ3RoLXJhbmdlIiwgMCwgNTI0Mjg4MF1dLCAiZXhwaXJhdGlvbiI6ICIyMDE5LTEyLTMxVDAwOjAwOjAwLjAwMFoifQ==";
    private static String uploadSignature = "Ip8hlTfJA+awA8Bvtr/nV0ExgbU=";
    private static String contentDispositionPrefix = "Content-Disposition: form-data; name=";
    /**
     * Headers of the file part: form field "file" with filename "binary" as an octet stream,
     * ending in the blank line after which uploadFile writes the raw file bytes.
     */
    private static String filePartHeader = "Content-Disposition: form-data; name=\"file\";filename=\"binary\"\r\nContent-Type: application/octet-stream\r\n\r\n";
    /**
     * Lowercase hex of the raw signature bytes of the accepted release signing certificate.
     * getVpnApiStatus builds its comparison string with %02x, two lowercase digits per byte, so
     * this value must keep the same form to match.
     */
    private final static String releaseSignatureHex = "49b6472559e2bff79db609eef91cf36b7ad2de168361bf339e7c780340f6989f3026a2b98102c2cbe6949d8fc5f4f2151296e0ca7fd998cd7d03e0dafe3095c0abd5ea726e02494d83880b0925c2479dedde2246e945249a5d950a38abb059b9254ea3a64515cefa32180f28606e21bb4e50da7c535b516249f532d7f8566e01bf058597537622b783bd1471f20cbc13780435b93ec07906dd2230ac8a3e87bcf8221de059d35404ecf52b0ea11e6bb92a1c5ce45cfcbd5cdc75a23ba66aab7749e62e6ab010a55c896decb3cd23635d1f33d12a776e627a34d9ec4647b2411a9201a9e42e49e7d74662e576a603bbbb31592dc771747ddc14054ce8b8a6d003";

    // Converts local nanos to wall clock millis
    public static long toWallClockMillis(long nanos) {
        // The input is a timestamp on the elapsedRealtime clock, in nanoseconds. currentTimeMillis
        // minus elapsedRealtime gives the wall-clock time of boot, and the converted timestamp is
        // added to it. Example: wall clock 1,000,000 ms, elapsedRealtime 400,000 ms and nanos
        // 300,000,000,000 (300 s) give 600,000 + 300,000 = 900,000 ms. Changing the wall clock
        // between the event and this call shifts the result by the same amount.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() + TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * On Android O and later, an existing config.xml makes the service start in the foreground,
     * which obliges the started service to call startForeground soon (startForegroundSafely does
     * that); without config.xml the service starts normally only when the flag is true, and
     * otherwise nothing is started and null is returned. Before O every call uses startService. A
     * non-null result is the ComponentName the platform reports for the started service.
     */
    public static ComponentName startServiceSafely(Context c, Intent i, boolean startServiceInForegroundIfNecessary) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (hasConfigXml(c)) {
                return c.startForegroundService(i);
            } else if (startServiceInForegroundIfNecessary) {
                return c.startService(i);
            }
        } else {
            return c.startService(i);
        }
        return null;
    }

    public static String getDefaultKey() {
        // Joins four Base64-decoded fragments in the order shown, each turned into text with the
        // platform default charset; reordering the appends changes the returned value.
        String keyString = new String(Base64.decode("MzY2YjM1MTA1M2I5ZmI2NA==",android.util.Base64.DEFAULT));
        keyString += new String(Base64.decode("YmMzYTRiNzAwNTZjNmVkNw==",android.util.Base64.DEFAULT));
        keyString += new String(Base64.decode("YWM0ZTI1NDQyMTJmZTYyNA==",android.util.Base64.DEFAULT));
        keyString += new String(Base64.decode("ZjYzZDQ5YjIwNzJkNWFjYg==",android.util.Base64.DEFAULT));
        return keyString;
    }

    // Converts 24-bit color into the CSS color hex format (e.g. #FF0000 is red)
    public static String toColorHex(int c) {
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six uppercase digits:
        // 0xFFFF0000 gives "#FF0000", and 0x000000FF gives "#0000FF".
        return String.format("#%06X",(0xFFFFFF & c));
    }

    /**
     * Maps the mobile data network type to a lowercase name. Any type without a case below,
     * including an unknown type, yields an empty string, never null.
     */
    @androidx.annotation.NonNull
    public static String getNetworkTypeString(Context c, TelephonyManager telephonyManager) {
        String networkTypeString = "";
        // The starting value 13 equals TelephonyManager.NETWORK_TYPE_LTE, so when READ_PHONE_STATE
        // is not granted or getNetworkType throws SecurityException the method reports "lte".
        int networkType = 13;

        if (PermissionUtil.isPermissionGranted(c, Manifest.permission.READ_PHONE_STATE)) {
            try {
                networkType = telephonyManager.getNetworkType();
            } catch (SecurityException sec) {
                Log.w("SafeMove", "SecurityException at Utils.getNetworkTypeString(): ", sec);
            }
        }

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeString = "cdma";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeString = "edge";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeString = "cdmaevdo_o";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeString = "cdmaevdo_a";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeString = "cdmaevdo_b";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeString = "gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeString = "umtshsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeString = "umtshspa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeString = "umtshspap";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeString = "umtshsupa";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeString = "iden";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeString = "ehrpd";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeString = "lte";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeString = "umts";
                break;
            default:
                networkTypeString = "";
        }
        return networkTypeString;
    }

    /**
     * Resolves another package's label in the requested locale rather than the device locale: it
     * copies that package's resource configuration, sets the locale, and reads the label resource
     * through a package context built on that configuration. An unknown package, a missing
     * resource or a SecurityException all yield an empty string.
     */
    static String getAppLabel(Context context, String packageName, PackageManager packageManager, Locale locale) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // A labelRes of 0 means the package declares no label resource id, so there is nothing
            // to look up per locale and an empty string is returned.
            if (applicationInfo.labelRes == 0) {
                return "";
            }

            Resources resources = packageManager.getResourcesForApplication(packageName);
            // Copying the configuration keeps the locale change off the Resources object returned
            // by the package manager.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            // createPackageContext with flags 0 is only used to reach the other package's
            // resources; createConfigurationContext then applies the chosen locale when getText
            // resolves labelRes.
            Context contextToResolveAppName = context.createPackageContext(packageName, 0).createConfigurationContext(config);
            return contextToResolveAppName.getText(applicationInfo.labelRes).toString();
        } catch (PackageManager.NameNotFoundException | SecurityException | Resources.NotFoundException ex) {
            return "";
        }
    }

    /**
     * Prefers the SSID stored in the saved network configuration whose networkId matches the
     * current connection, and falls back to WifiInfo.getSSID when the configured list is null, no
     * entry matches, or the matching entry has a null SSID. The first match ends the scan.
     */
    public static String getCurrentSsid(WifiManager manager, WifiInfo info) {
        String ssid = null;
        List<WifiConfiguration> list = manager.getConfiguredNetworks();

        if (list == null) {
            ssid = info.getSSID();
        } else {
            for (int i = 0; i < list.size(); i++) {
                WifiConfiguration wifiConfiguration = list.get(i);

                if (wifiConfiguration.networkId == info.getNetworkId()) {
                    if (wifiConfiguration.SSID != null) {
                        ssid = wifiConfiguration.SSID;
                    } else {
                        ssid = info.getSSID();
                    }
                    break;
                }
            }
        }

        // Reached with null when the list was non-null but no configured network had the current
        // networkId.
        if (ssid == null) {
            ssid = info.getSSID();
        }
        return ssid;
    }

    /**
     * Reads until read returns -1 and decodes each chunk of up to 4 KB with the platform default
     * charset. The stream is left open; callers close it, as resolveUidPlaceholders,
     * readFileContent and hasPolicyFile do. An empty stream gives an empty string.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        int bytesRead = 0;
        int bufferSize = 1024 * 4;
        byte[] buffer = new byte[bufferSize];
        StringBuilder stringBuilder = new StringBuilder();

        while ((bytesRead = inputStream.read(buffer)) >= 0) {
            stringBuilder.append(new String(buffer, 0, bytesRead));
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the first address, in enumeration order over interfaces that are up, that is not a
     * wildcard, site-local, link-local or loopback address and differs from the given text, so
     * private and local addresses are skipped. getIpAddress passes the Wi-Fi address here so it is
     * skipped as well. Any exception, or no such address, yields an empty string.
     */
    private static String getLocalIpAddress(String linkLocalIpAddr) {
        InetAddress inetAddress;
        NetworkInterface intf;
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                intf = (NetworkInterface) en.nextElement();
                if (intf.isUp()) {
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        inetAddress = (InetAddress) enumIpAddr.nextElement();
                        String inetAddrAsString = inetAddress.getHostAddress();
                        if (!inetAddress.isAnyLocalAddress() &&
                                !inetAddress.isSiteLocalAddress() &&
                                !inetAddress.isLinkLocalAddress() &&
                                !inetAddress.isLoopbackAddress() &&
                                !inetAddrAsString.equals(linkLocalIpAddr)) {
                            return inetAddrAsString;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }


    /**
     * Builds one text part of the multipart body. For fieldName "key" and value "abc" it yields
     * "--" + boundary (which already ends in CRLF) + Content-Disposition: form-data; name="key" +
     * CRLF + CRLF + abc + CRLF, the blank line separating the part's headers from its value.
     */
    private static String buildMultipartField(String fieldName, String fieldValue) {
        String contentDisposition = "--" + boundary + contentDispositionPrefix;
        contentDisposition += "\"" + fieldName + "\"" + crlf;
        contentDisposition += crlf + fieldValue;
        contentDisposition += crlf;
        return contentDisposition;
    }

    public static String saveBase64ToFile(String fileName, String storagePath, String data) {
        if (data == null) return null;
        
        String retUrl = null;
        byte[] binaryData;
        FileOutputStream fileOutputStream = null;
        
        try {
            binaryData = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
            File file = new File(storagePath, fileName);
            Uri uri = Uri.fromFile(file);

            retUrl = uri.toString();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(binaryData);
            fileOutputStream.close();
        } catch (IOException e) {
            // The URI was computed before writing, so it is cleared here to make a write failure
            // return null instead of a path to an incomplete file.
            retUrl = null;
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "IOException at Utils.saveProvisionedSettingsToFile(): ", e);
            }
        } finally {
            // Closing again in finally covers the case where write threw before the close inside
            // the try ran.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Exception at Utils.saveProvisionedSettingsToFile(): ", e);
                }
            }
        }
        return retUrl;
    }


    /**
     * Hashes the certificate's DER encoding with SHA-256 and renders it through toHexString,
     * giving 64 lowercase hex characters. Any failure, such as an encoding error, is logged and
     * null is returned.
     */
    public static String getCertificateFingerprint(Certificate certificate) {
        try {
            MessageDigest messageDigestFP = MessageDigest.getInstance("SHA256");
            return toHexString(messageDigestFP.digest(certificate.getEncoded()));
        } catch (Exception e) {
            Log.e("SafeMove", "Exception at Utils.getCertificateFingerprint(): ", e);
        }
        return null;
    }

    /**
     * Renders bytes as uppercase hex pairs separated by colons; an empty array gives an empty
     * string. Integer.toHexString sign-extends negative bytes, so (byte)0xAB becomes "ffffffab"
     * and only the last two characters are kept, while 0x05 becomes "5" and is padded to "05".
     * Example: {10, -1, 5} gives "0A:FF:05".
     */
    public static String toHexWithColons(byte[] bytes) {
        int bytesLength = bytes.length;
        StringBuilder hex = new StringBuilder(2 * bytesLength);
        for (int i = 0; i < bytesLength; i++) {
            String digit = Integer.toHexString(bytes[i]);
            int digitLength = digit.length();
            if (digitLength == 1) {
                digit = "0" + digit;
            }
            if (digitLength > 2) {
                digit = digit.substring(digitLength - 2, digitLength);
            }
            hex.append(digit.toUpperCase(Locale.ENGLISH));
            // The colon goes only between pairs, so the result has no trailing separator.
            if (i < bytesLength - 1) {
                hex.append(':');
            }
        }
        return hex.toString();
    }


    /**
     * Parses the raw certificate bytes held by a package Signature as an X.509 certificate; a
     * parse failure is swallowed and null is returned.
     */
    public static X509Certificate signatureToX509(Signature signature) {
        CertificateFactory certFactory;
        X509Certificate x509 = null;

        byte[] certbytes = signature.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);

        try {
            certFactory = CertificateFactory.getInstance("X509");
            x509 = (X509Certificate)certFactory.generateCertificate(bais);
        } catch (CertificateException e1) {
        }
        return x509;
    }

    /**
     * Converts a javax.security.cert certificate to its java.security.cert form by re-parsing its
     * DER encoding. A null input, an encoding failure or a parse failure returns null, logging
     * when logging is on.
     */
    public static X509Certificate toJavaX509Certificate(javax.security.cert.X509Certificate x509) {
        if (x509 == null) return null;

        try {
            byte[] encoded = x509.getEncoded();
            ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(bis);
        } catch(CertificateEncodingException cee) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateEncodingException at Utils.convertX509Certificate(): ", cee);
            }
            return null;
        } catch(javax.security.cert.CertificateEncodingException cee) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateEncodingException at Utils.convertX509Certificate(): ", cee);
            }
            return null;
        } catch (CertificateException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateException at Utils.convertX509Certificate(): ", e);
            }
            return null;
        }
    }

    /**
     * Inverse of toJavaX509Certificate: re-parses the DER encoding with the javax.security.cert
     * factory, returning null for null input or any encoding or parse failure.
     */
    public static javax.security.cert.X509Certificate toLegacyX509Certificate(X509Certificate x509) {
        if (x509 == null) return null;

        try {
            return   javax.security.cert.X509Certificate.getInstance(x509.getEncoded());
        } catch(CertificateEncodingException cee) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateEncodingException at Utils.convertX509Certificate(): ", cee);
            }
            return null;
        } catch(javax.security.cert.CertificateEncodingException cee) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateEncodingException at Utils.convertX509Certificate(): ", cee);
            }
            return null;
        } catch(javax.security.cert.CertificateException cee) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "CertificateException at Utils.convertX509Certificate(): ", cee);
            }
            return null;
        }
    }

    // Decides whether the given package may use the VPN API, based on its debuggable flag and its signing certificate
    public static VpnApiStatus getVpnApiStatus(Context c, String packageName, String configVarName) {
        // Decides in two stages. First the debuggable flag: a debuggable package is DEBUG, an
        // uninstalled one MISSING, other lookup failures leave UNKNOWN. Then, unless the package
        // is MISSING or is DEBUG with debuggable packages disallowed, the first signing
        // certificate is checked: a hashCode listed under configVarName, a set
        // allowed_vpnapi_bypass flag, or a raw signature equal to releaseSignatureHex makes it
        // RELEASE, anything else BAD_SIGNATURE. A failed signature lookup ends as UNKNOWN.
        VpnApiStatus apiStatus = VpnApiStatus.UNKNOWN;
        PackageManager pm = c.getPackageManager();
        try {
            // Masking flags with FLAG_DEBUGGABLE and comparing the result to the flag itself is
            // true only when that bit is set.
            if (ApplicationInfo.FLAG_DEBUGGABLE == (pm.getPackageInfo(packageName, 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                apiStatus = VpnApiStatus.DEBUG;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "Missing SMP package " + packageName);
            }
            apiStatus = VpnApiStatus.MISSING;
        } catch (Exception e) {
            e.printStackTrace();
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "Exception tossed trying to get application signature");
            }
            apiStatus = VpnApiStatus.UNKNOWN;
        }

        boolean debugVpnApi = ConfigStore.getInstance(c).getBoolean("vpnapi_allow_debuggable");
        // Trace: DEBUG with vpnapi_allow_debuggable false skips this block and returns DEBUG;
        // MISSING always skips it; UNKNOWN, and DEBUG when the option is true, go on to the
        // signature check.
        if ((apiStatus != VpnApiStatus.DEBUG || debugVpnApi) && apiStatus != VpnApiStatus.MISSING) {
            try {
                Signature[] sigs = getSignatures(c, packageName);
                // Starting from BAD_SIGNATURE means a null or empty signature array, or a failed
                // match, ends as BAD_SIGNATURE without further assignments.
                apiStatus = VpnApiStatus.BAD_SIGNATURE;

                if (sigs != null && sigs.length > 0) {
                    X509Certificate x509 = SafeMoveUtils.signatureToX509(sigs[0]);
                    List<String> testerUidList = ConfigStore.getInstance(c).getStringList(configVarName);

                    if (testerUidList != null) {
                        // Each listed entry is compared with the certificate's hashCode, which
                        // java.security.cert.Certificate computes from the encoded form; null
                        // entries are skipped and any match sets RELEASE.
                        for (String str : testerUidList) {
                            if (str==null) {
                                continue;
                            }
                            // Entries are hex; parsing as long and casting to int keeps the low 32
                            // bits, so negative hash codes can be listed. Example: "1a2b3c4d"
                            // becomes 439041101 and "ffffffff" becomes -1. A non-hex entry throws
                            // NumberFormatException, which this method does not catch.
                            long useridLong = Long.parseLong(str,16);
                            Integer userid = Integer.valueOf((int)useridLong);
                            Integer certdigest = new Integer(x509.hashCode());
                            if(userid.equals(certdigest)) {
                                if (apiStatus != VpnApiStatus.RELEASE) {
                                    apiStatus = VpnApiStatus.RELEASE;
                                    if (DebugConfig.loggingEnabled) {
                                        Log.i("SafeMove", "VpnApiReceiver found matching user");
                                    }
                                }
                            }
                        }
                    }

                    if (apiStatus != VpnApiStatus.RELEASE) {
                        // Without a listed match, allowed_vpnapi_bypass set to true grants RELEASE
                        // to any package that has at least one signature, skipping the
                        // release-signature comparison.
                        boolean bypassVpnApi = ConfigStore.getInstance(c).getBoolean("allowed_vpnapi_bypass");

                        if (bypassVpnApi) {
                            if (DebugConfig.loggingEnabled) {
                                Log.i("SafeMove", "VpnApiReceiver did not found matching user, allowed_vpnapi_bypass overrule:" + apiStatus);
                            }
                        } else {
                            // Otherwise the certificate's raw signature bytes are hex-encoded with
                            // %02x, which Formatter applies to a byte as an unsigned value, so -1
                            // becomes "ff"; the string must equal releaseSignatureHex exactly.
                            byte[] rawSignature = x509.getSignature();
                            StringBuffer hex = new StringBuffer();
                            for (int i = 0; i < rawSignature.length; ++i) {
                                hex.append(String.format("%02x", rawSignature[i]));
                            }

                            if (DebugConfig.loggingEnabled) {
                                Log.i("SafeMove", "signature[" + hex + "]");
                            }
                            if (!hex.toString().equals(releaseSignatureHex)) {
                                // A mismatch returns BAD_SIGNATURE at once.
                                return apiStatus;
                            }
                            if (DebugConfig.loggingEnabled) {
                                Log.i("SafeMove", "SafeMove signature match");
                            }
                        }
                        // Reached through the bypass flag or an exact release-signature match.
                        apiStatus = VpnApiStatus.RELEASE;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                if (DebugConfig.loggingEnabled) {
                    Log.w("SafeMove", "Exception tossed trying to get application signature");
                }
                apiStatus = VpnApiStatus.UNKNOWN;
            }
        }
        return apiStatus;
    }

    /**
     * Creates, on Android O and later, the two notification channels the app posts to, but only
     * those not yet registered: the generic channel at low importance and the admin-message
     * channel at default importance with vibration. Each uses the same string resource as name and
     * description. The generic channel id must match the id passed by buildForegroundNotification
     * and showPolicyNotification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannels(Service service) {
        // In Android Oreo and above, we need to create or verify the existence of the notification channels
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("safemovegeneric");
        NotificationChannel adminMessageNotificationChannel = notificationManager.getNotificationChannel("safemove_admin_messages");

        if (notificationChannel == null) {
            CharSequence channelName = service.getString(R.string.app_title);
            String description = service.getString(R.string.app_title);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("safemovegeneric", channelName, importance);
            channel.setDescription(description);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        if (adminMessageNotificationChannel == null) {
            CharSequence channelName = service.getString(R.string.admin_message_notification_channel_title);
            String description = service.getString(R.string.admin_message_notification_channel_title);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("safemove_admin_messages", channelName, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Sets an RTC_WAKEUP alarm, so timestamp is wall-clock milliseconds, using the AllowWhileIdle
     * variants so it can fire while the device idles. On Android 12 and later the exact call is
     * used only when canScheduleExactAlarms is true or the app is exempt from battery
     * optimizations; otherwise setAndAllowWhileIdle is used and delivery can come later than
     * timestamp. Before 12 the alarm is always exact.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public static void scheduleExactAlarm(Context context, long timestamp, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 onwards, the exact alarm permission is checked before scheduling an exact alarm
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (alarmManager.canScheduleExactAlarms() || powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Scheduled an exact alarm on Android 12+");
                }
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "Scheduled an inexact alarm on Android 12+");
                }
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "Scheduled an exact alarm on pre-Android 12");
            }
        }
    }

    /**
     * Schedules action to be delivered to UpdaterService after a delay in seconds. A positive
     * intervalInitially replaces interval: interval 3600 with intervalInitially 30 fires in 30
     * seconds, while intervalInitially 0 keeps 3600. The PendingIntent uses request code 0 with
     * FLAG_CANCEL_CURRENT, so scheduling the same action again replaces the earlier one; different
     * actions do not collide because the action takes part in intent matching.
     */
    public static void scheduleAction(Context context, String action, int interval, int intervalInitially) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ScheduleAction " + action + " in " + interval + " seconds");
        }
        if (intervalInitially > 0) {
            interval = intervalInitially;

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "ScheduleAction using initial delay: " + interval);
            }
        }
        Intent intent = new Intent(context, UpdaterService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Calendar.getInstance starts at the current wall-clock time, which matches the RTC_WAKEUP
        // clock used by scheduleExactAlarm.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, interval);
        SafeMoveUtils.scheduleExactAlarm(context, cal.getTimeInMillis(), pendingIntent);
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ScheduleAction scheduled action in " + interval + "s");
        }
    }

    /**
     * Copies a text asset to outFilePath only when that file does not exist yet, so an existing
     * file is never overwritten. The copy goes line by line with the platform default charset,
     * writing each line followed by "\n", which turns CRLF endings into LF and ends the file with
     * a newline even when the asset did not. Errors are logged, not thrown.
     */
    public static void copyAssetToFile(Context context, String assetPath, java.io.File outFilePath) {
        AssetManager assetManager = context.getAssets();
        java.io.FileOutputStream assetOutputStream = null;
        java.io.BufferedReader assetInputReader = null;
        java.io.OutputStreamWriter assetOutput = null;
        java.io.InputStream assetInputStream = null;
        java.io.File outFile;

        outFile = outFilePath;
        if (!outFile.exists()) { // only copy it if the file does not yet exist in the internal storage

            try {
                assetInputStream = assetManager.open(assetPath);
                assetInputReader = new BufferedReader(new InputStreamReader(assetInputStream));
                assetOutputStream = new FileOutputStream(outFile);
                assetOutput = new OutputStreamWriter(assetOutputStream);

                String line;
                while ((line = assetInputReader.readLine()) != null) {
                    assetOutput.write(line);
                    assetOutput.write("\n");
                }
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Asset file " + assetPath + " cannot be opened or parsed. " + e.getMessage());
                }
            } finally {
                // The writer is closed before its underlying stream so its buffered characters are
                // flushed into the file; closing assetOutputStream afterwards is a quiet no-op
                // once the writer has closed it. closeQuietly accepts the nulls left by an earlier
                // failure.
                IOUtils.closeQuietly(assetInputStream);
                IOUtils.closeQuietly(assetOutput);
                IOUtils.closeQuietly(assetOutputStream);
            }
        }
    }

    /**
     * Applies the parts of the configuration that follow the user's logging and location choices:
     * the data-collection reminder notification.
     */
    public static void applyConfig(Context context, ConfigStore configStore) {
        updateDataCollectionNotification(context, configStore);
    }

    /**
     * Posts or cancels the data-collection reminder. The config decides whether the user controls
     * logging and location; the preferences hold the user's choices, which default to allowed. The
     * reminder shows only when data_collection_reminder is on and at least one user-controlled
     * feature is denied; every other case cancels notification id 1008. Example: reminder on, user
     * controls logging only, logging_allowed false gives the reminder; with logging_allowed true
     * it is cancelled even if location_allowed is false, since location is not user-controlled.
     */
    public static void updateDataCollectionNotification(Context context, ConfigStore configStore) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean userControlsLoggingFromConfig = configStore.getBoolean("user_controls_logging", false);
        boolean userControlsLocationFromConfig = configStore.getBoolean("user_controls_location", false);
        boolean userControlsLoggingFromPrefs = preferences.getBoolean("logging_allowed", true);
        boolean userControlsLocationFromPrefs = preferences.getBoolean("location_allowed", true);
        boolean reminderNotificationEnabled = configStore.getBoolean("data_collection_reminder", false);

        //If the reminder is enabled and the user controls at least one feature, we need to do additional checks
        if (reminderNotificationEnabled) {
            if (userControlsLoggingFromConfig && userControlsLocationFromConfig) {
                //If the user controls both features and at least one is denied, we alert the user
                if (!userControlsLoggingFromPrefs || !userControlsLocationFromPrefs) {
                    // Constructing DataCollectionNotification is the whole action here; the
                    // instance is not kept.
                    DataCollectionNotification notification = new DataCollectionNotification(context);
                } else {
                    notificationManager.cancel(1008);
                }
            } else if (userControlsLoggingFromConfig || userControlsLocationFromConfig) {
                //If the user controls only one feature and it is disabled, we alert the user
                if ((userControlsLoggingFromConfig && !userControlsLoggingFromPrefs)
                        || (userControlsLocationFromConfig && !userControlsLocationFromPrefs)) {
                    DataCollectionNotification notification = new DataCollectionNotification(context);
                } else {
                    notificationManager.cancel(1008);
                }
            } else {
                notificationManager.cancel(1008);
            }
        } else {
            notificationManager.cancel(1008);
        }
    }

    /**
     * Deletes the directory's direct children and then the directory. Deletion is not recursive: a
     * child directory with contents fails to delete, which is logged, and the final delete of the
     * directory then fails too; that result is not checked. A missing directory goes straight to
     * the final delete.
     */
    public static void clearDir(File _fileHandle) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ImportSafeMoveConfig clearDir:" + _fileHandle);
        }
        if (_fileHandle.exists()) {
            File[] files = _fileHandle.listFiles();
            if (files!=null) {
                for (File child : files) {
                    if (!child.delete() && DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "ImportSafeMoveConfig clearDir failed");
                    }
                }
            }
        }
        _fileHandle.delete();
    }

    /**
     * True when files/conf/keys exists and lists at least one entry, files and subdirectories
     * alike. listFiles returns null for a missing directory, giving false. java.io.File collapses
     * the doubled separator in the path.
     */
    public static boolean hasCertificates(Context context) {
        boolean result = false;

        File f = new File(context.getFilesDir() + "/conf//keys");
        if (f.listFiles() != null) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "certificates found " + f.listFiles().length);
            }
            result = (f.listFiles().length > 0);
        }

        return result;
    }

    /**
     * Compares the first signing certificate of the package net.fenrirel.android.cip with that of
     * the package the uid maps to, using X509Certificate.equals, which compares encoded forms.
     * Only the first signature of each package is used. A uid name that getPackageInfo does not
     * know makes getSignatures throw NameNotFoundException, which is logged and gives false.
     */
    public static boolean uidHasSameCertificate(Context context, int uid) {
        boolean result = false;
        String uidName;
        try {
            Signature[] sig_safemove = getSignatures(context,"net.fenrirel.android.cip");
            uidName = context.getPackageManager().getNameForUid(uid);
            Signature[] sig_uid = getSignatures(context, uidName);
            if (sig_safemove != null && sig_safemove.length > 0 && sig_uid != null && sig_uid.length > 0) {
                X509Certificate x509_sm = SafeMoveUtils.signatureToX509(sig_safemove[0]);
                X509Certificate x509_uid = SafeMoveUtils.signatureToX509(sig_uid[0]);

                return x509_sm.equals(x509_uid);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SafeMove","uidHasSameCertificate:" + e.getMessage());
        }

        return result;
    }

    /**
     * Replaces each {uid:<package>} token in the file with that package's numeric uid and rewrites
     * the file when at least one token was resolved. Example: "--uid-owner {uid:com.example.app}"
     * with that app at uid 10123 becomes "--uid-owner 10123". Tokens naming packages that are not
     * installed stay in place. Returns true whenever the file could be read, whether or not
     * anything was replaced or the rewrite succeeded.
     */
    public static boolean resolveUidPlaceholders(Context context, File configFile) {
        boolean bResult = false;
        String fileContent = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(configFile);
            fileContent = readStream(fis);
            bResult = true;
        } catch (FileNotFoundException e) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "IpTables file not found:" + configFile.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
        }

        if (bResult && fileContent != null) {
            Map<String, String> replacements = new HashMap<>();
            int index = fileContent.indexOf("{uid:");
            String buffer;

            buffer = fileContent;
            while (index >= 0) {
                // String type add if more params needed
                final String STR_UID_PATTERN = "{uid:";

                // Cutting buffer just past each "{uid:" makes the next indexOf find the following
                // token; the package name is everything up to the next '}', or to the end of the
                // text when none follows.
                buffer = buffer.substring(index + STR_UID_PATTERN.length());
                StringBuilder storeMacro = new StringBuilder();
                for (int i = 0; i < buffer.length(); i++) {
                    char nextChar = buffer.charAt(i);

                    if (nextChar=='}') {
                        break;
                    }
                    storeMacro.append(nextChar);
                }
                String replacementUid = getUidForPackage(context, storeMacro.toString());
                // getUidForPackage returns "" for an unknown package, so only resolved names enter
                // the map; the map also collapses repeated tokens for one package into a single
                // replacement.
                if (replacementUid.length() > 0) {
                    replacements.put(storeMacro.toString(), replacementUid);
                }
                index = buffer.indexOf(STR_UID_PATTERN);
            }

            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // Every occurrence of a package's token is replaced in one pass; the replacement
                // is only decimal digits, so it needs no escaping.
                fileContent = fileContent.replaceAll("\\{uid:" + entry.getKey() + "\\}", entry.getValue());
            }

            if (replacements.size() > 0) {
                FileOutputStream fos = null;
                // The file is deleted and recreated, then written with the platform default
                // charset; a failure here is only printed and does not change the returned value.
                configFile.delete();
                try {

                    configFile.createNewFile();
                    fos = new FileOutputStream(configFile);
                    fos.write(fileContent.getBytes());
                    fos.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        }

        return bResult;
    }

    /**
     * Sends the file as a multipart/form-data POST over HTTPS: a text field "key" carrying
     * apiEndPoint, then a "file" part with the raw bytes, then the closing boundary. Returns true
     * only when the response body starts with "ok". No active or connecting network, an empty URL,
     * a missing file or any I/O failure returns false. idURL must be an https URL, because the
     * connection is cast to HttpsURLConnection and a ClassCastException is not caught.
     */
    public static boolean uploadFile(Context context, File file, String idURL, String apiEndPoint) {
        boolean bUploaded = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return bUploaded;
        }
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "trying to send file '" + file.getName() + "', content length " + file.length());
        }
        if (idURL==null || idURL.length()==0) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Sending " + file.getName() + " failed: URL not set!");
            }
            return bUploaded;
        }

        if (file != null && file.exists()) {

            HttpsURLConnection conn = null;

            // 10 seconds bounds both the connect and each read.
            int TIMEOUT = 10000;

            try {
                URL url = new URL(idURL);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return bUploaded;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return bUploaded;
            } catch (IOException e) {
                e.printStackTrace();
                return bUploaded;
            }

            if (conn == null) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Failed to create HttpURLConnection!");
                }
                return bUploaded;
            }

            conn.setUseCaches(false);
            conn.setDoOutput(true);

            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e1) {

                e1.printStackTrace();
                return bUploaded;
            }
            conn.setRequestProperty("User-Agent", "SafeMove-Android");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Expect", "100-continue");
            // The boundary parameter is the boundary field's text without its trailing CRLF,
            // matching how buildMultipartField and closingBoundary delimit the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------035b7d949156");
            byte data[];
            DataOutputStream writeStream = null;

            try {
                writeStream = new DataOutputStream(conn.getOutputStream());

            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }

            try {
                // The "key" field is written before the file part.
                writeStream.writeBytes(buildMultipartField("key", apiEndPoint));
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }

            try {

                writeStream.writeBytes("--" + boundary);
                writeStream.writeBytes(filePartHeader);
                // The whole file is read into memory before being written to the connection.
                data = FileUtils.readFileToByteArray(file);
                writeStream.write(data);
                writeStream.writeBytes(crlf);
                writeStream.writeBytes(closingBoundary + crlf);
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }

            try {
                writeStream.flush();
                writeStream.close();
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }

            InputStream responseStream = null;
            int responseCode = -1;
            try {
                // HttpURLConnection.getInputStream throws IOException for status codes of 400 and
                // above, so error responses end here with false before any body is read.
                responseStream = new BufferedInputStream(conn.getInputStream());
                responseCode = conn.getResponseCode();
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            try {
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }

            try {
                responseStreamReader.close();
            } catch (IOException e1) {

                e1.printStackTrace();
                return bUploaded;
            }


            String response = stringBuilder.toString();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "httpost response:  " + responseCode + " " + stringBuilder.toString());
            }

            // Only a body whose first two characters are exactly "ok" counts: "ok\n" and "okay"
            // pass, "OK" and "o" do not. The length check alone already excludes an empty body.
            if (!response.isEmpty() && response.length() >= 2) {
                bUploaded = response.substring(0, 2).equals("ok");
            }

            /** Close the all stream */

            try {
                responseStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            /** Close the Http Connection */

            conn.disconnect();
        } else {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Sending to" + idURL + " failed: file not set!");
            }
        }

        return bUploaded;
    }

    /* Returns true if any user of the device is other than primary. If no other user exists or all other users have been deleted, then return false.*/
    public static boolean userAlreadyExists(Context context, String dedicatedUserName) {
        // The check counts the profiles that UserManager.getUserProfiles returns for the calling
        // user, such as a managed profile, and reports true when there is more than one;
        // dedicatedUserName appears only in the log message. A null list or any exception gives
        // false.
        try {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            List<UserHandle> users = um.getUserProfiles();
            if (users == null) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "No users found at all? Should not happen...");
                }
                return false;
            }
            if (users.size() > 1) {
                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "User exists: " + dedicatedUserName);
                }
                return true;
            }
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.checkIfUserAlreadyExists(): ", e);
            }
        }
        return false;
    }

    /**
     * Gzips the file into a sibling named by appending ".gz" to its absolute path, replacing any
     * existing file there, and returns that File; a missing source or an I/O error returns null.
     * The gzip trailer is written when the stream is closed in finally.
     */
    public static File gzipFile(File source) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "Utils gzipFile: " + source.getName());
        }
        FileInputStream fileInputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        File result = null;

        try {
            fileInputStream = new FileInputStream(source);
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(source.getAbsoluteFile()+".gz"));
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fileInputStream.read(buffer)) != -1) {
                gzipOutputStream.write(buffer, 0, len);
            }
            result = new File(source.getAbsoluteFile()+".gz");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Finds the interface named wlan0, ignoring case, and formats its hardware address as
     * uppercase colon-separated pairs; %02X treats each byte as unsigned, so (byte)0xAB becomes
     * "AB". Returns null when no such interface exists, it has no hardware address, or enumeration
     * throws.
     */
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Removes the trailing colon left by the loop; an empty address array leaves an
                // empty string.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Log.e("SafeMove","Could not acquire the device Wi-Fi MAC address: ", ex);
        }
        return null;
    }

    // Returns the KeyChain key alias from the SharedPreferences or from a file
    public static String getKeyChainAlias(Context context, String defaultKeyChainAlias) {
        // Looks the alias up in three places in order: the keychain_alias preference, the file
        // keyChainAlias in the files directory, and the vpnkeystoragealias config entry. The
        // preference lookup falls back to the caller's default, so when the preference is absent
        // and that default is non-empty, the default is returned without consulting the file or
        // the config.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String keyChainAlias = prefs.getString("keychain_alias", defaultKeyChainAlias);

        // Check if the KeyChain alias is empty/failed/missing from the SharedPreferences
        if ("keychain_alias_empty_error".equals(keyChainAlias) || "keychain_alias_signing_error".equals(keyChainAlias)) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Proper KeyChain alias not found (" + keyChainAlias + " found instead) from the SharedPreferences, and there has been an error, so the KeyChain key access must be asked again...");
            }
            // The two error markers are returned as the caller's default directly, skipping the
            // file and config lookups.
            return defaultKeyChainAlias;
        } else if (keyChainAlias == null || "".equals(keyChainAlias)) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Proper KeyChain alias not found (" + keyChainAlias + " found instead) from the SharedPreferences, checking from the file...");
            }
            keyChainAlias = readFileContent(context.getFilesDir() + "/keyChainAlias");
        }

        // Check if the KeyChain alias is empty/failed/missing from the file
        if (keyChainAlias == null || "".equals(keyChainAlias)) {
            // First make one last check from the MDM config.xml whether it contains the KeyChain alias
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "KeyChain alias not found from the file, checking from the MDM config.xml...");
            }
            // The config lookup falls back to the caller's default as well, so a missing entry
            // ends with defaultKeyChainAlias.
            keyChainAlias = ConfigStore.getInstance(context).getString("vpnkeystoragealias", defaultKeyChainAlias);
        }

        return keyChainAlias;
    }

    /**
     * Returns the file's whole content as text in the platform default charset, or null when the
     * file does not exist or reading fails; an empty file gives an empty string.
     */
    public static String readFileContent(String filePath) {
        String fileContent = null;
        FileInputStream fis = null;

        try {
            File certFile = new File(filePath);

            if (!certFile.exists()) return null;

            fis = new FileInputStream(certFile);
            fileContent = readStream(fis);
            fis.close();
        } catch (IOException e) {
            fileContent = null;
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.readFileContent(): ", e);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Exception at Utils.readFileContent(): ", e);
                    }
                }
            }
        }

        return fileContent;
    }

    /**
     * Converts the legacy certificate with toJavaX509Certificate and reads its subject through the
     * Bouncy Castle JcaX509CertificateHolder, returning the X500Name text. A null certificate
     * returns an empty string, and any failure, including a conversion that yields null, is logged
     * and also gives an empty string.
     */
    public static String getSubjectName(javax.security.cert.X509Certificate serverCertificate) {
        String result = "";

        if (serverCertificate == null) return result;

        try {
            result = new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(toJavaX509Certificate(serverCertificate)).getSubject().toString();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.getSubjectFromPublicKey(): ", e);
            }
        }

        return result;
    }

    /**
     * Same byte handling as toHexWithColons but lowercase and without separators: {10, -1, 5}
     * gives "0aff05", and an empty array gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        int bytesLength = bytes.length;
        StringBuilder hex = new StringBuilder(2 * bytesLength);
        for (int i = 0; i < bytesLength; i++) {
            String digit = Integer.toHexString(bytes[i]);
            int digitLength = digit.length();
            if (digitLength == 1) {
                digit = "0" + digit;
            }
            if (digitLength > 2) {
                digit = digit.substring(digitLength - 2, digitLength);
            }
            hex.append(digit.toLowerCase(Locale.ENGLISH));
        }
        return hex.toString();
    }

    /**
     * On Android O and later, creates the notification channels and then promotes the service with
     * its ongoing notification; the order matters because the notification is built for the
     * generic channel, which has to exist when startForeground runs. Earlier versions do nothing
     * here, so the service is not promoted.
     */
    public static void startForegroundSafely(Service t) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannels(t);
            buildForegroundNotification(t);
        }
    }

    /**
     * Offers two schemes: instance encrypt and decrypt with a fixed key and IV in AES/CBC without
     * padding, exchanging lowercase hex strings, and the static decryptStatic using AES/CTR with a
     * caller-supplied hex key and IV. Instance methods are synchronized because each instance
     * reuses one Cipher per direction. getInstance returns the one shared instance built during
     * class initialization.
     */
    public static class Crypt {
        private final String ivHex = "ca65297d45964386";
        private final String keyHex = "b04f8bff42a44922e08029fa1298aab1";
        /**
         * The key and IV bytes are the characters of these strings taken through getBytes, not
         * their hex decoding: 16 characters give the 16-byte IV and 32 characters a 32-byte key,
         * so AES runs with a 256-bit key.
         */
        private final IvParameterSpec ivSpec = new IvParameterSpec(ivHex.getBytes());
        private final SecretKeySpec keySpec = new SecretKeySpec(keyHex.getBytes(),"AES");
        /**
         * Both stay null if initialization fails; encrypt and decrypt then fail inside their try
         * blocks, so encrypt returns "" and decrypt returns its input unchanged.
         */
        private Cipher encryptCipher = null;
        private Cipher decryptCipher = null;

        private static final Crypt INSTANCE = new Crypt();

        public Crypt() {
            try {
                // After doFinal a Cipher returns to its initialized state, so every encrypt or
                // decrypt call starts from the same IV and equal inputs give equal outputs.
                this.encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

                this.decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            } catch (NoSuchAlgorithmException e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Crypt: " + e.getMessage());
                }
            } catch (NoSuchPaddingException e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Crypt: " + e.getMessage());
                }
            }catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Crypt: " + e.getMessage());
                }
            }
        }

        /**
         * Each byte becomes two lowercase hex digits, padding values below 0x10 with a leading
         * zero: {0x0A, (byte)0xFF} gives "0aff". A null array gives null.
         */
        private String toHex(byte[] ciphertext) {
            if (ciphertext == null) {
                return null;
            }
            String result = "";
            for (int i = 0; i < ciphertext.length; i++) {
                result += ((ciphertext[i] & 0xff) < 0x10 ? "0" + Integer.toHexString((ciphertext[i] & 0xFF)):Integer.toHexString((ciphertext[i] & 0xFF)));
            }
            return result;
        }

        /**
         * Decrypts with AES in CTR mode, using pkey as a hex-encoded key and salt as the IV, which
         * must be 16 bytes. The key's hex length fixes the AES size: 32, 48 or 64 digits give 128,
         * 192 or 256 bits. Output bytes are decoded with the platform default charset. Null or
         * empty ciphertext, or any failure in key parsing or cipher setup, returns null.
         */
        public static synchronized String decryptStatic(byte[] ciphertext, byte[] salt, String pkey) {
            String cleartext = null;
            IvParameterSpec ivSpec;
            SecretKeySpec keySpec;
            Cipher decryptCipher;
            try {
                byte keyBytes[] = hexToBytes(pkey);
                ivSpec = new IvParameterSpec(salt);
                keySpec = new SecretKeySpec(keyBytes,"AES");
                decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
                decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                if (decryptCipher != null && ciphertext != null && ciphertext.length != 0) {
                    byte[] bclear = decryptCipher.doFinal(ciphertext);
                    cleartext = new String(bclear);
                }
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Exception in Utils.Crypt.decrypt(): ", e);
                }
            }
            return cleartext;
        }

        public static Crypt getInstance() {
            return INSTANCE;
        }

        /**
         * Decodes hex two characters at a time; an odd final character is ignored, so "abc" gives
         * {0xab}, and the cast wraps values above 127, so "ff" gives -1. Null or fewer than two
         * characters give null; a non-hex pair throws NumberFormatException, which the calling
         * methods catch.
         */
        private static byte[] hexToBytes(String charHex) {
            byte[] byteArray = null;

            if (charHex == null) {
                return null;
            }

            int len = charHex.length();
            if (len < 2) {
                return null;
            }

            byteArray = new byte[len / 2];
            // traverse the char array 2 by 2
            for (int i = 0; i < len / 2; i++) {
                String b1 = charHex.substring(i*2, i*2+2);
                byteArray[i] = (byte) Integer.parseInt(b1, 16);
            }
            return byteArray;
        }

        /**
         * Appends spaces until the character count is a multiple of 16, the AES block size: 20
         * characters get 12 spaces to reach 32, and 16 characters stay as they are. decrypt does
         * not strip these spaces, so they come back with the decrypted text.
         */
        private static String padToBlockSize(String cleartext) {
            int remainder = cleartext.length() % 16;
            int padding = 16 - remainder;

            if (remainder > 0) {
                for (int i = 0; i < padding; i++) {
                    cleartext+=" ";
                }
            }
            return cleartext;
        }

        /**
         * Hex-decodes and decrypts; null or empty input comes back unchanged, and on any failure,
         * such as a non-hex string or a length that is not a whole number of blocks, the input is
         * also returned unchanged rather than null.
         */
        public synchronized String decrypt(String ciphertext) {
            if (INSTANCE == null || ciphertext == null || ciphertext.length() == 0) return ciphertext;
            try {
                byte[] bclear = decryptCipher.doFinal(hexToBytes(ciphertext));
                ciphertext =  new String(bclear);
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "decrypt: " + e.getMessage());
                }
            }
            return ciphertext;
        }

        /**
         * Pads, encrypts and hex-encodes, so the output is twice the padded length: 20 ASCII
         * characters pad to 32 bytes and yield 64 hex characters. Null or empty input, or any
         * failure, gives an empty string.
         */
        public synchronized String encrypt(String cleartext) {
            String ciphertext = "";
            if (INSTANCE == null || cleartext == null || cleartext.length() == 0) return ciphertext;
            try {
                byte[] bciphered = encryptCipher.doFinal(padToBlockSize(cleartext).getBytes());
                ciphertext = this.toHex(bciphered);
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "encrypt: " + e.getMessage());
                }
            }
            return ciphertext;
        }
    }

    /**
     * Reads signing signatures with GET_SIGNATURES; an unknown package throws
     * NameNotFoundException to the caller.
     */
    public static Signature[] getSignatures (Context context, String pkgName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Scans installed applications for an exact package-name match and returns its uid as decimal
     * text, or an empty string when none matches.
     */
    private static String getUidForPackage(Context context, String packageName) {
        List<ApplicationInfo> packages;

        PackageManager pm;
        String uid = "";

        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                uid = String.valueOf(packageInfo.uid);
                break;
            }
        }
        return uid;
    }

    /**
     * Passing true also removes the foreground notification. Like startForegroundSafely, it acts
     * only on Android O and later.
     */
    public static void stopForegroundSafely(Service t) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            t.stopForeground(true);
        }
    }

    /**
     * Keep-awake is on when either the managed config or the user preference enables it; neither
     * source can switch off the other.
     */
    public static boolean shouldKeepAwake(Context context) {
        boolean keepAwakeenabledFromMDMConfig = ConfigStore.getInstance(context).getBoolean("keep_awake");
        boolean keepAwakeenabledFromPrefs = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keep_awake", false);
        return keepAwakeenabledFromMDMConfig || keepAwakeenabledFromPrefs;
    }

    /**
     * Copies srcFile to dstFile byte for byte, creating or overwriting the destination, and
     * returns true only when the whole copy and both closes in the try succeed. A missing source
     * or any I/O error is logged and returns false; the finally block closes whatever was opened.
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        InputStream in = null;
        OutputStream out = null;

        try {
            File inFile = new File(srcFile);
            in = new FileInputStream(inFile);
            out = new FileOutputStream(new File(dstFile));
            int read = 0;
            byte[] buffer = new byte[1024 * 4];

            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "IOException at Utils.copyFile(): ", e);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Exception at Utils.copyFile(): ", e);
                }
            }
        }
        return false;
    }

    public static int getAndroidUserId() {
        // Android uids are userId × 100000 + appId, so integer division recovers the user: uid
        // 1010123 gives user 10, and uid 10123 gives 0.
        return android.os.Process.myUid() / 100000;
    }

    /**
     * Writes a ZIP archive, not gzip, to the path formed by appending ".gz" to the source path;
     * gzipFile uses the same path, so calling both on one source overwrites the first result. A
     * directory contributes each regular file it directly contains as a flat entry and
     * subdirectories are skipped; a single file becomes the only entry. Returns the archive File,
     * or null on an I/O error.
     */
    public static File zipFile(File source) {
        int BUFFER = 1024 * 4;
        FileOutputStream destination = null;
        ZipOutputStream output = null;

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "Utils zipFile: " + source.getName());
        }

        try {
            File toZip = source;

            destination = new FileOutputStream(source.getAbsoluteFile()+".gz");
            output = new ZipOutputStream(new BufferedOutputStream(destination));
            byte[] data = new byte[BUFFER];
            BufferedInputStream input;

            toZip = source;
            // For a directory, listFiles supplies the children; otherwise the source is wrapped in
            // a one-element array so both cases share the loop.
            for (File file : toZip.isDirectory() ? toZip.listFiles() : new File[]{toZip}) {
                if (!file.isFile()) continue;

                FileInputStream fileInput = new FileInputStream(file);
                input = new BufferedInputStream(fileInput, BUFFER);
                try {
                    output.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = input.read(data, 0, BUFFER)) != -1) {
                        output.write(data, 0, count);
                    }
                } finally {
                    // Each input is closed in its own finally, so a failed read does not leave
                    // that file open while the outer catch returns null.
                    input.close();
                }
            }
            output.close();
            destination.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(destination);
        }
        return new File(source.getAbsoluteFile()+".gz");
    }

    /**
     * Builds the ongoing notification, id 1001, on the generic channel and promotes the service
     * with it; its full-screen intent opens the SafeMove activity in a new task without being
     * shown full screen. The text depends on shouldKeepAwake, so it reflects the keep-awake
     * setting at the moment the service is promoted.
     */
    @TargetApi(android.os.Build.VERSION_CODES.O)
    private static void buildForegroundNotification(Service t) {

        Intent mainIntentLaunch = new Intent(t, SafeMove.class);
        mainIntentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(t, 0,
                mainIntentLaunch, PendingIntent.FLAG_IMMUTABLE);


        androidx.core.app.NotificationCompat.Builder noteBuilder = new androidx.core.app.NotificationCompat.Builder(t, "safemovegeneric");
        noteBuilder.setWhen(System.currentTimeMillis());
        noteBuilder.setColor(t.getColor(R.color.BittiumIceBlue));
        noteBuilder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        noteBuilder.setLargeIcon(BitmapFactory.decodeResource(t.getResources(),R.drawable.safemove_icon));
        noteBuilder.setFullScreenIntent(contentIntent, false);
        noteBuilder.setChannelId("safemovegeneric");
        noteBuilder.setContentText((CharSequence) (shouldKeepAwake(t.getApplicationContext())
                ? t.getString(R.string.app_foreground_service_notification_wakelock)
                : t.getString(R.string.app_foreground_service_notification)));

        t.startForeground(1001, noteBuilder.build());
    }

    /**
     * True when files/config.xml exists; startServiceSafely uses this to choose a foreground start
     * on Android O and later. Lowercasing with Locale.ENGLISH keeps the path independent of the
     * device locale.
     */
    public static boolean hasConfigXml(Context context) {
        String configFileName = "CONFIG.XML".toLowerCase(Locale.ENGLISH);
        File configFile = new File(context.getFilesDir() + "/" + configFileName);
        return configFile.exists();
    }

    /**
     * Replaces the file's content with fileContent encoded in the platform default charset,
     * deleting any existing file first. Returns true on success and false on an I/O error, which
     * is logged.
     */
    public static boolean writeFileContent(String filePath, String fileContent) {
        FileOutputStream fis = null;

        try {
            File certFile = new File(filePath);

            if (certFile.exists()) {
                certFile.delete();
            }

            fis = new FileOutputStream(certFile);
            fis.write(fileContent.getBytes());
            fis.close();

            return true;
        } catch (IOException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.writeFileContent(): ", e);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Exception at Utils.writeFileContent(): ", e);
                    }
                }
            }
        }
        return false;
    }


    /**
     * Gzips an array in memory at the highest compression level. The anonymous subclass's
     * initializer block sets the protected Deflater def before any data is written, which is why
     * the level is set there. Closing writes the gzip trailer before the bytes are taken; on
     * failure whatever reached the buffer is returned, possibly empty.
     */
    public static byte[] gzipBytes(byte[] _data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(baos) {{
                def.setLevel(Deflater.BEST_COMPRESSION);
            }};
            gzipOutputStream.write(_data);
            gzipOutputStream.flush();
            gzipOutputStream.close();
            return baos.toByteArray();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Could not gzip the given data: " + e);
            }
        } finally {
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (Exception e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Could not close gzipOutputStream: " + e);
                    }
                }
            }
        }
        return baos.toByteArray();
    }

    public static boolean isAlwaysOnVpnEnabled(Context context) {
        ConfigStore configStore = ConfigStore.getInstance(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // All three must hold: an API level above M, this app being device owner or profile owner,
        // and always_on_vpn present and true in the config.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && (dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName()))
                && configStore.hasKey("always_on_vpn") && configStore.getBoolean("always_on_vpn"));
    }

    /**
     * Unlike the check in uploadFile, a network that is only connecting counts as not connected
     * here.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns 0 when there is no active network or it is not roaming. While roaming, the first
     * three characters of the subscriber ID, held in mnc, are compared with the config value
     * mccHome: equal gives 1, different gives 2. Example: mccHome "123" and subscriber ID
     * "123450000000000" give 1. An unavailable subscriber ID leaves mnc empty, which gives 2
     * unless mccHome is empty too.
     */
    public static int getRoamingStatus(Context context) {
        int retRoaming = 0;
        ConnectivityManager conManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();

        if (activeNetwork!=null && activeNetwork.isRoaming()) {
            String mnc = "";
            String subscriberId = SafeMoveUtils.getSubscriberId(context);
            if (subscriberId!=null) {
                mnc = subscriberId.length()>=3 ? subscriberId.substring(0, 3) : "";
            }
            ConfigStore configStore = ConfigStore.getInstance(context);
            if (!configStore.getString("mccHome").contentEquals(mnc)) {
                retRoaming = 2;
            } else {
                retRoaming = 1;
            }
        }
        return retRoaming;
    }

    public static void showToast(final Context context, final String message) {

        // Posting to the main looper lets this be called from any thread; the toast appears after
        // the current main-thread work, possibly after this method returns.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }});
    }

    //This method checks from the stored WifiManager Restriction if the user can control WiFi
    public static int getRestrictionsFlag(Context context) {
        // Check managed config version
        JSONObject configJSON = ConfigStore.getInstance(context).getJson("setuserrestrictions");
        // Returns 1 when either restriction source forbids Wi-Fi changes: no_config_wifi equal to
        // 1 in the setuserrestrictions config, or a user restriction of 1 read by
        // WifiConfigurationParser from the Wi-Fi configuration file. A missing or non-integer
        // no_config_wifi counts as 0.
        int no_config_wifi = 0;
        int user_change_wifi = 0;
        JSONObject wifiManagerRestrictionsJSON;

        if (configJSON != null) {
            try {
                no_config_wifi = (!configJSON.isNull("no_config_wifi")) ? configJSON.getInt("no_config_wifi")
                        : 0;
            } catch (JSONException e) {
                no_config_wifi = 0;
            }
        }

        // Check WifiConfigurations.wifi version ConfigStore won't read it
        wifiManagerRestrictionsJSON = WifiConfigurationParser.readWifiConfigurationFile(context);
        if (wifiManagerRestrictionsJSON != null) {
            user_change_wifi = WifiConfigurationParser.getUserRestriction(wifiManagerRestrictionsJSON);
        }

        if (no_config_wifi == 1 || user_change_wifi == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    /* Attempts to retrieve the public IP and stores it in the SharedPreferences */
    public static void fetchPublicIp(Context context) {
        // Runs the request on a new HandlerThread, so the method returns at once and public_ip in
        // default SharedPreferences is updated later, and only after an HTTP 200 response. The TLS
        // context trusts the AndroidCAStore keystore, connect and read timeouts are 2 seconds
        // each, and response lines are joined without separators.
        HandlerThread handlerThread = new HandlerThread("Public IP getter");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        handler.post(
                new Runnable() {
                    public void run() {

                        HttpsURLConnection conn = null;
                        final String urlString = "https://ipinfo.io/ip";
                        StringBuilder publicIp = new StringBuilder();
                        InputStream chunk = null;
                        InputStreamReader contentReader = null;
                        BufferedReader plainText = null;

                        try {
                            KeyStore trustedCA = KeyStore.getInstance("AndroidCAStore");
                            trustedCA.load(null, null);
                            TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            trustManager.init(trustedCA);

                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, trustManager.getTrustManagers(), null);

                            conn = (HttpsURLConnection) new URL(urlString).openConnection();
                            conn.setConnectTimeout(2000);
                            conn.setDoInput(true);
                            conn.setReadTimeout(2000);
                            conn.setRequestMethod("GET");
                            conn.setSSLSocketFactory(sslContext.getSocketFactory());
                            conn.setUseCaches(false);
                            conn.connect();

                            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                                chunk = conn.getInputStream();

                                contentReader = new InputStreamReader(chunk);

                                plainText = new BufferedReader(contentReader);

                                String content;

                                while (null != (content = plainText.readLine())) {
                                    publicIp.append(content);
                                }
                                // Store the public IP in SharedPreferences
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("public_ip", publicIp.toString()).commit();
                            }
                        } catch (Exception e) {
                            Log.w("SafeMove", "Exception at Utils.getPublicIp(): ", e);
                        } finally {
                            try {
                                if (plainText != null) plainText.close();
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            } catch (Exception e) {
                                if (DebugConfig.loggingEnabled) {
                                    Log.e("SafeMove", "Exception when closing getPublicIp() related connections: ", e);
                                }
                            }
                            // quitSafely lets the looper finish its queue, which holds only this
                            // task, and ends the thread, so no thread is left running after each
                            // call whatever the outcome.
                            handlerThread.quitSafely();
                        }
                    }
                });
    }

    public static String getIpAddress(Context context) {

        String ipaddress = "";

        if (context == null) {
            return "";
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo=wm.getConnectionInfo();

        int ip = 0;
        if (wifiInfo!=null) {
            ip = wifiInfo.getIpAddress();
        }
        String linkAddr = Formatter.formatIpAddress(ip);

        ConnectivityManager conMan =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conMan.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                ipaddress = linkAddr;
            } else if (active.getType() == ConnectivityManager.TYPE_MOBILE ||
                    active.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                ipaddress = getLocalIpAddress(linkAddr);
            }
        }
        return ipaddress;
    }

    /**
     * True when the current ngn element file named by ConfigManager exists in the files directory
     * or files/ngn.toml exists; both are checked and either suffices.
     */
    public static boolean hasNgnConfig(Context context) {
        String configFileName = "ngn.toml";
        boolean result = false;

        String currentNgnCfgFileName = ConfigManager.getInstance(context).getCurrentElementFile("ngn");

        if (!currentNgnCfgFileName.isEmpty()) {
            File currentNgnCfgFile = new File(context.getFilesDir() + "/" + currentNgnCfgFileName);

            if (currentNgnCfgFile.exists()) {
                result = true;
            }
        }

        File configFile = new File(context.getFilesDir() + "/" + configFileName.toLowerCase(Locale.ENGLISH));

        if (configFile.exists()) {
            result = true;
        }
        return result;
    }

    /**
     * Checks, returning at the first hit: files/ngn.toml, the current ngn element file in the
     * files directory, the current drd.pol element file under files/conf, and
     * files/conf/policy.xml. The ngn files are looked up directly in the files directory, while
     * the policy files are looked up in conf.
     */
    public static boolean hasAnyConfigFile(Context context) {
        String configFileName = "ngn.toml";

        File configFile = new File(context.getFilesDir() + "/" + configFileName.toLowerCase(Locale.ENGLISH));

        if (configFile.exists() == true) {
            return true;
        }

        String currentNgnCfgFileName  = ConfigManager.getInstance(context).getCurrentElementFile("ngn");

        if (currentNgnCfgFileName.isEmpty() == false) {
            File currentNgnCfgFile = new File(context.getFilesDir() + "/" + currentNgnCfgFileName);

            if (currentNgnCfgFile.exists()) {
                return true;
            }
        }

        String currentPolicyFileName = ConfigManager.getInstance(context).getCurrentElementFile("drd.pol");

        if (currentPolicyFileName.isEmpty() == false) {
            File currentPolicyFile = new File(context.getFilesDir() + "/conf/" + currentPolicyFileName);

            if (currentPolicyFile.exists()) {
                return true;
            }
        }

        configFile = new File(context.getFilesDir() + "/conf/" + "POLICY.XML".toLowerCase(Locale.ENGLISH));

        if (configFile.exists() == true) {
            return true;
        }

        return false;
    }

	/**
	 * Looks at the current drd.pol element file under files/conf when ConfigManager names one,
	 * else files/conf/policy.xml. True only when that file contains the software externalkey
	 * init-info marker and the vpnkeystorage config entry equals the empty string; any other
	 * value, null included, forces false. A missing or unreadable file also gives false.
	 */
	public static boolean hasPolicyFile(Context context) {
        String configFileName = "POLICY.XML";
        String currentPolFileName;
        File configFile = new File(context.getFilesDir() + "/conf/" + configFileName.toLowerCase(Locale.ENGLISH));
        boolean result = false;

        currentPolFileName = ConfigManager.getInstance(context).getCurrentElementFile("drd.pol");

        if (currentPolFileName.isEmpty() == false) {
            configFile = new File(context.getFilesDir() + "/conf/" + currentPolFileName);
        }

        if (configFile.exists()) {
            String fileContents = "";
			
            try {
                FileInputStream fis = new FileInputStream(configFile);
                try {
                    fileContents = readStream(fis);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();            
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = fileContents.contains("externalkey type=\"software\" init-info=\"key_files");

            if ("".equals(ConfigStore.getInstance(context).getString("vpnkeystorage")) == false) {
                result = false;
            }
	    }

        return result;
	}
	
    /**
     * Deletes files/conf/policy.xml, files/conf/policy-original.xml and each entry directly inside
     * files/conf/keys, logging each result, then removes the SafeMoveVPN alias from the Android
     * KeyStore. The keys directory itself is kept, and a non-empty subdirectory inside it fails to
     * delete. KeyStore errors are printed and not rethrown.
     */
    public static void clearPolicyAndKeys(Context context) {
        File keyDir;
        Boolean deletedStatus;

        deletedStatus = new File(context.getFilesDir() + "/conf/" + "POLICY.XML".toLowerCase(Locale.ENGLISH)).delete();

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "policy file deleted: " + deletedStatus);
        }

        deletedStatus = new File(context.getFilesDir() + "/conf/policy-original.xml").delete();

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "original policy file deleted: " + deletedStatus);
        }

        keyDir = new File(context.getFilesDir() + "/conf/keys");
        File[] keyFiles = keyDir.listFiles();
        for (File nextFile : keyFiles != null ? keyFiles : new File[0]) {
            deletedStatus = nextFile.delete();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "key file deleted [" + nextFile.getName() + "]: " + deletedStatus);
            }
        }

        // Delete the VPN keys from Android KeyStore
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The loop repeats deleteEntry while the alias is still reported, so it ends only once
            // containsAlias is false.
            while(keyStore.containsAlias("SafeMoveVPN")) {
                keyStore.deleteEntry("SafeMoveVPN");
            }
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "Deleted the VPN keys from the KeyStore due to not being the Device Admin/Owner anymore");
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only on Android N and later for a device owner. The lock screen text is chosen in
     * order: cleared when lock_screen_info_enabled is off; lock_screen_text when non-empty;
     * otherwise device_name when it differs from ebPushServiceClientId; otherwise cleared.
     * Example: enabled, empty text, device_name "Fleet-12" and client id "abc" show "Fleet-12";
     * equal values, including both empty, clear it.
     */
    public static void updateLockScreenInfo(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.N || !dpm.isDeviceOwnerApp(context.getPackageName())) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = prefs.getString("ebPushServiceClientId", "");
        String deviceId = prefs.getString("device_name", "");

        ConfigStore configStore = ConfigStore.getInstance(context);
        final boolean lockScreenInfoEnabled = configStore.getBoolean("lock_screen_info_enabled", false);
        final String lockScreenText = configStore.getString("lock_screen_text", "");

        if (!lockScreenInfoEnabled) {
            dpm.setDeviceOwnerLockScreenInfo(new ComponentName(context, UpdaterService.DeviceAdmin.class), "");
        } else if (!lockScreenText.isEmpty()) {
            dpm.setDeviceOwnerLockScreenInfo(new ComponentName(context, UpdaterService.DeviceAdmin.class), lockScreenText);
        } else if (!deviceId.equals(clientId)) {
            dpm.setDeviceOwnerLockScreenInfo(new ComponentName(context, UpdaterService.DeviceAdmin.class), deviceId);
        } else {
            dpm.setDeviceOwnerLockScreenInfo(new ComponentName(context, UpdaterService.DeviceAdmin.class), "");
        }
    }

    /**
     * Posts notification 1009 on the generic channel with the policy title and text, expanded by
     * BigTextStyle to the full text and auto-cancelled on tap. The tap opens SafeMove with the
     * show-security-policy action in a cleared new task. Request code 1009 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and posting id 1009 again
     * replaces the existing notification.
     */
    public static void showPolicyNotification(Context context) {
        Intent intent = new Intent(context, SafeMove.class);
        intent.setAction("net.fenrirel.cip.ACTION_SHOW_SECURITY_POLICY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1009, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        androidx.core.app.NotificationCompat.Builder noteBuilder = new androidx.core.app.NotificationCompat.Builder(context, "safemovegeneric");
        noteBuilder.setContentIntent(pendingIntent);
        noteBuilder.setColor(context.getColor(R.color.BittiumIceBlue));
        noteBuilder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        noteBuilder.setAutoCancel(true);
        noteBuilder.setContentTitle((CharSequence) context.getString(R.string.security_policy_notification_title));
        noteBuilder.setContentText((CharSequence) context.getString(R.string.security_policy_notification_text));

        androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getResources().getText(R.string.security_policy_notification_text));

        noteBuilder.setStyle(bigTextStyle);

        Notification note = noteBuilder.build();
        notificationManager.notify(1009, note);
    }

    /**
     * Returns the stored device_android_id when it is longer than 10 characters, otherwise
     * Settings.Secure.ANDROID_ID; this method never writes that preference. Any exception gives
     * null.
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String prefsAndroidId = preferences.getString("device_android_id", null);
            if (prefsAndroidId == null || prefsAndroidId.length() <= 10) {
                // Not stored previously; try to get it
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                androidId = prefsAndroidId;
            }
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.tryToAcquireAndroidId(): ", e);
            }
        }

        return androidId;
    }

    /**
     * Returns the cached device_imei when longer than 10 characters. Otherwise, with
     * READ_PHONE_STATE granted, reads slot 0's IMEI on Android O and later or getDeviceId before
     * that; a result longer than 10 characters is cached with commit, while shorter values, null
     * or a SecurityException give null. Without the permission the result is null and nothing is
     * cached.
     */
    public static String getImei(Context c) {
        String imei = null;
        final int MIN_IMEI_LENGTH = 10;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        String prefsIMEI = preferences.getString("device_imei", null);

        if (prefsIMEI == null || prefsIMEI.length() <= MIN_IMEI_LENGTH) {
            // Not stored previously; try to get it

            SharedPreferences.Editor prefsEditor = preferences.edit();

            TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

            if (PermissionUtil.isPermissionGranted(c, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        imei = tm.getImei(0);
                    } else {
                        imei = tm.getDeviceId();
                    }
                } catch (SecurityException sec) {
                }
                if (imei != null && imei.length() > MIN_IMEI_LENGTH) {
                    prefsEditor.putString("device_imei", imei);
                    prefsEditor.commit();
                } else {
                    imei = null;
                }
            }
        } else {
            imei = prefsIMEI;
        }

        return imei;
    }
    /**
     * Returns the cached PushFramework_device_id when longer than 10 characters. Otherwise tries
     * sources in order and caches the first value longer than 10 characters: on Android Q and
     * later the Android ID, then the IMEI, then the Android ID again; before Q, the IMEI then the
     * Android ID. Null when every source fails.
     */
    public static String getDeviceId(Context context) {
		String deviceId = null;
        
		if (DebugConfig.loggingEnabled) {
			Log.d("SafeMove", "Utils.tryToAcquireDeviceId()");
		}
       
        final int MIN_DEVICE_ID_LENGTH = 10;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String prefsDeviceID = PreferenceManager.getDefaultSharedPreferences(context).getString("PushFramework_device_id", null);

		if (prefsDeviceID != null && prefsDeviceID.length() > MIN_DEVICE_ID_LENGTH) {
			deviceId = prefsDeviceID;
			if (DebugConfig.loggingEnabled) {
				Log.d("SafeMove", "Found a stored device ID: " + deviceId);
			}
		}
		else {
			// Not stored previously; try to get it
			SharedPreferences.Editor prefsEditor = preferences.edit();

			// On Q and later a usable Android ID is taken first, so the IMEI lookup is skipped
			// entirely.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				// On Android Q and later, the Android ID is tried first
				deviceId = getAndroidId(context);
				if (deviceId != null && deviceId.length() > MIN_DEVICE_ID_LENGTH) {
					prefsEditor.putString("PushFramework_device_id", deviceId).commit();
					if (DebugConfig.loggingEnabled) {
						Log.d("SafeMove", "Acquired Android ID as the device ID: " + deviceId);
					}
					return deviceId;
				}
			}

			// Try to get IMEI
			deviceId = getImei(context);

			if (deviceId != null && deviceId.length() > MIN_DEVICE_ID_LENGTH) {
				prefsEditor.putString("PushFramework_device_id", deviceId).commit();
				if (DebugConfig.loggingEnabled) {
					Log.d("SafeMove", "Acquired IMEI as the device ID: " + deviceId);
				}
				return deviceId;
			}
		
			// IMEI didn't work --> Use Android ID as fallback
			deviceId = getAndroidId(context);

			if (deviceId != null && deviceId.length() > MIN_DEVICE_ID_LENGTH) {
				prefsEditor.putString("PushFramework_device_id", deviceId).commit();
				if (DebugConfig.loggingEnabled) {
					Log.d("SafeMove", "Acquired Android ID as the device ID: " + deviceId);
				}
				return deviceId;
			}
			return null;
		}

        return deviceId;
    }

    /**
     * Reads the subscriber ID only when READ_PHONE_STATE is granted; a missing permission or a
     * SecurityException gives null. Unlike the IMEI and serial, nothing is cached, so every call
     * queries TelephonyManager.
     */
    public static String getSubscriberId(Context c) {
        String subscriberId = null;

        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

        if (PermissionUtil.isPermissionGranted(c, Manifest.permission.READ_PHONE_STATE)) {
            try {
                subscriberId = tm.getSubscriberId();
            } catch (SecurityException sec) {
            }

        }
        return subscriberId;
    }

    /**
     * Returns the cached device_serial whenever one is stored, empty or not. Otherwise, with
     * READ_PHONE_STATE granted, reads Build.getSerial on Android O and later or Build.SERIAL
     * before, and caches any non-null result; a SecurityException or a missing permission gives
     * null without caching.
     */
    public static String getDeviceSerial(Context c) {
        String serialNumber = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        String prefsSerial = preferences.getString("device_serial", null);

        if (prefsSerial == null) {
            // Not stored previously; try to get it
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (PermissionUtil.isPermissionGranted(c, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serialNumber = Build.getSerial();
                    } else {
                        serialNumber = Build.SERIAL;
                    }
                } catch (SecurityException sec) {
                }
                if (serialNumber != null) {
                    prefsEditor.putString("device_serial", serialNumber);
                    prefsEditor.commit();
                }
            }
        } else {
            serialNumber = prefsSerial;
        }

        return serialNumber;
    }

    /**
     * Reads the MAC from WifiInfo and, when it is null or the all-zero or 02:00:00:00:00:00
     * placeholder, falls back to the wlan0 hardware address from getWlanMacAddress. Returns null
     * when the Wi-Fi service or connection info is unavailable or an exception occurs.
     */
    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null) {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                if (wifiInfo != null) {
                    String wifiMacAddr = wifiInfo.getMacAddress();

                    if (wifiMacAddr == null || wifiMacAddr.equals("02:00:00:00:00:00") || wifiMacAddr.equals("00:00:00:00:00:00")) {
                        // Use the alternative method to try to get the Wi-Fi MAC only when it's truly needed
                        wifiMacAddr = SafeMoveUtils.getWlanMacAddress();
                    }

                    return wifiMacAddr;
                }
            }
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Exception at Utils.tryToAcquireWiFiMacAddress(): ", e);
            }
        }
        return null;
    }
}
