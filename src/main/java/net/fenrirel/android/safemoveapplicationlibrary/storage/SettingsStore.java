package net.fenrirel.android.safemoveapplicationlibrary.storage;

import android.content.Context;

public interface SettingsStore {
    String getString(Context context, String key);
    void sendErrorReport(Context context, String key, String value);
    void startErrorReport(Context context, String key, String value);
    /**
     * The default implementation passes errorCode and value through unchanged and returns the
     * delegate's result.
     */
    boolean putInstallErrorItem(Context context, String key, int errorCode, String value);
}
