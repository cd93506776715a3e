/*
 * Tests SCEP re-enrollment of the VPN key under Robolectric against a jscep server running in this
 * process. setUp stores an old key pair, signed by a test CA, in the Android key store and records
 * VPN restart broadcasts. Each test then starts the server, writes a config pointing at it, and
 * starts UpdaterService with the power-connected action. After waiting for the re-enrollment
 * thread, it checks the server's recorded operations, the stored entry, the broadcasts and the
 * ongoing flag. startScepServer must run before writeConfig, because it is what sets scepUrl.
 */
package net.fenrirel.android.cip.scep;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.fenrirel.android.cip.testing.EmsTestEnv;
import net.fenrirel.android.cip.testing.TestPki;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24: SCEP re-enrollment of the VPN key, which UpdaterService starts on power connected when the
 * VPN certificate nears its end and no EST server is set; against jscep's SCEP server on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScepEnrollerTest {
    private Application app;
    private TestPki pki;
    private Server jetty;
    private String scepUrl;
    /**
     * The certificate stored in setUp; tests compare the entry against it to learn whether the key
     * was replaced.
     */
    private X509Certificate oldCert;
    /** What the SCEP server was asked: "enrol <sender>" or "poll <subject>". */
    private final LinkedBlockingQueue<String> operations = new LinkedBlockingQueue<>();
    /**
     * Actions of VPN restart broadcasts; these arrive on the main looper, so tests idle that
     * looper before polling.
     */
    private final LinkedBlockingQueue<String> restarts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Must come first: it clears singletons, including LocalBroadcastManager's instance, and
        // records the live threads so awaitThreadsEnd ignores them.
        EmsTestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        pki = new TestPki("VPN CA");
        KeyPair keys = TestPki.newKeyPair();
        // Subject vpn-user; the server later sees it as the enrol sender, and the renewed
        // certificate must keep it.
        oldCert = pki.sign(keys.getPublic(), "vpn-user", false, false);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The chain is the old certificate followed by the CA; after renewal the same alias is
        // expected to hold the new certificate followed by the same CA.
        ks.setEntry("SafeMoveVPN", new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {oldCert, pki.caCert}), null);
        // Registered after reset, so it is on the fresh LocalBroadcastManager instance the app
        // will use.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent.getAction());
            }
        }, new IntentFilter("net.fenrirel.cip.ACTION_VPN_RESTART"));
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before startScepServer assigned it.
        if (jetty != null) {
            jetty.stop();
        }
    }

    /** jscep's SCEP server for the CA of serverPki; the first request is answered "pending". */
    private void startScepServer(final TestPki serverPki) throws Exception {
        ScepServlet servlet = new ScepServlet() {
            // CSR from the last enrol; doGetCertInitial issues from it, so it is null if a poll
            // arrives before any enrol.
            private PKCS10CertificationRequest pending;

            @Override
            protected Set<Capability> doCapabilities(String identifier) {
                return EnumSet.of(Capability.POST_PKI_OPERATION, Capability.SHA_256, Capability.AES);
            }

            @Override
            protected List<X509Certificate> doGetCaCertificate(String identifier) {
                // Only serverPki's CA is returned; in the second test this differs from the CA
                // that signed the old certificate.
                return Collections.singletonList(serverPki.caCert);
            }

            @Override
            protected List<X509Certificate> getNextCaCertificate(String identifier) {
                return Collections.emptyList();
            }

            @Override
            protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) {
                return Collections.emptyList();
            }

            @Override
            protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) throws Exception {
                // Records the polled subject, then issues the certificate for the stored CSR.
                operations.add("poll " + subject);
                return Collections.singletonList(issue(pending));
            }

            @Override
            protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) {
                return null;
            }

            @Override
            protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, X509Certificate sender, TransactionId id) {
                // The sender is the certificate that signed the request, so this shows which key
                // the client used.
                operations.add("enrol " + sender.getSubjectX500Principal().getName());
                pending = csr;
                // An empty list makes jscep reply pending, which forces the client to poll.
                return Collections.emptyList();
            }

            private X509Certificate issue(PKCS10CertificationRequest csr) throws Exception {
                JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csr);
                // Serial from nanoTime keeps issued serials distinct. Validity starts a minute
                // back to absorb clock skew and runs 3650 days; the long literal keeps 3650 ×
                // 86,400,000 = 315,360,000,000 ms from overflowing int. Subject and key are copied
                // from the CSR.
                return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        serverPki.caCert, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60_000L),
                        new Date(System.currentTimeMillis() + 3650L * 86400_000L), request.getSubject(), request.getPublicKey())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(serverPki.caKeys.getPrivate())));
            }

            @Override
            protected PrivateKey getRecipientKey() {
                // The CA key both decrypts client requests and signs replies.
                return serverPki.caKeys.getPrivate();
            }

            @Override
            protected X509Certificate getRecipient() {
                return serverPki.caCert;
            }

            @Override
            protected PrivateKey getSignerKey() {
                return serverPki.caKeys.getPrivate();
            }

            @Override
            protected X509Certificate getSigner() {
                return serverPki.caCert;
            }

            @Override
            protected X509Certificate[] getSignerCertificateChain() {
                return new X509Certificate[] {serverPki.caCert};
            }
        };
        // Port 0 lets the OS choose a free port, which the code reads back to build scepUrl.
        jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/scep/*");
        jetty.setHandler(context);
        jetty.start();
        scepUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/scep/pkiclient.exe";
    }

    private KeyStore.PrivateKeyEntry vpnEntry() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Read fresh on each call, so it reflects whatever the enroller wrote.
        return (KeyStore.PrivateKeyEntry) ks.getEntry("SafeMoveVPN", null);
    }

    @Test
    public void renewsTheVpnKeyAndRestartsTheVpn() throws Exception {
        startScepServer(pki);
        // Must follow startScepServer, since scepUrl is set there.
        EmsTestEnv.writeConfig(app, "scepUrlVpn", scepUrl, "vpn_re_enroll_start_d", "400");

        EmsTestEnv.startUpdaterService("net.fenrirel.cip.ACTION_POWER_CONNECTED");
        // Joins each matching thread started since reset, waiting up to 30 s for each.
        EmsTestEnv.awaitThreadsEnd("SCEP re-enrollment thread");

        // Signed with the old key, pending at first, then fetched by polling.
        assertEquals("enrol CN=vpn-user", operations.poll());
        // The poll follows the pending enrol, and both carry the unchanged subject.
        assertEquals("poll CN=vpn-user", operations.poll());
        KeyStore.PrivateKeyEntry vpn = vpnEntry();
        X509Certificate newCert = (X509Certificate) vpn.getCertificate();
        // A different certificate with the same subject shows the entry was renewed, not left as
        // it was.
        assertNotEquals(oldCert, newCert);
        assertEquals(oldCert.getSubjectX500Principal(), newCert.getSubjectX500Principal());
        // Signing with the stored private key and verifying with the new certificate proves they
        // form one key pair.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(vpn.getPrivateKey());
        signer.update(new byte[] {1});
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(newCert);
        verifier.update(new byte[] {1});
        assertTrue(verifier.verify(signer.sign()));
        // The chain keeps the CA after the new leaf.
        assertEquals(Arrays.asList(newCert, pki.caCert), Arrays.asList(vpn.getCertificateChain()));
        // Delivers the queued local broadcast so restarts receives it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("net.fenrirel.cip.ACTION_VPN_RESTART", restarts.poll());
        // The default of true makes this pass only if the flag was explicitly stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vpn_re_enroll_ongoing", true));
    }

    @Test
    public void serverOfAnotherCaIsRefusedAndTheOldKeyKept() throws Exception {
        // A fresh CA unrelated to "VPN CA", which signed the old certificate.
        startScepServer(new TestPki("Other CA"));
        EmsTestEnv.writeConfig(app, "scepUrlVpn", scepUrl, "vpn_re_enroll_start_d", "400");

        EmsTestEnv.startUpdaterService("net.fenrirel.cip.ACTION_POWER_CONNECTED");
        EmsTestEnv.awaitThreadsEnd("SCEP re-enrollment thread");

        // Empty means neither enrol nor poll reached the server.
        assertEquals(null, operations.poll());
        // The old certificate is still in the entry.
        assertEquals(oldCert, vpnEntry().getCertificate());
        shadowOf(Looper.getMainLooper()).idle();
        // Without a new key there is no VPN restart.
        assertEquals(null, restarts.poll());
        // Cleared, so the next power connection tries again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vpn_re_enroll_ongoing", true));
    }
}
