/*
 * Moves a push client certificate, its CA certificate and its private key between the persistent
 * AndroidKeyStore and a pair of in-memory PKCS12 stores. installCertificates saves the entries
 * from a two-store list. loadKeyStores reads them back and rebuilds the same list through
 * createKeyStores, and deleteCertificates removes them. The list holds the trust store at index 0
 * and the key store at index 1, and all methods share the three aliases below. loadKeyStores and
 * createKeyStores log a KeyStoreException and return null instead of throwing it.
 */
package com.welnovik.ebpush.ebpushservice;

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

class KeyStoreHelper {
    private final static String tag = "PushFramework";

    /**
     * The same aliases name entries in both the AndroidKeyStore and the PKCS12 stores, so install,
     * load and delete all find the same three entries.
     */
    private final static String certificateAlias = "PushCertificate";
    private final static String privateKeyAlias = "PushPrivateKey";
    private final static String caCertificateAlias = "PushCaCertificate";

    public static List<KeyStore> loadKeyStores(String privateKeyPassword) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        // A null password yields null, the same result as missing entries, which signals that a
        // new certificate is needed.
        if (privateKeyPassword == null) {
            Log.d(tag, "Keystore password null. Need to get new cert");

            return null;
        }

        KeyStore androidKeystore;
        try {
            androidKeystore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore takes a null load parameter and must be loaded before any read.
            androidKeystore.load(null);
        } catch (KeyStoreException e) {
            Log.e(tag, "Getting androidkeystore fail: " + e);
            return null;
        }

        X509Certificate caCert = null;
        X509Certificate cert = null;
        PrivateKey privKey = null;
        try {
            caCert = (X509Certificate) androidKeystore.getCertificate(caCertificateAlias);
            cert = (X509Certificate) androidKeystore.getCertificate(certificateAlias);
            privKey = (PrivateKey) androidKeystore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());

        } catch (KeyStoreException e) {
            Log.e(tag, "Getting keystore contents fail: " + e);
            return null;
        }

        // If any of the three entries is absent, for example after deleteCertificates, the partial
        // set is not used and null is returned.
        if (caCert == null || cert == null || privKey == null)
            return null;

        return createKeyStores(caCert, cert, privKey, privateKeyPassword);

    }

    public static List<KeyStore> createKeyStores(X509Certificate caCert, X509Certificate cert, PrivateKey privKey, String privateKeyPassword) throws IOException, NoSuchAlgorithmException, CertificateException {

        List<KeyStore> stores = new ArrayList<>();

        try{
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(caCertificateAlias, caCert);
            // Index 0 is the trust store holding only the CA certificate, and installCertificates
            // reads it by position.
            stores.add(0, trustStore);
        } catch (KeyStoreException e) {
            Log.e(tag, "" + e);
            e.printStackTrace();
            return null;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null);
            keyStore.setCertificateEntry(certificateAlias, cert);
            // The private key is stored with the given password and a one-certificate chain, and
            // installCertificates later recovers it with the same password.
            keyStore.setKeyEntry(privateKeyAlias, privKey, privateKeyPassword.toCharArray(), new Certificate[]{cert});
            stores.add(1, keyStore);
        } catch (KeyStoreException e) {
            Log.e(tag, "" + e);
            e.printStackTrace();
            return null;
        }
        return stores;
    }

    public static void deleteCertificates() {

        KeyStore androidKeystore;
        try {
            androidKeystore = KeyStore.getInstance("AndroidKeyStore");
            androidKeystore.load(null);
        } catch (Exception e) {
            Log.e(tag, "Getting androidkeystore fail: " + e);
            return;
        }

        try {
            // All three deletions share one try, so a failure on an earlier alias skips the later
            // ones.
            androidKeystore.deleteEntry(caCertificateAlias);
            androidKeystore.deleteEntry(certificateAlias);
            androidKeystore.deleteEntry(privateKeyAlias);
        } catch (KeyStoreException e) {
            Log.e(tag, "Deleting certificates failed: " + e);
        }

    }

    public static void installCertificates(List<KeyStore> keystoreList, String privateKeyPassword, Context serviceContext) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore androidKeystore;

        androidKeystore = KeyStore.getInstance("AndroidKeyStore");
        androidKeystore.load(null);

        X509Certificate trustCert = (X509Certificate) keystoreList.get(0).getCertificate(caCertificateAlias);
        androidKeystore.setCertificateEntry(caCertificateAlias, trustCert);

        KeyStore keyStore = keystoreList.get(1);

        X509Certificate cert = null;
        cert = (X509Certificate) keyStore.getCertificate(certificateAlias);

        androidKeystore.setCertificateEntry(certificateAlias, cert);

        PrivateKey privKey = (PrivateKey) keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());

        // The key is written to AndroidKeyStore with a null password; the supplied password only
        // unlocks it in the PKCS12 store.
        androidKeystore.setKeyEntry(privateKeyAlias, privKey, null, new Certificate[]{cert});

    }
}
