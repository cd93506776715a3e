/*
 * Robolectric tests for EST enrollment and re-enrollment. Each test starts a local HTTPS server
 * from TestPki. Its handler records one line per request, decodes the PEM CSR, issues a
 * certificate signed by the Push CA and answers with a base64 certificate-only PKCS#7. Tests write
 * the config and est.json, start UpdaterService through EmsTestEnv, wait for the enrollment, and
 * then check the recorded requests in order, the AndroidKeyStore entries, the preferences and the
 * credentials file. setUp writes the Push CA as a trusted certificate, and tearDown stops
 * whichever server the test started last.
 */
package net.fenrirel.android.cip.v1;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.fenrirel.android.cip.KeyManager;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.testing.EmsTestEnv;
import net.fenrirel.android.cip.testing.TestPki;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: EST enrollment of the VPN and MDM keys, which UpdaterService starts on any action once the
 * config names an EST server, and their re-enrollment; against an EST server on this machine whose
 * certificate the Push CA signed.
 */
@RunWith(RobolectricTestRunner.class)
public class EstEnrollerTest {
    /**
     * Taken after EmsTestEnv.reset, so it is this test's Application.
     */
    private Application app;
    /**
     * The Push CA: it signs every certificate the EST handler issues, whichever CA signed the
     * server's TLS certificate.
     */
    private TestPki pki;
    /**
     * Null until startEstServer runs; holds only the latest server, so a test that restarts must
     * stop the earlier one itself.
     */
    private HttpsServer server;
    private String estUrl;
    /** "path auth-header content-type" of each request, and the client certificate's subject. */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Resets the environment first, so the Application and files used below belong to this
        // test.
        EmsTestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        pki = new TestPki("Push CA");
        // A server whose certificate chains to this CA passes the app's TLS check; one from
        // another CA is refused, as the second test relies on.
        writeFile("conf/trustedcerts/PushCA.pem", TestPki.pem(pki.caCert));
        writeFile("conf/trustedcerts/ca.crt", TestPki.pem(pki.caCert));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    private void writeFile(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Parent directories such as conf/trustedcerts are created as needed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** An EST server that signs each request with the Push CA and answers the certificate alone. */
    private void startEstServer(TestPki serverPki, boolean clientAuth) throws Exception {
        startEstServer(serverPki, clientAuth, "/est");
    }

    /** The same EST server under the given path. */
    private void startEstServer(TestPki serverPki, boolean clientAuth, String path) throws Exception {
        // With clientAuth the handshake requires a client certificate, as re-enrollment uses.
        server = serverPki.httpsServer(clientAuth);
        // The trailing slash makes this context match requests such as /est/simpleenroll and
        // /est/simplereenroll.
        server.createContext(path + "/", ex -> {
            try {
                // Element 0 is the client's own certificate; its subject is recorded, e.g.
                // CN=old-mdm. Without client auth it is empty, which leaves a trailing space in
                // the recorded line.
                String client = clientAuth
                        ? ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName()
                        : "";
                // A missing header gives getFirst null, which shows up as the text "null", as
                // re-enrollment over TLS without Basic auth expects.
                requests.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                        + ex.getRequestHeaders().getFirst("Content-Type") + " " + client);
                // The body is read as ASCII PEM; anything that is not a CSR fails here and is
                // answered with 500 below.
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                        new StringReader(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII))).readObject();
                JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csr);
                // Subject and public key come unchanged from the CSR, so the issued subject shows
                // what the app asked for. The certificate is valid for 3650 days and has a
                // nanoTime serial.
                X509CertificateHolder issued = new JcaX509v3CertificateBuilder(pki.caCert, BigInteger.valueOf(System.nanoTime()),
                        new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 3650L * 86400_000L),
                        request.getSubject(), request.getPublicKey())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKeys.getPrivate()));
                // Only the issued certificate goes into the reply, without the CA, so the app adds
                // the chain itself.
                CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
                certsOnly.addCertificate(issued);
                // Base64.DEFAULT breaks lines every 76 characters, so the app has to accept
                // wrapped base64.
                EmsTestEnv.Server.reply(ex, 200, Base64.encode(certsOnly.generate(new CMSAbsentContent()).getEncoded(), Base64.DEFAULT));
            } catch (Exception e) {
                // Any failure, including a malformed request, is answered with status 500 and no
                // body.
                EmsTestEnv.Server.reply(ex, 500, null);
            }
        });
        server.start();
        // The URL uses the port the system picked for this server, so every restart gives a new
        // URL.
        estUrl = "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static X509Certificate certificate(KeyStore ks, String alias) throws Exception {
        return (X509Certificate) ks.getCertificate(alias);
    }

    @Test
    public void enrollsTheVpnThenTheMdmKeys() throws Exception {
        startEstServer(pki, false);
        EmsTestEnv.writeConfig(app, "est_url", estUrl + "/");
        // VPN: EC key on secp384r1 with SHA-384; MDM: 2048-bit RSA with SHA-256; each has its own
        // Basic credentials.
        writeFile("conf/est.json", "{\"estvpn\":{\"digest\":\"sha384\",\"certalgo\":\"ecdsa\",\"curveparameters\":\"secp384r1\","
                + "\"username\":\"vpn-user\",\"password\":\"vpn-pw\"},"
                + "\"estmdm\":{\"digest\":\"sha256\",\"certalgo\":\"rsa\",\"certkeysize\":2048,"
                + "\"username\":\"mdm-user\",\"password\":\"mdm-pw\"}}");

        EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        List<Intent> started = EmsTestEnv.awaitUpdaterServiceStart("net.fenrirel.cip.ACTION_EST_REFRESH");
        // The last started intent must be the refresh, so the wait ended on it and not on an
        // earlier start.
        assertEquals("net.fenrirel.cip.ACTION_EST_REFRESH", started.get(started.size() - 1).getAction());

        String basic = "Basic " + Base64.encodeToString("vpn-user:vpn-pw".getBytes(), Base64.NO_WRAP);
        // The trailing space means no client certificate was sent; the Basic header is the base64
        // of "user:password".
        assertEquals("/est/simpleenroll " + basic + " application/pkcs10 ", requests.poll());
        basic = "Basic " + Base64.encodeToString("mdm-user:mdm-pw".getBytes(), Base64.NO_WRAP);
        assertEquals("/est/simpleenroll " + basic + " application/pkcs10 ", requests.poll());

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Both issued subjects carry the device ID, because the handler copies the CSR's subject.
        String subject = "CN=" + SafeMoveUtils.getDeviceId(app);
        KeyStore.PrivateKeyEntry vpn = (KeyStore.PrivateKeyEntry) ks.getEntry("SafeMoveVPN", null);
        X509Certificate vpnCert = (X509Certificate) vpn.getCertificate();
        assertEquals(subject, vpnCert.getSubjectX500Principal().getName());
        // A 384-bit field confirms the key is on secp384r1, as est.json asked.
        assertEquals(384, ((ECPublicKey) vpnCert.getPublicKey()).getParams().getCurve().getField().getFieldSize());
        // Shows the stored private key matches the issued certificate, not a leftover key.
        assertKeyPair(vpn.getPrivateKey(), vpnCert, "SHA384withECDSA");
        // Index 1 of the chain is the Push CA, which the app appended because the reply held the
        // leaf alone.
        assertEquals(pki.caCert, vpn.getCertificateChain()[1]);

        X509Certificate mdmCert = certificate(ks, "PushCertificate");
        assertEquals(subject, mdmCert.getSubjectX500Principal().getName());
        assertEquals(2048, ((RSAPublicKey) mdmCert.getPublicKey()).getModulus().bitLength());
        assertEquals(pki.caCert, certificate(ks, "PushCaCertificate"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(EstEnroller.hasValidMdmCredentials(app));
        // The key store password the app generated is 32 characters long.
        assertEquals(32, prefs.getString("keyPw", "").length());
        // With both enrolled the credentials file goes.
        assertFalse(new File(app.getFilesDir(), "conf/est.json").exists());
    }

    @Test
    public void serverNotSignedByThePushCaIsRefusedAndEnrollmentRetried() throws Exception {
        startEstServer(new TestPki("Other CA"), false);
        EmsTestEnv.writeConfig(app, "est_url_vpn", estUrl);
        writeFile("conf/est.json", "{\"estvpn\":{\"digest\":\"sha256\",\"certalgo\":\"rsa\",\"certkeysize\":2048,"
                + "\"username\":\"u\",\"password\":\"p\"}}");

        UpdaterService service = EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        EmsTestEnv.awaitThreadsEnd("EST enrollment thread");
        // poll returns null on an empty queue, which confirms no request got through.
        assertEquals(null, requests.poll());
        assertFalse(EstEnroller.hasVpnKey(app));
        // The credentials file is kept after the failure, so a later start can try again.
        assertTrue(new File(app.getFilesDir(), "conf/est.json").exists());

        // The next start of the service tries again, here with the right server.
        server.stop(0);
        // The new server has a new port, so the config is rewritten with its URL.
        startEstServer(pki, false);
        EmsTestEnv.writeConfig(app, "est_url_vpn", estUrl);
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("ACTION_EMS_SOLICIT"), 0, 2);
        EmsTestEnv.awaitUpdaterServiceStart("net.fenrirel.cip.ACTION_EST_REFRESH");
        assertTrue(requests.poll().startsWith("/est/simpleenroll "));
        assertTrue(EstEnroller.hasVpnKey(app));
        // Only est_url_vpn was configured, so no MDM URL is derived from it.
        assertFalse(EstEnroller.hasMdmUrl(app));
    }

    /** An EST server whose path has upper case is reached as configured, and the VPN key enrolled. */
    @Test
    public void enrollsAtAnUpperCaseServerPath() throws Exception {
        // The server listens under /EST, and the recorded path shows the case was not lowered.
        startEstServer(pki, false, "/EST");
        EmsTestEnv.writeConfig(app, "est_url_vpn", estUrl);
        writeFile("conf/est.json", "{\"estvpn\":{\"digest\":\"sha256\",\"certalgo\":\"rsa\",\"certkeysize\":2048,"
                + "\"username\":\"u\",\"password\":\"p\"}}");

        EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        EmsTestEnv.awaitThreadsEnd("EST enrollment thread");
        String basic = "Basic " + Base64.encodeToString("u:p".getBytes(), Base64.NO_WRAP);
        assertEquals("/EST/simpleenroll " + basic + " application/pkcs10 ", requests.poll());
        assertTrue(EstEnroller.hasVpnKey(app));
    }

    @Test
    public void reEnrollsOverMutualTlsWhenTheCertificatesNearTheirEnd() throws Exception {
        startEstServer(pki, true);
        // Both certificates end within "…_re_enroll_start_d" days.
        EmsTestEnv.writeConfig(app, "est_url", estUrl, "mdm_re_enroll_start_d", "400", "vpn_re_enroll_start_d", "400");
        // TestPki certificates last 365 days, fewer than the 400 configured, so both are already
        // inside the re-enrollment window.
        KeyPair mdmKeys = TestPki.newKeyPair();
        KeyPair vpnKeys = TestPki.newKeyPair();
        // The same password that protects the key stores created below, so the app can open them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyPw", "old-pw").commit();
        KeyManager.storeIntoAndroidKeyStore(KeyManager.createKeyStores(pki.caCert,
                pki.sign(mdmKeys.getPublic(), "old-mdm", false, false), mdmKeys.getPrivate(), "old-pw"), "old-pw", app);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The old VPN key is stored with its chain under the alias the app reads.
        ks.setEntry("SafeMoveVPN", new KeyStore.PrivateKeyEntry(vpnKeys.getPrivate(),
                new Certificate[] {pki.sign(vpnKeys.getPublic(), "old-vpn", false, false), pki.caCert}), null);
        final LinkedBlockingQueue<String> restarts = new LinkedBlockingQueue<>();
        // LocalBroadcastManager delivers through the main looper, which is why the main looper is
        // idled before restarts is polled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent.getAction());
            }
        }, new IntentFilter("net.fenrirel.cip.ACTION_VPN_RESTART"));

        // Power connected: MDM first; the VPN waits for it.
        UpdaterService service = EmsTestEnv.startUpdaterService("net.fenrirel.cip.ACTION_POWER_CONNECTED");
        List<Intent> started = EmsTestEnv.awaitUpdaterServiceStart("net.fenrirel.cip.ACTION_EST_REFRESH");
        // "null" means no Basic header was sent; the client certificate CN=old-mdm shows TLS used
        // the old MDM certificate.
        assertEquals("/est/simplereenroll null application/pkcs10 CN=old-mdm", requests.poll());
        X509Certificate mdmCert = certificate(ks, "PushCertificate");
        assertEquals("CN=" + SafeMoveUtils.getDeviceId(app), mdmCert.getSubjectX500Principal().getName());
        assertKeyPair((PrivateKey) ks.getKey("PushPrivateKey", null), mdmCert, "SHA256withRSA");
        assertTrue(EstEnroller.hasValidMdmCredentials(app));
        // Hands the refresh intent back to the service, which then clears the MDM "ongoing" flag.
        service.onStartCommand(started.get(started.size() - 1), 0, 2);
        // The default of true makes a missing flag fail as well, so the flag must be stored as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mdm_re_enroll_ongoing", true));

        // The next time the VPN key is renewed, and the VPN restarts with it.
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_POWER_CONNECTED"), 0, 3);
        EmsTestEnv.awaitUpdaterServiceStart("net.fenrirel.cip.ACTION_EST_REFRESH");
        // The VPN request authenticates with the old VPN certificate.
        assertEquals("/est/simplereenroll null application/pkcs10 CN=old-vpn", requests.poll());
        KeyStore.PrivateKeyEntry vpn = (KeyStore.PrivateKeyEntry) ks.getEntry("SafeMoveVPN", null);
        assertEquals("CN=" + SafeMoveUtils.getDeviceId(app), ((X509Certificate) vpn.getCertificate()).getSubjectX500Principal().getName());
        assertKeyPair(vpn.getPrivateKey(), (X509Certificate) vpn.getCertificate(), "SHA256withRSA");
        // Delivers the pending local broadcast so the receiver can queue the restart.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("net.fenrirel.cip.ACTION_VPN_RESTART", restarts.poll());
        // As with the MDM flag, only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vpn_re_enroll_ongoing", true));
    }

    private static void assertKeyPair(PrivateKey key, X509Certificate certificate, String algorithm) throws Exception {
        // Signs one byte with the private key and verifies it with the certificate's public key;
        // this passes only if the two belong together.
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(new byte[] {1});
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(certificate);
        verifier.update(new byte[] {1});
        assertTrue(verifier.verify(signer.sign()));
    }
}
