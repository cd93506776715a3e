package net.fenrirel.android.cip.vpn;

import static net.fenrirel.android.cip.testing.VpnTestSupport.waitFor;
import static net.fenrirel.android.cip.testing.VpnTestSupport.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.VpnServiceDialog;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.VpnServiceStandIn;
import net.fenrirel.android.cip.testing.VpnTestSupport;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService.VpnState;
import net.fenrirel.android.cip.vpn.f.CipStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * J27: SafeMoveVpnService as UpdaterService starts it, with the stand-in engines of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeMoveVpnServiceTest {
    private static final String IKE_POLICY = "<policy><externalkey type=\"software\" init-info=\"key_files\"/>"
            + "<tunnel address=\"%s\" mtu=\"%d\" route=\"%s\" dns=\"%s\"/></policy>";

    private Application app;
    private SharedPreferences prefs;
    private SafeMoveVpnService service;
    /**
     * Receivers add to this list while waitForStatus scans it, so it is synchronized and scanned
     * under its lock.
     */
    private final List<Intent> engineStatus = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<Intent> serviceStatus = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        VpnTestSupport.reset();
        // A null prepare result makes VpnService.prepare report the permission as granted, so no
        // consent dialog is started; startDecisionFollowsPolicyAlwaysOnBypassAndProfile replaces
        // it with an intent to make the dialog visible.
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test starts from an empty config and a software key file; the bare "<policy/>" of
        // startAttemptsBackOff has no key and so cannot start.
        write("config.xml", "<config></config>");
        write("conf/keys/vpn.key", "software key");
        // Registered before any service is built, so no early status broadcast is missed.
        record("net.fenrirel.cip.ACTION_VPN_STATUS", engineStatus);
        record("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS", serviceStatus);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never build SafeMoveVpnService leave this null.
        if (service != null)
            VpnTestSupport.destroyVpnService(service);
    }

    @Test
    public void ikev2TunnelComesUpWithTheProfilePolicyAndGoesDownOnStop() throws Exception {
        write("conf/policy.xml", String.format(IKE_POLICY, "10.10.0.2", 1400, "10.10.0.0/16", "10.10.0.53"));
        write("conf/policy-work.xml", String.format(IKE_POLICY, "10.20.0.2", 1300, "10.20.0.0/16", "10.20.0.53"));
        // With profile "work", the 10.20 values asserted below come from policy-work.xml and not
        // from policy.xml.
        prefs.edit().putString("current_vpn_profile", "work").commit();

        startAsUpdaterServiceDoes();

        // The status lines arrive one by one; the broadcast after the last of them has the counts.
        Intent up = waitForStatus(engineStatus, i -> CipStatus.bundleIsConnected(i.getExtras())
                && i.getIntExtra("EXTRA_IKE_COUNT", 0) == 1);
        // The title extra is a string resource id, not text.
        assertEquals(R.string.vpn_type_ikev2, up.getIntExtra("EXTRA_VPN_TITLE", 0));
        assertEquals(VpnState.VPN_CONNECTED, up.getSerializableExtra("EXTRA_VPN_SERVICE_STATE"));
        assertEquals(1, up.getIntExtra("EXTRA_IKE_COUNT", 0));
        // The engine ran on the work profile's policy and protected its IKE socket.
        assertTrue(VpnServiceStandIn.calls.containsAll(List.of("route 0.0.0.0/0", "route 10.20.0.0/16",
                "dns 10.20.0.53", "address 10.20.0.2/24", "mtu 1300", "establish")));
        // A non-empty set shows the engine handed at least one descriptor to protect().
        assertFalse(VpnServiceStandIn.protectedFds.isEmpty());
        waitForStatus(serviceStatus, i -> i.getSerializableExtra("EXTRA_VPN_SERVICE_STATE") == VpnState.VPN_CONNECTED);
        // Kept to check at the stop that the disconnect stamp is no earlier than this.
        long connectedAt = prefs.getLong("spVpnConnectedTS", 0);
        assertTrue(connectedAt > 0);
        // Notification 1003 names the active profile because it is not "default"; the ngn test
        // expects none on the default profile.
        waitFor("profile notification", () -> notification() != null
                && "Active profile: work".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));

        // The local status API answers a query with the state and whether the service started the VPN.
        serviceStatus.clear();
        // The list was cleared just before, so the match-anything wait below returns this answer
        // and not the earlier connected broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY"));
        Intent answer = waitForStatus(serviceStatus, i -> true);
        assertEquals(VpnState.VPN_CONNECTED, answer.getSerializableExtra("EXTRA_VPN_SERVICE_STATE"));
        assertTrue(answer.getBooleanExtra("EXTRA_VPN_STARTED", false));

        engineStatus.clear();
        // startId 2 follows the 1 that startAsUpdaterServiceDoes used.
        service.onStartCommand(new Intent("net.fenrirel.cip.VPN_STOP"), 0, 2);
        // The default of true keeps broadcasts that lack the running extra from matching.
        waitForStatus(engineStatus, i -> !i.getBooleanExtra("EXTRA_VPN_RUNNING", true));
        waitFor("disconnect time", () -> prefs.getLong("spVpnDisconnectedTS", 0) >= connectedAt);
        assertNull(notification());
    }

    @Test
    public void ngnTunnelComesUpRestartsWithNewSettingsAndGoesDownOnStop() throws Exception {
        write("ngn.toml", "server = \"ngn.test\"\nlocalAddress = \"10.30.0.2\"\nmtu = 1280\ndns = \"10.30.0.53\"\n");

        startAsUpdaterServiceDoes();

        Intent up = waitForStatus(engineStatus, i -> CipStatus.bundleIsConnected(i.getExtras()));
        assertEquals(R.string.vpn_type_ngn, up.getIntExtra("EXTRA_VPN_TITLE", 0));
        assertEquals("stand-in", up.getStringExtra("EXTRA_VPN_VERSION"));
        // An exact match: on the NGN path the only route is the default one, and the calls come in
        // this order.
        assertEquals(List.of("route 0.0.0.0/0", "dns 10.30.0.53", "address 10.30.0.2/24", "mtu 1280", "establish"),
                VpnServiceStandIn.calls);
        waitForStatus(serviceStatus, i -> i.getSerializableExtra("EXTRA_VPN_SERVICE_STATE") == VpnState.VPN_CONNECTED);
        assertTrue(prefs.getLong("spVpnConnectedTS", 0) > 0);
        // Connected on the default profile: no VPN notification once it has caught up (1.5 s).
        long caughtUp = System.currentTimeMillis() + 1600;
        waitFor("notification update", () -> System.currentTimeMillis() > caughtUp);
        assertNull(notification());

        // A restart request (as after a configuration change) brings the tunnel up on the new settings.
        write("ngn.toml", "server = \"ngn.test\"\nlocalAddress = \"10.30.0.2\"\nmtu = 1300\n");
        // Cleared so that the connected broadcast found below is the one after the restart, not
        // the first connect.
        engineStatus.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_RESTART"));
        waitForStatus(engineStatus, i -> !i.getBooleanExtra("EXTRA_VPN_RUNNING", true));
        waitForStatus(engineStatus, i -> CipStatus.bundleIsConnected(i.getExtras()));
        // contains rather than equals, with the call list as the failure message.
        assertTrue(VpnServiceStandIn.calls.toString(), VpnServiceStandIn.calls.contains("mtu 1300"));

        engineStatus.clear();
        // startId 3, the next after the VPN_STOP-free restart.
        service.onStartCommand(new Intent("net.fenrirel.cip.VPN_STOP"), 0, 3);
        Intent down = waitForStatus(engineStatus, i -> !i.getBooleanExtra("EXTRA_VPN_RUNNING", true));
        assertEquals(VpnState.VPN_DISCONNECTED, down.getSerializableExtra("EXTRA_VPN_SERVICE_STATE"));
    }

    /**
     * Whether the service goes for the VPN shows as the VPN consent dialog, with the permission
     * not granted yet.
     */
    @Test
    public void startDecisionFollowsPolicyAlwaysOnBypassAndProfile() throws Exception {
        // A non-null prepare result means consent is still needed, so each start the service
        // decides on shows up as a started VpnServiceDialog, which wantsToStart looks for.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ComponentName admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        // UpdaterService.DeviceAdmin is made device owner for the always-on case checked below.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        config("<always_on_vpn>1</always_on_vpn><allow_vpn_bypass>1</allow_vpn_bypass>");
        prefs.edit().putBoolean("start_vpn_on_start", false).commit();
        // Created without a start command; each decision is asked for through wantsToStart.
        service = Robolectric.buildService(SafeMoveVpnService.class).create().get();

        // No policy: never, not even with Always-on VPN.
        assertFalse(wantsToStart());
        // Without conf/policy.xml the service reports VPN_NOT_CONFIGURED.
        assertEquals(VpnState.VPN_NOT_CONFIGURED, service.status);

        // Always-on VPN starts it whatever the user chose, and is set on the device again.
        write("conf/policy.xml", "<policy/>");
        assertTrue(wantsToStart());
        assertTrue(prefs.getBoolean("always_on_vpn", false));

        // Bypass allowed: the user's choice, and without one the configured default (false).
        config("<allow_vpn_bypass>1</allow_vpn_bypass>");
        assertFalse(wantsToStart());
        // With the preference removed, the configured default applies.
        prefs.edit().remove("start_vpn_on_start").commit();
        assertFalse(wantsToStart());
        prefs.edit().putBoolean("start_vpn_on_start", true).commit();
        assertTrue(wantsToStart());

        // A profile other than "default" takes the configured default (true), as does a config
        // without bypass.
        prefs.edit().putBoolean("start_vpn_on_start", false).putString("current_vpn_profile", "work").commit();
        // The "work" profile overrides the user's false.
        assertTrue(wantsToStart());
        prefs.edit().putString("current_vpn_profile", "default").commit();
        // config("") writes "<config></config>", which has no bypass.
        config("");
        assertTrue(wantsToStart());
    }

    /**
     * Each stopped report may start the engine again only once more time has passed since the
     * last attempt than the current step of retryDelays (100, 200, 500 ms …). The engine here
     * cannot start (no key for the policy), so each attempt shows the toast.
     */
    @Test
    public void startAttemptsBackOff() throws Exception {
        write("conf/policy.xml", "<policy/>");
        startAsUpdaterServiceDoes();
        // The first start fails and shows one toast; the toast count stands for the start attempts
        // from here on.
        waitIdle("first start", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.vpnCannotEstablishTunnel), ShadowToast.getTextOfLatestToast());

        assertEquals(2, attemptsAfterStoppedReport(0));      // the first retry goes at once
        assertEquals(2, attemptsAfterStoppedReport(0));      // then not within 200 ms
        // Trace: after the immediate retry the step is 200 ms, and 250 ms passed, so attempt 3
        // goes.
        assertEquals(3, attemptsAfterStoppedReport(250));
        assertEquals(3, attemptsAfterStoppedReport(300));    // then not within 500 ms
        // The 300 ms wait fell inside the 500 ms step; adding 250 ms makes 550 ms since attempt 3,
        // so attempt 4 goes.
        assertEquals(4, attemptsAfterStoppedReport(250));
    }

    @Test
    public void cipStatusParsesTheEngineStatusLines() {
        // A fresh status is in state "default".
        CipStatus status = new CipStatus(app);
        assertEquals("default", status.getState());
        status.parseLine("state=negotiating");
        assertTrue(status.changed);
        assertTrue(status.isNegotiating());
        // changed is cleared by hand to show that a repeated state does not set it again.
        status.changed = false;
        status.parseLine("state=negotiating");
        assertFalse(status.changed);
        status.parseLine("ike_sas=2");
        // An empty value is accepted without changing the outcome checked next.
        status.parseLine("note=");
        status.parseLine("state=tunnels");
        assertTrue(status.isConnected());
        assertEquals("2", status.getIkeSas());
        // Flows read "0" when no line reported them.
        assertEquals("0", status.getFlows());
        // reset brings the state code to 0 and the counts back to "0".
        status.reset();
        assertEquals(0, status.getStateCode());
        assertEquals("0", status.getIkeSas());
        // Pins the numeric codes for a named state and for "error".
        assertEquals(5, CipStatus.stateCode("stopping"));
        assertEquals(-1, CipStatus.stateCode("error"));
    }

    @Test
    public void updaterServiceRestoresTheOriginalPolicyAndStartsTheVpnService() throws Exception {
        write("conf/policy.xml", "<policy name=\"bypass\"/>");
        write("conf/policy-original.xml", "<policy name=\"original\"/>");

        // Creating UpdaterService alone does the restore and starts the VPN service.
        Robolectric.buildService(UpdaterService.class).create();

        // The original policy is back, the bypass one is kept as policy-bypass.xml, and the
        // original file is gone.
        assertEquals("<policy name=\"original\"/>", read("conf/policy.xml"));
        assertEquals("<policy name=\"bypass\"/>", read("conf/policy-bypass.xml"));
        assertFalse(new File(app.getFilesDir(), "conf/policy-original.xml").exists());
        Intent started;
        // Skips other started services until SafeMoveVpnService; the assertion fails if the queue
        // runs out first.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("SafeMoveVpnService not started", started);
        } while (!SafeMoveVpnService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("net.fenrirel.cip.VPN_START_VPN_SERVICE", started.getAction());
    }

    private void startAsUpdaterServiceDoes() {
        Intent intent = new Intent(app, SafeMoveVpnService.class).setAction("net.fenrirel.cip.VPN_START_VPN_SERVICE");
        // Held in the field so tests can send more commands and tearDown can destroy it.
        service = Robolectric.buildService(SafeMoveVpnService.class, intent).create().startCommand(0, 1).get();
    }

    private boolean wantsToStart() {
        // getNextStartedActivity removes the activity from Robolectric's queue, so a later call
        // does not see this call's dialog again.
        service.onStartCommand(new Intent("net.fenrirel.cip.VPN_UPDATE_CONNECTION_STATE"), 0, 1);
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && VpnServiceDialog.class.getName().equals(next.getComponent().getClassName());
    }

    /** Reports the engine stopped, as CipClient does, after waitMs; returns the start attempts so far. */
    private int attemptsAfterStoppedReport(long waitMs) throws InterruptedException {
        // The wait spaces the reports so the back-off steps can be crossed or not.
        Thread.sleep(waitMs);
        Intent stopped = new Intent("net.fenrirel.cip.ACTION_VPN_STATUS")
                .putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2)
                .putExtra("EXTRA_VPN_RUNNING", false);
        // sendBroadcastSync delivers on this thread; idling the main looper then runs work the
        // service posted, such as the toast.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(stopped);
        ShadowLooper.idleMainLooper();
        return ShadowToast.shownToastCount();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1003);
    }

    private void config(String body) throws Exception {
        write("config.xml", "<config>" + body + "</config>");
        // Reloaded so the service, already created, reads the new config.
        ConfigStore.reload(app);
    }

    private void write(String name, String content) throws Exception {
        VpnTestSupport.write(app, name, content);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
    }

    private void record(String action, final List<Intent> into) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Returns the first matching intent in arrival order. found is a one-slot array so the lambda
     * can set it. The lock is held while iterating because receivers may add to the list at the
     * same time.
     */
    private static Intent waitForStatus(List<Intent> list, Predicate<Intent> match) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor("status", () -> {
            synchronized (list) {
                for (Intent i : list) {
                    if (match.test(i)) {
                        found[0] = i;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
