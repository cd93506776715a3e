/*
 * Obtains and holds the client TLS identity used for push connections. The constructor posts a
 * CertificateFetchTask to the handler. That task loads two key stores with the stored password.
 * When it does not get exactly two, it creates a password, enrolls over SCEP with a CA checked
 * against PEM files under files/conf/trustedcerts, and installs the result. The key stores then
 * build a TLSv1.2 SSLContext whose factory is wrapped in PinnedSocketFactory, and
 * PushService.certificateLock is notified so getSocketFactory can succeed. Most failures re-post
 * the task after a backoff delay; an empty trusted-certificate set instead starts a file watcher
 * that restarts the task.
 */
package com.welnovik.ebpush.ebpushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

class CertificateManager
{
    private static final String TAG = "PushFramework";

    /**
     * Shared-preferences key of the key-store password. generatePassword writes it only when
     * absent, and the trusted-certs watcher removes it so the next enrollment uses a fresh one.
     */
    static final String PASSWORD_KEY = "keyPw";

    private final Context context;
    private final String deviceId;

    /**
     * Supplies the delay before each re-posted fetch task; it is reset after a successful
     * enrollment, so later failures start again from its first delay.
     */
    private final DeviceUtils.RetryBackoff backoff;

    private final String enrollmentUrl;
    private final ConnectivityManager connectivityManager;
    /**
     * Every CertificateFetchTask runs on this handler's thread, so network waits and enrollment
     * polling block that thread while they last.
     */
    private final Handler handler;

    private final String trustedCertsSuffix = "/conf/trustedcerts";
    /**
     * The directory is scanned recursively for CA PEM files; watchTrustedCerts derives the parent
     * conf path from it by swapping the suffix.
     */
    private final String trustedCertsPath;

    /**
     * Held in a field so the anonymous observer can stop itself on its first event, and so it
     * stays referenced while watching, since a garbage-collected FileObserver stops delivering
     * events.
     */
    private FileObserver certObserver;

    /**
     * Both pairs are kept across retries, so a re-run of enrollCertificates reuses the same keys
     * instead of generating new 4096-bit pairs each time.
     */
    private KeyPair selfSignedKeyPair = null;
    private KeyPair requestKeyPair = null;

    private final SharedPreferences preferences;

    /**
     * Null until initSslContext succeeds; getSocketFactory throws until then.
     */
    private SSLSocketFactory socketFactory;

    CertificateManager(Context context, String deviceId, String enrollmentUrl, Handler handler)
    {
        this.deviceId = deviceId;
        this.enrollmentUrl = enrollmentUrl;
        this.context = context;
        this.backoff = new DeviceUtils().new RetryBackoff();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.handler = handler;
        this.trustedCertsPath = this.context.getFilesDir().getPath() + trustedCertsSuffix;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Enrollment runs asynchronously, so the constructor returns before any key store or
        // socket factory exists.
        this.handler.post(new CertificateFetchTask());
    }

    /**
     * Builds a PKCS#10 request for the request key pair, puts the device id in the
     * challengePassword attribute, and signs it with the same pair's private key using
     * SHA1withRSA.
     */
    private org.bouncycastle.pkcs.PKCS10CertificationRequest buildCsr(KeyPair keyPair, String subject) throws OperatorCreationException
    {
        org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder csrBuilder = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(
                new X500Principal(subject), keyPair.getPublic()
        );

        DERPrintableString extensions = new DERPrintableString(this.deviceId);
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, extensions);

