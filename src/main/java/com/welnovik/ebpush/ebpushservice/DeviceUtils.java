package com.welnovik.ebpush.ebpushservice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * This class provides static functions for retrieving Android system information or encapsulating Android SDK
 * version-dependent behavior.
 *
 */
public final class DeviceUtils {

    private static final String TAG = "PushFramework";

    /**
     * Intervals represent the seconds to wait between attempts.
     * So for instance after 3 failed attempts,
     * the 4th attempt will be after 15 seconds since 3rd failed attempt.
     */
    private static final long[] BACKOFF_INTERVALS_SECONDS = {
            5L, 10L, 15L,           // 5s, 10s, 15s
            30L, 60L, 300L,         // 30s, 1m, 5m
            300L, 300L, 900L,       // 5m, 5m, 15m
            900L, 900L, 1800L,      // 15m, 15m, 30m
            1800L, 1800L            // 30m, 30m
    };

    private static final int ATTEMPT_LIMIT = 3;

    /**
     * Encapsulates the attempts' progress during retrying after failures.
     */
    class RetryBackoff {
        private int attemptIndex = 0;

        /**
         * @return The value representing the next delay until the next attempt in milliseconds.
         */
        public long nextDelayMillis() {
            // Past the end of the table the last interval is repeated, so the delay never exceeds
            // 30 minutes.
            long wait = 1000L * (attemptIndex < BACKOFF_INTERVALS_SECONDS.length
                    ? BACKOFF_INTERVALS_SECONDS[attemptIndex]
                    : BACKOFF_INTERVALS_SECONDS[BACKOFF_INTERVALS_SECONDS.length - 1]
            );
            ++attemptIndex;
            return wait;
        }

        /**
         * Resets the attempt index.
         */
        public void reset() {
            attemptIndex = 0;
        }
    }

    private static final String DEVICE_IMEI_KEY = "device_imei";

