/*
 * Registers a provider whose AndroidCAStore key store reads one static in-memory PKCS12 store,
 * which empty() must create before trust() is called. trust() files each certificate as "user:"
 * plus the current entry count, so the first is user:0. Unlike the device's store it holds no
 * system CAs.
 */
package net.fenrirel.android.cip.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the device's store of trusted CA certificates, the read-only key store
 * "AndroidCAStore", which the JVM lacks; not that store. It holds only the certificates handed to
 * {@link #trust(Certificate)} (none after {@link StandIns#install()}), not the system's CAs.
 */
public final class AndroidCaStoreStandIn extends Provider {
    private static volatile KeyStore store;

    AndroidCaStoreStandIn() {
        super("AndroidCAStore", 1.0, "stand-in for the Android CA store");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    /** Empties the store. */
    static void empty() throws Exception {
        KeyStore empty = KeyStore.getInstance("PKCS12", "SUN");
        empty.load(null, null);
        store = empty;
    }

    /** The device trusts the CA certificate from now on. */
    public static void trust(Certificate ca) throws Exception {
        store.setCertificateEntry("user:" + store.size(), ca);
    }

    public static final class Spi extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { try { return store.getCertificate(a); } catch (Exception e) { return null; } }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { try { return store.aliases(); } catch (Exception e) { throw new IllegalStateException(e); } }
        @Override public boolean engineContainsAlias(String a) { try { return store.containsAlias(a); } catch (Exception e) { return false; } }
        @Override public int engineSize() { try { return store.size(); } catch (Exception e) { return 0; } }
        @Override public boolean engineIsKeyEntry(String a) { return false; }
        @Override public boolean engineIsCertificateEntry(String a) { return engineContainsAlias(a); }
        @Override public String engineGetCertificateAlias(Certificate c) { try { return store.getCertificateAlias(c); } catch (Exception e) { return null; } }
        @Override public void engineStore(OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream i, char[] p) { }
    }
}
