/*
 * Enrolls a device key pair for two modes, MDM and VPN, with an EST server over HTTPS, and later
 * renews it. enrollIfNeeded refreshes the URL configuration, loads the CA certificates and picks a
 * mode. enroll then runs on a new HandlerThread: it reads that mode's parameters from est.json,
 * generates a key pair, sends a PEM PKCS#10 request to simpleenroll with Basic auth, parses the
 * PKCS#7 reply and stores the result through storeKeys. reEnrollMdm and reEnrollVpn take the same
 * path through reEnroll, which uses TLS client authentication against simplereenroll. All of this
 * shares static fields, so each step must fill its fields before the next one reads them.
 */
package net.fenrirel.android.cip.v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.KeyManager;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;

import org.json.JSONObject;

/**
 * Enrolls the MDM and VPN keys with the EST server
 */
public final class EstEnroller {

    /**
     * Mode selector passed through enroll, reEnroll, loadKeyPair and storeKeys. It chooses the
     * est.json section, the preference key holding the URL, the keystore aliases and the log
     * wording. Only these two values are ever passed.
     */
    private static final int MODE_MDM = 0;
    private static final int MODE_VPN = 1;

    /**
     * PEM label given to PemObject, so the writer frames the DER request between BEGIN and END
     * CERTIFICATE REQUEST lines.
     */
    private static final String CSR_HEADER = "CERTIFICATE REQUEST";

    /**
     * Kept lower case: the est.json value "ecdsa" is mapped onto it, comparisons use
     * equalsIgnoreCase, and KeyPairGenerator.getInstance accepts algorithm names in any case.
     */
    private static final String EC_ALGORITHM = "ec";

    private static final String KEYSTORE_NAME = "cacerts";
    /**
     * Path segments appended after a single slash to the configured base URL: simpleenroll for a
     * first enrollment, simplereenroll for a renewal.
     */
    private static final String SIMPLE_ENROLL_PATH = "simpleenroll";
    private static final String SIMPLE_REENROLL_PATH = "simplereenroll";

    private static final String RSA_ALGORITHM = "rsa";

    /**
     * Curve names chosen by loadKeyPair from the stored key length of 256, 384 or 521 bits and
     * handed to ECGenParameterSpec by generateKeyPair.
     */
    private static final String CURVE_P256 = "secp256r1";
    private static final String CURVE_P384 = "secp384r1";
    private static final String CURVE_P521 = "secp521r1";

    /**
     * Digest names as they appear in the est.json "digest" field. The switch in createCsr is
     * case-sensitive, so a value such as "SHA256" falls to its default branch and no CSR is built.
     */
    private static final String DIGEST_SHA256 = "sha256";
    private static final String DIGEST_SHA384 = "sha384";
    private static final String DIGEST_SHA512 = "sha512";

    private static final String LOG_TAG = "SafeMoveESTEnroller";

    /**
     * Exact JCA signature names. createCsr picks one from the digest and the key algorithm, and
     * loadKeyPair matches a certificate's getSigAlgName against them to recover the digest.
     */
    private static final String SHA256_ECDSA = "SHA256withECDSA";
    private static final String SHA384_ECDSA = "SHA384withECDSA";
    private static final String SHA512_ECDSA = "SHA512withECDSA";

    private static final String SHA256_RSA = "SHA256withRSA";
    private static final String SHA384_RSA = "SHA384withRSA";
    private static final String SHA512_RSA = "SHA512withRSA";

    /**
     * Worker thread and handler for the current run. Every enroll or reEnroll call replaces both,
     * and the worker's success and exception paths quit the thread and null them.
     */
    private static HandlerThread enrollThread;
    private static Handler enrollHandler;
    /**
     * Set for the duration of an enroll or reEnroll run; only enrollIfNeeded checks it before
     * starting another.
     */
    private static boolean enrolling;
    /**
     * Parameters of the current run. The enroll worker fills them from est.json, or loadKeyPair
     * derives them from the stored certificate, and generateKeyPair and createCsr read them
     * afterwards. Values persist between runs: curveName is only written for EC keys and keySize
     * only for RSA keys.
     */
    private static String digestName;
    private static String keyAlgorithm;
    private static int keySize;
    private static String curveName;
    /**
     * Basic-auth credentials for simpleenroll, read from est.json by the enroll worker. The local
     * variable of the same name in storeKeys shadows this field.
     */
    private static String password;
    private static String username;
    /**
     * During a renewal this first holds the stored key used for TLS client authentication. Once
     * the server has answered it is replaced by the newly generated key, and it is set to null
     * again after storeKeys succeeds.
     */
    private static PrivateKey privateKey;

    /**
     * The client certificate enrolled by this class.
     */
    private static X509Certificate clientCertificate;

    /**
     * The CA certificate used for EST.
     */
    private static X509Certificate caCertificate;

    /**
     * The VPN CA certificate to be stored to the AndroidKS with VPN.
     */
    private static X509Certificate vpnCaCertificate;

