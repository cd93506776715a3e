/*
 * Appends Android security log events as timestamped JSON lines to numbered files sec_log_1
 * through sec_log_50 in the app's security_logs directory. writeEvents first renumbers existing
 * files to close gaps, then appends to the highest-numbered file and moves to the next number once
 * the current file reaches 1 MiB. When sec_log_50 is full, rotateFiles deletes sec_log_1, shifts
 * the rest down and creates a fresh sec_log_50. A single instance is shared, and writes
 * synchronize on it.
 */
package net.fenrirel.android.cip.audit;

import android.annotation.TargetApi;
import android.app.admin.SecurityLog;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fenrirel.android.cip.location.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityLogWriter {
    private File logDirectory;
    private final long maxFileSize = 1024 * 1024;
    private static SecurityLogWriter instance;
    private final int maxFileCount = 50;
    private final String filePrefix = "sec_log_";

    private SecurityLogWriter(Context context) {
        logDirectory = new File(context.getFilesDir() + "/security_logs");

        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
    }

    /**
     * sec_log_7 gives 7 and a name without the prefix gives -1; a prefixed name with a non-numeric
     * rest throws NumberFormatException.
     */
    private int parseFileIndex(File file) {
        String name = file.getName();
        if(name.startsWith(filePrefix)) {
            return Integer.parseInt(name.replace(filePrefix, ""));
        }
        return -1;
    }

    private File findFileByIndex(int index) {
        File[] files = logDirectory.listFiles();
        if (files != null) {
            for (File f : files) {
                int i = parseFileIndex(f);
                if(i == index) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Starts from files[0], which may be an unprefixed file scoring -1, so the final check returns
     * null when no file has the prefix. For example, notes, sec_log_2 and sec_log_5 give
     * sec_log_5.
     */
    private File findLatestFile(File[] files) {
        if(files == null || files.length == 0) {
            return null;
        }

        File latest = files[0];
        for (File f : files) {
            if(parseFileIndex(f) > parseFileIndex(latest)) {
                latest = f;
            }
        }
        if(latest.getName().startsWith(filePrefix)) {
            return latest;
        }
        return null;
    }

    /**
     * For tag 210002 with data {"a", 1}, params becomes ["210002", ["a", "1"]]. A JSON error
     * returns "", and the line is then written with an empty payload.
     */
    private String formatEvent(SecurityLog.SecurityEvent event) {
        JSONObject object = new JSONObject();

        try {
            object.put("timestamp", String.valueOf(TimeUnit.NANOSECONDS.toMillis(event.getTimeNanos())));
            object.put("event", "1");
            object.put("severity", String.valueOf(event.getLogLevel()));
            object.put("origin", "system");

            JSONArray paramsArray = new JSONArray();
            paramsArray.put(String.valueOf(event.getTag()));

            JSONArray dataArray = new JSONArray();
            List<String> paramsList = toStringList(event.getData());
            for(String p : paramsList) {
                dataArray.put(p);
            }
            paramsArray.put(dataArray);
            object.put("params", paramsArray);
        } catch (JSONException ex) {
            Log.e("Corvane", "Error when writing security logs.");
            ex.printStackTrace();
            return "";
        }
        return object.toString();
    }

    private List<String> toStringList(Object data) {
        List<String> list = new ArrayList<>();
        if(data == null) {
            return list;
        }
        // A primitive array such as int[] is not an Object[], so it becomes a single
        // String.valueOf entry.
        if(data instanceof Object[]) {
            for (Object o : (Object[])data) {
                list.add(String.valueOf(o));
            }
        } else {
            list.add(String.valueOf(data));
        }

        return list;
    }

    /**
     * Not synchronized; the first context passed decides the directory and later contexts are
     * ignored.
     */
    public static SecurityLogWriter getInstance(Context context) {
        if (SecurityLogWriter.instance == null) {
            SecurityLogWriter.instance = new SecurityLogWriter(context);
        }
        return SecurityLogWriter.instance;
    }

    /**
     * Returns a path that may not exist yet, because the FileOutputStream in writeEvents creates
     * it. An empty directory gives sec_log_1 and sec_log_7 gives sec_log_8. sec_log_50 triggers
     * rotation and returns the new, empty sec_log_50.
     */
    private File nextLogFile() {
        if (!logDirectory.exists()) {
            return null;
        }

        File[] files = logDirectory.listFiles();

        if (files == null) {
            return null;
        }

        File f = findLatestFile(files);

        if(f == null) {
            return new File(logDirectory + "/" + filePrefix + "1");
        }

        int i = parseFileIndex(f);

        if(i < maxFileCount) {
            return new File(logDirectory + "/" + filePrefix + (i+1));
        }

        rotateFiles();
        files = logDirectory.listFiles();
        f = findLatestFile(files);

        return f;
    }

    /**
     * Closes gaps in index order; files 2, 3 and 5 become 1, 2 and 3. Each target index is at most
     * the current one and is already vacated, so renames never collide. Only indices 1 to 50 are
     * considered.
     */
    private void renumberFiles() {
        File[] files = logDirectory.listFiles();
        if(files == null || files.length == 0) {
            return;
        }
        int missing = 0;
        for(int i=1; i <= maxFileCount; i++) {
            File f = findFileByIndex(i);
            if(f != null) {
                if(parseFileIndex(f) != missing + 1) {
                    f.renameTo(new File(logDirectory + "/" + filePrefix +(missing + 1)));
                }
                missing++;
            }
        }
    }

    private void rotateFiles() {

        File first = findFileByIndex(1);

        if(first != null) {
            first.delete();
        }

        renumberFiles();

        File[] files = logDirectory.listFiles();
        File last = findLatestFile(files);
        int index = parseFileIndex(last);
        File rotated = new File(logDirectory + "/" + filePrefix + (index+1));

        try {
            rotated.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public List<File> listLogFiles() {
        List<File> list = new ArrayList<>();
        for(int i=1; i <= maxFileCount; i++) {
            File f = findFileByIndex(i);
            if(f != null) {
                list.add(f);
            }
        }
        return list;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public void writeEvents(List<SecurityLog.SecurityEvent> securityEvents) {
        // Security log events are only written on Android 9 and later. retrieveSecurityLogs gives
        // null when there is no new batch or it is rate-limited.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P || securityEvents == null) {
            return;
        }

        // Locks the static instance, so getInstance must have run before this is called.
        synchronized (SecurityLogWriter.instance) {

            File[] files = logDirectory.listFiles();

            if(files == null) {
                Log.e("Corvane", "cannot write security logs, log directory not found.");
                return;
            }

            // Renumbering first makes the highest index equal the file count, which nextLogFile
            // relies on.
            renumberFiles();
            File file = findLatestFile(logDirectory.listFiles());

            if (file == null) {
                file = nextLogFile();
            }

            DataOutputStream outboundData = null;
            try {
                outboundData = new DataOutputStream(new FileOutputStream(file, true));

                for (SecurityLog.SecurityEvent securityEvent: securityEvents) {
                    String message = DeviceInfo.getLogTimestamp() + " I/AudLog: " + formatEvent(securityEvent);

                    // The size is checked before each write, so a file can go past 1 MiB by up to
                    // one message. The unbuffered stream means length() already includes earlier
                    // lines.
                    if (file.length() >= maxFileSize) {
                        outboundData.close();
                        file = nextLogFile();
                        outboundData = new DataOutputStream(new FileOutputStream(file, true));
                    }
                    outboundData.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outboundData != null) {
                    try {
                        outboundData.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
