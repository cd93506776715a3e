/*
 * Answers questions about Play services availability and resolution. Status checks, error strings
 * and notification cancelling go to f0, while resolution intents are built here from the error
 * code. Codes 1 and 2 lead to an intent tagged with the client version and the calling app's
 * package and version, and code 3 leads to an intent with only the package.
 * getErrorResolutionPendingIntent wraps that intent for an activity launch. A single shared
 * instance comes from getInstance.
 */
package app.playservices.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import c.b.a.a.i.x2;

import com.google.android.gms.common.internal.m;

/**
 * Utility methods for checking that Google Play services is available on the device.
 */
@com.google.android.gms.common.internal.a_2
public class GoogleApiAvailability {
    public static final int CLIENT_VERSION = f0.a;
    /**
     * Single shared instance returned by getInstance; the constructor is package-private.
     */
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int getErrorCodeWithFallback(Context context, int errorCode) {
        int status = f0.a(context, errorCode);
        // A status that f0.b reports as user-recoverable is replaced by 18, and any other status
        // is returned unchanged.
        return f0.b(context, status) ? 18 : status;
    }

    @Nullable
    @com.google.android.gms.common.internal.a_2
    public static Intent getErrorResolutionIntent(Context context, int errorCode, @Nullable String platformPackage) {
        // Codes 1 and 2 give m.a() when the context passes k.b, or else an intent for the package
        // with a tag from buildErrorTag; code 3 gives an intent with the package only; every other
        // code gives null.
        switch (errorCode) {
            case 1:
            case 2:
                if (context != null && com.google.android.gms.common.util.k.b(context)) {
                    return m.a();
                }

                return m.a("com.google.android.gms", buildErrorTag(context, platformPackage));
            case 3:
                return m.a("com.google.android.gms");
            default:
                return null;
        }
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Builds "gcore_<CLIENT_VERSION>-<platformPackage>-<app package>-<versionCode>", leaving a
     * part empty when its input is null or empty. For example, with CLIENT_VERSION 12, no platform
     * package and a null context, the result is "gcore_12---".
     */
    private static String buildErrorTag(@Nullable Context context, @Nullable String platformPackage) {
        StringBuilder builder = new StringBuilder();
        builder.append("gcore_").append(CLIENT_VERSION).append("-");
        if (!TextUtils.isEmpty(platformPackage)) {
            builder.append(platformPackage);
        }

        builder.append("-");
        if (context != null) {
            builder.append(context.getPackageName());
        }

        builder.append("-");
        if (context != null) {
            try {
                // A NameNotFoundException is swallowed, so the version part stays empty while the
                // dashes stay in place.
                builder.append(x2.b(context).b(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return builder.toString();
    }

    GoogleApiAvailability() {
    }

    @com.google.android.gms.common.internal.a_2
    public static void ensureGooglePlayServices(Context context) throws e_2, f_2 {
        f0.d(context);
    }

    @com.google.android.gms.common.internal.a_2
    public static boolean isUserRecoverableError(Context context, int errorCode) {
        return f0.b(context, errorCode);
    }

    @com.google.android.gms.common.internal.a_2
    public static void cancelNotifications(Context context) {
        f0.e(context);
    }

    @com.google.android.gms.common.internal.a_2
    public static int getLocalVersion(Context context) {
        return f0.f(context);
    }

    public int getErrorCode(Context context) {
        // Passes -1 as the error code to f0.a and maps a user-recoverable status to 18.
        return getErrorCodeWithFallback(context, -1);
    }

    @Nullable
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return getErrorResolutionPendingIntent(context, errorCode, requestCode, null);
    }

    @com.google.android.gms.common.internal.a_2
    @Nullable
    public final PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode, @Nullable String platformPackage) {
        Intent intent = getErrorResolutionIntent(context, errorCode, platformPackage);
        // A null intent means the code has no resolution, so null is returned; 268435456 is
        // PendingIntent.FLAG_UPDATE_CURRENT.
        return intent == null ? null : PendingIntent.getActivity(context, requestCode, intent, 268435456);
    }

    public String getErrorString(int errorCode) {
        return f0.a(errorCode);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return f0.b(errorCode);
    }

    @Nullable
    @Deprecated
    @com.google.android.gms.common.internal.a_2
    public final Intent getErrorResolutionIntent(int errorCode) {
        // With a null context and platform package, codes 1 and 2 skip the k.b check, and the tag
        // holds only the client version.
        return getErrorResolutionIntent(null, errorCode, null);
    }
}
