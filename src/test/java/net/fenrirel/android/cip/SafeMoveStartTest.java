/*
 * Drives the launcher activity, the disclosure activity and the services UpdaterService starts,
 * all under Robolectric, and checks which screens, services and tab contents appear. Robolectric
 * only records service starts, so tests take the next recorded start intent and build that service
 * from it by hand. setUp reloads ConfigStore and records the live threads. idle() runs the loopers
 * of HandlerThreads created since then, followed by the main looper. tearDown quits those threads
 * and stops the VPN engines.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.welnovik.ebpush.ebpushservice.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Set;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.StandIns;
import net.fenrirel.android.cip.testing.VpnTestSupport;
import net.fenrirel.android.cip.testing.TestPki;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start (launcher → disclosure → main screen → UpdaterService and its services) and the home tab. */
@RunWith(RobolectricTestRunner.class)
public class SafeMoveStartTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Threads alive before the test; anything missing from this set was started during it.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Re-read before each test, as writeConfig does after writing.
        ConfigStore.reload(app);
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** The services' handler threads outlive the test; their pending status loops must not reach later tests. */
    @After
    public void tearDown() throws Exception {
        for (HandlerThread t : newHandlerThreads()) {
            t.quit();
        }
        VpnTestSupport.stopEngines();
    }

    private Set<HandlerThread> newHandlerThreads() {
        Set<HandlerThread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // getLooper() returns null for a thread that is no longer alive, so finished threads
            // are skipped.
            if (t instanceof HandlerThread && !threadsBefore.contains(t) && ((HandlerThread) t).getLooper() != null) {
                threads.add((HandlerThread) t);
            }
        }
        return threads;
    }

    /** Runs what the main thread and the services' handler threads have queued. */
    private void idle() {
        // Handler threads run first, then the main looper, so work they post to the main thread
        // runs in the same call.
        for (HandlerThread t : newHandlerThreads()) {
            shadowOf(t.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent launcherIntent() {
        // An explicit component by package and class name, like the launcher's intent.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.fenrirel.android.cip", "net.fenrirel.android.cip.SafeMove");
    }

    private void writeConfig(String xml) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config.xml"))) {
            out.write(xml.getBytes("UTF-8"));
        }
        ConfigStore.reload(app);
    }

    /** The system's permission dialogs: the user allows whatever the activity asked for. */
    private void allowRequestedPermissions(Activity activity) {
        ShadowActivity.IntentForResult request;
        // Handles every recorded startActivityForResult in turn; requests without permission names
        // are taken off the queue and skipped.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) {
                continue;
            }
            shadowOf(app).grantPermissions(names);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        }
    }

    private static Fragment page(SafeMove sm) {
        // The first fragment is the page the pager currently shows.
        return sm.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * J1: the launcher start opens the disclosure until it is accepted (a rejection shows it again),
     * starts UpdaterService with ACTION_UI_STARTED, whose push state reply fills the pager with
     * the "not configured" tab while there is no config.xml.
     */
    @Test
    public void launcherStartShowsDisclosureUntilAcceptedAndStartsUpdaterService() {
        // setup() runs the activity through create, start and resume; it then records one activity
        // start and one service start.
        ActivityController<SafeMove> main = Robolectric.buildActivity(SafeMove.class, launcherIntent()).setup();
        Intent disclosure = shadowOf(app).getNextStartedActivity();
        assertEquals(ProminentInAppDisclosureActivity.class.getName(), disclosure.getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, UpdaterService.class), service.getComponent());
        assertEquals("net.fenrirel.cip.ACTION_UI_STARTED", service.getAction());

        // Running the recorded UpdaterService start and then idling lets its reply reach the
        // activity.
        Robolectric.buildService(UpdaterService.class, service).create().startCommand(0, 1);
        idle();
        SafeMove sm = main.get();
        assertTrue(page(sm) instanceof InitialFragment);
        assertTrue(((TextView) sm.findViewById(R.id.infoText)).getText().toString().contains("not configured"));
        assertTrue(((NavigationView) sm.findViewById(R.id.nav_view)).getMenu().findItem(R.id.about).isVisible());

        // Rejected: the next start shows the disclosure again.
        Robolectric.buildActivity(ProminentInAppDisclosureActivity.class, disclosure).setup().get().rejectAndClose(null);
        assertFalse(prefs.getBoolean("prominent_in_app_disclosure_screen_shown", false));
        // Destroying the activity and clearing the recorded starts means the next check sees only
        // the new launch.
        main.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        main = Robolectric.buildActivity(SafeMove.class, launcherIntent()).setup();
        disclosure = shadowOf(app).getNextStartedActivity();
        assertEquals(ProminentInAppDisclosureActivity.class.getName(), disclosure.getComponent().getClassName());

        // Accepted: Continue, the permission dialogs, and the disclosure is gone for good.
        ProminentInAppDisclosureActivity shown =
                Robolectric.buildActivity(ProminentInAppDisclosureActivity.class, disclosure).setup().get();
        // A null view is enough here; the permission requests it starts are answered next.
        shown.continueByRequestingPermissions(null);
        allowRequestedPermissions(shown);
        assertTrue(shown.isFinishing());
        assertTrue(prefs.getBoolean("prominent_in_app_disclosure_screen_shown", false));
        main.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(SafeMove.class, launcherIntent()).setup();
        // No recorded activity start means the third launch skipped the disclosure.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** J1: with a configuration UpdaterService starts PushService and SafeMoveVpnService, and both come up. */
    @Test
    public void updaterServiceStartsPushAndVpnServices() throws Exception {
        writeConfig("<config><allow_vpn_bypass>1</allow_vpn_bypass></config>");
        Robolectric.buildService(UpdaterService.class,
                new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_UI_STARTED"))
                .create().startCommand(0, 1);

        // The recorded starts come in order: PushService first, then the VPN service.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, PushService.class), push.getComponent());
        Intent vpn = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SafeMoveVpnService.class), vpn.getComponent());
        assertEquals("net.fenrirel.cip.VPN_START_VPN_SERVICE", vpn.getAction());

        Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
        Robolectric.buildService(SafeMoveVpnService.class, vpn).create().startCommand(0, 1);
        idle();
        // After both services have run, the next recorded start is UpdaterService again.
        assertEquals(new ComponentName(app, UpdaterService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    /**
     * J2: the home tab shows the state that the engine's status line gives SafeMoveVpnService,
     * and its toggle (shown because the config allows bypass) sets start_vpn_on_start.
     */
    @Test
    public void homeTabFollowsVpnStatusAndToggleSetsPref() throws Exception {
        writeConfig("<config><allow_vpn_bypass>1</allow_vpn_bypass></config>");
        new File(app.getFilesDir(), "conf").mkdirs();
        // An empty conf/policy.xml is created before the VPN service starts.
        new FileOutputStream(new File(app.getFilesDir(), "conf/policy.xml")).close();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                new ComponentName(app, UpdaterService.DeviceAdmin.class));
        StandIns.install();
        KeyPair keys = TestPki.newKeyPair();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // AndroidKeyStore entry "SafeMoveVPN", holding a private key and a client certificate,
        // with a null password.
        ks.setKeyEntry("SafeMoveVPN", keys.getPrivate(), null, new Certificate[] {
                new TestPki("CA").sign(keys.getPublic(), "vpn-client", false, false)});
        SafeMoveKeyStore.getInstance(app).refreshKeyStoreAndRestartVpn();
        // Marks the disclosure as done, so the launch below goes straight to the main screen.
        prefs.edit().putBoolean("prominent_in_app_disclosure_screen_shown", true).commit();

        // The VPN service is started before the activity; the tab then reads "Disconnected" until
        // a status arrives.
        Robolectric.buildService(SafeMoveVpnService.class, new Intent(app, SafeMoveVpnService.class)
                .setAction("net.fenrirel.cip.VPN_START_VPN_SERVICE")).create().startCommand(0, 1);
        SafeMove sm = Robolectric.buildActivity(SafeMove.class, launcherIntent()).setup().get();
        idle();
        assertTrue(page(sm) instanceof HomeFragment);
        assertEquals("Disconnected", ((TextView) sm.findViewById(R.id.vpnInfoText)).getText().toString());

        // The status line as CipClient sends it for an established tunnel.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_STATUS")
                .putExtra("EXTRA_VPN_STATE", 2)
                .putExtra("EXTRA_VPN_SERVICE_STATE", SafeMoveVpnService.VpnState.VPN_CONNECTED)
                .putExtra("EXTRA_VPN_RUNNING", true)
                .putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2));
        idle();
        assertEquals("Connected", ((TextView) sm.findViewById(R.id.vpnInfoText)).getText().toString());
        assertEquals(View.VISIBLE, sm.findViewById(R.id.vpnConnectedIcon).getVisibility());

        ToggleButton toggle = sm.findViewById(R.id.vpnSwitch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The toggle starts unchecked, and a single click has to set the preference to true.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(prefs.getBoolean("start_vpn_on_start", false));
    }

    /** The main screen follows a configuration that arrives while it runs: the home tab and "Details" replace the note. */
    @Test
    public void configReloadReplacesNotConfiguredTabWithHomeTab() throws Exception {
        prefs.edit().putBoolean("prominent_in_app_disclosure_screen_shown", true).commit();
        SafeMove sm = Robolectric.buildActivity(SafeMove.class, launcherIntent()).setup().get();
        // With no configuration, a push DISCONNECTED broadcast leaves the screen on the
        // not-configured page, with Details hidden.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bittium.push.action.DISCONNECTED"));
        idle();
        assertTrue(page(sm) instanceof InitialFragment);
        NavigationView nav = sm.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.details).isVisible());

        // What UpdaterService broadcasts once ACTION_RELOAD_CONFIG has read the new files.
        writeConfig("<config><allow_vpn_bypass>1</allow_vpn_bypass></config>");
        // The broadcast is sent after writeConfig has already reloaded ConfigStore, so the
        // activity finds the new config when it reacts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_RELOAD_CONFIG"));
        idle();
        assertTrue(page(sm) instanceof HomeFragment);
        assertTrue(nav.getMenu().findItem(R.id.details).isVisible());
    }
}
