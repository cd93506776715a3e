/*
 * Runs a throwaway certificate authority for tests. The constructor creates the CA key and
 * self-issues the CA certificate through sign while caCert is still null; later calls to sign
 * issue certificates from that CA. httpsServer builds a PKCS12 key store holding a fresh server
 * certificate and the CA, and trusts the same CA for client certificates. trustByDefault swaps the
 * JVM-wide HttpsURLConnection socket factory, so its effect outlives the test that calls it.
 * Serial numbers count per instance, so two TestPki objects issue the same numbers.
 */
package net.fenrirel.android.cip.testing;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a throwaway certificate authority that issues server and client certificates for
 * 127.0.0.1/localhost, and HTTPS servers on this machine signed by it.
 */
public final class TestPki {
    /**
     * The private key signs every certificate this instance issues, including the CA's own.
     */
    public final KeyPair caKeys;
    public final X509Certificate caCert;
    /**
     * Incremented on each sign call: the CA certificate gets 1, the next certificate 2, and so on.
     */
    private long serial = 1;

    /**
     * caCert is still null during this call, which makes sign use the CA's own name as issuer.
     */
    public TestPki(String caName) throws Exception {
        caKeys = newKeyPair();
        caCert = sign(caKeys.getPublic(), caName, true, false);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA for the CA, server and signer keys alike.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A certificate for key, issued by this CA (the CA's own when ca is set). */
    public X509Certificate sign(PublicKey key, String cn, boolean ca, boolean server) throws Exception {
        // Self-issued only while caCert is null; sign(..., ca=true, ...) after construction gives
        // a CA certificate issued by this CA.
        X500Principal issuer = ca && caCert == null ? new X500Principal("CN=" + cn) : caCert.getSubjectX500Principal();
        // Valid from one hour ago, so a verifier whose clock is slightly behind still accepts it,
        // until 365 days ahead (86400_000L * 365 = 31,536,000,000 ms, computed in long).
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - 3600_000L), new Date(System.currentTimeMillis() + 86400_000L * 365),
                new X500Principal("CN=" + cn), key);
        // Basic constraints are marked critical, with the cA flag taken from ca, so leaf
        // certificates are explicitly not CAs.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (server) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        }
        // Signed with the CA's private key using SHA256withRSA, whatever the subject's key type
        // is.
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /**
     * Accepts anything JcaPEMWriter can write, such as certificates or keys.
     */
    public static String pem(Object o) throws Exception {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            // Closing the writer flushes its buffer into w; reading w before the close could
            // return an incomplete PEM.
            p.writeObject(o);
        }
        return w.toString();
    }

    /** An HTTPS server on 127.0.0.1 (free port) with a certificate of this CA; not started. */
    public HttpsServer httpsServer(boolean needClientAuth) throws Exception {
        // A new server key pair and certificate on each call.
        KeyPair keys = newKeyPair();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Empty password on both the key store and the entry. The chain is leaf then CA, so
        // clients receive the CA certificate as well.
        ks.setKeyEntry("server", keys.getPrivate(), new char[0],
                new X509Certificate[] {sign(keys.getPublic(), "localhost", false, true), caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // These trust managers check client certificates against this CA when needClientAuth is
        // set.
        ctx.init(kmf.getKeyManagers(), trustManagers(), null);
        // Port 0 lets the system pick a free loopback port; read it back with
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                // The server takes these SSLParameters as they are, so client auth goes in them.
                SSLParameters ssl = ctx.getDefaultSSLParameters();
                ssl.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(ssl);
            }
        });
        // Returned unstarted, so the caller adds its contexts first and then starts it.
        return server;
    }

    /** Makes HttpsURLConnection's default factory trust this CA. */
    public void trustByDefault() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustManagers(), null);
        // This is a static, JVM-wide setting: afterwards every HttpsURLConnection that has no
        // factory of its own trusts only this CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private javax.net.ssl.TrustManager[] trustManagers() throws Exception {
        // A trust store with this CA as its only entry.
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        return tmf.getTrustManagers();
    }
}
