/*
 * Exercises UpdaterService under Robolectric: starting on boot, the receivers that turn system
 * events into start intents, the battery optimization and data collection notifications, and the
 * time stamp kept while the network is down. Each test first calls PolicyTestSupport.setUp, writes
 * a config with PolicyTestSupport.writeConfig, then creates the service through a start intent or
 * directly and passes it further intents through onStartCommand. Started services are read from
 * the shadow application's queue. startedActions drains that queue and keeps only UpdaterService
 * actions, so calling it right after create throws away earlier starts. Notifications are looked
 * up by id in the shadow NotificationManager.
 */
package net.fenrirel.android.cip;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.fenrirel.android.cip.testing.PolicyTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceCoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PolicyTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootStartsForegroundServiceWithReceiversAndAlarms() throws Exception {
        // The upload interval is set so that an ACTION_LOG_UPLOAD alarm is expected next to
        // ACTION_EMS_SOLICIT.
        PolicyTestSupport.writeConfig(app, "<log_upload_interval_s>3600</log_upload_interval_s>");

        // setPackage makes the boot broadcast explicit to this app; idling the main looper lets
        // the receiver run and start the service before the queue is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_BOOTRECEIVER", started.getAction());

        // The service is built from the very intent the boot receiver started, so onStartCommand
        // sees ACTION_BOOTRECEIVER.
        UpdaterService service = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1).get();

        // The service must have gone to the foreground with notification id 1001.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        // Receivers are compared by simple class name, so each listed name must be registered in
        // any order, and extra receivers do not fail the test.
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(w.broadcastReceiver.getClass().getSimpleName());
        }
        for (String r : new String[] {"ConnectivityListener", "PowerReceiver", "PackageInstalledReceiver",
                "WifiStateReceiver", "KeyChainEventReceiver", "AppConfigReceiver", "ScreenReceiver", "PushConnectionMonitor"}) {
            assertTrue(r + " in " + receivers, receivers.contains(r));
        }
        List<String> alarms = new ArrayList<>();
        // Each alarm's action is read from the intent saved inside its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue(alarms.toString(), alarms.contains("ACTION_EMS_SOLICIT"));
        assertTrue(alarms.toString(), alarms.contains("ACTION_LOG_UPLOAD"));
    }

    @Test
    public void systemEventsReachTheServiceThroughItsReceivers() throws Exception {
        PolicyTestSupport.writeConfig(app, "");
        Robolectric.buildService(UpdaterService.class).create();
        // Drains the starts made during creation so each check below sees only the starts caused
        // by its own broadcast.
        startedActions();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the shadow's default active network the connectivity broadcast becomes
        // NETWORK_CONNECTED; contains allows other starts to come with it.
        assertTrue(startedActions().contains("net.fenrirel.cip.NETWORK_CONNECTED"));
        // Clearing the active network makes the same broadcast map to ACTION_NO_CONNECTION, and
        // exactly that one start is expected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("net.fenrirel.cip.ACTION_NO_CONNECTION"), startedActions());

        // Each startedActions call empties the queue, so every list holds only what the broadcast
        // just sent caused.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(List.of("net.fenrirel.cip.ACTION_POWER_CONNECTED"), startedActions());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertEquals(List.of("net.fenrirel.cip.ACTION_APP_UPGRADED"), startedActions());

        app.sendBroadcast(new Intent(android.security.KeyChain.ACTION_KEY_ACCESS_CHANGED)
                .putExtra(android.security.KeyChain.EXTRA_KEY_ALIAS, "vpn-key")
                .putExtra(android.security.KeyChain.EXTRA_KEY_ACCESSIBLE, true));
        // The key chain receiver stores EXTRA_KEY_ALIAS as keychain_alias once the main looper has
        // run its work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("vpn-key", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("keychain_alias", null));
    }

    @Test
    public void batteryNotificationFollowsTheExemption() throws Exception {
        PolicyTestSupport.writeConfig(app, "");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Without the battery exemption, notification 1002 is posted once the service's tasks have
        // run.
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
        PolicyTestSupport.runServiceTasks(service, 0);
        assertNotNull(shadowOf(nm).getNotification(1002));

        // Granting the exemption and sending ACTION_VALIDATE_BATTERY_SETTINGS makes the service
        // cancel notification 1002.
        shadowOf(app.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The intent goes straight to onStartCommand with startId 2, after the builder's start.
        service.onStartCommand(new Intent(app, UpdaterService.class)
                .setAction("net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS"), 0, 2);
        PolicyTestSupport.runServiceTasks(service, 0);
        assertNull(shadowOf(nm).getNotification(1002));
    }

    @Test
    public void dataCollectionReminderShowsWhileTheUserDeniesLogging() throws Exception {
        // Both flags on: the user decides about logging, and a reminder is shown while logging is
        // off.
        PolicyTestSupport.writeConfig(app, "<user_controls_logging>1</user_controls_logging>"
                + "<data_collection_reminder>1</data_collection_reminder>");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent reload = new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        UpdaterService service = Robolectric.buildService(UpdaterService.class, reload).create().startCommand(0, 1).get();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // The default true in getBoolean would show if nothing were stored, so false proves that
        // the reload wrote logging_allowed as false.
        assertEquals(false, prefs.getBoolean("logging_allowed", true));
        assertNotNull(shadowOf(nm).getNotification(1008));

        // Once logging is allowed, the same reload intent removes reminder 1008.
        prefs.edit().putBoolean("logging_allowed", true).commit();
        service.onStartCommand(reload, 0, 2);
        assertNull(shadowOf(nm).getNotification(1008));
    }

    @Test
    public void networkLossIsTimestampedUntilTheNextConnection() throws Exception {
        PolicyTestSupport.writeConfig(app, "");
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
        // Discards starts from creation so the first queued start below comes from
        // ACTION_NO_CONNECTION.
        startedActions();

        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_NO_CONNECTION"), 0, 1);
        // spNoNetworkTS holds the time the network was first lost; 0 would mean it was never
        // written.
        long lost = prefs.getLong("spNoNetworkTS", 0);
        assertTrue(lost > 0);
        // The loss is also passed on to SafeMoveVpnService with the same action.
        Intent vpn = shadowOf(app).getNextStartedService();
        assertEquals("net.fenrirel.cip.ACTION_NO_CONNECTION", vpn.getAction());
        assertEquals(net.fenrirel.android.cip.vpn.SafeMoveVpnService.class.getName(), vpn.getComponent().getClassName());
        // a second loss keeps the first timestamp
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // The clock has moved 5 s, so a rewrite would change the stored value; equality shows the
        // first time was kept.
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_NO_CONNECTION"), 0, 2);
        assertEquals(lost, prefs.getLong("spNoNetworkTS", 0));

        // A connection removes the key entirely rather than setting it to 0.
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.NETWORK_CONNECTED"), 0, 3);
        assertTrue(!prefs.contains("spNoNetworkTS"));
    }

    /**
     * Idles the main looper so pending broadcasts reach their receivers, then pops every started
     * service, returning the actions of UpdaterService starts in start order and dropping the
     * rest; the list is empty when nothing was started.
     */
    private List<String> startedActions() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (UpdaterService.class.getName().equals(i.getComponent().getClassName())) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }
}
