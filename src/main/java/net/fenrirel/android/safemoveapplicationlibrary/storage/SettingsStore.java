package net.fenrirel.android.safemoveapplicationlibrary.storage;

import android.content.Context;

public interface SettingsStore {
    String getString(Context context, String key);
    void setString(Context context, String key, String value);
    void putString(Context context, String key, String value);
    /**
     * The default implementation passes nums and value through unchanged and returns the
     * delegate's result.
     */
    boolean checkValue(Context context, String key, int nums, String value);
}
