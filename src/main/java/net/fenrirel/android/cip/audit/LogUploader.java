/*
 * Posts log files as multipart/form-data to the static uploadUrl and counts an upload as sent only
 * when the response body starts with "ok". The body has a "key" field of loguploads/<device
 * id>/<name>, then a file part holding the raw bytes. When there is no active network, postLogFile
 * instead appends the file's path to the "logs" shared preferences as value0, value1, … and raises
 * "count". scheduleDelayedLogs later drains that queue on one reused HandlerThread, working from
 * the newest entry down. sendLogFile is a wrapper that names the upload after the current time.
 */
package net.fenrirel.android.cip.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveUtils;

import org.apache.commons.io.FileUtils;

public class LogUploader {
    private static Context appContext;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    /**
     * Ends in CRLF, so writing "--" + boundary emits the delimiter line together with its line
     * break.
     */
    private static String boundary = "----------------------------035b7d949156\r\n";
    private static String lineEnd = "\r\n";
    private static String accessKeyIdField = "AWSAccessKeyId";
    /**
     * Written after the file part to end the multipart body.
     */
    private static String closingBoundary = "------------------------------035b7d949156--";
    static String uploadUrl = "";
    private static String uploadPolicy = "eyJjb25kaXRpb25zIjogW3siYnVja2V0IjogInVsLnNhZmVtb3ZlZG0uY29tIn0sIHsiYWNsIjogInByaXZhdGUifSwgWyJzdGFydHMtd2l0aCIsICIka2V5IiwgInNjLyJdLCBbImNvbnRlbnQtbGVuZ3RoLXJhbmdlIiwgMCwgNTI0Mjg4MF1dLCAiZXhwaXJhdGlvbiI6ICIyMDE5LTEyLTMxVDAwOjAwOjAwLjAwMFoifQ==";
    private static String uploadSignature = "Ip8hlTfJA+awA8Bvtr/nV0ExgbU=";
    private static String contentDispositionPrefix = "Content-Disposition: form-data; name=";
    /**
     * Every upload's file part carries the same name and filename; the real file name travels only
     * inside the "key" field.
     */
    private static String fileHeader = "Content-Disposition: form-data; name=\"file\";filename=\"binary\"\r\nContent-Type: application/octet-stream\r\n\r\n";

    private static String buildFileHeader(String prefix, File logFile) {
        return prefix + "--" + boundary + fileHeader + logFile;
    }

    /**
     * For name "key" and value "loguploads/D1/x.gz" this yields "--" + boundary, then
     * Content-Disposition: form-data; name="key", a blank line, the value and CRLF.
     */
    private static String buildFormField(String name, String value) {
        return "--" + boundary + contentDispositionPrefix + "\"" + name + "\"" + lineEnd + lineEnd + value + lineEnd;
    }

