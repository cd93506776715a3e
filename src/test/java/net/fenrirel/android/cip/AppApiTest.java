/*
 * Tests how other apps reach this app through ApiService, VpnApiService and RiskLevelReceiver, and
 * how each call is allowed or refused by the caller's signing certificate. installApp puts a fake
 * package with its own uid and certificate into the shadow package manager. Each call sets
 * ShadowBinder's calling uid first, which lets the service map the call to that package. config()
 * writes an allow-list of certificate hashes to config.xml and reloads ConfigStore. Callbacks add
 * to synchronized lists that waitFor polls, because delivery can be asynchronous.
 * PushServiceRecorder is bound in place of the push service and records what gets subscribed and
 * published.
 */
package net.fenrirel.android.cip;

import static net.fenrirel.android.cip.testing.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnovik.ebpush.ebpushservice.EbPushCallback;
import com.welnovik.ebpush.ebpushservice.EbPushService;
import com.welnovik.ebpush.ebpushservice.PushService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.VpnServiceStandIn;
import net.fenrirel.android.cip.testing.TestPki;
import net.fenrirel.android.cip.testing.VpnTestSupport;
import net.fenrirel.android.cip.vpn.SafeMoveVpnService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * J28: the APIs other apps bind to (ApiService, VpnApiService) and RiskLevelReceiver. Other apps
 * are packages installed in the package manager with their own signing certificates; their calls
 * come with their uid as the Binder calling uid.
 */
@RunWith(RobolectricTestRunner.class)
public class AppApiTest {
    /**
     * One CA and one public key are shared by every test; certificates differ only in subject
     * name, which is enough to give each a different hash.
     */
    private static TestPki signers;
    private static PublicKey appKey;

    private Application app;
    /**
     * Incremented by installApp, so every app installed within a test gets its own uid.
     */
    private int nextUid = 10301;
    /**
     * Bound in setUp as the service for the PushService component, so publishes from the app reach
     * this recorder.
     */
    private final PushServiceRecorder push = new PushServiceRecorder();
    /**
     * Set only by the risk-level test; tearDown destroys it when set.
     */
    private SafeMoveVpnService vpnService;

    @BeforeClass
    public static void makeSigners() throws Exception {
        signers = new TestPki("App signers");
        appKey = TestPki.newKeyPair().getPublic();
    }

    @Before
    public void setUp() throws Exception {
        VpnTestSupport.reset();
        // A null prepare result makes VpnService.prepare report the VPN as already consented, so
        // no consent activity is needed.
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        // The app's push service, which SafeMoveMqttClient binds to for each publish.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), push);
    }

    @After
    public void tearDown() throws Exception {
        if (vpnService != null)
            VpnTestSupport.destroyVpnService(vpnService);
    }

