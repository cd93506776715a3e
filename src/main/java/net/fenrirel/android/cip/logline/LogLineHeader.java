package net.fenrirel.android.cip.logline;

import net.fenrirel.android.cip.location.DeviceInfo;

/**
 * Header of the audit lines LogCollector writes, in the same form as SecurityLogWriter's.
 */
public class LogLineHeader {
    public static String create() {
        return DeviceInfo.getLogTimestamp();
    }
}
