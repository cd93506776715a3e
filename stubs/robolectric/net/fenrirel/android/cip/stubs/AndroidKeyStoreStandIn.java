/*
 * Registers a provider whose AndroidKeyStore key store and AES key generator share one static
 * PKCS12 store, which empty() must create before any use. Every key is saved and read with one
 * fixed password, whatever the caller passes, and engineStore and engineLoad do nothing, so
 * entries live only in memory until the next empty().
 */
package net.fenrirel.android.cip.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's key store "AndroidKeyStore", which the JVM lacks; not that key store.
 * It keeps its entries in an in-memory PKCS12 store of the JDK (key protection parameters such as
 * KeyProtection are ignored), and has the AES KeyGenerator that stores its key under the
 * KeyGenParameterSpec alias. {@link StandIns#install()} registers it.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final char[] PW = "stand-in".toCharArray();
    static KeyStore store;

    AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Empties the store. */
    static void empty() throws Exception {
        store = KeyStore.getInstance("PKCS12", "SUN");
        store.load(null, null);
    }

    public static final class Spi extends KeyStoreSpi {
        private static KeyStore.ProtectionParameter pw() {
            return new KeyStore.PasswordProtection(PW);
        }

        @Override public Key engineGetKey(String a, char[] p) throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException { try { return store.getKey(a, PW); } catch (java.security.KeyStoreException e) { return null; } }
        @Override public Certificate[] engineGetCertificateChain(String a) { try { return store.getCertificateChain(a); } catch (Exception e) { return null; } }
        @Override public Certificate engineGetCertificate(String a) { try { return store.getCertificate(a); } catch (Exception e) { return null; } }
        @Override public Date engineGetCreationDate(String a) { try { return store.getCreationDate(a); } catch (Exception e) { return null; } }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) throws java.security.KeyStoreException { store.setKeyEntry(a, k, PW, c); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) throws java.security.KeyStoreException { store.setCertificateEntry(a, c); }
        @Override public void engineDeleteEntry(String a) throws java.security.KeyStoreException { store.deleteEntry(a); }
        @Override public Enumeration<String> engineAliases() { try { return store.aliases(); } catch (Exception e) { throw new IllegalStateException(e); } }
        @Override public boolean engineContainsAlias(String a) { try { return store.containsAlias(a); } catch (Exception e) { return false; } }
        @Override public int engineSize() { try { return store.size(); } catch (Exception e) { return 0; } }
        @Override public boolean engineIsKeyEntry(String a) { try { return store.isKeyEntry(a); } catch (Exception e) { return false; } }
        @Override public boolean engineIsCertificateEntry(String a) { try { return store.isCertificateEntry(a); } catch (Exception e) { return false; } }
        @Override public String engineGetCertificateAlias(Certificate c) { try { return store.getCertificateAlias(c); } catch (Exception e) { return null; } }
        @Override public void engineStore(OutputStream s, char[] p) {}
        @Override public void engineLoad(InputStream s, char[] p) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter p) {}

        @Override
        public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableEntryException {
            // Trusted certificate entries are read with no protection, since the JDK refuses a
            // password for them, and every other entry with the fixed password.
            return store.isCertificateEntry(a) ? store.getEntry(a, null) : store.getEntry(a, pw());
        }

        @Override
        public void engineSetEntry(String a, KeyStore.Entry e, KeyStore.ProtectionParameter p) throws java.security.KeyStoreException {
            store.setEntry(a, e, e instanceof KeyStore.TrustedCertificateEntry ? null : pw());
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private final KeyGenerator aes;

        public AesGenerator() throws Exception {
            aes = KeyGenerator.getInstance("AES", "SunJCE");
        }

        @Override protected void engineInit(SecureRandom r) { aes.init(256); }
        @Override protected void engineInit(int size, SecureRandom r) { aes.init(size); }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            aes.init(((KeyGenParameterSpec) spec).getKeySize() > 0 ? ((KeyGenParameterSpec) spec).getKeySize() : 256);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            SecretKey key = aes.generateKey();
            try {
                if (alias != null) store.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(PW));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return key;
        }
    }
}