    @Test
    public void apiServiceServesConfigPushAndAuditEventsToListedAppsOnly() throws Exception {
        X509Certificate listedCert = cert("Dashboard");
        // Only the dashboard's hash goes into the three allow-lists; "other" is installed but
        // appears in none of them.
        int listed = installApp("com.example.dashboard", listedCert, false);
        int other = installApp("com.example.other", cert("Other"), false);
        String hash = hash(listedCert);
        config("<greeting>hello</greeting><allowed_api_users>" + hash + "</allowed_api_users>"
                + "<allowed_callback_api_users>" + hash + "</allowed_callback_api_users>"
                + "<allowed_audit_event_senders>" + hash + "</allowed_audit_event_senders>"
                + "<audit_event_types>loginFailed,logout</audit_event_types>");
        Intent bind = new Intent().setClassName(app, ApiService.class.getName());
        ApiService service = Robolectric.buildService(ApiService.class, bind).create().get();
        // The service runs in-process, so the binder returned by onBind is the implementation
        // itself and can be cast directly.
        ApiService2 api = (ApiService2) service.onBind(bind);

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The unlisted app registers first; its listener must never be called, as checked after
        // the reload.
        ShadowBinder.setCallingUid(other);
        api.registerStateListener(configCallBack(events, "other reloaded"));
        ShadowBinder.setCallingUid(listed);
        api.registerStateListener(configCallBack(events, "reloaded"));
        api.registerCallBack(new CallBack.Stub() {
            @Override
            public void notifyEvent() {
                events.add("accepted");
            }
        });
        // call() wraps getString because it declares a checked exception; the poll ends once the
        // listed caller gets the configured value.
        waitFor("listed app registered", () -> "hello".equals(call(() -> api.getString("greeting", "none"))));
        assertEquals(List.of("loginFailed", "logout"), api.getStringList("audit_event_types"));
        ShadowBinder.setCallingUid(other);
        // An unlisted caller gets an empty string instead of its own default and a null list, so
        // it cannot tell the key from a missing one.
        assertEquals("", api.getString("greeting", "none"));
        assertNull(api.getStringList("audit_event_types"));

        // UpdaterService passes a configuration reload on to the registered apps.
        service.onStartCommand(new Intent(app, ApiService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG"), 0, 1);
        waitFor("reload callback", () -> events.contains("reloaded"));
        assertTrue(events.contains("accepted"));
        assertFalse(events.contains("other reloaded"));

        // A push topic: the listener hears the push connection state, messages go out on the topic.
        ShadowBinder.setCallingUid(listed);
        api.registerNamedListener("chat", new IPushCallBack.Stub() {
            @Override
            public void onPushCancelled() {
                events.add("push down");
            }

            @Override
            public void onPushReceived() {
                events.add("push up");
            }
        });
        // Registering a named listener first reports the current push state, which is down until
        // the CONNECTED broadcast.
        waitFor("push state", () -> events.contains("push down"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bittium.push.action.CONNECTED"));
        waitFor("push connected", () -> events.contains("push up"));
        // hasValue publishes the text on the listener's topic, sent as "chat hi there", and the
        // topic is subscribed to.
        assertTrue(api.hasValue("chat", "hi there"));
        waitFor("published", () -> push.sent.contains("chat hi there"));
        assertTrue(push.subscribed.contains("chat"));

        // An audit event goes out as JSON on the audit topic, for listed senders only.
        assertTrue(api.hasValueFor("login", "Failed", "wrong password"));
        waitFor("audit event", () -> push.sentOn("auditEvent") != null);
        JSONObject event = new JSONObject(push.sentOn("auditEvent"));
        assertEquals("com.example.dashboard", event.getString("origin"));
        assertEquals(listed, event.getInt("uid"));
        assertEquals("Failed", event.getString("group"));
        assertEquals("wrong password", event.getString("message"));
        ShadowBinder.setCallingUid(other);
        // The same calls from the unlisted uid are refused and return false.
        assertFalse(api.hasValueFor("login", "Failed", "wrong password"));
        assertFalse(api.hasValue("chat", "hi there"));

        // The listener hears the push connection go down again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bittium.push.action.DISCONNECTED"));
        // The listener has now heard "push down" twice: once when it registered and once after
        // DISCONNECTED.
        waitFor("push disconnected", () -> Collections.frequency(events, "push down") == 2);
        service.onDestroy();
    }

    /** "audit_event_types" names type+group; "all" as the first entry allows any; no list, none. */
    @Test
    public void auditEventTypesAreCheckedAgainstTheConfiguredList() throws Exception {
        X509Certificate cert = cert("Auditor");
        ShadowBinder.setCallingUid(installApp("com.example.auditor", cert, false));
        String senders = "<allowed_audit_event_senders>" + hash(cert) + "</allowed_audit_event_senders>";

        // With no audit_event_types at all, every event is refused even for a listed sender.
        config(senders);
        assertFalse(auditApi().hasValueFor("login", "Failed", "m"));
        // Here "all" is not the first entry, so it does not open the list: "loginFailed" is
        // refused while "logout" with a null group is accepted.
        config(senders + "<audit_event_types>logout,all</audit_event_types>");
        // A fresh ApiService is built after each config change.
        ApiService2 api = auditApi();
        assertFalse(api.hasValueFor("login", "Failed", "m"));
        assertTrue(api.hasValueFor("logout", null, "m"));
        config(senders + "<audit_event_types>all</audit_event_types>");
        assertTrue(auditApi().hasValueFor("anything", "Else", "m"));
    }

    @Test
    public void vpnApiReportsTunnelStatusAndTakesImportAndProfileRequests() throws Exception {
        X509Certificate cert = cert("VPN client");
        int client = installApp("com.example.vpnclient", cert, false);
        String signers = "<allowed_vpnapi_signers>" + hash(cert) + "</allowed_vpnapi_signers>";
        config(signers);
        IVpnApiService api = bindVpnApi();
        List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

        ShadowBinder.setCallingUid(client);
        api.registerCallBack(vpnCallBack(received));
        LocalBroadcastManager.getInstance(app).sendBroadcast(ikeStatus());
        // Status reaches a registered callback as VPN_TUNNEL_STATUS; the counts 1 and 2 from
        // ikeStatus arrive as the strings "1" and "2", running true as "true", and the title
        // resource as its text.
        Intent status = waitForIntent(received, "net.fenrirel.android.cip.intent.VPN_TUNNEL_STATUS");
        assertEquals("original", status.getStringExtra("safemove.EXTRA_ACTIVE_PROFILE"));
        assertTrue(status.getBooleanExtra("safemove.EXTRA_VPN_TUNNEL_UP", false));
        assertEquals("1", status.getStringExtra("safemove.EXTRA_CIP_IKE"));
        assertEquals("2", status.getStringExtra("safemove.EXTRA_CIP_IPSEC"));
        assertEquals("true", status.getStringExtra("safemove.EXTRA_VPN_RUNNING"));
        assertEquals("tunnels", status.getStringExtra("safemove.EXTRA_VPN_STATE_TEXT"));
        assertEquals("IKEv2 VPN", status.getCharSequenceExtra("safemove.EXTRA_VPN_TITLE").toString());

        // A profile request that comes while an import runs is applied when the import ends.
        byte[] safemove = zip("config.xml", "<config>" + signers + "</config>", "policy.xml", "<policy/>");
        // The import and the profile request are sent back to back, so the profile request arrives
        // while the import is still running.
        api.sendIntent(new Intent("net.fenrirel.android.cip.intent.IMPORT_SAFEMOVE")
                .putExtra("safemove.EXTRA_SAFEMOVE_CONTENT", safemove));
        api.sendIntent(new Intent("net.fenrirel.android.cip.intent.SET_PROFILE")
                .putExtra("safemove.EXTRA_VPN_PROFILE", "Bypass"));
        Intent imported = waitForIntent(received, "net.fenrirel.android.cip.intent.SAFEMOVE_IMPORT_RESULT");
        assertTrue(imported.getBooleanExtra("safemove.IMPORT_SUCCESSFUL", false));
        // The import unpacks policy.xml into files/conf.
        assertTrue(new File(app.getFilesDir(), "conf/policy.xml").exists());
        final List<String> vpnActions = new ArrayList<>();
        // Drains all started services and keeps the actions sent to SafeMoveVpnService; applying
        // the Bypass profile shows up here as a VPN_STOP.
        waitFor("VPN_STOP to the VPN service", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (SafeMoveVpnService.class.getName().equals(i.getComponent().getClassName()))
                    vpnActions.add(i.getAction());
            }
            return vpnActions.contains("net.fenrirel.cip.VPN_STOP");
        });
    }

    /**
     * Callers need the hash of their signing certificate in "allowed_vpnapi_signers"; a
     * debuggable app also needs "vpnapi_allow_debuggable"; "allowed_vpnapi_bypass" lets any
     * non-debuggable app in.
     */
    @Test
    public void vpnApiCallersAreCheckedBySigner() throws Exception {
        X509Certificate listedCert = cert("Listed");
        X509Certificate debugCert = cert("Debuggable");
        int listed = installApp("com.example.listed", listedCert, false);
        int debuggable = installApp("com.example.debuggable", debugCert, true);
        int unlisted = installApp("com.example.unlisted", cert("Unlisted"), false);
        String signers = "<allowed_vpnapi_signers>" + hash(listedCert) + "," + hash(debugCert) + "</allowed_vpnapi_signers>";
        config(signers);
        IVpnApiService api = bindVpnApi();
        // The status is broadcast and the main looper drained before any callback registers, so a
        // status is already known when registration happens.
        LocalBroadcastManager.getInstance(app).sendBroadcast(ikeStatus());
        ShadowLooper.idleMainLooper();

        List<Intent> toUnlisted = register(api, unlisted);
        List<Intent> toDebuggable = register(api, debuggable);
        // Waiting on the listed app, which registered last, gives time for the two earlier
        // callbacks to receive the status too if they had been let in.
        waitForIntent(register(api, listed), "net.fenrirel.android.cip.intent.VPN_TUNNEL_STATUS");
        assertTrue(toUnlisted.isEmpty());
        // The debuggable app's hash is in the list, but it is still refused without
        // vpnapi_allow_debuggable.
        assertTrue(toDebuggable.isEmpty());

        // Bypass lets in the unlisted non-debuggable app but still not the debuggable one; each
        // check uses fresh registrations under the new configuration.
        config(signers + "<allowed_vpnapi_bypass>1</allowed_vpnapi_bypass>");
        toDebuggable = register(api, debuggable);
        waitForIntent(register(api, unlisted), "net.fenrirel.android.cip.intent.VPN_TUNNEL_STATUS");
        assertTrue(toDebuggable.isEmpty());
        // This configuration drops the bypass and adds vpnapi_allow_debuggable, which lets the
        // listed debuggable app in.
        config(signers + "<vpnapi_allow_debuggable>1</vpnapi_allow_debuggable>");
        waitForIntent(register(api, debuggable), "net.fenrirel.android.cip.intent.VPN_TUNNEL_STATUS");
    }

    @Test
    public void riskLevelSelectsTheVpnProfileAndTheTunnelFollows() throws Exception {
        String policy = "<policy><externalkey type=\"software\" init-info=\"key_files\"/><tunnel address=\"%s\"/></policy>";
        VpnTestSupport.write(app, "conf/keys/vpn.key", "software key");
        VpnTestSupport.write(app, "conf/policy.xml", String.format(policy, "10.10.0.2"));
        VpnTestSupport.write(app, "conf/policy-work.xml", String.format(policy, "10.20.0.2"));
        // Risk levels 0-2 map to the default profile (policy.xml) and 3-5 to "work"
        // (policy-work.xml).
        config("<vpn_profiles>0-2,default,3-5,work</vpn_profiles>");
        Intent start = new Intent(app, SafeMoveVpnService.class).setAction("net.fenrirel.cip.VPN_START_VPN_SERVICE");
        vpnService = Robolectric.buildService(SafeMoveVpnService.class, start).create().startCommand(0, 1).get();
        waitFor("tunnel on the default policy", () -> VpnServiceStandIn.calls.contains("address 10.10.0.2/24"));

        Robolectric.buildService(RiskLevelReceiver.class, new Intent(app, RiskLevelReceiver.class).putExtra("risklevel", 4))
                .create().startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        waitFor("profile", () -> "work".equals(prefs.getString("current_vpn_profile", null)));
        waitFor("tunnel on the work policy", () -> VpnServiceStandIn.calls.contains("address 10.20.0.2/24"));
    }

    /**
     * Registers a new callback as the given uid and returns the list it fills, so each caller's
     * deliveries can be checked on their own.
     */
    private List<Intent> register(IVpnApiService api, int uid) throws Exception {
        List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        ShadowBinder.setCallingUid(uid);
        api.registerCallBack(vpnCallBack(received));
        return received;
    }

    private ApiService2 auditApi() {
        Intent bind = new Intent().setClassName(app, ApiService.class.getName());
        return (ApiService2) Robolectric.buildService(ApiService.class, bind).create().get().onBind(bind);
    }

    /**
     * asInterface finds the local Stub behind the in-process binder and returns it, so calls run
     * directly on the service.
     */
    private IVpnApiService bindVpnApi() {
        Intent bind = new Intent().setClassName(app, VpnApiService.class.getName());
        return IVpnApiService.Stub.asInterface(Robolectric.buildService(VpnApiService.class, bind).create().get().onBind(bind));
    }

    /** The status CipClient broadcasts for an IKEv2 tunnel that is up. */
    private static Intent ikeStatus() {
        // Carries the values the status assertions check: one IKE SA, two IPsec SAs, state text
        // "tunnels" and the IKEv2 title resource.
        return new Intent("net.fenrirel.cip.ACTION_VPN_STATUS")
                .putExtra("EXTRA_IKE_COUNT", 1).putExtra("EXTRA_IPSEC_COUNT", 2).putExtra("EXTRA_FLOWS", 0)
                .putExtra("EXTRA_MBPS", 0.0).putExtra("EXTRA_STATUS_TEXT", "tunnels").putExtra("EXTRA_VPN_STATE", 2)
                .putExtra("EXTRA_VPN_SERVICE_STATE", SafeMoveVpnService.VpnState.VPN_CONNECTED)
                .putExtra("EXTRA_VPN_RUNNING", true).putExtra("EXTRA_VPN_TITLE", R.string.vpn_type_ikev2);
    }

    /**
     * Registers the package, its uid, name and signature, so lookups from the calling uid to the
     * package and its certificate resolve.
     */
    private int installApp(String packageName, X509Certificate cert, boolean debuggable) throws Exception {
        int uid = nextUid++;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = debuggable ? ApplicationInfo.FLAG_DEBUGGABLE : 0;
        info.signatures = new Signature[] {new Signature(cert.getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        return uid;
    }

    private static X509Certificate cert(String name) throws Exception {
        return signers.sign(appKey, name, false, false);
    }

    /** The form the allow-lists take: the certificate's hashCode in hex. */
    private static String hash(X509Certificate cert) throws Exception {
        // toHexString gives lowercase hex without leading zeros, and the two's complement for
        // negative values, so -1 becomes "ffffffff".
        return Integer.toHexString(CertificateFactory.getInstance("X509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded())).hashCode());
    }

    private void config(String body) throws Exception {
        // The reload is needed because several tests change the configuration partway through.
        VpnTestSupport.write(app, "config.xml", "<config>" + body + "</config>");
        ConfigStore.reload(app);
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate entry name and content, so an even count is expected; an odd
            // count fails on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    private static IConfigCallBack configCallBack(final List<String> events, final String event) {
        return new IConfigCallBack.Stub() {
            @Override
            public void onConfigUpdated() {
                events.add(event);
            }
        };
    }

    private static IVpnCallBack vpnCallBack(final List<Intent> received) {
        return new IVpnCallBack.Stub() {
            @Override
            public void onIntentReceived(Intent intent) {
                received.add(intent);
            }
        };
    }

    private static Intent waitForIntent(List<Intent> received, String action) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(action, () -> {
            // A synchronizedList must be locked by hand while it is iterated; the loop keeps the
            // last matching intent.
            synchronized (received) {
                for (Intent i : received) {
                    if (action.equals(i.getAction()))
                        found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T> T call(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands in for the app's push service at its binder: records what is subscribed and sent. */
    private static class PushServiceRecorder extends EbPushService.Stub {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        final List<String> subscribed = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Entries are stored as "topic payload"; this returns the payload of the first entry on
         * that topic, or null if there is none.
         */
        String sentOn(String topic) {
            synchronized (sent) {
                for (String s : sent) {
                    if (s.startsWith(topic + " "))
                        return s.substring(topic.length() + 1);
                }
            }
            return null;
        }

        @Override public void sendMessage(String topic, int qos, String payload, String itemId, String sourceId) {
            // Only the topic and payload are recorded; qos and the item and source ids are
            // ignored.
            sent.add(topic + " " + payload);
        }
        @Override public void subscribeTopics(String[] topics, String itemId, boolean cleanSession) {
            subscribed.addAll(Arrays.asList(topics));
        }
        @Override public boolean isConnected() {
            // Always reports a connection, so publishes go straight to sendMessage.
            return true;
        }
        @Override public String getToken() {
            return "push-token";
        }
        @Override public void sendData(String topic, int qos, byte[] payload, String itemId, String sourceId) {}
        @Override public void addCallback(EbPushCallback callback) {}
        @Override public void removeCallback(EbPushCallback callback) {}
        @Override public void disconnect() {}
    }
}
