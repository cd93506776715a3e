/*
 * Removes installed apps whose signing certificate does not match a fingerprint stored in the
 * configuration. uninstallNonWhitelistedApps walks the packages reported by the package manager,
 * skips system packages and this app, and asks isAppWhitelisted about each of the rest. That check
 * hashes the first signing certificate and compares the colon-separated hex against the config
 * entry keyed by key algorithm and package name. The DISALLOW_UNINSTALL_APPS restriction, if set,
 * is lifted during the walk and put back afterwards. As device owner, or as profile owner on an
 * affiliated user, packages are removed directly through the package installer; otherwise one
 * notification asks the user to uninstall, and the walk stops.
 */
package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.SneakyThrows;

import net.fenrirel.android.cip.config.ConfigStore;

public class WhitelistUninstaller {
    /**
     * Posts a notification with a cancel action that opens EmptyActivity and an uninstall action
     * that opens AppUninstallActivity. Both pending intents use request code 0 but target
     * different components, so they stay distinct; FLAG_UPDATE_CURRENT on the uninstall intent
     * refreshes any existing one with the same target.
     */
    private static void showUninstallNotification(Context context) {
        Intent deleteIntent = new Intent(context, EmptyActivity.class);
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent openIntent = new Intent(context, AppUninstallActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingDeleteIntent = PendingIntent.getActivity(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager safeMoveNotifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "safemovegeneric");

        // Add actions
        notificationBuilder.addAction(0, context.getString(R.string.alert_dialog_cancel), pendingDeleteIntent);
        notificationBuilder.addAction(0, context.getString(R.string.uninstall), pendingOpenIntent);

        // Build the notification
        notificationBuilder.setColor(context.getColor(R.color.BittiumIceBlue));
        notificationBuilder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.uninstall_notification_text)));
        notificationBuilder.setAutoCancel(false);
        // 2 is NotificationCompat.PRIORITY_MAX. Auto-cancel is off, so the notice stays after the
        // user taps it.
        notificationBuilder.setPriority(2);
        notificationBuilder.setContentTitle((CharSequence) context.getString(R.string.uninstall_notification_title));

        // The fixed id 1007 means a repeat call replaces the earlier notification instead of
        // adding a second one.
        safeMoveNotifManager.notify(1007, notificationBuilder.build());
    }

    /**
     * Check apps and uninstall all those that are installed and not whitelisted.
     *
     * @param context
     * @param config
     */
    public static void uninstallNonWhitelistedApps(Context context, ConfigStore config) {
        // get packages, including uninstalled ones, with signatures
        PackageManager pacMan = context.getPackageManager();
        // MATCH_UNINSTALLED_PACKAGES also returns packages that were removed with their data kept.
        // GET_SIGNATURES fills info.signatures, which isAppWhitelisted reads.
        List<PackageInfo> packages = pacMan.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES |
                PackageManager.GET_SIGNATURES);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        ComponentName adminCompo = new ComponentName(context, UpdaterService.DeviceAdmin.class);

        // Remembered so the restriction is re-added only when it was present at the start; if it
        // was absent, the method never adds it.
        boolean isUninstallRestrictionAdded = userManager.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS);

        // clear restrictions before uninstall
        if (isUninstallRestrictionAdded) {
            devicePolicyManager.clearUserRestriction(adminCompo, UserManager.DISALLOW_UNINSTALL_APPS);
        }
        for (PackageInfo info : packages) {
            // disregard system sw and itself
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    context.getPackageName().equals(info.packageName)) {
                continue;
            }
            try {
                // package is not whitelisted
                if (!isAppWhitelisted(context, info, config)) {
                    if (DebugConfig.loggingEnabled)
                        Log.i("SafeMove", "Package " + info.packageName + " not in whitelist, uninstalling...");
                    // uninstall directly if this app is device owner, or profile owner on an affiliated user
                    try {
                        // Owner status is checked again for each non-whitelisted package before
                        // choosing between direct removal and a prompt to the user.
                        boolean runningOnOwnerApp = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
                        boolean isProfileOwner = devicePolicyManager.isProfileOwnerApp(context.getPackageName());

                        boolean isOrganizationOwnedDeviceWithManagedProfile = false;
                        // isAffiliatedUser exists from API 28 (P) on. Below that the flag stays
                        // false, so a profile owner there always falls through to the
                        // notification.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isOrganizationOwnedDeviceWithManagedProfile = devicePolicyManager.isAffiliatedUser();
                        }
                        // managed profile can only uninstall if it's organisation owned device
                        if (runningOnOwnerApp || (isProfileOwner && isProfileOwner && isOrganizationOwnedDeviceWithManagedProfile)) {
                            Intent deleteIntent = new Intent(context, EmptyActivity.class);
                            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            PendingIntent pendingDeleteIntent = PendingIntent.getActivity(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);

                            // Removal is asynchronous: the call returns at once, and the result is
                            // delivered through the EmptyActivity pending intent.
                            PackageInstaller installer = pacMan.getPackageInstaller();
                            installer.uninstall(info.packageName, pendingDeleteIntent.getIntentSender());
                        } else {
                            // otherwise ask the user to uninstall; one notification is enough
                            showUninstallNotification(context);
                            // The walk ends at the first non-whitelisted package in this mode, but
                            // the restriction is still restored after the loop.
                            break;
                        }
                    } catch (Exception e) {
                        if (DebugConfig.loggingEnabled)
                            Log.e("SafeMove", "Could not uninstall package " + info.packageName + ": ", e);
                    }
                }
            } catch (Exception e) {
                // if exception happens, add back user restriction
                if (isUninstallRestrictionAdded) {
                    devicePolicyManager.addUserRestriction(adminCompo, UserManager.DISALLOW_UNINSTALL_APPS);
                }
                // Error 118 is recorded in the ongoing report, and the method returns, so packages
                // after the failing one are not checked. That early return is why the restriction
                // is restored in this branch as well as after the loop.
                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 118, "operation");

                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Configuration error: 118");
                    Log.e("SafeMove", "UninstallAllNonWhiteListApps failed", e);
                }
                return;
            }
        }
        // add restrictions back after uninstall
        if (isUninstallRestrictionAdded) {
            devicePolicyManager.addUserRestriction(adminCompo, UserManager.DISALLOW_UNINSTALL_APPS);
        }
    }

    /**
     * Check if PackageInfo passed is in whitelist stored in SafeMove configuration
     *
     * @param context
     * @param info    PackageInfo that is checked if is in the whitelist
     * @return true if app is whitelisted, false otherwise
     */
    @SneakyThrows
    protected static boolean isAppWhitelisted(Context context, PackageInfo info, ConfigStore config) {
        // Returns true only when the package has at least one signature and the colon-separated
        // digest of its first certificate equals the config value under "<alg>.<package>"; a
        // missing entry reads as an empty string. @SneakyThrows lets checked exceptions from the
        // digest or certificate parsing escape undeclared, and the caller's catch handles them.
        boolean returnValue = false;
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        PackageManager pm = context.getPackageManager();

        MessageDigest md;
        try {
            // If the digest cannot be created, error 129 is recorded and the exception is rethrown
            // to the caller.
            md = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            // store error report
            ErrorReporter.putErrorItem(context, "ongoingEmsReport", 129, "operation");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Configuration error: 129");
                Log.e("SafeMove", "isAppWhitelisted failed", e);
            }
            throw e;
        }

        byte[] publicKey;
        Signature[] signatures = info.signatures;

        // A package with no signatures is reported as not whitelisted.
        if (signatures.length > 0) {
            Signature signature = signatures[0]; // always use the signature provided first
            byte[] cert = signature.toByteArray();
            InputStream input = new ByteArrayInputStream(cert);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                publicKey = md.digest(c.getEncoded());

                // The check below is exact string equality, so the configured value must use this
                // same colon-separated form and letter case.
                String fingerPrint = SafeMoveUtils.toHexWithColons(publicKey);
                // whitelist keys are prefixed with the key algorithm
                String sigalg = c.getSigAlgName();
                // Maps the certificate's signature algorithm to the key prefix. SHA256withRSA
                // gives RSA, SHA256withECDSA gives EC, and any other name falls back to DSA. For
                // example, com.example.app signed with RSA is looked up under RSA.com.example.app.
                if (sigalg.endsWith("RSA")) {
                    sigalg = "RSA";
                } else if (sigalg.endsWith("ECDSA")) {
                    sigalg = "EC";
                } else {
                    sigalg = "DSA";
                }

                // get storage if exists, otherwise return empty string
                String whitelistValue = config.getString(sigalg + "." + info.packageName,"");
                if (fingerPrint.equals(whitelistValue)) {
                    returnValue = true;
                }
            } catch (Exception e) {
                throw e;
            }
        }

        return returnValue;
    }
}
