/*
 * Renews the VPN client certificate over SCEP. reEnrollVpn checks that a SCEP URL is configured
 * and, if no CA certificate is cached, loads the current certificate chain and private key from
 * the Android keystore into static fields. It then runs the enrollment on a new HandlerThread. The
 * worker generates a key pair that copies the old certificate's algorithm, size and digest, and
 * builds a PKCS#10 request that copies its subject and extensions. It enrolls, authenticated with
 * the old certificate and key, and polls once a second while the answer is pending. On success it
 * stores the new key with the matching issued certificate under the same alias; on each path it
 * handles, it quits the thread and clears the re-enrollment flag.
 */
package net.fenrirel.android.cip.scep;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.config.ConfigStore;

public final class ScepEnroller {
    /**
     * Lowercase tags compared with equalsIgnoreCase and passed to KeyPairGenerator.getInstance,
     * whose algorithm lookup ignores case.
     */
    private static final String ecAlgorithm = "ec";
    private static final String rsaAlgorithm = "rsa";
    private static final String secp256r1Curve = "secp256r1";
    private static final String secp384r1Curve = "secp384r1";
    private static final String secp521r1Curve = "secp521r1";
    /**
     * Internal digest tags set by prepareKeyPair and matched in createCertificationRequest's
     * switch; they are never passed to a provider.
     */
    private static final String sha256Digest = "sha256";
    private static final String sha384Digest = "sha384";
    private static final String sha512Digest = "sha512";
    /**
     * Exact strings matched against getSigAlgName in prepareKeyPair and passed to
     * JcaContentSignerBuilder; a certificate whose signature name is spelled any other way leaves
     * digestName as it was.
     */
    private static final String sha256WithEcdsa = "SHA256withECDSA";
    private static final String sha384WithEcdsa = "SHA384withECDSA";
    private static final String sha512WithEcdsa = "SHA512withECDSA";
    private static final String sha256WithRsa = "SHA256withRSA";
    private static final String sha384WithRsa = "SHA384withRSA";
    private static final String sha512WithRsa = "SHA512withRSA";

    private static final String logTag = "SafeMoveSCEPEnroller";

    /**
     * Set true when a worker starts and false in clearReEnrollOngoing.
     */
    private static boolean reEnrolling;
    /**
     * Filled by loadKeysFromKeyStore from the alias chain, with the CA at index 1 and the client
     * at index 0. The worker signs the SCEP messages with certificate and privateKey, swaps them
     * for the new pair on success, and nulls all three when the exchange ends.
     */
    private static X509Certificate caCertificate;
    private static X509Certificate certificate;
    private static PrivateKey privateKey;
    /**
     * Created per run in startReEnrollment and quit and nulled by the worker itself.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;

    /**
     * Derived from the old certificate by prepareKeyPair and read by generateKeyPair and
     * createCertificationRequest. Nothing resets them, so a value not overwritten in one run
     * carries over from an earlier one.
     */
    private static String keyAlgorithm;
    private static String curveName;
    private static String digestName;
    /**
     * Holds the old key length for both algorithms; for EC it only picks the curve.
     */
    private static int rsaKeySize;

