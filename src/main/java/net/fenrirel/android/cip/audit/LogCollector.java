/*
 * Records device logs by running logcat into dated files in a log directory, then uploads them in
 * chunks together with device, configuration and preference snapshots. The constructor starts
 * collection when an output path is configured. startCollecting runs a blocking logcat process on
 * its own thread, while a handler-posted runnable checks directory size and free space and calls
 * stopCollecting when either limit is hit. sendLogs stops collection and, on a send thread, uses
 * LogReader to walk the directory file by file and chunk by chunk, or takes one fresh logcat dump
 * when no files exist. It prefixes each chunk with audit entries, gzips and posts it, uploads
 * statistics, security-log and other-app files, and then restarts collection if configured.
 * mLogDir, mLogContent and the two thread fields are state shared by the collect thread, the send
 * thread and the handler callbacks.
 */
package net.fenrirel.android.cip.audit;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.EmsDownloadReport;
import net.fenrirel.android.cip.emsc.properties.DefaultEmsProperties;
import net.fenrirel.android.cip.emsc.properties.DeviceInfoProperties;
import net.fenrirel.android.cip.logline.LogLineHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollector {
    private static String TAG = "LogCollector";

    /**
     * Set by ensureLogDirectory; stays null until then, and LogReader treats null as a directory
     * with no files.
     */
    private String mLogDir = null;

    private Context mContext = null;

    /**
     * Text of the chunk currently being sent: written by LogReader.advance, read by
     * saveLogcatTimestamp and the send loop, and cleared after each upload attempt.
     */
    String mLogContent = "";

    private SharedPreferences mPrefs = null;

    /**
     * Non-null while collection runs; startCollecting uses it to avoid a second collector, and
     * mDiskSpaceCheck does nothing once it is null.
     */
    private Thread mCollectThread = null;
    /**
     * Non-null while a send is in progress; a second sendLogs call returns early instead of
     * starting another sender.
     */
    private Thread mSendThread = null;

    /**
     * Runs mDiskSpaceCheck; the check executes on this handler's thread, not on the collect
     * thread.
     */
    private Handler mHandler = null;
    private int mDiskSpaceInterval = 10 * 60 * 1000; // 10 minutes
    /**
     * Upper bound in bytes for one chunk read by readChunk; overridden from configuration in the
     * constructor and in reloadSettings.
     */
    private int mMaxLogcatSize = 1 * 1000 * 1000;
    /**
     * Cap on the whole log directory: 1024 * 1024 * 1024 = 1,073,741,824 bytes, which still fits
     * in the int arithmetic before widening to long.
     */
    private long mMaxLogFileSize = 1024 * 1024 * 1024;

    /**
     * Periodic guard for a running collector: it reschedules itself only while the directory is
     * readable, below mMaxLogFileSize and has at least 1 MiB free; any other outcome stops
     * collection and ends the chain.
     */
    private Runnable mDiskSpaceCheck = new Runnable() {
        public void run() {
            Log.i("SafeMove", "Check disk space for log collection");

            if (mCollectThread != null) {
                if (!new File(mLogDir).isDirectory()) {
                    Log.e("SafeMove", "Log collection stopped, unable to access log directory");

                    stopCollecting();

                    return;
                }

                StatFs fs = new StatFs(mLogDir);
                // Free bytes are blocks times block size; for example 200 free blocks of 4096
                // bytes give 819,200 bytes, below 1,048,576, so collection stops.
                long blocks = fs.getAvailableBlocks();
                long blocksize = fs.getBlockSize();

                File directory = new File(mLogDir);
                long totalSize = directorySize(directory);

                // -1 is directorySize's marker for a directory whose contents could not be listed.
                if (totalSize == -1) {
                    Log.e("SafeMove", "Log collection stopped, unable to access log directory");

                    stopCollecting();

                    return;
                }

                if (directory.exists() && totalSize >= mMaxLogFileSize) {
                    // The size of the directory is too big, stopping entire log collection until the logs are uploaded
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Log collection stopped because log file is too big");
                    }

                } else if (blocks * blocksize < (1 * 1024 * 1024)) {
                    // The space is almost full, stopping the entire log collection
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Log collection stopped because disk almost full");
                    }

                } else {
                    // Space still available, reschedule the check later
                    mHandler.postDelayed(mDiskSpaceCheck, mDiskSpaceInterval);
                    return;
                }

                stopCollecting();
            }
        }
    };

    private Process mLogcatProc = null;

    private String indexKey = "logFileNameIndex";
    private String dateKey = "logFileNameDate";

    /**
     * Reads the interval and chunk limit from configuration, then starts collection only when a
     * non-empty log_output_path is configured; startCollecting posts to the handler, so the
     * handler must be usable at this point.
     */
    public LogCollector(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mDiskSpaceInterval = ConfigStore.getInstance(context).getInt("log_collector_disk_space_interval", 10 * 60 * 1000);
        mMaxLogcatSize = ConfigStore.getInstance(context).getInt("log_collector_max_send_logcat_size", 1 * 1000 * 1000);

        int val = ConfigStore.getInstance(context).getString("log_output_path", "").length();

        if (val > 0) {
            startCollecting();
        }
    }

    /**
     * Sums file lengths recursively, adding each directory's own length as well; returns 0 for a
     * missing path and -1 when the given directory cannot be listed.
     */
    private long directorySize(File directory) {
        long length = 0;
        if (!directory.exists()) {
            return length;
        }
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return -1;
            }
            for (File file : files) {
                length += directorySize(file);
            }
        }
        length += directory.length();

        return length;
    }

    /**
     * Builds one audit line: the LogLineHeader prefix, " I/AudLog: ", then a JSON object with a
     * millisecond timestamp string, the event number, severity 1, origin "system" and a
     * two-element params array; returns "" if JSON building fails. saveLogcatTimestamp depends on
     * the resulting "params":["logcat"," text.
     */
    private String buildAuditEntry(int event, String param1, String param2) {
        String audLog = LogLineHeader.create() + " I/AudLog: ";
        JSONObject params = new JSONObject();
        try {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            params.put("event", event);
            params.put("severity", 1);
            params.put("origin", "system");

            JSONArray vals = new JSONArray();
            vals.put(param1);
            vals.put(param2);

            params.put("params", vals);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return audLog + params.toString();
    }

    /**
     * Same line layout, but the second parameter is embedded as a nested JSON array instead of a
     * string.
     */
    private String buildAuditEntry(int event, String param1, JSONArray param2) {
        String audLog = LogLineHeader.create() + " I/AudLog: ";
        JSONObject params = new JSONObject();
        try {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            params.put("event", event);
            params.put("severity", 1);
            params.put("origin", "system");

            JSONArray vals = new JSONArray();
            vals.put(param1);
            vals.put(param2);

            params.put("params", vals);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return audLog + params.toString();
    }

    /**
     * Turns each map entry into a single-key object holding the value's toString text, so every
     * value must be non-null; returns null on a JSON error.
     */
    private JSONArray toJsonArray(Map<String, ?> map) {
        try {
            JSONArray vals = new JSONArray();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey(), entry.getValue().toString());
                vals.put(obj);
            }

            return vals;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Keeps a per-day counter in the "logs" preferences: with the same stored day, index 5 becomes
     * 6; with a different day it restarts and yields 1; index 999 on the same day wraps to 1.
     */
    private int nextLogIndex(String date){
        SharedPreferences prefs = mContext.getSharedPreferences("logs",0);

        int index = prefs.getInt(indexKey, 0);

        if(!date.equalsIgnoreCase(prefs.getString(dateKey,""))){
            index = 0;
        }

        index = index<999?index+1:1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(dateKey, date);
        editor.putInt(indexKey, index);
        // commit writes synchronously, so the next call, possibly from another thread, sees the
        // new index.
        editor.commit();

        return index;
    }

    /**
     * Runs on the collect thread: after the size and space checks it starts logcat writing
     * straight into a new file and blocks until that process ends.
     */
    private void doCollect(Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", " collect ");
        }

        mContext = context;

        StatFs fs = new StatFs(mLogDir);
        long blocks = fs.getAvailableBlocks();
        long blocksize = fs.getBlockSize();

        File directory = new File(mLogDir);
        long totalSize = directorySize(directory);

        if (totalSize == -1) {
            Log.e("SafeMove", "Cannot start logging, unable to access log directory");
            return;
        }

        if (directory.exists() && totalSize >= mMaxLogFileSize) {
            // The size of the directory is too big, stopping entire log collection until the logs are uploaded
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Cannot start logging, log file is too big.");
            } else {
                return;
            }

        } else if (blocks * blocksize <= (10 * 1024 * 1024)) {
            // The space is almost full, stopping the entire log collection
            Log.e("SafeMove", "Cannot start logging, not enough disk space.");

        } else {
            try {
                String fileName = buildLogFileName();

                Runtime.getRuntime().exec("mkdir " + mLogDir);

                // logcat -f writes its own output to the file, and each start takes a fresh name
                // from buildLogFileName, so earlier files are not overwritten.
                ProcessBuilder libProcessBuilder = new ProcessBuilder("logcat", "-v", "threadtime", "-f", mLogDir + "/" + fileName);

                // redirect the error stream to standard output
                libProcessBuilder.redirectErrorStream(true);

                // start the process
                Process logcatProc = libProcessBuilder.start();
                // Kept in a field so stopCollecting can destroy the process from another thread.
                mLogcatProc = logcatProc;

                try {
                    // Blocks the collect thread for the life of logcat; destroy from
                    // stopCollecting ends the wait, and an interrupt lands in the catch, which
                    // also destroys the process.
                    logcatProc.waitFor();

                } catch (InterruptedException e) {
                    logcatProc.destroy();
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", " doCollect: " + e.getLocalizedMessage());
                    }
                }

            } catch (IOException e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "- " + e.toString());
                }
            }
        }
    }


    /**
     * Posts a leftover archive unless its absolute path matches, ignoring case, one of the "count"
     * entries "value0", "value1", … in the "logs" preferences; the file is deleted only when the
     * post succeeds, so a failed upload is retried on the next send.
     */
    private void uploadLogFile(File file){
        if(file == null){
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("logs",0);
        int len = prefs.getInt("count",0);

        for(int i = len-1; i>=0 ;i--){

            String val = prefs.getString("value"+i, "");

            if(val.equalsIgnoreCase(file.getAbsolutePath())){

                return;
            }
        }

        String fileName = file.getName();
        boolean res = LogUploader.postLogFile(file, mContext, fileName);

        if (res) {
            file.delete();
        }
    }

    /**
     * Parses the full timestamp and adds one millisecond, carrying into seconds as needed: a time
     * part of 10:15:30.999 becomes 10:15:31.000. Returns "" when parsing fails, which the caller
     * treats as an error.
     */
    private String incrementTimestamp(String timestamp) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            Date d = df.parse(timestamp);

            d.setTime(d.getTime() + 1);

            return df.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Lists device-info properties first, then DefaultEmsProperties, each as a single-key object;
     * returns null if any JSON put fails, and the caller then leaves out the ems_info entry.
     */
    private JSONArray collectProperties(Context context){

        Properties devProp = new DeviceInfoProperties(context);
        Properties emsProp = new DefaultEmsProperties(context);

        Enumeration en = devProp.propertyNames();
        JSONArray value = new JSONArray();
        try {

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String property = devProp.getProperty(key);
                JSONObject obj = new JSONObject();
                obj.put(key, property);
                value.put(obj);
            }

            en = emsProp.propertyNames();

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String property = emsProp.getProperty(key);

                JSONObject obj = new JSONObject();
                obj.put(key, property);

                value.put(obj);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return value;
    }

    /**
     * Iterates the log directory for sendLogs: the file list is fixed when the reader is built,
     * each file is read in bounded chunks, and with no files it falls back to a single logcat
     * dump.
     */
    private class LogReader {
        private File logDir = null;
        private File[] files = null;
        /**
         * Position in files of the file being read; it moves past a file only when that file is
         * finished.
         */
        private int fileIndex = 0;
        private boolean more = true;
        private InputStream stream = null;
        /**
         * Index of the file whose end was reached by the last chunk, or -1; deleteConsumed uses it
         * so a partly read file survives until its final chunk.
         */
        private int consumedIndex = -1;

        public LogReader() {
            File[] fs = null;

            if (mLogDir != null) {
                logDir = new File(mLogDir);

                fs = logDir.listFiles();
            }

            ArrayList fileTmp = new ArrayList();

            if (fs != null) {
                for (int i = 0; i < fs.length; i++) {
                    // Plain files become chunk sources; gzip archives whose names contain
                    // "Audit_Log." are posted as they are through uploadLogFile instead of being
                    // read.
                    if ((fs[i] != null) && (!fs[i].isDirectory()) && (!fs[i].getName().endsWith(".gz"))) {
                        fileTmp.add(fs[i]);

                    } else if (fs[i].getName().endsWith(".gz") && fs[i].getName().contains("Audit_Log.")) {
                        uploadLogFile(fs[i]);
                    }
                }
            }



            // files stays null when nothing qualified, which sends advance down the logcat-dump
            // path.
            if (!fileTmp.isEmpty()) {
                files = new File[fileTmp.size()];

                int i = 0;

                for (Object file : fileTmp) {
                    files[i] = (File) file;
                    i++;
                }
            }
        }

        private String mReadFileContent = null;

        /**
         * Reads while bytes are available and the total is under mMaxLogcatSize, so one chunk can
         * exceed the limit by up to 8191 bytes: with the default 1,000,000 limit, 122 reads total
         * 999,424, and one more read reaches 1,007,616. A total under the limit means the file is
         * finished, so it is marked consumed and closed; otherwise the stream stays open and the
         * next call continues the same file.
         */
        private String readChunk(InputStream stream) throws IOException {
            byte[] buffer = new byte[8192];
            int count = 0;

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // append all available content, however limit size
            int total = 0;

            while (stream.available() > 0 && total < mMaxLogcatSize) {
                count = stream.read(buffer);

                out.write(buffer, 0, count);

                total += count;
            }

            mReadFileContent = out.toString("UTF-8");

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "mReadFileContent.length:" + mReadFileContent.length());
            }

            if (mReadFileContent != null) {
                // A file that ends exactly at the limit keeps its stream open; the next call then
                // reads 0 bytes, which is under the limit, and marks the file consumed with an
                // empty chunk.
                if (total < mMaxLogcatSize) {
                    consumedIndex = fileIndex;
                    fileIndex += 1;

                    if (this.stream != null) {
                        this.stream.close();
                        this.stream = null;
                    }
                }

            } else {
                fileIndex += 1;

                if (this.stream != null) {
                    this.stream.close();
                    this.stream = null;
                }

                mReadFileContent = "";
            }

            return mReadFileContent;
        }

        /**
         * Deletes only the file finished by the most recent chunk and resets the marker, so
         * repeated calls delete at most once.
         */
        public void deleteConsumed() {
            if (consumedIndex != -1) {
                files[consumedIndex].delete();

                consumedIndex = -1;
            }
        }

        public boolean hasMore() {
            return more;
        }

        /**
         * With files, opens the next file if none is open, reads one chunk into mLogContent and
         * clears more after the last file; returning false ends the caller's send loop. Without
         * files, it dumps logcat once and returns whether anything was captured.
         */
        public boolean advance() {
            if ((files != null) && (files.length > 0)) {
                boolean result = true;

                try {
                    if ((stream == null) && (files.length > fileIndex)) {
                        more = true;

                        File file = files[fileIndex];

                        if ((file != null) && (!file.isDirectory()) && (!file.getName().endsWith(".gz"))) {
                            stream = new FileInputStream(file);
                        } else {
                            fileIndex += 1;
                            result = false;
                        }
                    }

                    if (stream != null) {
                        mLogContent = readChunk(stream);
                    }

                    // Once fileIndex is past the end, more becomes false, so the caller sends this
                    // chunk and then stops.
                    if (files.length <= fileIndex) {
                        more = false;

                        if (stream != null) {
                            stream.close();
                            stream = null;
                        }
                    }

                    return result;

                } catch (FileNotFoundException e) {
                    Log.e("SafeMove", "" + e.getMessage());
                    return false;

                } catch (IOException e) {
                    Log.e("SafeMove", "" + e.getMessage());
                    return false;
                }

            } else {
                more = false;

                // An empty saved time dumps the whole buffer with -d; otherwise -t prints only
                // lines at or after that time, and -v year makes logcat timestamps match the
                // format incrementTimestamp parses.
                String sinceTime = mPrefs.getString("logcat_timestamp", "");

                Process logcat = null;
                BufferedReader in = null;
                StringBuffer log = new StringBuffer();

                String[] arrArgCmd = null;

                if (sinceTime.isEmpty()) {
                    arrArgCmd = new String[]{"logcat", "-v", "threadtime", "-v", "year", "-d"};
                } else {
                    arrArgCmd = new String[]{"logcat", "-v", "threadtime", "-v", "year", "-t", sinceTime};
                }

                try {
                    logcat = Runtime.getRuntime().exec(arrArgCmd);

                } catch (IOException e1) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "" + e1.getMessage());
                    }

                    return false;
                }

                in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));

                try {
                    String line = null;

                    while ((line = in.readLine()) != null) {
                        // Each raw line is wrapped as an event-3 audit entry tagged "logcat";
                        // saveLogcatTimestamp later parses the last such line.
                        log.append(buildAuditEntry(3, "logcat", line));
                        log.append("\n");
                    }

                } catch (IOException e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "" + e.getMessage());
                    }
                }

                try {
                    in.close();

                } catch (IOException e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "" + e.getMessage());
                    }
                }

                try {
                    // Waiting comes after the output is fully read, so the process is never left
                    // blocked on a full output pipe while this thread waits.
                    logcat.waitFor();

                } catch (InterruptedException e) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "" + e.getMessage());
                    }
                }

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", " output " + log.length());
                    Log.i("SafeMove", " exit val " + logcat.exitValue());
                }

                mLogContent = log.toString();

                // Saves the last line's time plus one millisecond, so the next dump starts after
                // what was just captured.
                saveLogcatTimestamp();

                // Empty output returns false, so nothing is sent for an empty dump.
                if ((mLogContent != null) && (!mLogContent.isEmpty())) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Produces "Audit_Log.<yyyyMMdd>_<n>"; every call consumes an index, so the files created
     * within one send all get distinct names.
     */
    private String buildLogFileName(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String today = dateFormat.format(new Date());

        return "Audit_Log." + today + "_" + nextLogIndex(today);
    }

    /**
     * Runs a root shell that prints the checksum and listing of the wpa_supplicant binary,
     * appending stdout lines without separators and falling back to stderr when stdout was empty;
     * on an exception it returns whatever was gathered.
     */
    private String readWpaSupplicantInfo() {
        String wpaSupplicantData = " ---  wpa_supplicant ---\n";
        boolean noError = false;

        Process process;

        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("md5sum /system/bin/wpa_supplicant\n");
            os.writeBytes("ls -l /system/bin/wpa_supplicant\n");
            os.writeBytes("exit \n");
            process.waitFor();

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = br.readLine()) != null) {
                noError = true;
                wpaSupplicantData += line;
            }
            br.close();

            if (!noError) {
                br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                line = "";
                while ((line = br.readLine()) != null) {
                    wpaSupplicantData += line;
                }
                br.close();
            }

            os.close();

        } catch (IOException | InterruptedException e) {
            Log.e("SafeMove", "" + e);
        }
        return wpaSupplicantData;
    }

    /**
     * Takes the last line of mLogContent, cuts everything up to the end of the
     * "params":["logcat"," prefix, and keeps text up to the second space, which for a threadtime
     * line with year is the date and the time; that value plus one millisecond is stored for the
     * next dump.
     */
    private void saveLogcatTimestamp() {
        if (mLogContent != null && !mLogContent.isEmpty()) {

            String content = mLogContent.trim();
            content = content.substring(content.lastIndexOf("\n") + 1);
            content = content.substring(content.indexOf("\"params\":[\"logcat\",\"") + ("\"params\":[\"logcat\",\"").length());
            int index = content.indexOf(" ", content.indexOf(" ") + 1);

            // Fewer than two spaces means no date-and-time pair was found, so nothing is saved and
            // the next dump repeats from the old time.
            if (index < 0) {
                Log.e("SafeMove", "error, could not save log time");
                return;
            }

            content = content.substring(0, index);
            content = incrementTimestamp(content);

            if (!content.isEmpty()) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("logcat_timestamp", content).commit();
            } else {
                Log.e("SafeMove", "error, could not save log time");
            }
        }
    }

    /**
     * A custom path is used exactly as configured, with or without a trailing separator; the file
     * names are joined to it with "/".
     */
    @SuppressLint("SdCardPath")
    private boolean ensureLogDirectory() {

        String logDir = null;
        boolean useCustomPath = false;

        if (ConfigStore.getInstance(mContext).getString("log_output_path", "").length() > 0) {
            useCustomPath = true;
            logDir = ConfigStore.getInstance(mContext).getString("log_output_path", "");

        } else {
            // Without a custom path, the directory sits under the app's private files directory.
            logDir = "/safemove-logs/";
        }

        String logInternalPath = mContext.getFilesDir().getAbsolutePath();
        if (useCustomPath) {
            mLogDir = logDir;
        } else {
            mLogDir = logInternalPath + logDir;
        }

        File adminBaseDirectory = new File(mLogDir);

        // mLogDir is assigned before this check, so callers can report the failing path; true
        // means the directory already existed or was created.
        return adminBaseDirectory.isDirectory() || adminBaseDirectory.mkdirs();
    }

    /**
     * Starts at most one collector: the thread prepares a Looper so a Toast can be shown from it
     * on failure, and the first disk check is scheduled one interval after start.
     */
    public void startCollecting() {
        if (mCollectThread == null) {

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", " startCollecting starting");
            }

            mCollectThread = new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();

                    Thread.currentThread().setName("startCollecting");

                    if (ensureLogDirectory()) {
                        doCollect(mContext);
                    } else {
                        Toast.makeText(mContext, "2131689669" + mLogDir, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mCollectThread.start();

            mHandler.postDelayed(mDiskSpaceCheck, mDiskSpaceInterval);

        } else if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", " startCollecting already running: ");
        }
    }

    /**
     * Takes effect for later checks and reads; a disk check already posted still fires after the
     * old delay.
     */
    public void reloadSettings(Context context) {
        mDiskSpaceInterval = ConfigStore.getInstance(context).getInt("log_collector_disk_space_interval", 10 * 60 * 1000);
        mMaxLogcatSize = ConfigStore.getInstance(context).getInt("log_collector_max_send_logcat_size", 1 * 1000 * 1000);

    }

    /**
     * Copies the data behind the URI into other_app_logs under a new Audit_Log name with a .gz
     * suffix, without compressing it here, and posts it; on failure the copy stays, and the next
     * sendLogs retries that folder.
     */
    public void saveOtherAppLogs(Uri logFileUri) {

        if(logFileUri == null){
            Log.e("SafeMove", "Unable to process another app's logs.");
            return;
        }

        ParcelFileDescriptor mInputPFD = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {

            ContentResolver resolver = mContext.getContentResolver();
            mInputPFD = resolver.openFileDescriptor(logFileUri, "r");

            if (mInputPFD == null) {
                Log.e("SafeMove", "Unable to process another app's logs.");
                return;
            }

            FileDescriptor fd = mInputPFD.getFileDescriptor();
            fis = new FileInputStream(fd);

            File parent = new File(mContext.getFilesDir().toString() + "/other_app_logs");

            if(!parent.exists()){
                parent.mkdirs();
            }

            String logFileName = buildLogFileName();

            File tempLogGZ = new File(parent, logFileName + ".gz");

            fos = new FileOutputStream(tempLogGZ);

            byte[] buffer = new byte[1024];

            int length;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.close();
            fis.close();

            String uploadedFileName = tempLogGZ.getName();

            if (LogUploader.postLogFile(tempLogGZ, mContext.getApplicationContext(), uploadedFileName)) {
                tempLogGZ.delete();

            } else {
                Log.e(TAG, "Could not upload another app's logs: " + tempLogGZ.getName());
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mInputPFD != null) {
                try {
                    mInputPFD.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null or empty values are ignored, so the previously set upload URL stays in effect.
     */
    public void setUploadUrl(String value){
        if(value == null || value.isEmpty()){
            return;
        }

        LogUploader.uploadUrl = value;
    }

    /**
     * Sends an action formed from the package name, such as "com.example.app.intent.FETCH_LOGS",
     * and restricts delivery to that package.
     */
    public void sendFetchLogsBroadcast(String packageToBroadcast, Context context) {
        if (packageToBroadcast == null || packageToBroadcast.isEmpty()) {
            return;
        }

        Intent intent = new Intent(packageToBroadcast + ".intent.FETCH_LOGS");
        intent.setPackage(packageToBroadcast);

        context.sendBroadcast(intent);
    }

    /**
     * Collection is stopped first so logcat stops writing into files the reader is about to
     * consume and delete; callback.onComplete runs on the send thread, whichever way the send
     * ends. userSubmittedMessage must be non-null.
     */
    public void sendLogs(final String userSubmittedMessage, final SendCallback callback) {
        stopCollecting();
        if (mSendThread != null) {
            return; // is already running
        }

        mSendThread = new Thread(new Runnable() {
            // Wraps the file's contents in start and end markers; if reading fails, only the
            // markers are returned.
            private String readFileWithMarkers(File file) {
                String logContents = "\n\n" + "---- start of " + file + " -----" + "\n\n";
                try {
                    logContents += SafeMoveUtils.readStream(new FileInputStream(file));

                } catch (IOException e) {
                }
                logContents += "\n\n" + "---- end of " + file + " -----" + "\n\n";

                return logContents;
            }

            private String readDirectoryContents(String file) {
                String logContents = "";
                File[] files = new File(file).listFiles();
                if (files != null) {
                    for (File f : files) {
                        logContents += readFileWithMarkers(f);
                    }
                }

                return logContents;
            }

            // Runs cat on directory plus file in a root shell and joins stdout lines without
            // separators; stderr is read only when no stdout line arrived, and any failure returns
            // just the header.
            private String readFileAsRoot(String directory, String file) {
                String fileData = "\n\n" + "---- " + directory + " -----" + "\n\n";
                Process process;
                try {
                    process = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    os.writeBytes("cat " + directory + file + "\n");
                    os.writeBytes("exit \n");
                    process.waitFor();

                    boolean hasError = false;
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        fileData += line;
                        hasError = true;
                    }
                    br.close();

                    if (hasError == false) {
                        br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        line = "";
                        while ((line = br.readLine()) != null) {
                            fileData += line;
                        }
                        br.close();
                    }

                    os.close();

                } catch (IOException | InterruptedException e) {
                }

                return fileData;
            }

            private String readFileAsRoot(String directory) {
                return readFileAsRoot(directory, "");
            }

            // Same condition as the constructor: collection resumes only when a log output path is
            // configured.
            private void startCollectingIfConfigured() {
                int val = ConfigStore.getInstance(mContext).getString("log_output_path", "").length();

                if (val > 0) {
                    startCollecting();
                }
            }

            public void run() {

                if (!ensureLogDirectory()) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Unable to set log directory '" + mLogDir + "'!");
                    }
                    mSendThread = null;
                    callback.onComplete();
                    return;
                }

                ConfigStore config = ConfigStore.getInstance(mContext);

                // Without a log URL nothing is sent; the URL is handed to LogUploader through
                // setUploadUrl before any post.
                String logUrl = config.getString("log_url");
                if (logUrl.isEmpty()) {
                    if (DebugConfig.loggingEnabled) {
                        Log.w("SafeMove", "Unable to send logs! Log URL not defined!");
                    }
                    mSendThread = null;

                    callback.onComplete();
                    return;
                }

                setUploadUrl(logUrl);

                LogReader logReader = new LogReader();

                // hasMore is checked before advance, so the loop ends right after the last file's
                // final chunk; every iteration rebuilds all header entries, so each uploaded chunk
                // stands on its own.
                while (logReader.hasMore() && logReader.advance()) {
                    String userMessage = "";

                    if (!userSubmittedMessage.isEmpty()) {
                        userMessage = buildAuditEntry(3, "user_message", userSubmittedMessage);
                    }

                    JSONArray emsProperties = collectProperties(mContext);
                    String emsInfo = "";
                    if (emsProperties != null) {
                        emsInfo = buildAuditEntry(3, "ems_info", emsProperties);
                    }

                    JSONArray configArray = config.toJson();
                    String configSettings = "";
                    if (configArray != null) {
                        configSettings = buildAuditEntry(3, "config_settings", configArray);
                    }

                    JSONArray report = new EmsDownloadReport(mContext).getReports();
                    String emsReport = buildAuditEntry(3, "ems_report", report);

                    String sharedPrefsString = "";
                    JSONArray sharedPrefsJson = toJsonArray(mPrefs.getAll());
                    if (sharedPrefsJson != null) {
                        sharedPrefsString = buildAuditEntry(3, "shared_prefs", sharedPrefsJson);
                    }

                    String logFileName = buildLogFileName();
                    // The temporary file lives inside mLogDir, but LogReader's file list was fixed
                    // at construction, so it is never read back as a chunk; the finally block
                    // removes it.
                    File tempLog = new File(mLogDir + "/" + logFileName);

                    try {
                        // Five audit entries, each followed by a line separator, precede the
                        // chunk; an empty entry leaves a blank line.
                        String logContentBuffer = userMessage + System.lineSeparator() +
                                emsInfo + System.lineSeparator() +
                                configSettings + System.lineSeparator() +
                                emsReport + System.lineSeparator() +
                                sharedPrefsString + System.lineSeparator() +
                                mLogContent;

                        FileOutputStream fos = new FileOutputStream(tempLog);

                        fos.write(logContentBuffer.getBytes());

                        fos.close();

                        // If gzipping returns null, nothing is posted for this chunk and its
                        // source file is not deleted.
                        File tempLogGZ = SafeMoveUtils.gzipFile(tempLog);

                        if (tempLogGZ != null) {
                            String fileName = tempLogGZ.getName();

                            boolean res = LogUploader.postLogFile(tempLogGZ, mContext, fileName);

                            // The archive is deleted only on success, but in both branches the
                            // finished source file is deleted and the chunk cleared.
                            if (res) {
                                tempLogGZ.delete();
                                logReader.deleteConsumed();
                                mLogContent = "";

                            } else {
                                logReader.deleteConsumed();
                                mLogContent = "";
                            }
                        }

                        File ngnStatisticsDir = new File(mContext.getFilesDir() + "/ngnstatistics/");
                        uploadDirectory(ngnStatisticsDir);


                        SecurityLogWriter securityLogWriter = SecurityLogWriter.getInstance(mContext);

                        // Locks the writer instance while its files are listed, compressed and
                        // posted; the first failed post stops the loop, leaving the remaining
                        // files for a later send.
                        synchronized (securityLogWriter) {
                            for (File log : securityLogWriter.listLogFiles()) {
                                File logGZ = SafeMoveUtils.gzipFile(log);
                                if (logGZ != null) {
                                    final File tempLogGz = new File(mContext.getFilesDir(), buildLogFileName() + ".gz");

                                    logGZ.renameTo(tempLogGz);

                                    boolean res = LogUploader.postLogFile(tempLogGz, mContext, tempLogGz.getName());
                                    if (res) {
                                        // The original security log is removed only after its
                                        // renamed archive was accepted.
                                        log.delete();
                                        tempLogGz.delete();
                                    } else {
                                        Log.e(TAG, "Could not upload security logs: " + tempLogGz.getName());
                                        break;
                                    }
                                }
                            }
                        }

                        File otherAppLogsFolder = new File(mContext.getFilesDir() + "/other_app_logs");

                        if(otherAppLogsFolder.exists()) {
                            // Stops at the first failed post; files already posted are deleted,
                            // and the rest wait for a later send.
                            for(File file : otherAppLogsFolder.listFiles()){
                                boolean success = LogUploader.postLogFile(file, mContext, file.getName());

                                if(success) {
                                    file.delete();
                                } else {
                                    Log.e(TAG, "Could not upload another app's logs: " + file.getName());
                                    break;
                                }
                            }
                        }

                        String packagesToFetch = config.getString("request_logs_from_packages", "");

                        // When packages are configured, UpdaterService is asked to request logs
                        // from those apps.
                        if (!packagesToFetch.isEmpty()) {
                            Intent fetchLogs = new Intent(mContext, UpdaterService.class);
                            fetchLogs.setAction("net.fenrirel.cip.ACTION_REQUEST_LOGS_FROM_OTHER_APPS");
                            SafeMoveUtils.startServiceSafely(mContext, fetchLogs, false);
                        }

                    } catch (Exception ex) {
                        if (DebugConfig.loggingEnabled) {
                            Log.i("SafeMove", "Unable to send logs! Exception sending a log file: " + ex.getMessage());
                        }

                    } finally {
                        // Make sure we delete the log file in case of exception
                        tempLog.delete();
                    }
                }

                // The sender flag is cleared before the callback, so a sendLogs call made from the
                // callback can start a new send.
                mSendThread = null;
                callback.onComplete();

                startCollectingIfConfigured(); // resume normal operation if configured
            }
        });

        mSendThread.setName("SendLogs");
        mSendThread.start();
    }

    /**
     * Recurses into subdirectories; each file is gzipped, renamed to a fresh Audit_Log name in the
     * files directory and posted, and the archive is deleted whatever the result. The source file
     * is not deleted here.
     */
    private void uploadDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        uploadDirectory(file);
                    } else {
                        File logGZ = SafeMoveUtils.gzipFile(file);
                        if (logGZ != null) {
                            final File tempLogGz = new File(mContext.getFilesDir(), buildLogFileName() + ".gz");

                            logGZ.renameTo(tempLogGz);

                            boolean res = LogUploader.postLogFile(tempLogGz, mContext, tempLogGz.getName());
                            if (!res) {
                                Log.e("SafeMove", "Could not upload log file: " + tempLogGz.getName());
                            }
                            tempLogGz.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Destroying logcat ends the waitFor in doCollect; clearing mCollectThread makes
     * mDiskSpaceCheck stop rescheduling and lets startCollecting run again. It does nothing when
     * no collector is running.
     */
    public void stopCollecting() {
        if (mCollectThread != null) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", " stopping log collection ");
            }

            if (mLogcatProc != null) {
                mLogcatProc.destroy();
                mLogcatProc = null;
            }

            mCollectThread.interrupt();
            mCollectThread = null;
        }
    }
}
