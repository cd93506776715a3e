/*
 * Uninstalls installed packages one at a time through the system uninstall screen. Only packages
 * without FLAG_SYSTEM, other than this app, that WhitelistUninstaller does not report as
 * whitelisted are included. onCreate builds the list, and uninstallNext shows the first package's
 * name and launches its uninstall. onActivityResult removes that package and calls uninstallNext
 * again, until the empty list cancels notification 1007 and finishes the activity.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Nullable;

import net.fenrirel.android.cip.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

public class AppUninstallActivity extends Activity {

    /**
     * Lets onActivityResult tell the uninstall screen's result apart from any other.
     */
    private final int UNINSTALL_REQUEST_CODE = 100001;
    private TextView statusText;
    private ArrayList<PackageInfo> packages;

    private void uninstallNext() {
        if (packages.isEmpty()) {
            // Nothing left to uninstall: clear the notification and close
            ((NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(1007);

            finish();
            return;
        }
        // Always index 0; the entry is removed only after the uninstall screen returns.
        PackageInfo packageInfo = packages.get(0);
        String applicationName = packageInfo.packageName;

        String text = getString(R.string.uninstalling_application) + applicationName;
        statusText.setText(text);
        launchUninstall(applicationName);
    }

    private void launchUninstall(String packageName) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                Uri.parse("package:" + packageName));
        // Asks the uninstaller to return a result, which is what drives onActivityResult and the
        // next step.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, UNINSTALL_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UNINSTALL_REQUEST_CODE) {
            // move on to the next package whatever the result code is
            packages.remove(0);
            uninstallNext();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_uninstall);

        statusText = (TextView) findViewById(R.id.uninstallationText);

        // GET_UNINSTALLED_PACKAGES also lists packages removed but with data kept.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_SIGNATURES;
        List<PackageInfo> installed = getApplicationContext().getPackageManager()
                .getInstalledPackages(flags);

        ConfigStore store = ConfigStore.getInstance(getApplicationContext());

        // Create a list of apps that are to be removed
        int flag = ApplicationInfo.FLAG_SYSTEM;
        packages = new ArrayList<PackageInfo>();
        for (PackageInfo packageInfo : installed) {
            // A zero FLAG_SYSTEM bit marks a non-system app; this app's own package is always
            // skipped.
            if ((packageInfo.applicationInfo.flags & flag) == 0
                    && !getApplicationContext().getPackageName().equals(packageInfo.packageName)) {

                try {
                    // If the whitelist check throws, the package is left out and therefore kept,
                    // and error 118 is reported.
                    if (!WhitelistUninstaller.isAppWhitelisted(getApplicationContext(), packageInfo, store)) {
                        packages.add(packageInfo);
                    }
                } catch (Exception e) {
                    ErrorReporter.putErrorItem(getApplicationContext(), "ongoingEmsReport", 118, "operation");
                    if (DebugConfig.loggingEnabled) {
                        Log.e(
                                "SafeMove",
                                "Configuration error: 118");
                        Log.e("SafeMove", "failed to check if app is whitelisted", e);
                    }
                }
            }
        }

        // With an empty list this cancels the notification and finishes at once.
        uninstallNext();
    }
}