    /**
     * Posts the whole enrollment onto a fresh HandlerThread, so the blocking network calls and the
     * one-second polling sleeps stay off the caller's thread.
     */
    private static void startReEnrollment(final Context context) {
        if (DebugConfig.loggingEnabled) Log.i(ScepEnroller.logTag, "SCEP re-enrolling VPN...");

        reEnrolling = true;

        handlerThread = new HandlerThread("SCEP re-enrollment thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null when no certificate is cached or key generation throws one of the
                // exceptions generateKeyPair catches.
                final KeyPair keyPair = prepareKeyPair(context);
                String msg;
                if (keyPair == null) {
                    msg = "Could not create the SCEP entity keypair";
                } else {
                    final org.bouncycastle.pkcs.PKCS10CertificationRequest pkcs10 =
                            createCertificationRequest(keyPair);
                    if (pkcs10 != null) {
                        try {
                            // Trust only the stored CA certificate
                            final List<X509Certificate> caCertList = Arrays.asList(caCertificate);

                            DefaultCallbackHandler scepLibPkiValidator =
                                    new DefaultCallbackHandler(new CertificateMatcher(caCertList));

                            final ConfigStore configStore = ConfigStore.getInstance(context);
                            // hasScepUrl already checked that this key is non-null before the
                            // thread was started.
                            final String scepUrlString = configStore.getString("scepUrlVpn", null);
                            final URL scepUrl = new URL(scepUrlString);
                            final org.jscep.client.Client scepLibClient =
                                    new org.jscep.client.Client(scepUrl,
                                            scepLibPkiValidator);

                            // Send the first certificate enrollment request
                            EnrollmentResponse scepLibResponse = scepLibClient.enrol(
                                    certificate,
                                    privateKey,
                                    pkcs10,
                                    configStore.getString("scepProfileVpn", "AD1CA"));

                            // The counter exists only for the log line. Each wait is 1000 ms, so
                            // after three pending answers the log reads "waited 3s". The loop ends
                            // only when an answer is no longer pending or a call throws into the
                            // catch below.
                            int requestCount = 0;
                            while (scepLibResponse.isPending()) {
                                ++requestCount;
                                if (DebugConfig.loggingEnabled) Log.i(logTag, "Enrollment request returned CERT_REQ_PENDING; polling... (waited " + requestCount + "s)");
                                // An interrupt here throws InterruptedException, which the catch
                                // below handles like any other failure.
                                Thread.sleep(1000);  // Sleep a while before polling
                                // Poll the pending request using the old certificate
                                scepLibResponse = scepLibClient.poll(
                                        certificate,
                                        privateKey,
                                        certificate.getSubjectX500Principal(),
                                        scepLibResponse.getTransactionId());
                            }

                            // Pending answers cannot reach this point, so this branches only
                            // between success and failure.
                            if (scepLibResponse.isSuccess()) {
                                final CertStore certStore = scepLibResponse.getCertStore();
                                Log.d(logTag, "Received response containing " + certStore.getCertificates(null).size() + " certificate(s).");
                                // Only the certificate whose public key matches the new key is kept
                                // as the new client certificate. Any others are ignored.
                                X509Certificate issued = null;
                                // Public keys are compared by their encoded bytes. If several
                                // certificates match, the last one in iteration order is kept.
                                for (Certificate c : certStore.getCertificates(null)) {
                                    if (Arrays.equals(c.getPublicKey().getEncoded(), keyPair.getPublic().getEncoded())) {
                                        issued = (X509Certificate) c;
                                    }
                                }
                                if (issued == null) {
                                    throw new CertificateException("No returned certificate matches the new key");
                                }
                                // The old identity is replaced only after a match is found, so
                                // storeKeysInKeyStore writes the new key together with its issued
                                // certificate and the still-cached CA certificate.
                                certificate = issued;
                                privateKey = keyPair.getPrivate();
                                // This must run before the fields are nulled below, because
                                // storeKeysInKeyStore reads all three of them.
                                if (!storeKeysInKeyStore()) {
                                    throw new KeyStoreException("Storing the enrolled VPN keys failed");
                                }
                            } else {
                                // On a failure answer nothing is written, and the existing
                                // keystore entry stays as it was.
                                Log.e(logTag, "Failure response: " + scepLibResponse.getFailInfo());
                            }

                            // With caCertificate null, the next reEnrollVpn reloads the chain from
                            // the keystore instead of reusing these values.
                            privateKey = null;
                            caCertificate = null;
                            certificate = null;
                            clearReEnrollOngoing(context);
                            // Reached after both a success and a failure answer, but not after an
                            // exception.
                            SafeMoveKeyStore.getInstance(context).refreshKeyStoreAndRestartVpn();
                            if (handler != null) {
                                // Pending callbacks are dropped before quitSafely, so no queued
                                // work runs on a thread that is shutting down.
                                handler.removeCallbacksAndMessages(null);
                            }
                            if (handlerThread != null) {
                                handlerThread.quitSafely();
                                handlerThread = null;
                                handler = null;
                            }
                        } catch (Exception e) {
                            // Catches network errors, interrupts, a missing matching certificate
                            // and a failed store alike. The VPN is not refreshed or restarted on
                            // this path.
                            Log.e(logTag, "Exception at enroll().mHandler.run(): ", e);
                            privateKey = null;
                            caCertificate = null;
                            certificate = null;
                            clearReEnrollOngoing(context);
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            if (handlerThread != null) {
                                handlerThread.quitSafely();
                                handlerThread = null;
                                handler = null;
                            }
                        }
                        // Returning here keeps the request-creation error path below from running
                        // once an enrollment was attempted.
                        return;
                    }
                    // Reached only when a key pair exists but createCertificationRequest returned
                    // null.
                    msg = "Could not create the PKCS#10 certificate signing request";
                }
                // The cached fields are not cleared on this path, so while caCertificate is still
                // set the next reEnrollVpn reuses them without reading the keystore.
                Log.e(logTag, msg);
                clearReEnrollOngoing(context);
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread = null;
                    handler = null;
                }
            }
        });
    }

    /**
     * Only a null value counts as missing.
     */
    private static boolean hasScepUrl(final Context context) {
        boolean result = true;
        if (ConfigStore.getInstance(context).getString("scepUrlVpn", null) == null) {
            result = false;
        }
        return result;
    }

    /**
     * Public entry point. Without a SCEP URL it only clears the ongoing flag. The keystore is read
     * only when no CA certificate is cached, and a failed load clears the flag without starting a
     * thread.
     */
    public static void reEnrollVpn(Context context) {
        if (DebugConfig.loggingEnabled) Log.i(logTag, "reEnrollVPN()");
        if (!hasScepUrl(context)) {
            clearReEnrollOngoing(context);
        } else {
            if (caCertificate == null) {
                if (!loadKeysFromKeyStore()) {
                    clearReEnrollOngoing(context);
                } else {
                    startReEnrollment(context);
                }
            } else {
                startReEnrollment(context);
            }
        }
    }

    /**
     * getExtensionValue returns a DER OCTET STRING that wraps the extension's encoded value, so
     * the bytes are decoded twice. For basicConstraints, the outer OCTET STRING holds the encoded
     * SEQUENCE, and that SEQUENCE is returned. Returns null on IOException; callers pass only OIDs
     * listed by the certificate itself.
     */
    private static ASN1Primitive parseExtension(final String oid) {
        ASN1Primitive result = null;
        try {
            ASN1OctetString oct = (ASN1OctetString)new ASN1InputStream(new ByteArrayInputStream(certificate.getExtensionValue(oid))).readObject();
            ASN1InputStream oIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            result = oIn.readObject();
        } catch (IOException e) {
            Log.e(logTag, "IOException at createASN1Object(): ", e);
        }
        return result;
    }

    /**
     * Returns null without a cached certificate; otherwise it fills keyAlgorithm, curveName,
     * rsaKeySize and digestName from it before generating.
     */
    private static KeyPair prepareKeyPair(final Context context) {
        if (certificate == null) {
            return null;
        }

        // Determine key pair algorithm
        if (certificate.getPublicKey().getAlgorithm().contains("EC")) {
            // A public key whose algorithm contains neither "EC" nor "RSA" leaves keyAlgorithm
            // unchanged.
            keyAlgorithm = ecAlgorithm;
        } else if (certificate.getPublicKey().getAlgorithm().contains("RSA")) {
            keyAlgorithm = rsaAlgorithm;
        }

        // Determine key pair/certificate size
        rsaKeySize = SafeMoveKeyStore.getInstance(context).getKeyLength(certificate);
        if (ecAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
            // For example, a reported length of 384 selects secp384r1. Lengths other than 256, 384
            // and 521 leave curveName unchanged.
            switch (rsaKeySize) {
                case 256: curveName = secp256r1Curve; break;
                case 384: curveName = secp384r1Curve; break;
                case 521: curveName = secp521r1Curve; break;
                default: break;
            }
        }

        // Determine digest name (algorithm)
        switch (certificate.getSigAlgName()) {
            case sha256WithRsa:
            case sha256WithEcdsa:
                digestName = sha256Digest;
                break;
            case sha384WithRsa:
            case sha384WithEcdsa:
                digestName = sha384Digest;
                break;
            case sha512WithRsa:
            case sha512WithEcdsa:
                digestName = sha512Digest;
                break;
        }

        return generateKeyPair();
    }

    /**
     * Uses the default provider. EC is initialised with the named curve and RSA with the bit size,
     * so RSA with 2048 gives a 2048-bit pair. Returns null on an invalid parameter or an unknown
     * algorithm.
     */
    private static KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            final KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance(keyAlgorithm);
            if (ecAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                keyPairGenerator.initialize(new ECGenParameterSpec(curveName));
            } else if (rsaAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                keyPairGenerator.initialize(rsaKeySize);
            }
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception at generateKeyPair: ", e);
        }
        return keyPair;
    }

    /**
     * Builds a CSR with the old certificate's subject and the new public key. It is signed with
     * the new private key, which proves possession of it. Returns null on a CA certificate, an
     * unknown digest, or a builder error.
     */
    private static org.bouncycastle.pkcs.PKCS10CertificationRequest createCertificationRequest(
            final KeyPair keyPair) {
        org.bouncycastle.pkcs.PKCS10CertificationRequest p10Request = null;
        try {
            final PKCS10CertificationRequestBuilder
                    p10Builder =
                    new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(certificate.getSubjectX500Principal(),
                            keyPair.getPublic());

            // Attribute extensions
            final Set<String> criticalOids = certificate.getCriticalExtensionOIDs();
            final Set<String> nonCriticalOids = certificate.getNonCriticalExtensionOIDs();
            final ExtensionsGenerator extGen = new ExtensionsGenerator();

            // Each extension is copied with its original criticality; one that fails to parse is
            // left out.
            for (String oid : criticalOids) {
                ASN1Primitive value = parseExtension(oid);
                if (value != null) {
                    extGen.addExtension(new ASN1ObjectIdentifier(oid), true, value);
                }
            }
            for (String oid : nonCriticalOids) {
                ASN1Primitive value = parseExtension(oid);
                if (value != null) {
                    extGen.addExtension(new ASN1ObjectIdentifier(oid), false, value);
                }
            }

            // getBasicConstraints returns -1 when the certificate is not a CA, whether the
            // extension is absent or has cA false. Otherwise it returns the path length, which
            // aborts with null here.
            int caPathLen = certificate.getBasicConstraints();
            if (caPathLen > -1) {
                Log.e(logTag,
                        "Found basic constraints from the certificate, which " +
                                "implies that the certificate is a CA certificate - should " +
                                "not happen, aborting");
                return p10Request;
            } else {
                // Basic constraints was not found, probably this is a client certificate which
                // does not have this field
                if (!extGen.hasExtension(Extension.basicConstraints)) {
                    // If basic constraints was not in original key, we add it as not critical
                    BasicConstraints bc = new BasicConstraints(false);
                    extGen.addExtension(Extension.basicConstraints, false, bc);
                }
            }

            // PKCS#9 extensionRequest is the attribute a PKCS#10 request uses to carry the
            // extensions it asks for.
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

            org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
                    signer = null;
            if (digestName == null) {
                Log.e(logTag, "Unsupported signature algorithm: " + certificate.getSigAlgName());
                return p10Request;
            }
            // The digest is paired with the key algorithm; for example, sha384 with ec selects
            // SHA384withECDSA.
            switch (digestName) {
                case sha256Digest:
                    if (ecAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha256WithEcdsa);
                    } else if (rsaAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha256WithRsa);
                    }
                    break;
                case sha384Digest:
                    if (ecAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha384WithEcdsa);
                    } else if (rsaAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha384WithRsa);
                    }
                    break;
                case sha512Digest:
                    if (ecAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha512WithEcdsa);
                    } else if (rsaAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                        signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(sha512WithRsa);
                    }
                    break;
            }

            // The request is signed with the new private key, not the old one.
            p10Request = p10Builder.build(signer.build(keyPair.getPrivate()));
        } catch(OperatorCreationException |
                IOException e) {
            Log.e(logTag, "Exception at createCertificationRequest(): ", e);
        }
        return p10Request;
    }

    /**
     * Needs a chain of at least two certificates at the alias, with the client first and the CA
     * second. Returns true even when the entry is not a PrivateKeyEntry, and then privateKey keeps
     * its previous value.
     */
    private static boolean loadKeysFromKeyStore() {
        boolean result = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias("SafeMoveVPN")) {
                Log.e(logTag, "KeyStore does not contain SafeMove VPN keys");
            } else {
                Certificate[] certificates =
                        keyStore.getCertificateChain("SafeMoveVPN");
                certificate = (X509Certificate)certificates[0];
                caCertificate = (X509Certificate)certificates[1];
                // AndroidKeyStore entries are read with null protection parameters.
                KeyStore.Entry entry = keyStore.getEntry("SafeMoveVPN", null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    privateKey = privateKeyEntry.getPrivateKey();
                }
                result = true;
            }
        } catch (CertificateException | IOException | KeyStoreException |
                NoSuchAlgorithmException | UnrecoverableEntryException e) {
            Log.e(logTag, "Exception at init(): ", e);
        }
        return result;
    }

    /**
     * Returns false when the keystore refuses the new entry; the old entry is deleted by then.
     */
    private static boolean storeKeysInKeyStore() {
        if (DebugConfig.loggingEnabled) Log.i(logTag, "Storing the enrolled VPN keys to the Keystore...");

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Delete old entries
            while (keyStore.containsAlias("SafeMoveVPN")) {
                keyStore.deleteEntry("SafeMoveVPN");
            }

            // Store new entries
            Certificate[] certificateChain = new Certificate[2];
            certificateChain[0] = certificate;
            certificateChain[1] = caCertificate;
            // Imports the key with every purpose, digest and padding listed. Randomized encryption
            // is turned off so non-randomized paddings are allowed, and no user authentication is
            // required so a background thread can use the key.
            keyStore.setEntry("SafeMoveVPN",
                    new KeyStore.PrivateKeyEntry(privateKey, certificateChain),
                    new KeyProtection.Builder(
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT |
                                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(
                                    KeyProperties.DIGEST_MD5, KeyProperties.DIGEST_NONE,
                                    KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA224,
                                    KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                    KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_NONE,
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7,
                                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
                                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setRandomizedEncryptionRequired(false)
                            .setSignaturePaddings(
                                    KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                                    KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                            .setUserAuthenticationRequired(false)
                            .build());
            if (DebugConfig.loggingEnabled) Log.i(logTag, "Stored the enrolled VPN keys to the Keystore");
            return true;
        } catch (CertificateException | IOException | KeyStoreException |
                NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception at storeEnrolledKeysToAndroidKeyStore(): ", e);
        }
        return false;
    }

    /**
     * Resets the in-memory flag. The preference is written with a synchronous commit, and only
     * when it is currently true.
     */
    private static void clearReEnrollOngoing(final Context context) {
        reEnrolling = false;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vpn_re_enroll_ongoing", false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("vpn_re_enroll_ongoing", false).commit();
        }
    }

    /**
     * Verifier for the jscep callback handler; it accepts a certificate only when it equals one in
     * the list.
     */
    private static class CertificateMatcher implements org.jscep.client.verification.CertificateVerifier {
        private final List<X509Certificate> certificates;

        public CertificateMatcher(List<X509Certificate> certificates) {
            this.certificates = certificates;
        }

        @Override
        public boolean verify(X509Certificate certificate) {
            boolean result = false;
            // Linear scan that stops at the first equal certificate; an empty list accepts
            // nothing.
            for (X509Certificate x509Certificate : this.certificates) {
                if (x509Certificate.equals(certificate)) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }
}
