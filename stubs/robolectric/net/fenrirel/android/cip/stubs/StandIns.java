package net.fenrirel.android.cip.stubs;

import java.security.Provider;
import java.security.Security;

/**
 * Not part of the app: puts in place, for a run under Robolectric, the security parts of the device
 * that the JVM lacks (the shadows of stubs/robolectric are registered for every run in
 * robolectric.properties). Called by the start (AppStart) and by each test before the app runs.
 */
public final class StandIns {
    private StandIns() {
    }

    /**
     * Registers (once) the key store "AndroidKeyStore" ({@link AndroidKeyStoreStandIn}), the CA
     * store "AndroidCAStore" ({@link AndroidCaStoreStandIn}), BouncyCastle's PKCS12 key store as the
     * device's "PKCS12" (its wrong-password error says "wrong password", the JDK's does not), and
     * the implementation of javax.security.cert.X509Certificate.getInstance
     * (LegacyX509Certificate, stubs/boot); empties the stores and clears the device policy state
     * and the VPN tunnel's settings.
     */
    public static synchronized void install() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider pkcs12 = new Provider("AndroidPKCS12", "1.0", "stand-in: the device's PKCS12 key store, BouncyCastle's") {
            };
            pkcs12.put("KeyStore.PKCS12", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
            Security.insertProviderAt(pkcs12, 1);
            Security.addProvider(new AndroidKeyStoreStandIn());
            Security.addProvider(new AndroidCaStoreStandIn());
            Security.setProperty("cert.provider.x509v1", "net.fenrirel.android.cip.stubs.LegacyX509Certificate");
        }
        AndroidKeyStoreStandIn.empty();
        AndroidCaStoreStandIn.empty();
        DevicePolicyManagerStandIn.clear();
        VpnServiceStandIn.clear();
    }
}
