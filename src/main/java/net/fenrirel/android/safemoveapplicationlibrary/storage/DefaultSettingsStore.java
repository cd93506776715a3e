/*
 * Forwards each SettingsStore call to a static entry point and keeps no state of its own. Settings
 * reads go to the ConfigStore instance for the given context, and the three error-report calls go
 * straight to ErrorReporter.
 */
package net.fenrirel.android.safemoveapplicationlibrary.storage;

import android.content.Context;

import net.fenrirel.android.cip.ErrorReporter;
import net.fenrirel.android.cip.config.ConfigStore;

/**
 * The default implementation of SettingsStore
 */
public class DefaultSettingsStore implements SettingsStore {
    @Override
    public String getString(Context context, String key) {
        // Passes an empty string as the fallback value for this lookup.
        return ConfigStore.getInstance(context).getString(key, "");
    }

    @Override
    public void sendErrorReport(Context context, String key, String value) {
        ErrorReporter.sendErrorReport(context, key, value);
    }

    @Override
    public boolean putInstallErrorItem(Context context, String key, int errorCode, String value) {
        return ErrorReporter.putNewInstallErrorItem(context, key, errorCode, value);
    }

    @Override
    public void startErrorReport(Context context, String key, String value) {
        // Like sendErrorReport, this writes nothing to ConfigStore.
        ErrorReporter.startNewErrReport(context, key, value);
    }
}
