/*
 * Drives the settings screen under Robolectric and follows its bug report button into
 * BugReportActivity. Each test writes files/config.xml with config, which reloads ConfigStore, and
 * sets the default shared preferences before it opens SettingsActivity. The second test opens the
 * screen again after it changes the config. UpdaterService.logCollector is a static field shared
 * by all tests, so it is cleared before and after each one. The first test puts a
 * RecordingCollector there before it builds the bug report screen. The tests check switch states,
 * stored preferences, the scheduled log upload alarm and whether the bug report screen finishes.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;

import net.fenrirel.android.cip.audit.LogCollector;
import net.fenrirel.android.cip.audit.SendCallback;
import net.fenrirel.android.cip.config.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** J8: the settings screen and the bug report screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private SharedPreferences prefs;

    /** The log collector as the bug report screen reaches it; the upload itself is J25's. */
    static class RecordingCollector extends LogCollector {
        /**
         * The last message and callback handed to sendLogs; both stay null until the bug report
         * screen sends.
         */
        String message;
        SendCallback callback;

        RecordingCollector(Context context) {
            super(context, new Handler(Looper.getMainLooper()));
        }

        /**
         * Records the call instead of uploading, so the test decides when the send completes by
         * calling callback.onComplete itself.
         */
        @Override
        public void sendLogs(String userSubmittedMessage, SendCallback callback) {
            message = userSubmittedMessage;
            this.callback = callback;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The static collector would survive from an earlier test in the same run; starting from
        // null lets the second test rely on the no-collector path whatever the test order.
        UpdaterService.logCollector = null;
    }

    @After
    public void tearDown() {
        UpdaterService.logCollector = null;
    }

    /**
     * Wraps body in a config root element, writes it as UTF-8 over any earlier files/config.xml
     * (the stream truncates) and reloads ConfigStore; for example config("<a>1</a>") writes
     * <config><a>1</a></config>.
     */
    private void config(String body) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config.xml"))) {
            out.write(("<config>" + body + "</config>").getBytes("UTF-8"));
        }
        ConfigStore.reload(app);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and are
     * bound before the test reads them.
     */
    private SettingsActivity openSettings() {
        // as the drawer item menu_settings opens it
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    @Test
    public void userSwitchesLoggingAndLocation_uploadIsScheduled_bugReportHandsTheMessageOn() throws Exception {
        // Both user control flags are on, with an upload URL and a 3600 s interval that the alarm
        // check below expects as 3_600_000 ms.
        config("<user_controls_logging>1</user_controls_logging><user_controls_location>1</user_controls_location>"
                + "<log_url>https://logs.invalid/upload</log_url><log_upload_interval_s>3600</log_upload_interval_s>");
        String error701 = ErrorReporter.getErrorMessage(701);
        // errorMessages holds error 701's message plus an unrelated entry; after logging is
        // allowed only the 701 entry is expected to be gone.
        prefs.edit().putBoolean("logging_allowed", false).putBoolean("location_allowed", false)
                .putStringSet("errorMessages", new HashSet<>(Arrays.asList(error701, "Error 304: "))).commit();

        SettingsActivity settings = openSettings();
        Switch logging = settings.findViewById(R.id.settings_allow_logging_switch);
        Switch location = settings.findViewById(R.id.settings_allow_location_switch);
        // With user control on and false stored, both switches are enabled and unchecked, and the
        // bug report button is disabled while logging is off.
        assertTrue(logging.isEnabled() && !logging.isChecked());
        assertTrue(location.isEnabled() && !location.isChecked());
        assertFalse(settings.findViewById(R.id.buttonSendBugReport).isEnabled());

        // Each click flips its switch, and the new value is already in the preferences when the
        // checks right after it run.
        logging.performClick();
        location.performClick();
        assertTrue(prefs.getBoolean("logging_allowed", false));
        assertTrue(prefs.getBoolean("location_allowed", false));
        // Allowing logging removed error 701's message from errorMessages and kept the other
        // entry.
        assertEquals(new HashSet<>(Arrays.asList("Error 304: ")), prefs.getStringSet("errorMessages", null));
        // The next alarm must hold a PendingIntent whose saved intent targets UpdaterService with
        // ACTION_LOG_UPLOAD.
        ShadowAlarmManager.ScheduledAlarm upload =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent uploadIntent = shadowOf(upload.operation).getSavedIntent();
        assertEquals("ACTION_LOG_UPLOAD", uploadIntent.getAction());
        assertEquals(UpdaterService.class.getName(), uploadIntent.getComponent().getClassName());
        // Trigger time is about now plus the interval: 3600 s is 3_600_000 ms, with up to 60_000
        // ms of slack either way.
        assertTrue(Math.abs(upload.getTriggerAtMs() - System.currentTimeMillis() - 3_600_000) < 60_000);

        // the enabled bug report button opens the bug report screen
        assertTrue(settings.findViewById(R.id.buttonSendBugReport).isEnabled());
        settings.findViewById(R.id.buttonSendBugReport).performClick();
        // The click starts BugReportActivity; that recorded intent is reused to build the screen
        // below.
        Intent bugReportIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), bugReportIntent.getComponent().getClassName());
        RecordingCollector collector = new RecordingCollector(app);
        // The collector must be in place before the send button is clicked, because the screen
        // reaches it through UpdaterService.logCollector.
        UpdaterService.logCollector = collector;
        BugReportActivity bugReport = Robolectric.buildActivity(BugReportActivity.class, bugReportIntent).setup().get();
        ((EditText) bugReport.findViewById(R.id.EditText02)).setText("VPN drops at noon");
        bugReport.findViewById(R.id.buttonSendLogz).performClick();
        assertEquals("VPN drops at noon", collector.message);
        // The screen stays open until the callback reports completion; calling onComplete by hand
        // is what finishes it.
        assertFalse(bugReport.isFinishing());
        collector.callback.onComplete();
        assertTrue(bugReport.isFinishing());
    }

    @Test
    public void lockedSwitchesStoreNothing_noLogUrlNoBugReport_noCollectorNoSend() throws Exception {
        // user_controls_logging is 0 and user_controls_location is absent, and both switches still
        // end up locked on.
        config("<user_controls_logging>0</user_controls_logging>");
        SettingsActivity settings = openSettings();
        Switch logging = settings.findViewById(R.id.settings_allow_logging_switch);
        Switch location = settings.findViewById(R.id.settings_allow_location_switch);
        // without user control the switches are shown on and locked, and nothing is stored
        assertTrue(!logging.isEnabled() && logging.isChecked());
        assertTrue(!location.isEnabled() && location.isChecked());
        // Neither key is written, so contains is false for both.
        assertFalse(prefs.contains("logging_allowed") || prefs.contains("location_allowed"));
        // No log_url is configured here, and the bug report button stays disabled.
        assertFalse(settings.findViewById(R.id.buttonSendBugReport).isEnabled());

        // user control but logging off: no upload is scheduled
        config("<user_controls_logging>1</user_controls_logging><log_url>https://logs.invalid/upload</log_url>"
                + "<log_upload_interval_s>3600</log_upload_interval_s>");
        // commit writes at once, so the reopened screen reads logging_allowed as false.
        prefs.edit().putBoolean("logging_allowed", false).commit();
        settings = openSettings();
        assertFalse(settings.findViewById(R.id.buttonSendBugReport).isEnabled());
        // With logging denied no upload alarm is scheduled, although a URL and an interval are
        // configured.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // no log collector yet: the updater service is started and the user told
        BugReportActivity bugReport = Robolectric.buildActivity(BugReportActivity.class,
                new Intent(app, BugReportActivity.class)).setup().get();
        // logCollector is still null from setUp, so the click takes the path with no collector.
        bugReport.findViewById(R.id.buttonSendLogz).performClick();
        assertEquals(UpdaterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.vpnCouldNotSendLogs), ShadowToast.getTextOfLatestToast());
        // Without a send the screen does not finish.
        assertFalse(bugReport.isFinishing());
    }
}
