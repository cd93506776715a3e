package net.fenrirel.android.cip.vpn;

/**
 * Key/value contract with int flags and an explicit commit.
 */
interface VpnEventHandler {

    void putString(String key);

    void putInt(String key, int INTERNAL_FILTER_CHANGED);

    boolean isFlagSet(int flag);

    String[] keys();

    void clear();

    void updateInt(String key, int INTERNAL_FILTER_CHANGED);

    int getInt(String key, int INTERNAL_FILTER_CHANGED);

    void commit();
}
