/*
 * Uploads audit logs from a background thread that holds a partial wake lock. If the
 * "log_output_path" setting is non-empty, every file there whose name contains "Audit_Log." is
 * gzipped (unless it already ends in .gz), posted through LogUploader.postLogFile and then
 * deleted. Otherwise the current logcat buffer is dumped into a dated file under the transfer
 * directory, logcat is cleared, and the dump is gzipped, posted and removed. The sendThread field
 * lets only one run start at a time, and SendCallback.onComplete runs once at the end. A second
 * group of helpers shares the logFiles, currentIndex and fileIndex state.
 */
package net.fenrirel.android.cip.audit;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.config.ConfigStore;

public class AuditLogSender {
    private String logDirectory;
    private final int bufferSize = 4096;
    /**
     * Holds the listing filled by loadLogFiles and stays null until then; selectNextFile returns
     * -1 while it is null.
     */
    private File[] logFiles = null;
    private File currentFile;
    private int currentIndex = 0;
    /**
     * -1 means that no entry of logFiles is selected, and deleteCurrentFile does nothing in that
     * state.
     */
    private int fileIndex = -1;

    private void closeSocket(LocalSocket localSocket) {
        try {
            localSocket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets fileIndex to -1 after deleting, so a second call is a no-op; logFiles must be
     * non-null whenever fileIndex is not -1.
     */
    private void deleteCurrentFile() {
        if (this.fileIndex != -1) {
            Log.i("Corvane", "delete file: " + this.logFiles[this.fileIndex].getName());
            this.logFiles[this.fileIndex].delete();
            this.fileIndex = -1;
        }
    }

    private boolean loadLogFiles(String directory) {
        // listFiles gives null when the path is missing or is not a directory; that case and an
        // empty directory both return false.
        logFiles = (new File(directory)).listFiles();
        if(logFiles == null || logFiles.length <= 0) {
            if (DebugConfig.loggingEnabled) {
                Log.i("Corvane", "Log files not found from directory: " + directory);
            }
            return false;
        }

        Log.i("Corvane", logFiles.length + " log file(s) found from directory: " + directory);
        return true;
    }

    /**
     * Sends one NUL-terminated command over the local socket and returns true only if the reply
     * contains "success"; an empty read or any exception gives false, and the finally block closes
     * the socket either way.
     */
    private boolean prepareAuditLogs() {

        Log.i("Corvane", "prepareAuditLogs");
        LocalSocket localSocket = new LocalSocket(2);
        boolean isPrepared = false;

        try {
            localSocket.connect(new LocalSocketAddress("loga", LocalSocketAddress.Namespace.RESERVED));
            localSocket.getOutputStream().write("PrepareAuditLogs\0".getBytes());
            byte[] bArr = new byte[4096];
            String str = "failure";

            // A single read of up to 4096 bytes; only that first chunk of the reply is checked.
            int bytesRead = localSocket.getInputStream().read(bArr);
            if (bytesRead > 0) {
                str = new String(Arrays.copyOfRange(bArr, 0, bytesRead));
            }
            if(str.contains("success")) {
                isPrepared = true;
                Log.i("Corvane", "prepareAuditLogs OK");
            }
        } catch (Exception e) {
            Log.i("Corvane", "prepareAuditLogs" + " Failed Exception Message: " + e.getLocalizedMessage());
        } finally {
            closeSocket(localSocket);
        }
        return isPrepared;
    }

    private void setupLogDir() {
        logDirectory = Environment.getExternalStorageDirectory() + "/audit-log/transfer";
        Log.i("Corvane", "setupLogDir: " + logDirectory);
        (new File(logDirectory)).mkdirs();
    }

    /**
     * With three listed files and currentIndex 0, this sets currentFile to logFiles[0] and returns
     * 0; with currentIndex 3 it returns -1 and leaves currentFile unchanged.
     */
    public int selectNextFile() {
        int i = -1;
        if (logFiles != null) {
            i = currentIndex;
            if (logFiles.length > i) {
                currentFile = logFiles[i];
            }
            else if (logFiles.length <= i) {
                i = -1;
            }
        }
        return i;
    }

    // Send currently stored audit logs
    private Thread sendThread = null;

    public void sendLogs(final Context context, final SendCallback sendCallback) {

        // The worker sets sendThread back to null before calling onComplete, so the callback
        // itself may start a new send.
        if (sendThread != null)
            return;

        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                String SEND_LOGS_WAKELOCK_TAG = "Corvane:SEND_LOGS_WAKELOCK_TAG";
                PowerManager.WakeLock wakeLockUpdate = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SEND_LOGS_WAKELOCK_TAG);
                // Acquired without a timeout; both exits of run, the logcat failure return and the
                // normal end, release it.
                wakeLockUpdate.acquire();

                setupLogDir();

                File outputFile;

                if (ConfigStore.getInstance(context).getString("log_output_path","").length() > 0) {
                    // Use predefined audit logs directory
                    File directory = new File(ConfigStore.getInstance(context).getString("log_output_path",""));
                    File[] files = directory.listFiles();
                    // A missing or unreadable directory is treated as empty, so nothing is sent.
                    if (files == null) files = new File[0];
                    for (File logFile: files) {
                            if (logFile.getName().contains("Audit_Log.")) {
                                Log.i("Corvane", "Send log file: " + logFile.getName());

                                if (!logFile.getName().endsWith(".gz")) {
                                    // gzipFile may return null, and then this file is skipped and
                                    // left where it is.
                                    outputFile = SafeMoveUtils.gzipFile(logFile);
                                } else {
                                    outputFile = logFile;
                                }

                                if (outputFile != null) {
                                    // On success, the original and its gzipped copy are both
                                    // removed. On failure, only the original is removed, unless it
                                    // is itself the file being sent. For a .gz input both names
                                    // refer to the same file.
                                    if (LogUploader.postLogFile(outputFile,context,outputFile.getName())) {
                                        logFile.delete();
                                        outputFile.delete();
                                    }
                                    else if (outputFile != logFile) {
                                        logFile.delete();
                                    }

                                }
                            }
                        }
                } else {
                    // No log output directory configured, fall back to a logcat dump
                    String fileName = "Audit_Log." + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_1";
                    outputFile = new File(logDirectory + "/" + fileName);
                    FileOutputStream fOut = null;
                    java.lang.Process process = null;
                    try {
                        fOut = new FileOutputStream(outputFile);
                        // With -d, logcat dumps the buffer and exits, so the read loop below ends
                        // at end of stream.
                        process = Runtime.getRuntime().exec("logcat -d -v long");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            String appendedLine = line + "\n";
                            fOut.write(appendedLine.getBytes());
                        }
                        // Clear logcat
                        Runtime.getRuntime().exec("logcat -c");
                        fOut.close();
                    } catch (IOException e) {
                        // This path returns before any upload, and the partly written dump stays
                        // in the transfer directory.
                        Log.e("Corvane", "logcat reading failed!: " + e.toString());
                        sendThread = null;
                        sendCallback.onComplete();
                        wakeLockUpdate.release();
                        return;
                    } finally {
                        if (fOut != null) {
                            try {
                                fOut.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }

                    Log.i("Corvane", "Send log file: " + fileName);
                    // If zipping is success; send log file
                    outputFile = SafeMoveUtils.gzipFile(outputFile);
                    if (outputFile != null) {
                        // The result is not checked; both the gzipped file and the plain dump are
                        // deleted whatever it returns.
                        LogUploader.postLogFile(outputFile,context,outputFile.getName());
                        // Remove gzipped log file
                        outputFile.delete();
                        // Remove original log file
                        new File(logDirectory, fileName).delete();
                    }
                }
                sendThread = null;
                sendCallback.onComplete();
                wakeLockUpdate.release();
            }
        });
        sendThread.setName("SendLogs");
        sendThread.start();
    }

    public void setUploadUrl(String url){
        // A static field, so the URL applies to every later postLogFile call, including queued
        // retries.
        LogUploader.uploadUrl = url;
    }
}
