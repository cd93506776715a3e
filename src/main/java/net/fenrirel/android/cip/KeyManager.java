/*
 * Moves a client certificate, its private key and a CA certificate between the Android keystore
 * and in-memory PKCS12 keystores, all under the three fixed aliases below. loadKeyStores reads the
 * three entries from AndroidKeyStore and hands them to createKeyStores. That returns a list whose
 * index 0 holds the CA certificate and index 1 the client certificate and key.
 * storeIntoAndroidKeyStore takes a list in that same order and writes it back, so both sides
 * depend on the positions.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
    Class for accessing the SafeMove keystore
 */
public class KeyManager {
    public static final String CERT_ALIAS = "PushCertificate";
    public static final String KEY_ALIAS = "PushPrivateKey";
    public static final String CA_CERT_ALIAS = "PushCaCertificate";

    /**
     * Returns null, rather than throwing, when the password is null, the Android keystore cannot
     * be opened, or the key or either certificate is missing; the log treats null as the need for
     * a new certificate.
     */
    public static List<KeyStore> loadKeyStores(String keyStorePass)
            throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException  {

        if (keyStorePass == null) {
            if (DebugConfig.loggingEnabled)
                Log.d("SafeMove", "Keystore password null. Need to get new cert");
            return null;
        }
        KeyStore androidKS;

        try {
            androidKS = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null is how AndroidKeyStore is opened, since it has no file of its own.
            androidKS.load(null); // Android keystore
        }
        catch(KeyStoreException e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "KeyStoreException at KeyManager.readAndroidKeyStore(): ", e);
            return null;
        }

        PrivateKey privateKey;
        X509Certificate certificate;
        X509Certificate caCertificate;

        try {
            privateKey = (PrivateKey) androidKS.getKey(KeyManager.KEY_ALIAS,
                    keyStorePass.toCharArray());

            if (privateKey == null) // Key not found
                return null;

            caCertificate = (X509Certificate) androidKS.getCertificate(
                    KeyManager.CA_CERT_ALIAS);
            certificate = (X509Certificate) androidKS.getCertificate(
                    KeyManager.CERT_ALIAS);


        } catch(KeyStoreException e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "KeyStoreException at KeyManager.readAndroidKeyStore(): ", e);
            return null;
        }

        if ((caCertificate == null || certificate == null ||
                privateKey == null))
            // Certificates not found
            return null;

        return createKeyStores(caCertificate, certificate, privateKey, keyStorePass);
    } // loadKeyStores()


    public static List<KeyStore> createKeyStores(X509Certificate caCertificate,
            X509Certificate certificate, PrivateKey privateKey,
            String keyStorePass) throws IOException, NoSuchAlgorithmException,
            CertificateException {

        // On a KeyStoreException the list is returned as built so far, so it may hold no store or
        // only the CA store; its size shows whether both were made.
        List<KeyStore> retKeyStores = new ArrayList<KeyStore>();

        try {
            KeyStore caKS = KeyStore.getInstance("PKCS12"); // Create CA keystore

            caKS.load(null, null);
            caKS.setCertificateEntry(CA_CERT_ALIAS, caCertificate);
            retKeyStores.add(0, caKS);

            KeyStore ks = KeyStore.getInstance("PKCS12"); // Create keystore

            ks.load(null);
            ks.setCertificateEntry(CERT_ALIAS, certificate);
            ks.setKeyEntry(KEY_ALIAS, privateKey,
                    keyStorePass.toCharArray(), new Certificate[] {certificate});
            retKeyStores.add(1, ks);
        }
        catch(KeyStoreException e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "KeyStoreException at KeyManager.createKeyStores(): ", e);
        }

        return retKeyStores;
    } // createKeyStores()


    public static void storeIntoAndroidKeyStore(List<KeyStore> p12KeyStores,
            String keyStorePass, Context context) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore androidKS = KeyStore.getInstance("AndroidKeyStore");
        androidKS.load(null);

        KeyStore caKs = p12KeyStores.get(0);

        X509Certificate caCert = (X509Certificate) caKs.getCertificate(KeyManager.CA_CERT_ALIAS);
        androidKS.setCertificateEntry(KeyManager.CA_CERT_ALIAS, caCert);

        KeyStore ks = p12KeyStores.get(1);
        X509Certificate cert = (X509Certificate) ks.getCertificate(KeyManager.CERT_ALIAS);

        androidKS.setCertificateEntry(KeyManager.CERT_ALIAS, cert);
        PrivateKey key = (PrivateKey) ks.getKey(KeyManager.KEY_ALIAS, keyStorePass.toCharArray());
        // AndroidKeyStore takes no entry password, so null is passed here, while the read above
        // needs the password the key was stored under in createKeyStores.
        androidKS.setKeyEntry(KeyManager.KEY_ALIAS, key, null, new Certificate[] {cert});
    } // storeIntoAndroidKeyStore()
}
