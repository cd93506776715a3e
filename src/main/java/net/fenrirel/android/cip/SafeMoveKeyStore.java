package net.fenrirel.android.cip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.EmsDownloadReport;

/**
 * Holds the VPN client key and its certificate chain for the VPN engine. The keys come from the
 * Android KeyStore entry "SafeMoveVPN" (EST, SCEP or an imported *.p12 file), or from the
 * KeyChain alias when the config key "vpnkeystorage" is "keychain". The chain is kept as stored,
 * client certificate first; the certificates after it are the trusted CA certificates.
 */
public class SafeMoveKeyStore implements KeyChainAliasCallback {
    private static final String VPN_ALIAS = "SafeMoveVPN";

    private static SafeMoveKeyStore instance = null;

    private final Context context;
    private PrivateKey privateKey = null;
    private X509Certificate[] certificateChain = null;
    private boolean fromKeyChain = false;

    private SafeMoveKeyStore(Context context) {
        this.context = context;
        refresh();
    }

    public static synchronized SafeMoveKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new SafeMoveKeyStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reloads the key and chain. KeyChain may not be called on the main thread, so this runs on a
     * thread of its own. The engine's calls (sign, getPrivateKeyLength, getCertificateBytes) come
     * on the engine thread and load at once when no key is held yet, e.g. KeyChain access was
     * granted after the last load.
     */
    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }).start();
    }

    private synchronized void load() {
        PrivateKey key = null;
        Certificate[] chain = null;
        fromKeyChain = "keychain".equals(ConfigStore.getInstance(context).getString("vpnkeystorage"));
        try {
            if (fromKeyChain) {
                String alias = SafeMoveUtils.getKeyChainAlias(context, null);
                if (alias != null) {
                    key = KeyChain.getPrivateKey(context, alias);
                    chain = KeyChain.getCertificateChain(context, alias);
                }
            } else {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.Entry entry = keyStore.getEntry(VPN_ALIAS, null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    chain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
                }
            }
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Exception at SafeMoveKeyStore.load(): ", e);
        }
        privateKey = key;
        certificateChain = null;
        if (key != null && chain != null && chain.length > 0) {
            certificateChain = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certificateChain[i] = (X509Certificate) chain[i];
            }
        }
        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SafeMoveKeyStore loaded from " + (fromKeyChain ? "KeyChain" : "KeyStore") + ", certificate selected: " + isCertificateSelected());
    }

    /**
     * Reloads the key and chain on the calling thread, then asks the VPN service to restart with
     * them.
     */
    public void refreshKeyStoreAndRestartVpn() {
        load();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_RESTART"));
    }

    /**
     * KeyChainAliasCallback: stores the chosen KeyChain alias and restarts the VPN with its key.
     * A null alias (the user cancelled) is stored as "keychain_alias_empty_error", so access is
     * asked again.
     */
    @Override
    public void alias(String keyChainAlias) {
        if (DebugConfig.loggingEnabled)
            Log.i("SafeMove", "SafeMoveKeyStore.alias(): " + keyChainAlias);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("keychain_alias", keyChainAlias != null ? keyChainAlias : "keychain_alias_empty_error")
                .commit();
        if (keyChainAlias == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshKeyStoreAndRestartVpn();
            }
        }).start();
    }

    public synchronized boolean isCertificateSelected() {
        return privateKey != null && certificateChain != null;
    }

    /**
     * Subject of the client certificate, or "" when there is none.
     */
    public synchronized String getCertificateSubject() {
        if (certificateChain == null)
            return "";
        return certificateChain[0].getSubjectX500Principal().getName();
    }

    /**
     * Signs data with the VPN private key, alg being a Java signature name such as SHA256withRSA.
     * Returns null on failure; a failing KeyChain key marks the alias with
     * "keychain_alias_signing_error", so access is asked again.
     */
    public synchronized byte[] sign(String alg, byte[] data) {
        if (privateKey == null)
            load();
        try {
            Signature signature = Signature.getInstance(alg);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Exception at SafeMoveKeyStore.sign(): ", e);
            if (fromKeyChain)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("keychain_alias", "keychain_alias_signing_error").commit();
            return null;
        }
    }

    /**
     * Key length in bits: the RSA modulus size, or the EC field size (e.g. 256, 384, 521).
     */
    public int getKeyLength(X509Certificate certificate) {
        if (certificate.getPublicKey() instanceof RSAPublicKey)
            return ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength();
        if (certificate.getPublicKey() instanceof ECPublicKey)
            return ((ECPublicKey) certificate.getPublicKey()).getParams().getCurve().getField().getFieldSize();
        return 0;
    }

    /**
     * Length in bits of the VPN key, read from the client certificate; 0 when there is none.
     */
    public synchronized int getPrivateKeyLength() {
        if (privateKey == null)
            load();
        return certificateChain == null ? 0 : getKeyLength(certificateChain[0]);
    }

    /**
     * DER bytes of the index-th certificate of the client chain, or null past its end.
     */
    public synchronized byte[] getCertificateBytes(int index) {
        if (privateKey == null)
            load();
        try {
            if (certificateChain != null && index >= 0 && index < certificateChain.length)
                return certificateChain[index].getEncoded();
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Exception at SafeMoveKeyStore.getCertificateBytes(): ", e);
        }
        return null;
    }

    /**
     * DER bytes of the index-th trusted CA certificate (the chain after the client certificate),
     * or null past its end.
     */
    public byte[] getTrustedCertificateBytes(int index) {
        return index < 0 ? null : getCertificateBytes(index + 1);
    }

    /**
     * Imports the first key entry of a PKCS#12 file into the Android KeyStore as "SafeMoveVPN",
     * replacing the old entry, then reloads. Returns false on any failure.
     */
    public boolean storeVpnKeysFromP12ToKeyStore(String p12Path, String password) {
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(p12Path)) {
                p12.load(fis, password.toCharArray());
            }
            Enumeration<String> aliases = p12.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!p12.isKeyEntry(alias))
                    continue;
                PrivateKey key = (PrivateKey) p12.getKey(alias, password.toCharArray());
                Certificate[] chain = p12.getCertificateChain(alias);

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                while (keyStore.containsAlias(VPN_ALIAS)) {
                    keyStore.deleteEntry(VPN_ALIAS);
                }
                keyStore.setEntry(VPN_ALIAS, new KeyStore.PrivateKeyEntry(key, chain),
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
                if (DebugConfig.loggingEnabled)
                    Log.i("SafeMove", "Stored the VPN keys of the *.p12 entry " + alias + " to the KeyStore");
                refresh();
                return true;
            }
            if (DebugConfig.loggingEnabled)
                Log.w("SafeMove", "No private key found in the *.p12 file");
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled)
                Log.e("SafeMove", "Exception at SafeMoveKeyStore.storeVpnKeysFromP12ToKeyStore(): ", e);
        }
        return false;
    }

    /**
     * Reports the client certificate to EMS with the last VPN status; EmsCertificateReporter
     * then follows the VPN status broadcasts. Does nothing without a certificate.
     */
    public synchronized void createVpnCertificateReport(EmsDownloadReport report, Bundle vpnStatusExtras) {
        javax.security.cert.X509Certificate legacy = certificateChain == null ? null
                : SafeMoveUtils.toLegacyX509Certificate(certificateChain[0]);
        if (legacy == null)
            return;
        new EmsCertificateReporter(context, report, new javax.security.cert.X509Certificate[] { legacy }, vpnStatusExtras);
    }
}
