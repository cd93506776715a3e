/*
 * Drives UpdaterService with push-message intents under Robolectric and checks the reports it
 * publishes. setUp pre-sets the push registration flag and binds the push service's bind intent to
 * an in-process EbPushService whose sendMessage and subscribeTopics only record their arguments.
 * It also starts a loopback HTTP server that records each request URI and answers 503, and writes
 * its URL into config.xml before UpdaterService is created. Tests send commands with push(), built
 * by PushTestSupport.command with the key from installSigner. They read the replies with report(),
 * which takes them in arrival order.
 */
package net.fenrirel.android.cip;

import static net.fenrirel.android.cip.testing.PushTestSupport.ANDROID_ID;
import static net.fenrirel.android.cip.testing.PushTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welnovik.ebpush.ebpushservice.EbPushCallback;
import com.welnovik.ebpush.ebpushservice.EbPushService;
import com.welnovik.ebpush.ebpushservice.PushService;

import net.fenrirel.android.cip.testing.PolicyTestSupport;
import net.fenrirel.android.cip.testing.PushTestSupport;
import net.fenrirel.android.cip.testing.TestPki;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J20 at the action SafeMoveEbPushHandler sends (ACTION_EB_PUSH_MESSAGE): which commands run, what
 * they report over push (the push service the app binds to records what it is asked to publish),
 * and which messages are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {
    private Application app;
    private SharedPreferences prefs;
    private PrivateKey signer;
    /**
     * The single UpdaterService every intent of a test goes to; built last in setUp, only after
     * config.xml exists.
     */
    private ServiceController<UpdaterService> updater;
    /**
     * Pre-incremented before each startCommand, so starts get ids 1, 2, 3 and so on.
     */
    private int startId;
    /** itemId ("report/<type>") and payload of each publish request. */
    private final List<String[]> reports = new CopyOnWriteArrayList<>();
    /**
     * One entry per subscribeTopics call, such as "a,b subscribed", kept in call order so a test
     * can compare the whole sequence.
     */
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    private HttpServer ems;
    /**
     * Request URIs including the query string, which the first test searches for android_id.
     */
    private final List<String> checkIns = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PushTestSupport.reset(app);
        signer = PushTestSupport.installSigner(app);
        // Starts every test registered; the reload test waits for this flag to be true again after
        // its reloads.
        prefs.edit().putBoolean("ebPushServiceRegisteredSafeMove-MDM", true).commit();
        Intent bind = new Intent("welnovik.intent.action.bindToPush").setClassName(app, PushService.class.getName());
        // Robolectric answers a bindService for exactly this intent (action plus PushService
        // component) with the stub below, so publish and subscribe requests end up in the two
        // lists.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, PushService.class),
                new EbPushService.Stub() {
                    @Override public void sendMessage(String topic, int qos, String payload, String itemId, String source) {
                        // topic + "/" + itemId gives, for example, "SafeMove-MDM/report/echo", the
                        // form report() compares against.
                        reports.add(new String[] {topic + "/" + itemId, payload});
                    }
                    @Override public void sendData(String t, int q, byte[] p, String i, String s) {}
                    @Override public void subscribeTopics(String[] t, String p, boolean s) {
                        subscriptions.add(String.join(",", t) + (s ? " subscribed" : " unsubscribed"));
                    }
                    @Override public void addCallback(EbPushCallback c) {}
                    @Override public void removeCallback(EbPushCallback c) {}
                    @Override public void disconnect() {}
                    @Override public boolean isConnected() { return true; }
                    @Override public String getToken() { return ANDROID_ID; }
                });
        // Port 0 lets the system pick a free loopback port; a backlog of 0 means the system
        // default.
        ems = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ems.createContext("/", exchange -> {
            checkIns.add(exchange.getRequestURI().toString());
            // Status 503 with length -1 sends no body; only the recorded URI matters to the tests.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        ems.start();
        try (OutputStream o = app.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            o.write(("<config><ems_url>http://127.0.0.1:" + ems.getAddress().getPort() + "/ems</ems_url></config>").getBytes());
        }
        updater = Robolectric.buildService(UpdaterService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        ems.stop(0);
        PushTestSupport.clear();
    }

    private void push(String message) {
        // The payload travels as the eb_msg_content extra; each start gets the next startId.
        updater.withIntent(new Intent("net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE").putExtra("eb_msg_content", message))
                .startCommand(0, ++startId);
    }

    /**
     * A null transactionId or data is passed through as given; the emscheck push uses both.
     */
    private void push(String action, String transactionId, JSONObject data) throws Exception {
        push(command(signer, action, ANDROID_ID, transactionId, data));
    }

    /** Runs the main looper, where the push service gets bound, until done (10 s at most). */
    private static void await(String what, BooleanSupplier done) throws Exception {
        // The deadline is checked only after an idle pass, so a condition that turns true during
        // the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(what, System.currentTimeMillis() < end);
            // The short sleep gives work on other threads, such as the HTTP server's, time to
            // finish between passes.
            Thread.sleep(5);
        }
    }

    /**
     * Index n counts publish requests from 0 in arrival order, so calls must follow the order in
     * which replies are expected; it also checks the itemId before parsing the payload as JSON.
     */
    private JSONObject report(int n, String topic) throws Exception {
        await("report " + topic, () -> reports.size() > n);
        assertEquals("SafeMove-MDM/report/" + topic, reports.get(n)[0]);
        return new JSONObject(reports.get(n)[1]);
    }

    /**
     * Requires success false and exactly one entry in errors, and returns that entry's numeric
     * code.
     */
    private static int error(JSONObject report) throws Exception {
        assertFalse(report.getBoolean("success"));
        JSONArray errors = report.getJSONArray("errors");
        assertEquals(1, errors.length());
        return errors.getJSONObject(0).getInt("error");
    }

    @Test
    public void commandsRunAndReportTheirResult() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Device owner is set only in this test; the lock and wipe effects are then read from the
        // shadow KeyguardManager and DevicePolicyManager.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, UpdaterService.DeviceAdmin.class));

        // an empty transaction id asks for no report
        push("echo", "", new JSONObject().put("n", 0));
        // Of the three pushes only this echo yields a report, which is why it is index 0.
        push("echo", "e1", new JSONObject().put("n", 1));
        // an EMS check-in at once
        push("emscheck", null, null);
        JSONObject echo = report(0, "echo");
        assertEquals("e1", echo.getString("transactionid"));
        // The data comes back as a JSON string, not a nested object.
        assertEquals("{\"n\":1}", echo.getString("data"));

        push("setdevicename", "d1", new JSONObject().put("devicename", "Fleet 7"));
        assertTrue(report(1, "setdevicename").getBoolean("success"));
        assertEquals("Fleet 7", prefs.getString("device_name", null));

        push("screenlock", "s1", null);
        assertTrue(report(2, "screenlock").getBoolean("success"));
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // log_url is not configured: error 700
        push("sendlogs", "l1", null);
        assertEquals(700, error(report(3, "sendlogs")));

        // the success report goes out first, the wipe a second later
        push("wipe", "w1", null);
        assertEquals("w1", report(4, "wipe").getString("transactionid"));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // Advancing the main looper's clock by one second runs the delayed step; a second wipe
        // report then appears at index 5, with exactly one wipe call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        report(5, "wipe");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        // Six reports in total: echo, setdevicename, screenlock, sendlogs and two for wipe; the
        // empty-id echo and emscheck add none.
        assertEquals(6, reports.size());
        // The check-in reaches the server on its own thread, so it is awaited apart from the
        // reports.
        await("EMS check-in", () -> !checkIns.isEmpty());
        assertTrue(checkIns.get(0).contains("android_id=" + ANDROID_ID));
    }

    @Test
    public void commandsStaySubscribedAfterTheConfigurationIsReloaded() throws Exception {
        // Every configuration (an import, a profile switch, one from EMS) reloads it; each reload
        // re-registers the push client 100 ms later, from the second one on stopping it first.
        for (int i = 0; i < 2; i++) {
            updater.withIntent(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG"))
                    .startCommand(0, ++startId);
            // Each reload's queued work runs before the next reload is sent.
            PolicyTestSupport.runServiceTasks(updater.get(), 100);
        }
        // equals needs exactly these two entries in this order, so any extra subscribe or
        // unsubscribe from either reload keeps the wait from ending.
        await("unsubscribed, then subscribed again", () -> subscriptions.equals(
                List.of("SafeMove-MDM unsubscribed", "SafeMove-MDM subscribed")));
        await("registered", () -> prefs.getBoolean("ebPushServiceRegisteredSafeMove-MDM", false));
    }

    @Test
    public void commandsThatCannotRunReportWhy() throws Exception {
        // No device owner is set in this test.
        push("changepassword", "c1", new JSONObject().put("password", "1234"));
        assertEquals(2, error(report(0, "changepassword")));

        push("setdevicename", "d1", new JSONObject());
        assertEquals(139, error(report(1, "setdevicename")));
        // The refused name change leaves device_name unset.
        assertNull(prefs.getString("device_name", null));

        prefs.edit().putBoolean("logging_allowed", false).commit();
        push("senddiag", "g1", null);
        assertEquals(701, error(report(2, "senddiag")));
    }

    @Test
    public void commandsNotSignedForThisDeviceAreIgnored() throws Exception {
        JSONObject name = new JSONObject().put("devicename", "Stolen");
        // for another device
        push(command(signer, "setdevicename", "0123456789abcdef", "x1", name));
        // signed by another key
        push(command(TestPki.newKeyPair().getPrivate(), "setdevicename", ANDROID_ID, "x2", name));
        // The flag must be false after the message signed with a foreign key; after the valid echo
        // it must be true again.
        assertFalse(prefs.getBoolean("ebPushServiceMsgSignatureCheck", true));
        // data changed after signing
        push(command(signer, "setdevicename", ANDROID_ID, "x3", name).replace("Stolen", "Forged"));
        // no signer certificate for the algorithm the message names
        push(command(signer, "setdevicename", ANDROID_ID, "x4", name).replace("SHA256withRSA", "SHA256withECDSA"));
        push("{not json");
        push("echo", "e1", null);
        // The valid echo is the only message that reports, so it is index 0; reports.size() of 1
        // shows the earlier messages were dropped without a reply.
        report(0, "echo");
        assertEquals(1, reports.size());
        assertNull(prefs.getString("device_name", null));
        assertTrue(prefs.getBoolean("ebPushServiceMsgSignatureCheck", false));
    }
}
