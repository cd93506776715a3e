package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;

import net.fenrirel.android.cip.config.ConfigStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps pending reports as JSON strings in the default shared preferences, keyed by report id, and
 * adds error items to them. Reports are published on "report/<type>" once push is registered. The
 * EMS config report is sent only after every part flagged ongoing has reported ready.
 */
public final class ErrorReporter {
    /** static retry handler thread. */
    private static HandlerThread retryThread;
    /** retry handler. */
    private static Handler retryHandler;
    /** number of reports still waiting on the retry thread. */
    private static int pendingRetries;

    /**
     * class that retries sending the report if sending fails.
     */
    private static class ReportRetryTask implements Runnable {
        /** the retry delay in milliseconds. */
        private int retryDelay;
        /** the sender instance used. */
        private SafeMoveMqttClient sender;
        /** the report payload. */
        private String reportJson;
        /** the report type. */
        private String reportType;
        /** the preference id of the report. */
        private String topic;
        /** the context of this. */
        private Context context;

        /**
         * contstructor for the class.
         * @param context the context of the app
         * @param retryDelay the delay in milliseconds
         * @param sender the safemovemqttclient
         * @param reportJson the json payload
         * @param reportType type of the report
         * @param topic the preference id of the report
         */
        ReportRetryTask(final Context context, final int retryDelay,
                        final SafeMoveMqttClient sender, final String reportJson,
                        final String reportType, final String topic) {
            this.context = context;
            this.retryDelay = retryDelay;
            this.sender = sender;
            // The JSON text is captured here, so the caller may blank the stored preference before
            // the retry runs without changing what is sent.
            this.reportJson = reportJson;
            this.reportType = reportType;
            this.topic = topic;
        }