    /**
     * Schedules an Alarm broadcast.
     *
     * <p>Below SDK level 31, the method schedules a precise alarm that isn't controlled by
     * Doze power-saving mode.
     *
     * <p>From SDK level 31, the method behaves like the behavior below SDK level 31 if exact alarm
     * permission was granted, or if the user exempted the app from battery optimizations.
     * If the exact alarm permission was not granted, the method schedules
     * an inexact alarm that isn't controlled by Doze power-saving mode.
     *
     * @param context The caller context
     * @param time    The time for the alarm
     * @param pending The pending intent to broadcast
     */
    public static void scheduleAlarm(Context context, long time, PendingIntent pending) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String message = "";
        // canScheduleExactAlarms only exists from API 31, so the check must stay behind this
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12 and over
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An exact alarm is used if either the exact-alarm permission or the
            // battery-optimization exemption is present. RTC_WAKEUP means time is wall-clock
            // milliseconds since the epoch and the alarm wakes the device.
            if (!alarmManager.canScheduleExactAlarms()
                    && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
                message = "Scheduled an inexact alarm on Android 12+";
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
                message = "Scheduled an exact alarm on Android 12+";
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
            message = "Scheduled an exact alarm on pre-Android 12";
        }
        Log.d(TAG, message);
    }

    /**
     * Checks if a Context has been granted a permission.
     *
     * @param context    The caller context
     * @param permission The permission requested
     * @return {@code true} if the permission was granted, {@code false} if not
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if the calling app has been granted permission to access at least one of the mentioned permissions.
     *
     * @param packageManager PackageManager instance
     * @param packageName Package of the calling app
     * @param permissions List of permissions.
     * @return {@code false} if none of the permissions have been granted
     */
    public static boolean hasAnyPermission(PackageManager packageManager, String packageName, String... permissions) {
        // An empty permission list returns false.
        for (String permission : permissions) {
            if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to get the device Wi-Fi MAC address using the Java API.
     *
     * @return The Wi-Fi MAC address or null in case of failure
     */
    public static String getWlan0MacAddress() {
        try {
            List<NetworkInterface> allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : allInterfaces) {
                // Only the first interface named wlan0 is examined. Its result is returned even if
                // it is null.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }
                StringBuilder resultMac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon. For example, bytes
                    // 0x0A and 0xFF give "0A:FF:" before the last colon is removed. Negative bytes
                    // still format as two digits.
                    resultMac.append(String.format("%02X:", b));
                }
                if (resultMac.length() > 0) {
                    resultMac.deleteCharAt(resultMac.length() - 1);
                }
                return resultMac.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not acquire the device Wi-Fi MAC address: ", e);
        }
        return null;
    }

    /**
     * Tries to get the device ID using the the underlying system methods. The ID is the Android ID
     * for Android 10 and above or, failing that, the IMEI if permission was granted. Otherwise, the
     * WLAN MAC address.
     *
     * @param context Application context
     * @return Device identifier
     */
    public static String getDeviceId(Context context){
        Log.d(TAG, "Utils.tryToAcquireDeviceId()");
        String deviceId;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored ID takes priority over every source, so the ID stays fixed once it has been
        // saved.
        deviceId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PushFramework_device_id", null);
        if (deviceId != null) {
            Log.d(TAG, "Found a stored device ID: "  + deviceId);
            return deviceId;
        }

        SharedPreferences.Editor prefEditor = preferences.edit();
        // Sources are tried in order: Android ID (API 29 and up), then IMEI, then Wi-Fi MAC. The
        // first non-null value is stored with commit, which writes synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = getAndroidId(context);
            if (deviceId != null) {
                prefEditor.putString("PushFramework_device_id", deviceId).commit();
                Log.d(TAG, "Acquired Android ID as the device ID: " + deviceId);
                return deviceId;
            }
        }

        // return IMEI if permissions were granted
        deviceId = getImei(context);
        if (deviceId != null) {
            prefEditor.putString("PushFramework_device_id", deviceId).commit();
            Log.d(TAG, "Acquired IMEI as the device ID: " + deviceId);
            return deviceId;
        }

        // the legacy way as a fallback
        deviceId = getWifiMacAddress(context);
        if (deviceId != null) {
            prefEditor.putString("PushFramework_device_id", deviceId).commit();
            Log.d(TAG, "Acquired Wi-Fi MAC as the device ID: " + deviceId);
            return deviceId;
        }
        // Nothing is stored when every source fails, so the next call tries all sources again.
        return null;
    }

    /**
     * Any exception gives null, which makes getDeviceId fall through to the next source.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "Exception at Utils.tryToAcquireAndroidId(): ", e);
        }
        return null;
    }

    public static String getImei(Context context) {
        // we should stop here if there is a stored IMEI value
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A cached IMEI is returned without checking the permission again.
        String imei = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DEVICE_IMEI_KEY, null);
        if (imei != null) {
            Log.d(TAG, "Found a stored device IMEI: " + imei);
            return imei;
        }

        SharedPreferences.Editor prefEditor = preferences.edit();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, null is returned and nothing is cached.
        if (isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Only slot 0 is read on multi-SIM devices.
                    imei = telephonyManager.getImei(0);
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException at Utils.tryToAcquireDeviceImei(): ", e);
            }
            if (imei != null) {
                prefEditor.putString(DEVICE_IMEI_KEY, imei).commit();
                return imei;
            }
        }

        return null;
    }

    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    final String wifiMac = wifiInfo.getMacAddress();
                    // These two values are treated as no address, and the wlan0 interface is read
                    // directly instead.
                    if (wifiMac == null || wifiMac.equals("02:00:00:00:00:00") ||
                            wifiMac.equals("00:00:00:00:00:00")) {
                        return getWlan0MacAddress();
                    }
                    return wifiMac;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception at Utils.tryToAcquireWiFiMacAddress(): ", e);
        }
        return null;
    }
}
