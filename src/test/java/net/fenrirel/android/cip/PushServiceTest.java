/*
 * Runs the real push stack against a mosquitto process that each test starts, with TLS listeners
 * that require client certificates from a test CA. Calls must go in order: listener() once per
 * listener, which writes a server certificate and key and appends a config section, then
 * startBroker(), which writes the config, launches the broker and waits until every port accepts
 * TCP. Next comes connectServer(), which joins as a second MQTT client and records what is
 * published under c/+/f/#, and then startPush(). startPush enrolls the device certificate, writes
 * the broker URL and creates UpdaterService so that it starts PushService. tearDown stops push,
 * updater, server client and broker process in that order, then removes the broker's temp
 * directory.
 */
package net.fenrirel.android.cip;

import static net.fenrirel.android.cip.testing.PushTestSupport.ANDROID_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnovik.ebpush.ebpushservice.EbPushService;
import com.welnovik.ebpush.ebpushservice.PushService;

import net.fenrirel.android.cip.stubs.ServiceBindingStandIn;
import net.fenrirel.android.cip.testing.PushTestSupport;
import net.fenrirel.android.cip.testing.TestPki;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * J19/J20 through an MQTT broker on this machine (mosquitto with mutual TLS): the push service
 * that UpdaterService starts connects with the EST-enrolled client certificate and the app
 * registers "SafeMove-MDM"; a command published by the server comes back as a report.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Per-device prefix: commands go out under TOPIC + "t/...", and the device's own messages are
     * seen under TOPIC + "f/...", for example TOPIC + "f/status/conn".
     */
    private static final String TOPIC = "c/" + ANDROID_ID + "/";

    private Application app;
    private SharedPreferences prefs;
    private TestPki pki;
    /**
     * Created by the first listener() call and shared by every later file of the broker.
     */
    private File brokerDir;
    /**
     * Grows by one listener section per listener() call; startBroker writes it out behind a global
     * line.
     */
    private final StringBuilder brokerConf = new StringBuilder();
    /**
     * Index n matches the files n.pem and n.key written for that listener.
     */
    private final List<Integer> ports = new ArrayList<>();
    private Process broker;
    private MqttClient server;
    /**
     * put overwrites, so each topic keeps only its latest payload; this lets the retained status
     * move from "connected" to "disconnected".
     */
    private final Map<String, String> published = new ConcurrentHashMap<>();
    private ServiceController<UpdaterService> updater;
    private PushService push;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PushTestSupport.reset(app);
        pki = new TestPki("Push CA");
    }

    @After
    public void tearDown() throws Exception {
        // Each part is checked for null, because a test may fail before it is set up.
        if (push != null) {
            push.onDestroy();
        }
        if (updater != null) {
            updater.destroy();
        }
        if (server != null && server.isConnected()) {
            server.disconnect();
        }
        if (broker != null) {
            broker.destroy();
            // waitFor makes sure the broker has exited before its files are deleted below.
            broker.waitFor();
        }
        if (brokerDir != null) {
            // The directory is flat, so deleting its files and then the directory itself removes
            // everything.
            for (File f : brokerDir.listFiles()) {
                f.delete();
            }
            brokerDir.delete();
        }
        PushTestSupport.clear();
    }

    /**
     * A TLS listener of mosquitto on a free port of 127.0.0.1 with a certificate of serverCa; it
     * takes only clients with a certificate of the push CA. Returns its port.
     */
    private int listener(TestPki serverCa, String settings) throws Exception {
        if (brokerDir == null) {
            brokerDir = Files.createTempDirectory("broker").toFile();
            // Started as root, mosquitto runs as its own user, which must read these files.
            brokerDir.setReadable(true, false);
            brokerDir.setExecutable(true, false);
            // ca.pem is the push CA, which every listener uses to verify client certificates
            // whatever CA signed its own.
            write("ca.pem", TestPki.pem(pki.caCert));
        }
        // n is this listener's index, used for its file names and its place in ports.
        int n = ports.size();
        KeyPair keys = TestPki.newKeyPair();
        // The server certificate is signed by serverCa, so passing a different TestPki gives a
        // broker certificate the push CA did not sign.
        write(n + ".pem", TestPki.pem(serverCa.sign(keys.getPublic(), "localhost", false, true)));
        write(n + ".key", TestPki.pem(keys.getPrivate()));
        // Binding port 0 reveals a free port; the socket is closed again so that mosquitto can
        // bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ports.add(s.getLocalPort());
        }
        brokerConf.append("listener ").append(ports.get(n)).append(" 127.0.0.1\ncafile ").append(brokerDir)
                .append("/ca.pem\ncertfile ").append(brokerDir).append("/").append(n).append(".pem\nkeyfile ")
                .append(brokerDir).append("/").append(n).append(".key\nrequire_certificate true\n").append(settings);
        return ports.get(n);
    }

    private void startBroker() throws Exception {
        write("mosquitto.conf", "allow_anonymous true\n" + brokerConf);
        // Uses /usr/sbin/mosquitto when it is executable, otherwise leaves the lookup to PATH.
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(exe, "-c", brokerDir + "/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File(brokerDir, "log")).start();
        // A single 10 s deadline covers all ports together, not each port.
        long end = System.currentTimeMillis() + 10000;
        for (int port : ports) {
            while (true) {
                // A completed TCP connect means the broker is listening; the socket is closed at
                // once.
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("mosquitto: " + new String(Files.readAllBytes(new File(brokerDir, "log").toPath())));
                    }
                    Thread.sleep(20);
                }
            }
        }
    }

    private void write(String name, String text) throws Exception {
        File f = new File(brokerDir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Readable by all users, for the broker's own user.
        f.setReadable(true, false);
    }

    /** The server side: an MQTT client with its own certificate of the CA that records what it sees. */
    private void connectServer(int port) throws Exception {
        KeyPair keys = TestPki.newKeyPair();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Private key with a certificate for "server" from the push CA and an empty password,
        // which kmf.init must repeat.
        ks.setKeyEntry("k", keys.getPrivate(), new char[0],
                new X509Certificate[] {pki.sign(keys.getPublic(), "server", false, false)});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        // The trust store holds only the push CA, so this client accepts only a listener built
        // with pki.
        ts.setCertificateEntry("ca", pki.caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setSocketFactory(ctx.getSocketFactory());
        // MemoryPersistence keeps the MQTT session off disk; "server" is the client id.
        server = new MqttClient("ssl://127.0.0.1:" + port, "server", new MemoryPersistence());
        server.connect(o);
        // QoS 1 on c/+/f/# receives the outgoing topics of any device id.
        server.subscribe("c/+/f/#", 1, (topic, m) -> published.put(topic, new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    /** Runs the main looper, where broadcasts and service connections land, until done (20 s at most). */
    private static void await(String what, BooleanSupplier done) throws Exception {
        // Twenty seconds, so that broker handshakes and reconnects have room; the deadline is
        // checked after each idle pass.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start the service (Robolectric only records it) and returns the intent. */
    private Intent awaitStarted(Class<?> service) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        await(service.getSimpleName() + " start", () -> {
            Intent i;
            // Drains the recorded starts: intents for other services are taken off the queue and
            // dropped, so a later call for one of those services will not find them.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                found[0] = service.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Config with the broker, a push client certificate enrolled by EST (stored through KeyManager
     * as EstEnroller stores it), then an EST refresh: UpdaterService starts PushService and
     * registers the push client.
     */
    private boolean[] startPush(int port) throws Exception {
        KeyPair keys = TestPki.newKeyPair();
        // Device certificate signed for ANDROID_ID by the push CA, stored under the password "pw".
        KeyManager.storeIntoAndroidKeyStore(KeyManager.createKeyStores(pki.caCert,
                pki.sign(keys.getPublic(), ANDROID_ID, false, false), keys.getPrivate(), "pw"), "pw", app);
        // keyPw must match the password used above; the EST URL uses the reserved .invalid domain,
        // which never resolves.
        prefs.edit().putString("keyPw", "pw").putString("est_url_mdm", "https://est.invalid/").commit();
        try (java.io.OutputStream o = app.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            o.write(("<config><brokerUrl>ssl://127.0.0.1:" + port + "</brokerUrl></config>").getBytes());
        }

        boolean[] subscribed = new boolean[1];
        // Registered before UpdaterService is created, so a REGISTER_SUCCESS sent during start-up
        // is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                subscribed[0] = true;
            }
        }, new IntentFilter("com.bittium.push.action.REGISTER_SUCCESS"));
        // create() only; onStartCommand runs below, once PushService is up.
        updater = Robolectric.buildService(UpdaterService.class, new Intent("net.fenrirel.cip.ACTION_EST_REFRESH")).create();
        // Started as the system starts it; it binds Paho's MqttService, and the push client binds it
        // (stubs: ServiceBindingStandIn).
        push = (PushService) ServiceBindingStandIn.get().start(awaitStarted(PushService.class));
        updater.startCommand(0, 1);
        // postEmsUpdate registers 100 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The caller polls this flag; it is set later on the main looper.
        return subscribed;
    }

    private void startPushAndRegister() throws Exception {
        // One listener with a push-CA certificate and no extra settings: the case that should
        // succeed.
        int port = listener(pki, "");
        startBroker();
        connectServer(port);
        boolean[] subscribed = startPush(port);
        // Registration counts as complete only when the broadcast has arrived, the registered flag
        // is set and a client id is stored.
        await("registration", () -> subscribed[0] && prefs.getBoolean("ebPushServiceRegisteredSafeMove-MDM", false)
                && prefs.getString("ebPushServiceClientId", null) != null);
    }

    @Test
    public void pushServiceConnectsOverMutualTlsAndRegisters() throws Exception {
        Intent[] local = new Intent[1];
        // Registered before start-up, so a CONNECTED broadcast during it is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local[0] = intent;
            }
        }, new IntentFilter("com.bittium.push.action.CONNECTED"));

        startPushAndRegister();

        assertEquals(ANDROID_ID, prefs.getString("ebPushServiceClientId", null));
        assertTrue(prefs.getLong("spPushConnectedTS", 0) > 0);
        assertNotNull("PushConnectionMonitor re-broadcasts the state locally", local[0]);
        await("retained status", () -> "connected".equals(published.get(TOPIC + "f/status/conn")));

        // Destroyed here directly; setting push to null keeps tearDown from destroying it a second
        // time.
        push.onDestroy();
        push = null;
        // The same status topic now has to read "disconnected", together with a stored disconnect
        // time.
        await("disconnect", () -> prefs.getLong("spPushDisconnectedTS", 0) > 0
                && "disconnected".equals(published.get(TOPIC + "f/status/conn")));
    }

    @Test
    public void commandFromServerIsRunAndReported() throws Exception {
        // Installed before the push starts, so the command below can be verified.
        PrivateKey signer = PushTestSupport.installSigner(app);
        startPushAndRegister();

        // Published with QoS 1 and not retained, on the device's t/ topic.
        server.publish(TOPIC + "t/SafeMove-MDM", PushTestSupport.command(signer, "echo", ANDROID_ID, "tx-42",
                new JSONObject().put("ping", 1)).getBytes(StandardCharsets.UTF_8), 1, false);
        // PushMqttClient → ordered broadcast com.bittium.push.intent.RECEIVE → SafeMoveEbBroadcastReceiver
        Robolectric.buildService(SafeMoveEbPushHandler.class, awaitStarted(SafeMoveEbPushHandler.class)).create().startCommand(0, 1);
        Intent command = awaitStarted(UpdaterService.class);
        assertEquals("net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE", command.getAction());
        // The forwarded intent runs on the existing UpdaterService with the next start id, 2.
        updater.withIntent(command).startCommand(0, 2);

        await("echo report", () -> published.containsKey(TOPIC + "f/SafeMove-MDM/report/echo"));
        JSONObject report = new JSONObject(published.get(TOPIC + "f/SafeMove-MDM/report/echo"));
        assertEquals("tx-42", report.getString("transactionid"));
        assertTrue(report.getBoolean("success"));
        // data is a JSON string inside the report and is parsed a second time.
        assertEquals(1, new JSONObject(report.getString("data")).getInt("ping"));
    }

    @Test
    public void brokersOutsideTheTlsPolicyAreRefusedAndRetriedWithBackoff() throws Exception {
        // Both listeners run on one broker: the first with a broker certificate from an unrelated
        // CA, the second limited to TLS 1.3.
        int otherCa = listener(new TestPki("Other CA"), "");
        int tls13 = listener(pki, "tls_version tlsv1.3\n");
        startBroker();
        // Counted from DISCONNECTED broadcasts, one per refused connection attempt.
        int[] refusals = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refusals[0]++;
            }
        }, new IntentFilter("com.bittium.push.action.DISCONNECTED"));

        startPush(otherCa);
        await("refusal of a broker certificate of another CA", () -> refusals[0] == 1);
        ShadowAlarmManager.ScheduledAlarm retry = reconnectAlarm();
        // Allows 2 s either way around the expected 5 s delay, because of time spent on the
        // connection attempt.
        assertTrue("first retry 5 s from now", Math.abs(retry.getTriggerAtMs() - System.currentTimeMillis() - 5000) < 2000);
        // Firing the alarm starts the next attempt at once, instead of waiting 5 s.
        shadowOf(alarms()).fireAlarm(retry);
        await("second refusal", () -> refusals[0] == 2);
        assertTrue("then 10 s", Math.abs(reconnectAlarm().getTriggerAtMs() - System.currentTimeMillis() - 10000) < 2000);

        // only TLS 1.2 is offered
        prefs.edit().putString("brokerUrl", "ssl://127.0.0.1:" + tls13).commit();
        await("refusal of a TLS 1.3 broker", () -> refusals[0] == 3);
        // Asks the running PushService through its own binder interface whether it is connected.
        assertFalse(EbPushService.Stub.asInterface(push.onBind(new Intent())).isConnected());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm reconnectAlarm() {
        // Returns the first scheduled alarm whose PendingIntent carries the failsafe reconnect
        // action, or null when none is scheduled; alarms without a PendingIntent are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (a.operation != null && "com.welnovik.ebpush.intent.failsafereconnect".equals(
                    shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }
}
