package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import net.fenrirel.android.cip.config.ConfigStore;

/**
 * Receives broadcasts when a package is installed.
 * Notifies the UpdaterService of the installation, so that the service can process the event
 * based on the SafeMove configuration, and checks the package against the doze whitelist preferences.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {

    /**
     * @param packageName         the package name that should be checked
     * @param context             the context used to open the doze whitelist preferences
     * @return {@code true} if the given package should be added to the list of packages to be whitelisted to bypass Doze.
     */
    private boolean shouldAddToBatteryWhitelist(String packageName, Context context) {
        // Each stored flag is used up. A package found with true is removed and committed
        // synchronously, so each flag yields true at most once.
        SharedPreferences dozeWhitelistPrefs = context.getSharedPreferences("dozeWhiteListedPackages", Context.MODE_PRIVATE);

        if (dozeWhitelistPrefs.getBoolean(packageName, false)) {
            boolean status = dozeWhitelistPrefs.edit().remove(packageName).commit();
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "Update " + "dozeWhiteListedPackages" + " SharedPreferences, status: " + status);
            }
            if (DebugConfig.loggingEnabled) {
                Log.d("SafeMove", "shouldBeAddedToBatteryWhitelist TRUE");
            }

            return true;

        }

        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "shouldBeAddedToBatteryWhitelist FALSE");
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "PackageInstalledReceiver.onReceive(): " + intent.getAction());
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // The whitelist reload is requested before the doze check, so it happens whatever the
            // doze setting is.
            if (ConfigStore.getInstance(context).getBoolean("whitelist_enabled")) {
                Intent serviceIntent = new Intent(context, UpdaterService.class);
                serviceIntent.setAction("net.fenrirel.cip.ACTION_RELOAD_WHITELIST");
                SafeMoveUtils.startServiceSafely(context, serviceIntent, false);
            }

            // Doze handling is enabled only by the exact value "1".
            if (!ConfigStore.getInstance(context).getString("doze_whitelist_enabled").equals("1")) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Doze whitelist is not enabled");
                }
                return;
            }

            // For package-added broadcasts, the scheme-specific part of the data URI is the
            // package name.
            String addedPackage = intent.getData().getSchemeSpecificPart();
            // A true result only logs a warning and nothing is added to the doze whitelist here,
            // but the stored flag has already been removed.
            if (shouldAddToBatteryWhitelist(addedPackage, context)) {
                Log.w("SafeMove", "Cannot add " + addedPackage + " to the doze whitelist because Generic app");
            }
        }
    }
}