    /**
     * Creates a new PKCS10 certificate request.
     * <p>
     * Certificate request is always self-signed, digest algorithm of which is set by the digestName member variable and
     * key algorithm according to the keyAlgorithm member variable.
     *
     * @param kp Keypair to use
     * @param subject RFC 2253 formatted subject parameters
     * @return Newly created PKCS10 certificate request, or null if failed
     */
    private static PKCS10CertificationRequest createCsr(KeyPair kp, String subject) {
        PKCS10CertificationRequest pkcs10;
        PKCS10CertificationRequestBuilder builder;
        X500Principal subjectPrincipal;
        org.bouncycastle.operator.jcajce.JcaContentSignerBuilder csBuilder;
        try {
            // The subject is parsed as an RFC 2253 name. Only OperatorCreationException is caught
            // in this method, so a parse error propagates to the caller.
            subjectPrincipal = new X500Principal(subject);
            builder = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(subjectPrincipal, kp.getPublic());
            // String.valueOf turns a null digestName into the text "null", which takes the default
            // branch instead of throwing. Example: digest "sha384" with keyAlgorithm "ec" selects
            // SHA384withECDSA; digest "sha384" with any algorithm other than ec or rsa leaves
            // csBuilder null.
            switch (String.valueOf(digestName)) {
                case DIGEST_SHA256:
                    if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA256_ECDSA);
                    } else if (RSA_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA256_RSA);
                    } else {
                        csBuilder = null;
                    }
                    break;
                case DIGEST_SHA384:
                    if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA384_ECDSA);
                    } else if (RSA_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA384_RSA);
                    } else {
                        csBuilder = null;
                    }
                    break;
                case DIGEST_SHA512:
                    if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA512_ECDSA);
                    } else if (RSA_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        csBuilder = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(SHA512_RSA);
                    } else {
                        csBuilder = null;
                    }
                    break;
                default:
                    csBuilder = null;
                    break;
            }
            // Any unsupported combination of digest and key algorithm ends here with null, which
            // both workers treat as a failed run.
            if (csBuilder == null) {
                return null;
            }
            // The request is signed with the new private key, so the server can check that the
            // requester holds the key whose public half the request carries.
            pkcs10 = builder.build(csBuilder.build(kp.getPrivate()));
        } catch (OperatorCreationException e) {
            Log.e(LOG_TAG, "OperatorCreationException at createCertificationRequest(): ", e);
            pkcs10 = null;
        }
        return pkcs10;
    }

    /**
     * Package access to the Basic-auth password; null until an enroll run has read est.json.
     */
    static String getPassword() {
        return password;
    }

    /**
     * Enroll EST keys if EST has been configured.
     */
    public static void enrollIfNeeded(final Context context) {
        // The order of the short-circuit matters. loadConfig first copies the URLs into
        // preferences, which isEnrollmentComplete and the URL checks read. loadCaCertificates
        // fills the CA fields that the worker's trust manager and storeKeys need. The enrolling
        // flag is tested only after the config and CA files have been reloaded.
        if (loadConfig(context) && !isEnrollmentComplete(context) && loadCaCertificates(context) && !enrolling) {
            int mode;
            // VPN goes first when both keys are missing, and a successful VPN run starts the MDM
            // enrollment itself. Example: both URLs are set and neither key exists, so the mode is
            // VPN and MDM follows from the worker. If both keys are present, nothing starts.
            if (hasVpnUrl(context) && !hasVpnKey(context)) {
                mode = MODE_VPN;
            } else if (hasMdmUrl(context) && !hasValidMdmCredentials(context)) {
                mode = MODE_MDM;
            } else {
                return;
            }
            enroll(context, mode);
        }
    }

    private static void enroll(final Context context, final int mode) {
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "EST enrolling " + (mode == MODE_MDM ? "MDM" : "VPN") + "...");
        }

        // Set on the calling thread before the worker exists, so an enrollIfNeeded call made in
        // between returns without starting a second run.
        enrolling = true;

        // Runs the enrollment on a handler thread
        enrollThread = new HandlerThread("EST enrollment thread");
        enrollThread.start();
        enrollHandler = new Handler(enrollThread.getLooper());

        enrollHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyPair kp;
                PKCS10CertificationRequest csr;
                HttpsURLConnection connection = null;
                InputStreamReader stream;
                StringWriter sw = new StringWriter();
                String ep;
                File estFile = null;
                // The looper stops once this run returns, on every path.
                Looper.myLooper().quitSafely();

                try {
                    // est.json under files/conf supplies the per-mode parameters. The file is
                    // deleted only once every configured mode is enrolled, so a VPN run followed
                    // by an MDM run reads it twice.
                    estFile = new File(context.getFilesDir() + "/conf/est.json");
                    if (!estFile.exists()) {
                        Log.e(LOG_TAG, "Could not find the EST information file");
                        resetEnrollmentState(context);
                        return;
                    }

                    // Load from a JSON file stored locally
                    JSONObject jo = new JSONObject(SafeMoveUtils.readFileContent(estFile.getAbsolutePath()));
                    // parameters stays null only for a mode value other than the two constants. A
                    // missing "estmdm" or "estvpn" section makes getJSONObject throw
                    // JSONException, which is caught below.
                    JSONObject parameters = null;
                    if (mode == MODE_MDM) {
                        parameters = jo.getJSONObject("estmdm");
                    } else if (mode == MODE_VPN) {
                        parameters = jo.getJSONObject("estvpn");
                    }
                    // Every field read here is required: a missing key throws JSONException, which
                    // resets the state and ends the run. "ecdsa" is rewritten to "ec", the name
                    // KeyPairGenerator and createCsr expect.
                    digestName = parameters.getString("digest");
                    keyAlgorithm = parameters.getString("certalgo");
                    if ("ecdsa".equalsIgnoreCase(keyAlgorithm)) {
                        keyAlgorithm = EC_ALGORITHM;
                    }

                    password = parameters.getString("password");
                    username = parameters.getString("username");
                    // Only the parameter for the chosen algorithm is read: the curve for EC, the
                    // key size in bits for RSA.
                    if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        curveName = parameters.getString("curveparameters");
                    }
                    if (RSA_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                        keySize = parameters.getInt("certkeysize");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception at enroll(): ", e);
                    resetEnrollmentState(context);
                    return;
                }

                // Uses the keyAlgorithm, curveName and keySize values just written, so it must
                // follow the JSON parsing.
                kp = generateKeyPair();
                if (kp == null) {
                    Log.e(LOG_TAG, "Could not create the EST entity keypair");
                    resetEnrollmentState(context);
                    return;
                }

                // The device id is appended unescaped into an RFC 2253 subject with a single CN
                // attribute.
                csr = createCsr(kp, "CN=" + SafeMoveUtils.getDeviceId(context));
                if (csr == null) {
                    Log.e(LOG_TAG, "Could not create the PKCS#10 certificate signing request");
                    resetEnrollmentState(context);
                    return;
                }

                try {
                    // Encodes the DER request as PEM text into sw. Closing the writer flushes its
                    // buffer into sw before sw is read below.
                    org.bouncycastle.util.io.pem.PemObject csrPemObj = new org.bouncycastle.util.io.pem.PemObject(CSR_HEADER, csr.getEncoded());
                    org.bouncycastle.openssl.jcajce.JcaPEMWriter csrWriter = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(sw);
                    csrWriter.writeObject(csrPemObj);
                    csrWriter.close();
                    sw.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException at enroll(): ", e);
                    resetEnrollmentState(context);
                    return;
                }

                // The PEM text is plain ASCII, so the platform default charset used by getBytes
                // produces the same bytes as any ASCII-compatible charset.
                byte[] csrBytes = sw.toString().getBytes();
                if (csrBytes == null) {
                    Log.e(LOG_TAG, "Could not correctly byte format the PKCS#10 certificate signing request");
                    resetEnrollmentState(context);
                    return;
                }

                try {
                    String urlString;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // loadConfig copied this URL into preferences. If it is null, endsWith below
                    // throws NullPointerException, which the catch turns into a state reset.
                    urlString = prefs.getString(mode == MODE_MDM ? "est_url_mdm" : "est_url_vpn", null);
                    // Remove a trailing slash, as the path is appended with one
                    if (urlString.endsWith("/")) {
                        urlString = urlString.substring(0, urlString.length() - 1);
                    }
                    // Force HTTPS if not defined already
                    if (urlString.regionMatches(true, 0, "http://", 0, 7)) {
                        urlString = "https://" + urlString.substring(7);
                    }

                    ep = SIMPLE_ENROLL_PATH;

                    // The cast holds for an https URL. Any other scheme makes openConnection
                    // return a different connection type, and the ClassCastException lands in the
                    // catch below.
                    connection = (HttpsURLConnection) new URL(urlString + "/" + ep).openConnection();
                    // 30-second connect and read timeouts. When either expires, a
                    // SocketTimeoutException ends the run through the catch below.
                    connection.setConnectTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(30000);
                    // POST body is the PEM request. The Authorization header carries Base64 of
                    // "username:password", built from the values this run just read from est.json.
                    connection.setRequestMethod("POST");
                    // HTTP Basic Authentication credentials
                    connection.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeToString(
                                    (username + ":" + getPassword()).getBytes(),
                                    Base64.NO_WRAP  // No line breaks allowed in the header
                            ));
                    connection.setRequestProperty("Content-Type", "application/pkcs10");
                    connection.setUseCaches(false);

                    // Configure a TrustManager that verifies server's certificate against the Push CA certificate
                    TrustManager[] trustManagerArray = { new X509TrustManager() {
                        // The custom trust manager replaces the platform trust store for this
                        // connection. checkServerTrusted looks only at certs[0], the server's own
                        // certificate: it must be inside its validity period and its signature
                        // must verify with caCertificate's public key. An empty chain or any
                        // exception ends in CertificateException, which aborts the handshake.
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{ caCertificate }; }
                        // Only logs. Java calls this method to check certificates sent by a peer
                        // acting as client, which a connection made from this side does not
                        // receive.
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            if (DebugConfig.loggingEnabled) {
                                Log.i(LOG_TAG, "X509TrustManager.checkClientTrusted()");
                            }
                        }
                        public void checkServerTrusted(X509Certificate[] certs, String authType)
                                throws CertificateException {
                            boolean certMatches = false;
                            try {
                                if (DebugConfig.loggingEnabled) {
                                    Log.i(LOG_TAG, "X509TrustManager.checkServerTrusted()");
                                }
                                for (int i = 0; i < certs.length; i++) {
                                    if (i == 0) {
                                        certs[i].checkValidity();
                                        certs[i].verify(caCertificate.getPublicKey());
                                        certMatches = true;
                                        break;
                                    }
                                }
                                if (certMatches) {
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception at X509TrustManager.checkServerTrusted()): ", e);
                            }
                            if (DebugConfig.loggingEnabled) {
                                Log.w(LOG_TAG, "Did not find a match from the certificate chain sent by the server - " +
                                        "will not accept the connection");
                            }
                            throw new CertificateException("CertificateException: Did not find a match from the " +
                                    "certificate chain sent by the server - will not accept the connection");
                        }
                    } };

                    // Initialize the SSL context using TLS and the TrustManager, then configure the HTTPS connection
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // No key managers are given, so no client certificate is offered and the Basic
                    // header is the only credential. A null SecureRandom makes the context use the
                    // default source.
                    sc.init(null, trustManagerArray, null);
                    connection.setSSLSocketFactory(sc.getSocketFactory());

                    // Writing the body sends the request. For an HTTP error status, getInputStream
                    // then throws IOException, and the catch logs the response code.
                    connection.getOutputStream().write(csrBytes);

                    // Read the response from the EST server
                    stream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                    // The response code is read only for logging. A failed request has already
                    // thrown from getInputStream before this point.
                    BufferedReader br = new BufferedReader(stream);
                    int responseCode = connection.getResponseCode();
                    if (DebugConfig.loggingEnabled) {
                        Log.i(LOG_TAG, "EST server responded with code: " + responseCode);
                    }
                    String line;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops the line breaks, so the base64 body becomes one string. EST
                    // returns the certs-only PKCS#7 as bare base64, so PEM armor is added to let
                    // PEMParser decode it.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String pkcs7;
                    String responseString = sb.toString();
                    pkcs7 = "-----BEGIN PKCS7-----" + System.lineSeparator() +
                            responseString + System.lineSeparator() +
                            "-----END PKCS7-----";

                    Collection<X509CertificateHolder> certCollection;
                    CMSSignedData s = new CMSSignedData(
                            (ContentInfo) new PEMParser(new StringReader(pkcs7)).readObject()
                    );
                    // getMatches(null) returns every certificate in the SignedData. Exactly one is
                    // required, so a reply with none, or one that also carries CA certificates,
                    // fails the run.
                    certCollection = s.getCertificates().getMatches(null);
                    if (certCollection.size() != 1) {
                        throw new Exception(
                                "Received more than one signed certificate from the EST server - should not happen"
                        );
                    }
                    X509CertificateHolder signedCert = certCollection.iterator().next();

                    org.bouncycastle.cert.jcajce.JcaX509CertificateConverter certificateConverter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
                    // Stored in the statics because storeKeys reads the key and certificate from
                    // there.
                    privateKey = kp.getPrivate();
                    clientCertificate = certificateConverter.getCertificate(signedCert);

                    // Store the EST enrolled keys
                    if (!storeKeys(context, mode)) {
                        // storeKeys deletes the old entries before writing the new ones, so a
                        // false return here can leave the mode with no stored key.
                        throw new Exception("Storing the enrolled keys failed");
                    }
                    privateKey = null;
                    clientCertificate = null;

                    if (mode == MODE_VPN) {
                        if (DebugConfig.loggingEnabled) {
                            Log.i(LOG_TAG, "Enrollment done for VPN: true");
                        }

                        // Enroll the MDM certificate next if it is still missing
                        if (hasMdmUrl(context) && !hasValidMdmCredentials(context)) {
                            // Starting the chained run replaces enrollThread and enrollHandler
                            // with a new pair. Returning here skips the cleanup below, so the new
                            // thread is not quit and enrolling stays true. This thread still ends,
                            // because its looper was told to quit when the run began.
                            enroll(context, MODE_MDM);
                            return;
                        }
                    } else {
                        if (DebugConfig.loggingEnabled) {
                            Log.i(LOG_TAG, "Enrollment done for MDM: true");
                        }
                    }
                    // Cleared only on the path that does not chain into an MDM run.
                    enrolling = false;

                    // est.json is removed once every configured mode has its key. The log line
                    // records whether the delete succeeded.
                    if (isEnrollmentComplete(context) && estFile != null && estFile.exists()) {
                        Log.i(LOG_TAG, "Deleted the EST information file: " + estFile.delete());
                    }

                    // Sent after every successful run, in both enroll and reEnroll.
                    Intent intent = new Intent(context, UpdaterService.class);
                    intent.setAction("net.fenrirel.cip.ACTION_EST_REFRESH");
                    SafeMoveUtils.startServiceSafely(context, intent, /*toForeground*/ false);

                    if (enrollHandler != null) {
                        // Drops any other messages posted to this handler. The fields are then
                        // nulled so the next run creates a new thread and handler.
                        enrollHandler.removeCallbacksAndMessages(null);
                    }
                    if (enrollThread != null) {
                        enrollThread.quitSafely();
                        enrollThread = null;
                        enrollHandler = null;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception at enroll().mHandler.run(): ", e);
                    // connection is still null if the failure came before openConnection. That
                    // NullPointerException, like any I/O error from getResponseCode, is swallowed
                    // by the inner catch.
                    try {
                        Log.e(LOG_TAG, "EST server responded with code: " + connection.getResponseCode());
                    } catch (Exception e2) {
                        // The response code is not available
                    }
                    // Clears enrolling and the re-enroll flags so a later enrollIfNeeded can start
                    // over.
                    resetEnrollmentState(context);
                    if (enrollHandler != null) {
                        enrollHandler.removeCallbacksAndMessages(null);
                    }
                    if (enrollThread != null) {
                        enrollThread.quitSafely();
                        enrollThread = null;
                        enrollHandler = null;
                    }
                }
            }
        });
    }

    private static boolean loadConfig(Context context) {
        ConfigStore configStore = ConfigStore.getInstance(context);
        // Returns false only when none of the three keys exists in the config store. Otherwise the
        // URLs are copied into the default preferences, which every other method here reads.
        if (!configStore.hasKey("est_url") && !configStore.hasKey("est_url_mdm") && !configStore.hasKey("est_url_vpn")) {
            Log.i(LOG_TAG, "EST not configured");
            return false;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // est_url, if set, is used for both the MDM and VPN URLs
        if (configStore.getString("est_url", null) != null) {
            // est_url, when set, takes precedence over the per-mode keys. commit writes
            // synchronously, so the values are visible to the URL checks that follow in
            // enrollIfNeeded. Entries are only written here, never removed.
            editor.putString("est_url_mdm", configStore.getString("est_url"))
                    .putString("est_url_vpn", configStore.getString("est_url")).commit();
        } else {
            if (configStore.getString("est_url_mdm", null) != null) {
                editor.putString("est_url_mdm", configStore.getString("est_url_mdm")).commit();
            }
            if (configStore.getString("est_url_vpn", null) != null) {
                editor.putString("est_url_vpn", configStore.getString("est_url_vpn")).commit();
            }
        }
        return true;
    }

    private static void reEnroll(final Context context, final int mode) {
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "EST re-enrolling " + (mode == MODE_MDM ? "MDM" : "VPN") + "...");
        }

        // Set as in enroll, so enrollIfNeeded will not start a first enrollment while a renewal
        // runs.
        enrolling = true;

        // Runs the re-enrollment on a handler thread
        enrollThread = new HandlerThread("EST re-enrollment thread");
        enrollThread.start();
        enrollHandler = new Handler(enrollThread.getLooper());

        enrollHandler.post(new Runnable() {
            @Override
            public void run() {
                KeyPair kp;
                PKCS10CertificationRequest csr;
                HttpsURLConnection connection = null;
                InputStreamReader stream;
                StringWriter sw = new StringWriter();
                String ep;
                // The looper stops once this run returns, on every path.
                Looper.myLooper().quitSafely();

                // Load the current certificate and key, and create the new key pair
                kp = loadKeyPair(context, mode);
                // loadKeyPair loads the current certificate and key into clientCertificate and
                // privateKey for client authentication. It returns a new key pair with the same
                // algorithm and size, and null when no stored certificate exists for the mode.
                if (kp == null) {
                    Log.e(LOG_TAG, "Could not create the EST entity keypair");
                    resetEnrollmentState(context);
                    return;
                }

                // The renewal request again uses the device id as subject rather than copying the
                // old certificate's subject.
                csr = createCsr(kp, "CN=" + SafeMoveUtils.getDeviceId(context));
                if (csr == null) {
                    Log.e(LOG_TAG, "Could not create the PKCS#10 certificate signing request");
                    resetEnrollmentState(context);
                    return;
                }

                try {
                    org.bouncycastle.util.io.pem.PemObject csrPemObj = new org.bouncycastle.util.io.pem.PemObject(CSR_HEADER, csr.getEncoded());
                    org.bouncycastle.openssl.jcajce.JcaPEMWriter csrWriter = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(sw);
                    csrWriter.writeObject(csrPemObj);
                    csrWriter.close();
                    sw.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException at enroll(): ", e);
                    resetEnrollmentState(context);
                    return;
                }

                byte[] csrBytes = sw.toString().getBytes();
                if (csrBytes == null) {
                    Log.e(LOG_TAG, "Could not correctly byte format the PKCS#10 certificate signing request");
                    resetEnrollmentState(context);
                    return;
                }

                try {
                    String urlString;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Same URL normalisation as in enroll. Only the path segment differs,
                    // simplereenroll instead of simpleenroll.
                    urlString = prefs.getString(mode == MODE_MDM ? "est_url_mdm" : "est_url_vpn", null);
                    // Remove a trailing slash, as the path is appended with one
                    if (urlString.endsWith("/")) {
                        urlString = urlString.substring(0, urlString.length() - 1);
                    }
                    // Force HTTPS if not defined already
                    if (urlString.regionMatches(true, 0, "http://", 0, 7)) {
                        urlString = "https://" + urlString.substring(7);
                    }

                    ep = SIMPLE_REENROLL_PATH;

                    connection = (HttpsURLConnection) new URL(urlString + "/" + ep).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    // No HTTP Basic Authentication; the current client certificate is used instead
                    connection.setRequestProperty("Content-Type", "application/pkcs10");
                    connection.setUseCaches(false);

                    // keyPw protects both the in-memory PKCS12 key entry and the KeyManagerFactory
                    // initialisation, so the same value must reach both. A missing preference
                    // makes toCharArray throw NullPointerException, which ends the run through the
                    // catch.
                    String keyPw = prefs.getString("keyPw", null);
                    KeyStore ks;
                    ks = KeyStore.getInstance("PKCS12");
                    // load(null) creates an empty PKCS12 store in memory, with no file behind it.
                    // It holds the current certificate and a key entry whose chain is that single
                    // certificate.
                    ks.load(null);
                    ks.setCertificateEntry("Certificate", clientCertificate);
                    ks.setKeyEntry(
                            "PrivateKey",
                            privateKey,
                            keyPw.toCharArray(),
                            new Certificate[] { clientCertificate }
                    );
                    // Key managers built from this store present the current certificate and key
                    // when the server asks for a client certificate during the handshake.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, keyPw.toCharArray());

                    // Configure a TrustManager that verifies server's certificate against the Push CA certificate
                    TrustManager[] trustManagerArray = { new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{ caCertificate }; }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            if (DebugConfig.loggingEnabled) {
                                Log.i(LOG_TAG, "X509TrustManager.checkClientTrusted()");
                            }
                        }
                        public void checkServerTrusted(X509Certificate[] certs, String authType)
                                throws CertificateException {
                            boolean certMatches = false;
                            try {
                                if (DebugConfig.loggingEnabled) {
                                    Log.i(LOG_TAG, "X509TrustManager.checkServerTrusted()");
                                }
                                for (int i = 0; i < certs.length; i++) {
                                    if (i == 0) {
                                        certs[i].checkValidity();
                                        certs[i].verify(caCertificate.getPublicKey());
                                        certMatches = true;
                                        break;
                                    }
                                }
                                if (certMatches) {
                                    return;
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception at X509TrustManager.checkServerTrusted()): ", e);
                            }
                            if (DebugConfig.loggingEnabled) {
                                Log.w(LOG_TAG, "Did not find a match from the certificate chain sent by the server - " +
                                        "will not accept the connection");
                            }
                            throw new CertificateException("CertificateException: Did not find a match from the " +
                                    "certificate chain sent by the server - will not accept the connection");
                        }
                    } };

                    // Initialize the SSL context using client TLS authentication with the current client certificate
                    // and the TrustManager, then configure the HTTPS connection
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Unlike enroll, key managers are passed here, so the TLS handshake itself
                    // authenticates the device and no Authorization header is sent.
                    sc.init(kmf.getKeyManagers(), trustManagerArray, null);
                    connection.setSSLSocketFactory(sc.getSocketFactory());

                    connection.getOutputStream().write(csrBytes);

                    // Read the response from the EST server
                    stream = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(stream);
                    int responseCode = connection.getResponseCode();
                    if (DebugConfig.loggingEnabled) {
                        Log.i(LOG_TAG, "EST server responded with code: " + responseCode);
                    }
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String pkcs7;
                    String responseString = sb.toString();
                    pkcs7 = "-----BEGIN PKCS7-----" + System.lineSeparator() +
                            responseString + System.lineSeparator() +
                            "-----END PKCS7-----";

                    Collection<X509CertificateHolder> certCollection;
                    CMSSignedData s = new CMSSignedData(
                            (ContentInfo) new PEMParser(new StringReader(pkcs7)).readObject()
                    );
                    certCollection = s.getCertificates().getMatches(null);
                    // The same single-certificate rule as in enroll applies to the renewed
                    // certificate.
                    if (certCollection.size() != 1) {
                        throw new Exception(
                                "Received more than one signed certificate from the EST server - should not happen"
                        );
                    }
                    X509CertificateHolder signedCert = certCollection.iterator().next();

                    org.bouncycastle.cert.jcajce.JcaX509CertificateConverter certificateConverter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
                    privateKey = kp.getPrivate();
                    clientCertificate = certificateConverter.getCertificate(signedCert);

                    // Store the EST enrolled keys
                    if (!storeKeys(context, mode)) {
                        // After this succeeds the renewed key replaces the old one in the
                        // keystore, and the statics are cleared.
                        throw new Exception("Storing the enrolled keys failed");
                    }
                    privateKey = null;
                    clientCertificate = null;

                    enrolling = false;
                    if (mode == MODE_VPN) {
                        // Reset re-enrollment state and restart the VPN with the renewed keys
                        resetEnrollmentState(context);
                        // VPN only: resetEnrollmentState clears enrolling and both re-enroll
                        // flags, then the keystore is refreshed and the VPN restarted so it uses
                        // the new entry.
                        SafeMoveKeyStore.getInstance(context).refreshKeyStoreAndRestartVpn();
                    }

                    Intent intent = new Intent(context, UpdaterService.class);
                    intent.setAction("net.fenrirel.cip.ACTION_EST_REFRESH");
                    // The refresh intent goes out after a successful renewal in either mode.
                    SafeMoveUtils.startServiceSafely(context, intent, /*toForeground*/ false);

                    if (enrollHandler != null) {
                        enrollHandler.removeCallbacksAndMessages(null);
                    }
                    if (enrollThread != null) {
                        enrollThread.quitSafely();
                        enrollThread = null;
                        enrollHandler = null;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception at enroll().mHandler.run(): ", e);
                    try {
                        Log.e(LOG_TAG, "EST server responded with code: " + connection.getResponseCode());
                    } catch (Exception e2) {
                        // The response code is not available
                    }
                    resetEnrollmentState(context);
                    if (enrollHandler != null) {
                        enrollHandler.removeCallbacksAndMessages(null);
                    }
                    if (enrollThread != null) {
                        enrollThread.quitSafely();
                        enrollThread = null;
                        enrollHandler = null;
                    }
                }
            }
        });
    }

    public static boolean hasMdmUrl(Context context) {
        // True once loadConfig has stored an MDM URL. The value is not checked for form here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("est_url_mdm", null) != null;
    }

    private static KeyPair loadKeyPair(Context context, int mode) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            PrivateKey pk = null;

            ks.load(null);

            // MDM reads the certificate and key under separate aliases, decrypting the key with
            // the keyPw preference. VPN reads one alias and takes the key only when the entry is a
            // PrivateKeyEntry.
            switch (mode) {
                case MODE_MDM: // MDM
                    clientCertificate = (X509Certificate) ks.getCertificate("PushCertificate");
                    pk = (PrivateKey) ks.getKey("PushPrivateKey",
                            PreferenceManager.getDefaultSharedPreferences(context).getString("keyPw", null)
                                    .toCharArray()
                    );
                    privateKey = pk;
                    break;
                case MODE_VPN: // VPN
                    clientCertificate = (X509Certificate) ks.getCertificate("SafeMoveVPN");
                    KeyStore.Entry key = ks.getEntry("SafeMoveVPN", null);
                    if (key instanceof KeyStore.PrivateKeyEntry) {
                        pk = ((KeyStore.PrivateKeyEntry) key).getPrivateKey();
                        privateKey = pk;
                    }
                    break;
            }
            if (clientCertificate == null) {
                return null;
            } else {
                // The algorithm is detected by substring on the public key's algorithm name.
                // Example: an EC key of 384 bits gives keyAlgorithm "ec" and curveName secp384r1.
                // A length other than 256, 384 or 521 leaves curveName at its previous value.
                if (clientCertificate.getPublicKey().getAlgorithm().contains("EC")) {
                    keyAlgorithm = EC_ALGORITHM;
                } else if (clientCertificate.getPublicKey().getAlgorithm().contains("RSA")) {
                    keyAlgorithm = RSA_ALGORITHM;
                }
                keySize = SafeMoveKeyStore.getInstance(context).getKeyLength(clientCertificate);
                if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                    switch (keySize) {
                        case 256: curveName = CURVE_P256; break;
                        case 384: curveName = CURVE_P384; break;
                        case 521: curveName = CURVE_P521; break;
                    }
                }

                // getSigAlgName is the issuer's signature on the stored certificate, so the
                // renewal digest follows that choice. Example: an EC certificate signed
                // SHA256withRSA yields sha256, and createCsr then uses SHA256withECDSA. A name not
                // listed leaves digestName unchanged.
                switch (clientCertificate.getSigAlgName()) {
                    case SHA256_ECDSA:
                    case SHA256_RSA:
                        digestName = DIGEST_SHA256;
                        break;
                    case SHA384_ECDSA:
                    case SHA384_RSA:
                        digestName = DIGEST_SHA384;
                        break;
                    case SHA512_ECDSA:
                    case SHA512_RSA:
                        digestName = DIGEST_SHA512;
                        break;
                }
            }
        } catch (CertificateException e) {
            Log.e(LOG_TAG, "CertificateException at reGenerateKeyPair(): ", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException at reGenerateKeyPair(): ", e);
        } catch (KeyStoreException e) {
            Log.e(LOG_TAG, "KeyStoreException at reGenerateKeyPair(): ", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "NoSuchAlgorithmException at reGenerateKeyPair(): ", e);
        } catch (UnrecoverableEntryException e) {
            Log.e(LOG_TAG, "UnrecoverableEntryException at reGenerateKeyPair(): ", e);
        }

        // Reached after both the normal path and a caught exception. The new pair is returned
        // while privateKey keeps the stored key for client authentication.
        return generateKeyPair();
    }

    public static boolean hasVpnUrl(Context context) {
        // True once loadConfig has stored a VPN URL in preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("est_url_vpn", null) != null;
    }

    /**
     * Store the enrolled keys to the Android Keystore.
     *
     * @param context Android context
     * @param mode Mode MODE_MDM or MODE_VPN to store either MDM or VPN keys
     * @return false when the keys could not be stored; the old ones are deleted by then
     */
    private static boolean storeKeys(Context context, int mode) {
        KeyStore ks;
        String password;

        // MDM: generatePassword replaces keyPw first, then the three old aliases are deleted, and
        // KeyManager builds and stores new entries protected by that password. Only
        // UnrecoverableKeyException returns false directly. The other caught exceptions break out
        // of the switch to the final return false.
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "Storing the enrolled " + (mode == MODE_MDM ? "MDM" : "VPN") + " keys to the Keystore...");
        }

        switch (mode) {
            case MODE_MDM:
                password = generatePassword(context);

                try {
                    ks = KeyStore.getInstance("AndroidKeyStore");

                    ks.load(null);
                    if (ks.containsAlias("PushPrivateKey")) {
                        ks.deleteEntry("PushPrivateKey");
                    }
                    if (ks.containsAlias("PushCertificate")) {
                        ks.deleteEntry("PushCertificate");
                    }
                    if (ks.containsAlias("PushCaCertificate")) {
                        ks.deleteEntry("PushCaCertificate");
                    }

                    KeyManager.storeIntoAndroidKeyStore(
                            KeyManager.createKeyStores(caCertificate, clientCertificate, privateKey, password),
                            password,
                            context
                    );

                    if (DebugConfig.loggingEnabled) {
                        Log.i(LOG_TAG, "Stored the enrolled MDM keys to the Keystore");
                    }
                    return true;
                } catch (CertificateException e) {
                    Log.e(LOG_TAG, "CertificateException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                } catch (KeyStoreException e) {
                    Log.e(LOG_TAG, "KeyStoreException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(LOG_TAG, "NoSuchAlgorithmException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                } catch (UnrecoverableKeyException e) {
                    Log.e(LOG_TAG, "UnrecoverableKeyException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                    return false;
                }
                break;
            case MODE_VPN:
                try {
                    ks = KeyStore.getInstance("AndroidKeyStore");

                    ks.load(null);

                    // Deletes repeatedly until containsAlias reports the alias gone, then writes
                    // the new entry.
                    while (ks.containsAlias("SafeMoveVPN")) {
                        ks.deleteEntry("SafeMoveVPN");
                    }

                    // Allow encryption, decryption, signing and verification with the VPN key
                    Certificate[] certs = new Certificate[] { clientCertificate, vpnCaCertificate };
                    // KeyProtection imports the key into the Android keystore with all four
                    // purposes and the listed digests and paddings. It sets no user-authentication
                    // requirement, so the key can be used without the user unlocking it.
                    ks.setEntry("SafeMoveVPN", new KeyStore.PrivateKeyEntry(privateKey, certs),
                            new KeyProtection.Builder(
                                    KeyProperties.PURPOSE_ENCRYPT |
                                            KeyProperties.PURPOSE_DECRYPT |
                                            KeyProperties.PURPOSE_SIGN |
                                            KeyProperties.PURPOSE_VERIFY
                            )
                                    // Allow all digest algorithms
                                    .setDigests("MD5", "NONE", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512")
                                    .setEncryptionPaddings("NoPadding", "PKCS7Padding", "OAEPPadding", "PKCS1Padding")
                                    .setRandomizedEncryptionRequired(false)
                                    .setSignaturePaddings("PKCS1", "PSS")
                                    .setUserAuthenticationRequired(false)
                                    .build()
                    );

                    if (DebugConfig.loggingEnabled) {
                        Log.i(LOG_TAG, "Stored the enrolled VPN keys to the Keystore");
                    }
                    return true;
                } catch (CertificateException e) {
                    Log.e(LOG_TAG, "CertificateException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                    return false;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                    return false;
                } catch (KeyStoreException e) {
                    Log.e(LOG_TAG, "KeyStoreException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                    return false;
                } catch (NoSuchAlgorithmException e) {
                    Log.e(LOG_TAG, "NoSuchAlgorithmException at storeEnrolledKeysToAndroidKeyStore(): ", e);
                    return false;
                }
            // Any other mode value falls through to return false. The VPN branch returns from
            // every path, so it never reaches here.
            default:
                break;
        }
        return false;
    }

    private static boolean isEnrollmentComplete(Context context) {
        // A mode counts as complete when its URL is not configured. Example: only a VPN URL is set
        // and the VPN alias exists, so the result is true with no MDM keys at all.
        boolean mdmComplete = true;
        boolean vpnComplete = true;

        if (hasMdmUrl(context)) {
            mdmComplete = hasValidMdmCredentials(context);
        }
        if (hasVpnUrl(context)) {
            vpnComplete = hasVpnKey(context);
        }

        return mdmComplete && vpnComplete;
    }

    public static boolean hasValidMdmCredentials(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Valid means an MDM URL is configured and KeyManager.loadKeyStores, given the keyPw
        // preference, returns non-null without throwing. Any exception counts as missing
        // credentials.
        if (!EstEnroller.hasMdmUrl(context)) {
            return false;
        }
        try {
            return KeyManager.loadKeyStores(prefs.getString("keyPw", null)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasVpnKey(Context context) {
        // Checks only that the VPN alias exists in the Android keystore. Any keystore error counts
        // as no key.
        if (hasVpnUrl(context)) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                return ks.containsAlias("SafeMoveVPN");
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Generate SafeMove Managed Keys password.
     * <p>
     * Generates a 32 length random string consisting of the alphanumeric characters 0-9, a-z and A-Z and the non-
     * alphanumeric characters ,._!#%&/()={}'^@+-*?
     *
     * @param context Android context, used to clear the possible old key password
     * @return The current password
     */
    private static String generatePassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The old keyPw is removed before a new one is made. storeKeys has already deleted the old
        // entries, so nothing stored needs the old password afterwards.
        prefs.edit().remove("keyPw").commit();

        StringBuilder sb = new StringBuilder(32);

        // Create a 64-byte (512-bit) seed
        byte[] seed = new SecureRandom().generateSeed(64);

        // A new SecureRandom is seeded with 64 bytes from generateSeed and then draws the password
        // characters.
        SecureRandom rng = new SecureRandom();
        rng.setSeed(seed);

        // The set has 83 characters, so each nextInt call returns an index from 0 to 82.
        // Thirty-two draws give a 32-character password, which is committed to keyPw and returned.
        String chars = "01234567890abcdefghjiklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,._!#%&/()={}'^@+-*?";
        for (int i = 32; i > 0; i--) { // Make a 32-char password
            sb.append(chars.charAt(rng.nextInt(chars.length())));
        }

        prefs.edit().putString("keyPw", sb.toString()).commit();
        return sb.toString();
    }

    /**
     * Generate a key pair of the configured algorithm
     * @return New KeyPair, or null if failed
     */
    private static KeyPair generateKeyPair() {
        // Reads keyAlgorithm, curveName and keySize from the statics, so enroll or loadKeyPair
        // must set them first.
        KeyPairGenerator kpg;
        // Reads keyAlgorithm, curveName and keySize from the statics. Example: "ec" with secp256r1
        // yields a P-256 pair; "rsa" with keySize 2048 yields a 2048-bit pair. An unknown curve or
        // algorithm name is caught and returns null.
        try {
            kpg = KeyPairGenerator.getInstance(keyAlgorithm);

            if (EC_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                kpg.initialize(new ECGenParameterSpec(curveName));
            } else if (RSA_ALGORITHM.equalsIgnoreCase(keyAlgorithm)) {
                kpg.initialize(keySize);
            }
            return kpg.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Exception at generateKeyPair: ", e);
            return null;
        }
    }

    private static boolean loadCaCertificates(Context context) {
        // The Push CA file is mandatory: if it is missing or unreadable the method returns false,
        // which stops enrollIfNeeded and the re-enroll entry points.
        File caCertificateFile = new File(context.getFilesDir().getPath() + "/conf/trustedcerts/PushCA.pem");
        if (!caCertificateFile.exists()) {
            Log.e(LOG_TAG, "Push CA certificate file not found");
            return false;
        }
        try {
            FileReader fr;
            PEMParser parser;
            org.bouncycastle.cert.jcajce.JcaX509CertificateConverter certificateConverter;

            // Read the Push CA certificate
            fr = new FileReader(caCertificateFile);
            // Closing the parser in finally also closes the FileReader it wraps, whether or not
            // parsing succeeded.
            parser = new PEMParser(fr);
            certificateConverter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
            try {
                caCertificate = certificateConverter.getCertificate((X509CertificateHolder) parser.readObject());
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception at init(): ", e);
            return false;
        }

        try {
            FileReader fr;
            PEMParser parser;
            org.bouncycastle.cert.jcajce.JcaX509CertificateConverter certificateConverter;

            // Read the VPN CA certificate
            caCertificateFile = new File(context.getFilesDir().getPath() + "/conf/trustedcerts/ca.crt");
            // The VPN CA file is optional. A failure is only logged, vpnCaCertificate keeps its
            // previous value, and the method still returns true.
            fr = new FileReader(caCertificateFile);
            parser = new PEMParser(fr);
            certificateConverter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
            try {
                vpnCaCertificate = certificateConverter.getCertificate((X509CertificateHolder) parser.readObject());
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception at init(): ", e);
        }

        return true;
    }

    public static void reEnrollMdm(Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "reEnrollMDM()");
        }
        // Without an MDM URL there is nothing to renew, and the re-enroll flags are cleared.
        if (!hasMdmUrl(context)) {
            resetEnrollmentState(context);
            return;
        }
        // The CA is loaded from disk only if it is not already in memory in this process.
        if (caCertificate == null && !loadCaCertificates(context)) {
            resetEnrollmentState(context);
            return;
        }
        reEnroll(context, MODE_MDM);
    }

    public static void reEnrollVpn(Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "reEnrollVPN()");
        }
        if (!hasVpnUrl(context)) {
            resetEnrollmentState(context);
            return;
        }
        // VPN renewal also needs vpnCaCertificate, because storeKeys puts it in the VPN chain. If
        // it is not loaded yet, both files are reread and the VPN CA must have parsed, not just
        // the Push CA.
        if (vpnCaCertificate == null && (!loadCaCertificates(context) || vpnCaCertificate == null)) {
            resetEnrollmentState(context);
            return;
        }
        reEnroll(context, MODE_VPN);
    }

    private static void resetEnrollmentState(Context context) {
        // Clears the in-memory flag and both re-enroll-ongoing preferences. Each preference is
        // written only when it is currently true, and commit makes the write synchronous.
        enrolling = false;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mdm_re_enroll_ongoing", false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("mdm_re_enroll_ongoing", false)
                    .commit();
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vpn_re_enroll_ongoing", false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("vpn_re_enroll_ongoing", false)
                    .commit();
        }
    }
}
