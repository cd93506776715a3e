package net.fenrirel.android.cip;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.fenrirel.android.cip.audit.LogUploader;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the bug reports the user shares with the admin under files/bug_reports and uploads them
 * to the log server (config "log_url") like the other logs. A report stays there until its
 * upload succeeds, and is retried whenever the network connects.
 */
public class BugReportHelper {
    private static final String BUG_REPORT_DIR = "/bug_reports";

    public static void copyBugReport(Context context, Uri bugReportUri) {
        File report = new File(context.getFilesDir() + BUG_REPORT_DIR, "bugreport_" + System.currentTimeMillis() + ".zip");
        try {
            // Closes the input stream when done
            FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(bugReportUri), report);
        } catch (IOException e) {
            Log.e("SafeMove", "Could not copy the bug report: " + e.getMessage());
            report.delete();
            return;
        }
        uploadPendingReports(context);
    }

    /**
     * The first failed upload stops the loop; the rest wait for the next call.
     */
    public static void uploadPendingReports(Context context) {
        File[] reports = new File(context.getFilesDir() + BUG_REPORT_DIR).listFiles();
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            if (LogUploader.postLogFile(report, context, report.getName())) {
                report.delete();
            } else {
                Log.e("SafeMove", "Could not upload bug report: " + report.getName());
                break;
            }
        }
    }
}
