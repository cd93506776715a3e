/*
 * Runtime permission helpers: checking, requesting through an activity and, when the app is device
 * or profile owner, granting itself permissions through DevicePolicyManager.
 * getMissingPermissionsMessage builds a text naming each ungranted entry of REQUIRED_PERMISSIONS,
 * each followed by three spaces, and grantMissingPermissions parses that same text back into
 * names, tries to grant them and checks again. The request path starts from ALL_PERMISSIONS and
 * adds background location below Android 11. All methods are static and keep no state.
 */
package net.fenrirel.android.cip;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helper Class for handling Runtime permissions
 */
public class PermissionUtil {

    /**
     * Custom permission names; both appear in ALL_PERMISSIONS and REQUIRED_PERMISSIONS.
     */
    public static final String PUBLISH_PERMISSION = "com.welnovik.ebpush.permission.PUBLISH";
    public static final String RECEIVE_PERMISSION = "com.welnovik.ebpush.permission.RECEIVE";
    /**
     * Kept in its own array because it is requested and granted separately from the other lists,
     * depending on the API level.
     */
    public static final String[] BACKGROUND_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    /**
     * Used for requests and auto-grants; unlike REQUIRED_PERMISSIONS it includes CAMERA, so a
     * missing camera grant never appears in the missing-permissions message.
     */
    public static final String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            RECEIVE_PERMISSION,
            PUBLISH_PERMISSION,
    };
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            RECEIVE_PERMISSION,
            PUBLISH_PERMISSION
    };

    /**
     * Auto-grant all permissions SafeMove might need to the application package if possible.
     * This only has an effect if the application is Device or Profile Owner.
     */
    public static void autoGrantAllPermissions(Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "PermissionUtil.autoGrantAllRuntimePermissionsToSelf()");
        }
        PermissionUtil.autoGrantPermissions(context, PermissionUtil.ALL_PERMISSIONS);
        // Granted in a second call; autoGrantPermissions skips it below Android 10.
        PermissionUtil.autoGrantPermissions(context, PermissionUtil.BACKGROUND_LOCATION_PERMISSIONS);
    }

    /**
     * Returns true only if every permission was already granted; otherwise it starts the system
     * request and returns false, and the answer arrives in the activity's permission result
     * callback under requestCode.
     */
    public static boolean requestPermissions(Activity activity, Context context, int requestCode) {
        String[] permissions;
        // Below Android 11 the background location permission is requested together with the others
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return requestPermissionsIfNeeded(activity, context, requestCode, ALL_PERMISSIONS);

        } else {
            // Example: the 8 entries of ALL_PERMISSIONS go to positions 0 to 7 and background
            // location to position 8, 9 entries in all.
            permissions = new String[ALL_PERMISSIONS.length + BACKGROUND_LOCATION_PERMISSIONS.length];

            System.arraycopy(ALL_PERMISSIONS, 0, permissions, 0, ALL_PERMISSIONS.length);
            System.arraycopy(BACKGROUND_LOCATION_PERMISSIONS, 0,
                    permissions, ALL_PERMISSIONS.length, BACKGROUND_LOCATION_PERMISSIONS.length);

            return requestPermissionsIfNeeded(activity, context, requestCode, permissions);
        }
    }

    public static boolean requestPermissionsIfNeeded(Activity activity, Context context, int requestCode, String[] permissions) {
        // Whenever at least one is missing, the whole given array is requested, including
        // permissions already granted.
        if (!arePermissionsGranted(context, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            return true;
        }
        return false;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param permissions to be checked
     * @return true if all of the give permissions are granted
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        // An empty array returns true.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks for any missing permissions and tries to auto grant them to SafeMove
     * @return null if SafeMove has all the permissions it needs, otherwise a multiline message what is wrong
     */
    public static String grantMissingPermissions(Context context) {
        // Example: a message of the prefix followed by "A   B   " becomes "A   B   " once the
        // prefix is removed, and splitting on three spaces gives ["A", "B"], because String.split
        // drops the trailing empty string.
        String msg = getMissingPermissionsMessage(context);
        if (msg != null) {
            String[] permissions = msg.replace("The following runtime permissions are not granted for SafeMove:   ", "").
                    split("   ");
            PermissionUtil.autoGrantPermissions(context, permissions);
        }
        // Checked again after granting: null means every gap was filled, and a message lists what
        // is still missing.
        return getMissingPermissionsMessage(context);
    }


    /**
     * Auto-grant the given permissions to the application package if possible.
     * This only has an effect if the application is Device or Profile Owner.
     */
    public static void autoGrantPermissions(Context context, String[] permissions) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "PermissionUtil.autoGrantRuntimePermissionsToSelf()");
        }
        try {
            context = context.getApplicationContext();

            // This admin component is passed to DevicePolicyManager as the admin on whose behalf
            // the grant states are set.
            ComponentName appDevAdminReceiver = new ComponentName(context, UpdaterService.DeviceAdmin.class);
            DevicePolicyManager dpmgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (dpmgr == null) {
                Log.w("SafeMove", "Could not auto-grant runtime permissions for self, because could not get DevicePolicyManager");
                return;
            }

            // Neither device nor profile owner: the method logs and stops without trying any
            // permission.
            if (!dpmgr.isDeviceOwnerApp(context.getPackageName()) && !dpmgr.isProfileOwnerApp(context.getPackageName())) {
                Log.w("SafeMove", "Could not auto-grant runtime permissions for self, because not Device/Profile Owner");
                return;
            }

            for (String permission : permissions) {
                // Background location permission is only handled from SDK 29 (Android 10) on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                    boolean success = false;
                    // A SecurityException for one permission is logged, success stays false for
                    // it, and the loop goes on with the next.
                    try {
                        success = dpmgr.setPermissionGrantState(appDevAdminReceiver, context.getPackageName(), permission,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    } catch (SecurityException e) {
                        Log.e("SafeMove", "SecurityException at PermissionUtil.autoGrantRuntimePermissionsToSelf(): ", e);
                    }
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "Auto-granted permission " + permission + " for self: " + success);
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception ends the whole loop, so the remaining permissions are not tried.
            Log.e("SafeMove", "Exception at "
                    + "PermissionUtil.autoGrantRuntimePermissionToSelf(): ", e);
        }
    }

    /**
     * Checks if SafeMove has all the permissions it needs
     * @return null if SafeMove has all the permissions it needs, otherwise a multiline message what is wrong
     */
    public static String getMissingPermissionsMessage(Context context) {
        // grantMissingPermissions strips this exact prefix and splits on the same three-space
        // separator, so the two must change together.
        StringBuilder missingRtPermissions = new StringBuilder("The following runtime permissions are not granted for SafeMove:   ");
        boolean hasErrors = false;

        for (String p: REQUIRED_PERMISSIONS) {
            // READ_LOGS entries are skipped, so they never count as missing.
            if (!p.equals(android.Manifest.permission.READ_LOGS)) {


                // Background location permission is only checked from SDK 29 (Android 10) on
                boolean background_location_exception = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(p);

                // Each missing name is appended with three trailing spaces, such as the prefix
                // followed by "android.permission.READ_PHONE_STATE   ".
                if (!background_location_exception && !PermissionUtil.isPermissionGranted(context, p)) {
                    missingRtPermissions.append(p + "   ");
                    hasErrors = true;
                }
            }
        }
        if (hasErrors) {
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", missingRtPermissions.toString());
            }
            return missingRtPermissions.toString();
        }
        // Null, not an empty string, means nothing is missing.
        return null;
    }

    public static boolean isInAppDisclosureShown(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False until this flag has been written to the default shared preferences.
        return sharedPrefs.getBoolean("prominent_in_app_disclosure_screen_shown", false);
    }
}