        /** run. the actual retry think here. */
        @Override
        public void run() {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            if (prefs.getBoolean("ebPushServiceRegisteredSafeMove-MDM", false)) {
                // The topic uses the report type. The topic field holds the preference id and only
                // appears in the log.
                final String retryTopic = "report/" + reportType;
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "sendErrorReport (" + retryDelay + "ms retry): " + topic + "/"
                            + retryTopic + " : " + reportJson);
                }
                // The result of publishTagged is not checked. Once push is registered the report
                // counts as delivered and this retry ends.
                sender.publishTagged(reportJson, retryTopic);
                // send ok, stop retry. The thread is stopped once no other report is waiting on
                // it, and clearing the fields marks that no retry is running.
                finishRetry();
            } else {
                // Gives up once the task carrying 32000 ms finds push still unregistered. Delays
                // double from 500 ms, so checks run about 500, 1500, 3500, 7500, 15500, 31500 and
                // 63500 ms after the first failed send. That is seven checks before this retry
                // ends.
                if (retryDelay >= 32000) {
                    // give up retry
                    finishRetry();
                    return;
                }
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Cannot send error report, Push not currently registered"
                            + " - trying again in " + retryDelay * 2 + " milliseconds...");
                }
                // Each retry is a fresh task with the doubled delay, posted on the same handler
                // thread.
                retryHandler.postDelayed(
                        new ReportRetryTask(context, retryDelay * 2, sender, reportJson, reportType, topic), retryDelay * 2);
            }
        }
    }

    /** not instantiated, only static helpers. */
    private ErrorReporter() {
    }

    /** ends one retry and stops the retry thread once no other retry is waiting. */
    private static synchronized void finishRetry() {
        pendingRetries--;
        if (pendingRetries <= 0) {
            pendingRetries = 0;
            if (retryThread != null) {
                retryThread.quitSafely();
                retryThread = null;
                retryHandler = null;
            }
        }
    }

    /** returns the error textual message based on code.
     *
     * @param error the error code
     * @return returns the error message string
     */
    public static String getErrorMessage(int error) {
        // Unknown codes get only the prefix, e.g. 999 gives "Error 999: ", while 204 gives "Error
        // 204: Wi-Fi configuration error, empty SSID". Codes 300 and 303 share one message.
        String errorMsg = "";

        errorMsg += "Error " + error + ": ";

        switch (error) {
            case 2:
                errorMsg += "Device/Profile Admin/Owner not set";
                break;
            case 136:
                errorMsg += "App permissions not granted";
                break;
            case 3:
                errorMsg += "Security settings error";
                break;
            case 4:
                errorMsg += "Configuration file error, malformed XML";
                break;
            case 5:
                errorMsg += "Configuration file error, malformed TOML";
                break;
            case 114:
                errorMsg += "Error when trying to force network time";
                break;
            case 150:
                errorMsg += "Error when reading configuration, XML parsing";
                break;
            case 700:
                errorMsg += "Unable to send logs to server";
                break;
            case 701:
                errorMsg += "User has not allowed sending logs to server";
                break;
            case 400:
                errorMsg += "Wipe device failed";
                break;
            case 500:
                errorMsg += "Failed to lock screen";
                break;
            case 600:
                errorMsg += "Failed to change password";
                break;
            case 137:
                errorMsg += "Failed to configure lock screen settings";
                break;
            case 301:
                errorMsg += "CA certificate install failed";
                break;
            case 302:
                errorMsg += "Failed to uninstall CA certificates";
                break;
            case 304:
                errorMsg += "JSON error when handling CA certificates";
                break;
            case 300:
            case 303:
                errorMsg += "Error when handling CA certificates";
                break;
            case 200:
                errorMsg += "Wi-Fi configuration error, user or network";
                break;
            case 201:
                errorMsg += "Wi-Fi configuration error, user restriction";
                break;
            case 202:
                errorMsg += "Wi-Fi configuration error, JSON format";
                break;
            case 203:
                errorMsg += "Wi-Fi configuration error, network removal";
                break;
            case 204:
                errorMsg += "Wi-Fi configuration error, empty SSID";
                break;
            case 205:
                errorMsg += "Wi-Fi configuration error, network configuration";
                break;
            case 129:
                errorMsg += "Failed to verify whitelisted app";
                break;
            case 118:
                errorMsg += "Failed to uninstall non-whitelisted app";
                break;
            case 100:
                errorMsg += "Device does not support Bluetooth";
                break;
            case 101:
                errorMsg += "Disabling Bluetooth failed";
                break;
            case 102:
                errorMsg += "PIN quality not in approved range";
                break;
            case 103:
                errorMsg += "Error when setting PIN length";
                break;
            case 104:
                errorMsg += "Error when setting PIN length, too short";
                break;
            case 105:
                errorMsg += "Error when setting PIN length, negative value";
                break;
            case 106:
                errorMsg += "Error when setting PIN inactivity time";
                break;
            case 107:
                errorMsg += "Could not disable/enable the camera, because not Device/Profile Owner";
                break;
            case 108:
                errorMsg += "Could not set the password quality, because not Device/Profile Owner";
                break;
            case 109:
                errorMsg += "Could not set the password minimum length";
                break;
            case 111:
                errorMsg += "Could not set the password history length, because not Device/Profile Owner";
                break;
            case 119:
                errorMsg += "Error when setting PIN quality";
                break;
            case 120:
                errorMsg += "Error when setting PIN timeout";
                break;
            case 110:
                errorMsg += "Failed to set pin timeout.";
                break;
            case 121:
                errorMsg += "Error when setting PIN history";
                break;
            case 122:
                errorMsg += "Error when setting PIN attempts";
                break;
            default:
                break;
        }

        return errorMsg;
    }

    /** creates new empty report, sets success status to true as it's proven guilty until errors having occured.
     *
     * @param transactionId transaction id given by SafeMove server
     * @return Returns the JSONObject just created
     */
    public static JSONObject createReport(final String transactionId) throws JSONException {
        final JSONObject jRep = new JSONObject();

        // Reports start as successful with an empty errors array. putErrorItem and
        // putNewInstallErrorItem flip success and append items.
        jRep.put("transactionid", transactionId);
        jRep.put("success", true);
        jRep.put("errors", new JSONArray());
        return jRep;
    }

    /** creates new empty report, sets success status to true as it's proven guilty until errors having occured.
     *
     * @param transactionId transaction id given by SafeMove server
     * @param fileName      data of the report
     * @return Returns the JSONObject just created
     */
    public static JSONObject createReport(final String transactionId, String fileName) throws JSONException {
        final JSONObject jRep = new JSONObject();

        jRep.put("transactionid", transactionId);
        jRep.put("success", true);
        // Same shape as the one-argument form, plus a "data" field holding the given string.
        jRep.put("data", fileName);
        jRep.put("errors", new JSONArray());
        return jRep;
    }

    /** clear the stored preference.
     *
     * @param context the context of the application
     * @param pref    the preference to be cleared
     */
    private static void clearPreference(final Context context, final String pref) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefEditor = prefs.edit();
        // A blank string, not a removed key, marks "no report". Every reader here uses "" as the
        // default, so both read the same. commit writes synchronously before returning.
        prefEditor.putString(pref, "");
        prefEditor.commit();
    }

    /** shows a custom error notification.
     *
     * @param context      the context so we can show the notification
     * @param msg          the error message of the notification
     * @param errorCode    error id, used also as the notification ID
     */
    public static void showErrorNotification(final Context context, final String msg,
                                             final int errorCode) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "showNewErrorNotification: " + errorCode + ", " + msg);
        }
        // start main activity on notification press
        final Intent resultIntent = new Intent(context, SafeMove.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(SafeMove.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The error code is both the PendingIntent request code and the notification id. A second
        // notification with the same code replaces the first and, through FLAG_UPDATE_CURRENT, its
        // intent. A mutability flag is required for PendingIntents on Android 12 and later.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(errorCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the notification shows only if a channel with this id exists.
        final NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(
                context, "safemovegeneric");

        notBuilder.setContentIntent(resultPendingIntent);
        notBuilder.setColor(context.getColor(R.color.BittiumIceBlue));
        notBuilder.setSmallIcon(R.drawable.ic_safemove_icon_android_white);
        notBuilder.setAutoCancel(true /* auto cancel */);
        notBuilder.setContentTitle(context.getString(R.string.error_notification_title));
        notBuilder.setContentText(msg);
        // use error id as notification id
        notificationManager.notify(errorCode, notBuilder.build());
    }

    /**
     * sends the error report saved in the preferences with the corresponding key.
     *
     * @param context the context of the app
     * @param interPrefId  the internal preference id used at this place
     * @param extPrefId    the external preference id used by SafeMove core
     */
    public static void sendErrorReport(final Context context, final String interPrefId,
                                       final String extPrefId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String report = prefs.getString(interPrefId, "");

        // A missing or blank preference means there is no report, so nothing is sent, scheduled or
        // cleared.
        if (report.equals("")) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "sendErrorReport, report is empty: " + interPrefId);
            }
            return;
        } else {
            // The external id becomes the topic suffix, e.g. extPrefId "config" publishes on
            // "report/config".
            String reportType = extPrefId;
            boolean clearReport = true;

            // wipe success is sent with the plain wipe type and the report is kept
            if (interPrefId.equals("wipe") && extPrefId.equals("wipe_success")) {
                reportType = "wipe";
                clearReport = false;
            }
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SafeMoveMqttClient sender = SafeMoveMqttClient.getInstance(context);

            final boolean pushEnabled = defaultPreferences.getBoolean("ebPushServiceRegisteredSafeMove-MDM", false);
            if (pushEnabled) {
                String reportTopic = "report/" + reportType;

                // send report
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "sendErrorReport: " + interPrefId + "/" + reportTopic + " : " + report);
                }
                sender.publishTagged(report, reportTopic);
            } else {
                // push not registered yet, retry later
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Cannot send error report, Push not currently registered"
                            + " - trying again in 500 milliseconds...");
                }
                // start handler thread for the retry, or reuse the running one
                synchronized (ErrorReporter.class) {
                    if (retryThread == null) {
                        retryThread = new HandlerThread("ReportSender");
                        retryThread.start();
                        retryHandler = new Handler(retryThread.getLooper());
                    }
                    pendingRetries++;
                    retryHandler.postDelayed(
                            new ReportRetryTask(context, 500, sender,
                                    report, reportType, interPrefId), 500L);
                }
            }

            // This runs whether the report was published or queued for retry. Any id containing
            // "ongoingEmsReport" clears the whole EMS state (file, release, version, report and
            // all part flags). Other ids are blanked unless this is the kept wipe-success case.
            if (interPrefId.contains("ongoingEmsReport")) {
                clearEmsReport(context);
            } else if (clearReport) {
                clearPreference(context, interPrefId);
            }
        }
    }

    /** starts a new EMS report. Note that EMS is always one per time. Multiple concurrent
     * EMS reports are not supported. The EMS config report is sent only after all parts are ready.
     *
     * @param context the context of the app
     * @param configVersion the version number
     * @param configRelease the release id
     * @param configFile the file name
     */
    public static void startEmsReport(final Context context, final String configVersion,
                                         final String configRelease, final String configFile) {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEdit = defaultPreferences.edit();
        final String currentEmsFile = defaultPreferences.getString("ongoingSmConfigFile", "");

        if (!currentEmsFile.equals("")) {
            // previous report still ongoing, send it first
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "New EMS report started before previous was sent !");
            }
            // This must run before the new file, release and version are committed. Sending the
            // EMS report clears those keys, so doing it later would erase the new values.
            sendErrorReport(context, "ongoingEmsReport", "config");
        }

        // start of ongoing EMS report, these last in preferences until the report is sent
        prefsEdit.putString("ongoingSmConfigFile", configFile);
        prefsEdit.putString("ongoingSmConfigRelease", configRelease);
        prefsEdit.putString("ongoingSmConfigVersion", configVersion);
        prefsEdit.commit();

        // All part flags start false here. A part only counts toward completion after its caller
        // marks it true with setEmsReportStatus; emsReportPartReady ignores parts not marked.
        setAllEmsOngoing(context, false);

        // create a report base with those parameters we have easy availability to
        final String reportBase = createEmsReportBase(context);
        if (reportBase != null) {
            prefsEdit.putString("ongoingEmsReport", reportBase);
            prefsEdit.commit();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "EMS report base: " + defaultPreferences.getString("ongoingEmsReport", ""));
            }
        } else {
            // clear the EMS report if the base can't be created
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Can't create EMS report base !");
            }
            // This leaves no partial EMS state: file, release, version and flags are reset, so a
            // later startEmsReport will not try to send this one.
            clearEmsReport(context);
        }
    }

    /** set EMS report status. This should be set as false once the related part has ready.
     *
     * @param context the context of the app
     * @param prefId the preference key of the status
     * @param reportOngoing the status value
     */
    public static void setEmsReportStatus(final Context context, final String prefId,
                                          final boolean reportOngoing) {
        if (DebugConfig.loggingEnabled) {
            Log.w("SafeMove", "setEmsReportStatus: " + prefId + ", " + reportOngoing);
        }
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEdit = defaultPreferences.edit();

        prefsEdit.putBoolean(prefId, reportOngoing);
        prefsEdit.commit();
    }

    /** set all EMS status trues or false.
     *
     * @param context the context of the app
     * @param reportOngoing the status value
     */
    private static void setAllEmsOngoing(final Context context, final boolean reportOngoing) {
        // This key list must match the one in isEmsIdle. A part added to only one of them is
        // either never reset or never waited for.
        setEmsReportStatus(context, "isEmsConfigOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsCacertsOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsWifilistOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsWhitelistOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsAppConfigOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsAnalyticsOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsZoneOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsNgnOngoing", reportOngoing);
        setEmsReportStatus(context, "isEmsRuntimePermissionCheckOngoing", reportOngoing);
    }

    /** returns the status of the EMS report.
     *
     * @param context the context of the app
     * @return boolean true if all EMS report parts are ready (done or error), false otherwise
     */
    private static boolean isEmsIdle(final Context context) {
        // Missing keys read as false, so a part that was never marked ongoing does not hold the
        // report back.
        if (isEmsPartOngoing(context, "isEmsConfigOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsCacertsOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsWifilistOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsWhitelistOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsAppConfigOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsAnalyticsOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsZoneOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsNgnOngoing")) {
            return false;
        }
        if (isEmsPartOngoing(context, "isEmsRuntimePermissionCheckOngoing")) {
            return false;
        }
        // no parts are ongoing - EMS report sending may proceed
        return true;
    }

    /** puts an error item into the report, with notification and toast.
     *
     * @param context      the context so we can show the notification
     * @param id           topic where to put the error item
     * @param errorCode    error code of the error
     * @param extras       the extra field of report
     * @return status of the operation, false if item was not put. true, if errorcode put.
     */
    public static boolean putErrorItem(final Context context, final String id,
                                       final int errorCode, final String extras) {
        return putErrorItem(context, id, errorCode, extras, true, true);
    }

    /** puts an error item into the report.
     *
     * @param context      the context so we can show the notification
     * @param id           topic where to put the error item
     * @param errorCode    error code of the error
     * @param extras       the extra field of report
     * @param isPopup      if true, popup when adding the error
     * @param showToast    if true, show toast
     * @return status of the operation, false if item was not put. true, if errorcode put.
     */
    public static boolean putErrorItem(final Context context, final String id, final int errorCode,
                                       final String extras, final boolean isPopup, final boolean showToast) {
        final ConfigStore config = ConfigStore.getInstance(context);
        // Notifications and toasts are shown only when engineering mode is enabled in the config
        // store. This applies both when the item is stored and when there is no report to store it
        // in.
        final boolean mUnlocked = config.getBoolean("eng_mode_enabled", false);
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEd = defaultPreferences.edit();
        final String report = defaultPreferences.getString(id, "");

        // Without a started report the error is not recorded and false is returned, though
        // engineering mode still shows the popup and toast.
        if (report.equals("")) {
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "putNewErrorItem, report is empty: " + id);
            }
            if (mUnlocked == true) {
                if (isPopup) {
                    showErrorNotification(context, context.getString(R.string.config_error_code) +
                            String.valueOf(errorCode), errorCode);
                }
                if (showToast) {
                    SafeMoveUtils.showToast(context, context.getString(R.string.error_notification_toast_text));
                }
            }
            return false;
        }
        // add failure if there is not any and add the error into errors array
        try {
            final JSONObject jReport = new JSONObject(report);
            JSONObject jItem = new JSONObject();
            jReport.remove("success");
            // The report is marked failed even when the code below turns out to be a duplicate.
            jReport.put("success", false);

            final JSONArray jErrors = jReport.getJSONArray("errors");
            jReport.remove("errors");
            // The same code is stored at most once per report. The check compares the code with
            // the "error" value of each stored item, e.g. 204, and a repeat only keeps
            // success false.
            boolean stored = false;
            for (int i = 0; i < jErrors.length(); i++) {
                final JSONObject jOld = jErrors.optJSONObject(i);
                if (jOld != null && jOld.has("error") && jOld.optInt("error") == errorCode) {
                    stored = true;
                }
            }
            if (!stored) {
                jItem.put("error", errorCode);
                jItem.put("extras", extras);
                jErrors.put(jItem);
            }
            jReport.put("errors", jErrors);
            prefsEd.putString(id, jReport.toString());
            if (isPopup) {
                // store the human readable error message
                final HashSet<String> messages = new HashSet<String>(defaultPreferences.getStringSet("errorMessages", new HashSet<String>()));
                String errorMessage = getErrorMessage(errorCode);
                messages.add(errorMessage);
                prefsEd.putStringSet("errorMessages", messages);
            }
            // One commit writes both the updated report and the message set.
            prefsEd.commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "putNewErrorItem, topic: " + id + ", report: " +
                        defaultPreferences.getString(id, ""));
            }
        } catch (JSONException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "JSON Exception in putNewErrorItem", e);
            }
            // A stored report that is not valid JSON or has no "errors" array is left unchanged,
            // and false is returned without any popup.
            return false;
        }

        // engineering mode enabled
        if (mUnlocked == true) {
            if (isPopup) {
                showErrorNotification(context, context.getString(R.string.config_error_code) +
                        String.valueOf(errorCode), errorCode);
            }
            if (showToast) {
                SafeMoveUtils.showToast(context, context.getString(R.string.error_notification_toast_text));
            }
        }

        return true;
    }

    /** clear the SafeMove error reports from the preferences.
     */
    public static void clearAllReports(final Context context) {
        // Only these report keys and the EMS state are blanked. Other report ids started with
        // startNewErrReport keep their content.
        clearEmsReport(context);
        clearPreference(context, "wipe");
        clearPreference(context, "screenlock");
        clearPreference(context, "changepassword");
    }

    /** function to be called by report user to notify that some part of the report has been done.
     *
     * @param context
     * @param extPrefId the status preference key of the part
     */
    public static void emsReportPartReady(final Context context, final String extPrefId) {
        // Only a part currently flagged ongoing can complete the report. A second call for the
        // same part, or one after clearEmsReport, just logs.
        final boolean isOngoing = isEmsPartOngoing(context, extPrefId);

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "emsReportPartReady: " + extPrefId + ", started: " + isOngoing);
        }
        if (isOngoing) {
            setEmsReportStatus(context, extPrefId, false);
            if (isEmsIdle(context) == true) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "emsReportPartReady, all reports ready");
                }
                // The report is sent when the last ongoing flag is cleared, and sendErrorReport
                // then clears all EMS keys.
                sendErrorReport(context, "ongoingEmsReport", "config");
            } else {
                // other reports not ready yet
            }
        } else {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "emsReportPartReady, part not started !");
            }
        }
    }

    /**
     * Starts a fresh report under reportId with the given transaction id, first sending any report
     * still stored there.
     */
    public static void startNewErrReport(final Context context, final String reportId, final String transactionId) {
        if (DebugConfig.loggingEnabled) {
            Log.w("SafeMove", "startNewErrReport: " + reportId + ", transactionId: " + transactionId);
        }

        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEdit = defaultPreferences.edit();
        final String currentReport = defaultPreferences.getString(reportId, "");

        if (!currentReport.equals("")) {
            // previous report still ongoing, send it first
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "New " + reportId + " report before previous sent");
            }
            // Both ids are the report id, so the old report is published on "report/<reportId>"
            // and its preference is blanked. For "wipe" it is blanked too, since the keep case
            // needs "wipe_success".
            sendErrorReport(context, reportId, reportId);
            // This is overwritten by the new report below before the single commit, so only the
            // new report is stored. On a JSON error the id stays blank and later putErrorItem
            // calls return false.
            prefsEdit.putString(reportId, "");
        }

        try {
            // create a new report
            final JSONObject jReport = createReport(transactionId);
            prefsEdit.putString(reportId, jReport.toString());
        } catch (JSONException e) {
            prefsEdit.putString(reportId, "");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "JSON error in startNewErrReport: ", e);
            }
        }

        // commit the changes to preferences
        prefsEdit.commit();
    }

    /**
     * Same as the overload above, with the data string stored in the new report.
     */
    public static void startNewErrReport(final Context context, final String reportId, final String transactionId, final String data) {
        if (DebugConfig.loggingEnabled) {
            Log.w("SafeMove", "startNewErrReport: " + reportId + ", transactionId: " + transactionId);
        }

        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEdit = defaultPreferences.edit();
        final String currentReport = defaultPreferences.getString(reportId, "");

        if (!currentReport.equals("")) {
            // previous report still ongoing, send it first
            if (DebugConfig.loggingEnabled) {
                Log.w("SafeMove", "New " + reportId + " report before previous sent");
            }
            sendErrorReport(context, reportId, reportId);
            prefsEdit.putString(reportId, "");
        }

        try {
            // create a new report with data
            final JSONObject jReport = createReport(transactionId, data);
            prefsEdit.putString(reportId, jReport.toString());
        } catch (JSONException e) {
            prefsEdit.putString(reportId, "");
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "JSON error in startNewErrReport: ", e);
            }
        }

        // commit the changes to preferences
        prefsEdit.commit();
    }

    /** puts an install item into the report. Any code other than 1 marks the report failed.
     *
     * @param context      the context so we can show the notification
     * @param id           topic where to put the error item
     * @param errorCode    error code of the error, this code is either item succeded or failed
     * @param extras       the extra field of report
     * @return status of the operation, false if item was not put. true, if errorcode put.
     */
    public static boolean putNewInstallErrorItem(final Context context, final String id,
                                                 final int errorCode, final String extras) {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor prefsEd = defaultPreferences.edit();
        final String report = defaultPreferences.getString(id, "");

        if (report.equals("")) {
            return false;
        }
        // add the item into errors array
        try {
            final JSONObject jReport = new JSONObject(report);
            final JSONObject jItem = new JSONObject();

            // Code 1 is a successful item and leaves success unchanged; any other code sets it
            // false, and nothing here sets it back to true. Items are appended without a duplicate
            // check.
            if (1 != errorCode) {
                // not ok, set failed
                jReport.remove("success");
                jReport.put("success", false);
            }

            final JSONArray jErrors = jReport.getJSONArray("errors");
            jReport.remove("errors");
            jItem.put("error", errorCode);
            jItem.put("extras", extras);
            jErrors.put(jItem);
            jReport.put("errors", jErrors);
            prefsEd.putString(id, jReport.toString());
            prefsEd.commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "putNewInstallErrorItem, topic: " + id + ", report: " +
                        defaultPreferences.getString(id, ""));
            }
            return true;
        } catch (JSONException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "JSON Exception in putNewErrorItem", e);
            }
        }

        return false;
    }

    /** clear the ongoing EMS report.
     *
     * @param context the context of the application
     */
    public static void clearEmsReport(final Context context) {
        clearPreference(context, "ongoingSmConfigFile");
        clearPreference(context, "ongoingSmConfigRelease");
        clearPreference(context, "ongoingSmConfigVersion");
        clearPreference(context, "ongoingEmsReport");
        setAllEmsOngoing(context, false);
    }

    /** check if a key is set in preferences.
     *
     * @param context the app context
     * @param key the key to be checked from preferences
     * @return boolean  true if empty, false otherwise
     */
    public static boolean isPreferenceEmpty(final Context context, final String key) {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both an absent key and a blank string count as empty.
        final String value = defaultPreferences.getString(key, "");

        if (!value.equals("")) {
            return false;
        }
        return true;
    }

    /** gather items that should exist in all EMS reports.
     *
     * @param context the context of SafeMove
     * @return the json report, null on error
     */
    public static String createEmsReportBase(final Context context) {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject reportBase = new JSONObject();
        JSONObject reportPart = null;

        try {
            final JSONObject jTransaction = buildEmsReportInfo(context);
            // the transaction info is used as the transaction id
            reportPart = createReport(jTransaction.toString());
        } catch (JSONException e) {
            Log.e("SafeMove", "JSON Exception in createEmsReportBase", e);
            return null;
        }

        return reportPart.toString();
    }

    /** check if report part is/was ongoing.
     *
     * @param context the context of SafeMove
     * @return boolean if part is ongoing
     */
    private static boolean isEmsPartOngoing(final Context context, final String prefId) {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return defaultPreferences.getBoolean(prefId, false);
    }

    /** puts transaction id and other info into a single-level json.
     *
     * @param context the context of SafeMove
     * @return jsonObject the transaction information
     * @throws JSONException if failed to build json
     */
    public static JSONObject buildEmsReportInfo(final Context context) throws JSONException {
        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final JSONObject jTransaction = new JSONObject();

        // {"releaseid":"123","version":"asdf","file":"somefile"}
        jTransaction.put("releaseid", defaultPreferences.getString("ongoingSmConfigRelease", ""));
        jTransaction.put("version", defaultPreferences.getString("ongoingSmConfigVersion", ""));
        jTransaction.put("file", defaultPreferences.getString("ongoingSmConfigFile", ""));

        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "EMS transactionId: " + jTransaction.toString());
        }

        return jTransaction;
    }
}
