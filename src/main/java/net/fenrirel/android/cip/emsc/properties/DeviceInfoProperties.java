/*
 * Builds a Properties table that describes the device for EMS-C communication, filling every value
 * once in the constructor from system services, build constants, default SharedPreferences and the
 * app's ConfigStore. The keys cover identity values, app and OS version, language, network
 * operators, the active bearer, root status, the push client id, device-admin state, the last
 * known location, and the device name and serial. Some keys are left out when their source has no
 * value, and others fall back to fixed defaults. The two private helpers decide the
 * local_admin_rights value by probing build tags, a file path and the exit code of external
 * commands.
 */
package net.fenrirel.android.cip.emsc.properties;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.PermissionUtil;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.InfoMarker;

/**
 * Device specific properties.
 *
 */
public class DeviceInfoProperties extends Properties implements InfoMarker {

    public DeviceInfoProperties(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        TelephonyManager telMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Each helper result may be null; the checks below skip imei, meid and imsi in that case,
        // and give mac_address a fixed all-zero form instead.
        String imei = SafeMoveUtils.getImei(context);
        String imsi = SafeMoveUtils.getSubscriberId(context);
        String mac = SafeMoveUtils.getWifiMacAddress(context);

        if (imei != null) {
            setProperty("imei", imei);
            setProperty("meid", imei);
        }

        if (imsi != null) {
            setProperty("imsi", imsi);
        }

        if (mac != null) {
            setProperty("mac_address", mac);
        } else {
            setProperty("mac_address", "00:00:00:00:00:00");
        }

        // Stays "unknown" only when the package manager throws NameNotFoundException for this
        // app's own package name.
        String versionName = "unknown";
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version name found
        }
        setProperty("ems_xcv", versionName);

        setProperty("ems_cgmi", Build.BRAND);
        setProperty("ems_cgmm", Build.PRODUCT);
        setProperty("ems_cgmr", Build.DISPLAY);
        setProperty("ems_security_patch", Build.VERSION.SECURITY_PATCH);
        setProperty("ems_user_id", String.valueOf(SafeMoveUtils.getAndroidUserId()));

        // Drops the dots from the release string and keeps at most the first two digits, so
        // "8.1.0" becomes "810" and then "81" (ems_xos "drd81"), while "10" stays "10" (ems_xos
        // "drd10").
        String operatingSystemProperty = new String(Build.VERSION.RELEASE).replaceAll("\\.", "");

        if (operatingSystemProperty.length() > 2) {
            operatingSystemProperty = operatingSystemProperty.substring(0, 2);
        }

        setProperty("ems_xos", "drd" + operatingSystemProperty);

        setProperty("ems_xlg", Locale.getDefault().getISO3Language());
        setProperty("home_network", telMgr.getSimOperator());
        setProperty("current_network", telMgr.getNetworkOperator());

        String bearer = null;

        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Defaults to true when the preference was never written, and gates both the SSID lookup
        // and the location keys further down.
        boolean locationAllowed = pref.getBoolean("location_allowed", true);

        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:

                    // Set default to lte
                    bearer = "lte";
                    // Used when READ_PHONE_STATE is not granted or getNetworkType throws
                    // SecurityException, so a mobile connection then reports "lte".
                    int networkType = TelephonyManager.NETWORK_TYPE_LTE;

                    if (PermissionUtil.isPermissionGranted(context,
                            Manifest.permission.READ_PHONE_STATE)) {
                        try {
                            networkType = telMgr.getNetworkType();
                        } catch (SecurityException e) {
                            Log.w("SafeMove", "SecurityException at DeviceInfoImp: ", e);
                        }
                    }

                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            bearer = "cdma";
                            break;

                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            bearer = "edge";
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            bearer = "cdmaevdo";
                            break;

                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            bearer = "gprs";
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            bearer = "umtshsdpa";
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            bearer = "umtshsupa";
                            break;

                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            bearer = "iden";
                            break;

                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            bearer = "lte";
                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            bearer = "umts";
                            break;