        return csrBuilder.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate()));
    }

    /**
     * Walks the directory depth first and returns the regular files of every subdirectory. A
     * missing or unreadable directory yields an empty list because listFiles returns null. The
     * count is logged at each recursion level, not only at the top.
     */
    private List<File> listCertFiles(File parentDir)
    {
        ArrayList<File> fileList = new ArrayList<File>();
        File[] fileArray = parentDir.listFiles();

        if(fileArray == null)
        {
            return fileList;
        }

        for (File file : fileArray)
        {
            if (file.isDirectory())
            {
                fileList.addAll(listCertFiles(file));
            } else {
                fileList.add(file);
            }
        }

        Log.d(TAG, "Found " + fileList.size() + " files in trustedcerts");
        return fileList;
    }

    /**
     * Expects the trust store at index 0 and the client key store at index 1, as KeyStoreHelper
     * returns them. The stored password unlocks the private key for the key manager. A missing
     * password throws NullPointerException, which the fetch task's generic handler catches and
     * retries.
     */
    private void initSslContext(List<KeyStore> keyStores) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        String password = this.preferences.getString(PASSWORD_KEY, null);
        KeyStore trustStore = keyStores.get(0);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        KeyStore keyStore = keyStores.get(1);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (password == null) {
            throw new NullPointerException("Password not found.");
        }
        kmf.init(keyStore, password.toCharArray());

        // The context is restricted to TLSv1.2, and its factory is wrapped so every socket also
        // gets the cipher filter of PinnedSocketFactory.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        socketFactory = new PinnedSocketFactory(sslContext.getSocketFactory());

    }

    /**
     * Creates a certificate whose issuer equals its subject, with serial 1 and a validity of now
     * plus 24*60*60*1000 = 86,400,000 ms (one day). It is the client identity for the SCEP enrol
     * and poll calls before a real certificate exists.
     */
    private X509Certificate createSelfSignedCert(KeyPair keyPair, String subject) throws OperatorCreationException, CertificateException, IOException
    {
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + 24L * 60 * 60 * 1000);
        BigInteger serialNum = new BigInteger("1");

        X500Principal name = new X500Principal(subject);
        JcaX509v3CertificateBuilder certinfo = new JcaX509v3CertificateBuilder(name, serialNum, notBefore, notAfter, name, keyPair.getPublic());

        org.bouncycastle.cert.X509CertificateHolder cert = certinfo.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1WithRSA").build(keyPair.getPrivate()));

        // Re-parses the Bouncy Castle encoding through the platform X.509 factory, so callers get
        // a standard X509Certificate.
        ByteArrayInputStream is = new ByteArrayInputStream(cert.getEncoded());
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(is);
    }

    /**
     * Returns at once when connected or when no ConnectivityManager exists. Otherwise it blocks
     * once on PushService.connectLock until another thread notifies it. An interrupt is logged and
     * the method returns, so the caller still attempts its network call.
     */
    private void waitForNetwork()
    {
        if(connectivityManager != null)
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;

            if(!isConnected)
            {
                try
                {
                    synchronized (PushService.connectLock)
                    {
                        Log.d(TAG, "Waiting for internet connection");
                        PushService.connectLock.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call produces a new 4096-bit RSA pair.
     */
    private KeyPair generateKeyPair() throws NoSuchAlgorithmException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(4096);
        return generator.generateKeyPair();
    }

    /**
     * Fills 32 characters from the alphabet with SecureRandom and stores them with commit, which
     * writes synchronously. The enrollment and install steps that follow in the same task can then
     * read the value. An existing password is left unchanged.
     */
    private void generatePassword()
    {
        if(this.preferences.getString(PASSWORD_KEY, null) != null)
        {
            return;
        }

        int length = 32;
        String alphabet = "01234567890abcdefghjiklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,._!#%&/()={}'^@+-*?";
        SecureRandom sr = new SecureRandom();

        StringBuilder stringBuilder = new StringBuilder(length);

        while(length-- > 0)
        {
            stringBuilder.append(alphabet.charAt(sr.nextInt(alphabet.length())));
        }

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(PASSWORD_KEY, stringBuilder.toString());
        editor.commit();
    }

    private List<KeyStore> enrollCertificates() throws org.jscep.client.ClientException, org.jscep.transaction.TransactionException, OperatorCreationException, IOException, CloneNotSupportedException, InterruptedException, NoSuchAlgorithmException, CertStoreException, CertificateException
    {
        // The same subject is used for the self-signed certificate, the CSR, and, through
        // failSafeCert, the poll requests.
        String name = "CN=" + PushService.getPushDeviceId();

        // Make sure we get Keypairs once only.
        if(selfSignedKeyPair == null || requestKeyPair == null)
        {
            selfSignedKeyPair = generateKeyPair();
            requestKeyPair = generateKeyPair();
        }

        // The certificate is rebuilt on every call, so each retry gets a fresh one-day validity
        // window while the cached keys stay the same.
        X509Certificate failSafeCert = createSelfSignedCert(selfSignedKeyPair, name);
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = buildCsr(requestKeyPair, name);

        // An empty set throws MissingResourceException, which the fetch task handles by watching
        // the directory instead of scheduling a timed retry.
        List<X509Certificate> caCerts = loadTrustedCerts();
        if(caCerts.isEmpty())
        {
            throw new MissingResourceException("No pre-provisioned certificates found", null, null);
        }

        CertificateMatcher serverCertMatcher = new CertificateMatcher(caCerts);
        org.jscep.client.DefaultCallbackHandler trustedVerifier = new org.jscep.client.DefaultCallbackHandler(serverCertMatcher);
        // Build a client whose CA certificate is checked against the pre-provisioned certificates.
        org.jscep.client.Client client = new org.jscep.client.Client(new URL(enrollmentUrl), trustedVerifier);

        waitForNetwork();

        // Fetch the CA certificates.
        CertStore caStore = client.getCaCertificate();
        // getCertificates(null) selects every certificate in the store; an empty result is treated
        // as a failed enrollment.
        Collection<? extends Certificate> caStoreCol = caStore.getCertificates(null);
       if(caStoreCol.size() == 0)
        {
            Log.e(TAG, "No CA certificates.");
            throw new CertificateException("No CA certificates received.");
        }
        else
        {
            Log.d(TAG, "Received " + caStoreCol.size() + " CA certificate(s).");
        }

        // Connectivity is checked again before enrol because the CA fetch and the enrollment are
        // separate network exchanges.
        waitForNetwork();
        // Enroll and poll while the request is pending.
        org.jscep.client.EnrollmentResponse response = client.enrol(failSafeCert, selfSignedKeyPair.getPrivate(), csr);
        // Counts one-second polls, so the count approximates the seconds waited; for example, the
        // third iteration logs "waited 3s". The loop has no upper bound and keeps polling as long
        // as the server reports pending.
        int count = 0;
        while (response.isPending())
        {
            count++;
            Log.d(TAG, "Enrollment request returned CERT_REQ_PENDING; polling... (waited " + count + "s)");
            Thread.sleep(1*1000);
            // A poll reuses the self-signed certificate, its key and subject, and response.getTransactionId()
            // from the previous response.
            response = client.poll(failSafeCert, selfSignedKeyPair.getPrivate(), failSafeCert.getSubjectX500Principal(), response.getTransactionId());
        }

        // Any finished outcome other than success becomes a CertificateException, so the task
        // retries after backoff with the same cached key pairs.
        if (!response.isSuccess())
        {
            Log.e(TAG, "Failure response: " + response.getFailInfo());
            throw new CertificateException("Couldn't get certificate: " + response.getFailInfo());
        }

        CertStore responseStore = response.getCertStore();
        Log.d(TAG, "Received response containing " + responseStore.getCertificates(null).size() + " certificate(s).");

        // Only the first certificate of each store is used, the first CA certificate and the first
        // issued certificate. They are paired with the request private key under the stored
        // password.
        return KeyStoreHelper.createKeyStores(
                (X509Certificate) caStore.getCertificates(null).iterator().next(),
                (X509Certificate) responseStore.getCertificates(null).iterator().next(),
                requestKeyPair.getPrivate(), preferences.getString(PASSWORD_KEY, null)
        );
    }

    /**
     * Only the first PEM object of each file is read. Files whose first object is not an X509CertificateHolder
     * are skipped. A parse error propagates, and the fetch task retries.
     */
    private List<X509Certificate> loadTrustedCerts() throws IOException, CertificateException
    {
        //Get all the certificates installed
        List<File> files = listCertFiles(new File(trustedCertsPath));
        List<X509Certificate> certs = new ArrayList<>();
        //Parse the get certs and generate the certificate
        for(File f : files)
        {
            // The reader is closed in finally, so a file that fails to parse does not leak its
            // handle before the exception reaches the fetch task.
            FileReader reader = new FileReader(f);
            try
            {
            org.bouncycastle.openssl.PEMParser pemReader = new org.bouncycastle.openssl.PEMParser(reader);
            Object o = pemReader.readObject();
            org.bouncycastle.cert.jcajce.JcaX509CertificateConverter converter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
            if(o instanceof org.bouncycastle.cert.X509CertificateHolder)
            {
                certs.add(converter.getCertificate((org.bouncycastle.cert.X509CertificateHolder) o));
            }
            }
            finally
            {
                reader.close();
            }
        }
        Log.d(TAG, "Found " + certs.size() + " certificates");
        return certs;
    }

    /**
     * If the trustedcerts directory exists, it is watched for any event. Otherwise its parent conf
     * directory is watched for creation of any entry, not only trustedcerts. On the first event
     * the observer stops, the stored password is dropped, and a new fetch task is posted.
     */
    private void watchTrustedCerts()
    {
        File trustedCertsDir = new File(this.trustedCertsPath);
        String watchPath = this.trustedCertsPath;
        int events;

        if(trustedCertsDir.exists() && trustedCertsDir.isDirectory())
        {
            events = FileObserver.ALL_EVENTS;
        } else {
            // Replacing the suffix with "/conf" turns files/conf/trustedcerts into files/conf.
            watchPath = this.trustedCertsPath.replace(trustedCertsSuffix, "/conf");
            events = FileObserver.CREATE;
        }

        certObserver = new FileObserver(watchPath, events) {
            @Override
            public void onEvent(int event, String path) {
                // Stopped on the first event; a new observer is created only if the next fetch
                // again finds no trusted certificates.
                certObserver.stopWatching();

                handler.removeCallbacks(null);

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(PASSWORD_KEY);
                editor.commit();

                handler.post(new CertificateFetchTask());
            }
        };

        certObserver.startWatching();
        Log.d(TAG, "Watching for new trusted certs");
    }

    /**
     * This function provides the socket factory pre-loaded with proper
     * security settings.
     * @return SSLSocketFactory  socket factory with security settings
     * @throws SocketException security factory not initialized
     */
    public SSLSocketFactory getSocketFactory() throws SocketException
    {
        // The fetch task notifies PushService.certificateLock right after this field is set.
        if(socketFactory == null)
        {
            throw new SocketException("SocketFactory is null");
        }

        return socketFactory;
    }


    /**
     * Delegates every socket creation to the wrapped factory, then restricts SSL sockets to
     * TLSv1.2 and the AES-256-GCM suites listed below. Sockets that are not SSL sockets pass
     * through unchanged.
     */
    class PinnedSocketFactory extends SSLSocketFactory
    {
        final String[] acceptablePrivs = new String[] {
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"
        };
        final String[] acceptableProt = new String[] { "TLSv1.2" };
        SSLSocketFactory factory = null;

        PinnedSocketFactory(SSLSocketFactory factory)
        {
            this.factory = factory;
        }

        private Socket applyTlsSettings(Socket socket)
        {
            if(socket instanceof SSLSocket)
            {
                // The allowed list is recomputed from the wrapped factory's default suites on each
                // call, so a listed suite that the platform does not offer is simply absent.
                String[] ciphers = filterCipherSuites(factory.getDefaultCipherSuites());
                SSLSocket sslSocket = (SSLSocket) socket;

                sslSocket.setEnabledCipherSuites(ciphers);
                sslSocket.setEnabledProtocols(acceptableProt);

                return sslSocket;
            }

            return socket;
        }

        /**
         * Keeps the input entries that exactly equal an acceptable suite, in the input's order.
         * For example, a device above API 25 whose defaults include all three ends up with only
         * the two ECDHE suites. If nothing matches, the result is an empty array.
         */
        private String[] filterCipherSuites(final String[] cipherSuiteList)
        {
            ArrayList<String> list = new ArrayList<>();
            for(String ciphers : cipherSuiteList)
            {
                for(String acceptable : acceptablePrivs)
                {
                    if(ciphers.contentEquals(acceptable))
                    {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && ciphers.contentEquals("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"))
                        {
                            // This cipher is left out above API level 25.
                        }
                        else
                        {
                            list.add(ciphers);
                        }
                    }
                }
            }

            String[] array = new String[list.size()];
            return list.toArray(array);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return applyTlsSettings(factory.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return applyTlsSettings(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return applyTlsSettings(factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return applyTlsSettings(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return applyTlsSettings(factory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
        {
            return applyTlsSettings(factory.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return filterCipherSuites(factory.getDefaultCipherSuites());
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return filterCipherSuites(factory.getDefaultCipherSuites());
        }
    }

    /**
     * Each run either reuses stored key stores or enrolls new ones, then builds the SSL context
     * and wakes a waiter on certificateLock. On failure it posts a new task instance rather than
     * looping inside run.
     */
    private class CertificateFetchTask implements Runnable
    {
        @Override
        public void run() {
            try
            {
                // The current password may be null on first start; a null list or any count other
                // than two leads to enrollment.
                List<KeyStore> keyStores = KeyStoreHelper.loadKeyStores(preferences.getString(PASSWORD_KEY, null));
                if (keyStores == null || keyStores.size() != 2)
                {
                    Log.d(TAG, "Certificates not found. Fetching new");
                    generatePassword();
                    keyStores = enrollCertificates();
                    KeyStoreHelper.installCertificates(keyStores, preferences.getString(PASSWORD_KEY, null),	context);
                    backoff.reset();
                }
                else
                {
                    Log.d(TAG, "Found existing certificate");
                }

                initSslContext(keyStores);

                synchronized(PushService.certificateLock)
                {
                    // notify wakes at most one thread waiting on the lock.
                    PushService.certificateLock.notify();
                }
            }
            catch (UnrecoverableKeyException e)
            {
                // The key material exists but cannot be unlocked, so the stored certificates are
                // deleted before the delayed retry.
                long nextTry = backoff.nextDelayMillis();
                Log.e(TAG, "Certificates exists, not recoverable. Delete and try again");
                KeyStoreHelper.deleteCertificates();
                handler.postDelayed(new CertificateFetchTask(), nextTry);
            }
            catch (MissingResourceException e)
            {
                Log.e(TAG, "Received CA certificate doesn't match any pre-provided ca-certificates.");
                Log.e(TAG, "Import a new safemove file with correct certificates");
                // No retry is scheduled here; only a file event under the conf directory restarts
                // the fetch.
                watchTrustedCerts();
            }
            catch (Exception e)
            {
                // Covers network, SCEP, parsing and NullPointerException failures alike.
                // nextTry/1000 logs whole seconds, so a delay of 4500 ms is logged as 4.
                long nextTry = backoff.nextDelayMillis();
                Log.w(TAG, "Failed getting certificates. Reason: " + e.getMessage() + " Trying again in " + (nextTry/1000) + " seconds",e);
                handler.postDelayed(new CertificateFetchTask(), nextTry);
            }
        }
    }
}
