package net.fenrirel.android.cip;

import net.fenrirel.android.cip.config.ConfigStore;

/**
 * Holds the debug logging flag and helpers for reading debug settings.
 */
public final class DebugConfig {

    /**
     * Public and mutable. It defaults to true until something assigns it.
     */
    public static boolean loggingEnabled = true;

    static String getSetting(ConfigStore store, String key, String def) {
        return store.getString(key, def);
    }

    static boolean isLoggingEnabled(ConfigStore store, String key) {
        // Any logging_enabled value other than "0", ignoring case, counts as enabled.
        return !store.getString("logging_enabled").equalsIgnoreCase("0");
    }
}