                        // Unlisted or unknown network types clear the bearer, so the "bearer" key
                        // is left out rather than reporting the "lte" default.
                        default:
                            bearer = null;
                            break;
                    }

                    break;

                case ConnectivityManager.TYPE_WIFI:
                    bearer = "wlan";

                    if (wifimgr != null) {
                        WifiInfo wifiInfo = wifimgr.getConnectionInfo();

                        // The real SSID is sent only when the ems_add_location config flag is set
                        // and location is allowed; otherwise the placeholder is sent. If both hold
                        // but the connection info or its SSID is null, no ssid key is set at all.
                        if (ConfigStore.getInstance(context).getBoolean("ems_add_location", false) && locationAllowed) {
                            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                                String ssid = SafeMoveUtils.getCurrentSsid(wifimgr, wifiInfo);
                                setProperty("ssid", ssid);
                            }
                        } else {
                            setProperty("ssid", "<unknown ssid>");
                        }
                    }

                    break;

                case ConnectivityManager.TYPE_WIMAX:
                    bearer = "wimax";
                    break;

                default:
                    break;
            }
        }

        // Stays null with no active network or with a network type that has no case above, and
        // then no "bearer" key is written.
        if (bearer != null) {
            setProperty("bearer", bearer);
        }

        String rights = null;

        // Rooted devices report "admin", all others "user".
        if (isRooted()) {
            rights = "admin";
        } else {
            rights = "user";
        }

        setProperty("local_admin_rights", rights);
        String androidid = SafeMoveUtils.getAndroidId(context);

        if (androidid != null) {
            setProperty("ems_android_id", androidid);
        }

        // The ebPushServiceClientId preference wins; PushFramework_device_id is used only when the
        // first is absent, and with neither the key is omitted.
        if (pref.getString("ebPushServiceClientId", null) != null) {
            String pushClientId = pref.getString("ebPushServiceClientId", null);
            setProperty("ems_push_client_id", pushClientId);
        } else if (pref.getString("PushFramework_device_id", null) != null) {
            String pushClientId = pref.getString("PushFramework_device_id", null);
            setProperty("ems_push_client_id", pushClientId);
        }

        ComponentName deviceAdmin = new ComponentName(context, UpdaterService.DeviceAdmin.class);
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isManagementServiceActive;

        // Management counts as active when this app is an active device admin, the device owner or
        // the profile owner; any one of the three is enough.
        if (devicePolicyManager.isAdminActive(deviceAdmin)
                || devicePolicyManager.isDeviceOwnerApp(context.getPackageName())
                || devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            isManagementServiceActive = true;
        } else {
            isManagementServiceActive = false;
        }

        setProperty("ems_device_admin", isManagementServiceActive ? "true" : "false");
        Location loc = UpdaterService.getRecentLocation(context);

        if (loc != null && locationAllowed) {
            setProperty("loc_latitude",
                    Double.toString(loc.getLatitude()));
            setProperty("loc_longitude",
                    Double.toString(loc.getLongitude()));
            // Math.round on the float accuracy gives an int, which is widened to double, so an
            // accuracy of 12.6 is sent as "13.0".
            setProperty("loc_accuracy",
                    Double.toString(Math.round(loc.getAccuracy())));
        } else {
            remove("loc_latitude");
            remove("loc_longitude");
            remove("loc_accuracy");
        }

        // With no stored device_name, the push device id is used, falling back to "Unnamed Android
        // Device", and that push id is stored as device_name for later calls.
        if (pref.getString("device_name", null) != null) {
            setProperty("ems_device_name", pref.getString("device_name", null));
        } else {
            setProperty("ems_device_name", pref.getString("PushFramework_device_id", "Unnamed Android Device"));
            pref.edit().putString("device_name", pref.getString("PushFramework_device_id", null)).apply();
        }

        // The return value of this call is not used; the check below reads the device_serial
        // preference again and sets ems_device_serial only if it is present then.
        if (pref.getString("device_serial", null) == null) {
            SafeMoveUtils.getDeviceSerial(context);
        }

        if (pref.getString("device_serial", null) != null) {
            setProperty("ems_device_serial", pref.getString("device_serial", null));
        }

    }

    /**
     * True when the command runs and exits with code 0. Output is never checked.
     */
    private boolean canExecuteCommand(String command) {
        // Any exception from starting or waiting on the process leaves the result false.
        boolean result = false;
        Process process = null;
        try {
            // The single-string form of exec splits the command at whitespace, so "which su" runs
            // which with the argument su.
            process = Runtime.getRuntime().exec(command);
            // Blocks the calling thread until the command exits.
            result = process.waitFor() == 0;
        } catch (Exception ex) {
            result = false;
        } finally {
            if (process != null) {
                try {
                    // All three pipes are closed and the process destroyed whether or not the
                    // command succeeded, so no child process or stream outlives the check.
                    process.getOutputStream().close();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                } catch (Exception ignored) {
                    // streams already closed
                }
                process.destroy();
            }
        }

        return result;
    }

    /**
     * Checks run from cheapest to costliest and stop at the first hit: test-keys in the build
     * tags, then the Superuser.apk file, then "which su" tried through two absolute paths and
     * finally through the PATH.
     */
    private boolean isRooted() {
        boolean result;
        String tags = Build.TAGS;

        if (tags != null && tags.contains("test-keys")) {
            result = true;
        } else {
            result = false;
            try {
                if ((new File("/system/app/Superuser.apk")).exists()) {
                    result = true;
                }
            } catch (Throwable e) {
                // ignored, the su checks below still run
            }

            if (!result) {
                // which exits with code 0 only when it finds su, so any one zero exit code marks
                // the device as rooted.
                result = (canExecuteCommand("/system/xbin/which su")
                        || canExecuteCommand("/system/bin/which su")
                        || canExecuteCommand("which su"));
            }
        }

        return result;
    }
}