    /**
     * Walks the queue from index count-1 down to 0. Entries whose file no longer exists are simply
     * dropped. The first failed post stops the loop and leaves that entry and all lower ones
     * queued. For example, with count 3 and value1 failing, value2 is removed, count becomes 2,
     * and value1 and value0 remain.
     */
    private static Runnable sendDelayedLogs = new Runnable() {
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.i("Corvane", "LogSender mSendDelayedLogs");
            }
            final SharedPreferences sharedPreferences = appContext.getSharedPreferences("logs", Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("count", 0);
            boolean success = true;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            int a = count - 1;
            while (a >= 0) {
                String value = sharedPreferences.getString("value" + a, "");
                File file = new File(value);
                if (file.exists()) {
                    success = LogUploader.postLogFile(file, appContext, file.getName());
                    if (!success) {
                        break;
                    }
                } else {
                    success = true;
                }
                edit.remove("value" + a);
                edit.putInt("count", a);
                // Committed per entry, so progress already made survives if the loop stops or the
                // process dies partway.
                edit.commit();
                if (file.exists()) {
                    // The local copy is removed only after the queue entry is gone.
                    file.delete();
                }
                a--;
            }
        }
    };

    /**
     * Keeps the context in a static field for the runnable. It does nothing when the queue is
     * empty. The worker thread is created once and reused, and removing pending callbacks before
     * posting leaves at most one drain queued.
     */
    public static void scheduleDelayedLogs(Context context) {
        appContext = context;
        int count = context.getSharedPreferences("logs", Context.MODE_PRIVATE).getInt("count", 0);
        if (count > 0) {
            if (workerThread == null) {
                workerThread = new HandlerThread("SendDelayedLogs");
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
            }
            Handler handler = workerHandler;
            if (handler != null) {
                handler.removeCallbacks(sendDelayedLogs);
                workerHandler.post(sendDelayedLogs);
            }
        }
    }

    public static boolean sendLogFile(File file, Context context) {
        // Second-level precision, so two calls within the same second produce the same upload key.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return postLogFile(file, context, simpleDateFormat.format(new Date()));
    }

    public static boolean postLogFile(File file, Context context, String fileName) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The offline branch at the bottom runs only when no active network is reported; a missing
        // URL or file name returns false without queuing.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            if (DebugConfig.loggingEnabled) {
                Log.i("Corvane", "trying to send file '" + fileName + "', content length " + file.length());
            }
            String postURLString = uploadUrl;
            if (postURLString != null && postURLString.length() != 0) {
                if (fileName == null || fileName.length() == 0) {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("Corvane", "log sending failed: filename not set!");
                    }
                    return false;
                }
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(postURLString);
                    connection = (HttpURLConnection) url.openConnection();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (connection != null) {
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    try {
                        connection.setRequestMethod("POST");
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                        return false;
                    }
                    connection.setRequestProperty("User-Agent", "Corvane-Android");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Expect", "100-continue");
                    // The boundary parameter must match the boundary field without its trailing
                    // CRLF, or the server cannot split the parts.
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------------------------035b7d949156");
                    DataOutputStream outboundData;
                    try {
                        outboundData = new DataOutputStream(connection.getOutputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    String DeviceId = SafeMoveUtils.getDeviceId(context);
                    // A device id D1 and name x.gz give the key loguploads/D1/x.gz.
                    String key = "loguploads/" + DeviceId + "/" + fileName;

                    try {
                        outboundData.writeBytes(buildFormField("key", key));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    try {
                        outboundData.writeBytes("--" + boundary);
                        outboundData.writeBytes(fileHeader);
                        // Reads the whole file into memory before writing it.
                        outboundData.write(FileUtils.readFileToByteArray(file));
                        outboundData.writeBytes(lineEnd);
                        outboundData.writeBytes(closingBoundary + lineEnd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            outboundData.close();
                        } catch (IOException closeException) {
                            closeException.printStackTrace();
                        }
                        connection.disconnect();
                        return false;
                    }

                    try {
                        outboundData.flush();
                        outboundData.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    InputStream inboundData;
                    int responseCode;

                    try {
                        // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so
                        // those return false here.
                        inboundData = new BufferedInputStream(connection.getInputStream());
                        responseCode = connection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inboundData));
                    StringBuilder result = new StringBuilder();
                    String line;

                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    String responseBody = result.toString();

                    if (DebugConfig.loggingEnabled) {
                        Log.i("Corvane", "httpost response:  " + String.valueOf(responseCode) + " " + result.toString());
                    }

                    if (responseBody.isEmpty() || responseBody.length() < 2) {
                        return false;
                    }
                    // Only the literal prefix "ok" counts; the HTTP status is only logged, so a
                    // 200 with any other body is a failure.
                    boolean status = responseBody.substring(0, 2).equals("ok");

                    try {
                        inboundData.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    connection.disconnect();
                    return status;
                } else {
                    if (DebugConfig.loggingEnabled) {
                        Log.e("Corvane", "Failed to create HttpURLConnection!");
                    }
                    return false;
                }
            } else {
                if (DebugConfig.loggingEnabled) {
                    Log.e("Corvane", "log sending failed: URL not set!");
                }
                return false;
            }
        } else {
            if (DebugConfig.loggingEnabled) {
                Log.e("Corvane", "Audit log upload failed, no internet connection");
            }
            // Queue the file so it is sent once a connection is available
            SharedPreferences sharedPreferences = context.getSharedPreferences("logs", Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("count", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Appends at the current count: with count 2 the path is stored as value2 and count
            // becomes 3.
            edit.putString("value" + count, file.getAbsolutePath());
            edit.putInt("count", count + 1);
            edit.commit();
        }
        return false;
    }
}
