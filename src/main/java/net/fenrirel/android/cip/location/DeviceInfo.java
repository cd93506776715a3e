package net.fenrirel.android.cip.location;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for location reports and for the audit log lines the app writes itself.
 */
public class DeviceInfo {
    /**
     * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the device time zone, with ASCII digits.
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * The head of a "logcat -v threadtime -v year" line for now: date, time with milliseconds,
     * pid and tid, e.g. "2024-05-06 12:34:56.789  1234  1250". Callers append " I/AudLog: ".
     */
    public static String getLogTimestamp() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return String.format(Locale.US, "%s %5d %5d", now, Process.myPid(), Process.myTid());
    }
}
