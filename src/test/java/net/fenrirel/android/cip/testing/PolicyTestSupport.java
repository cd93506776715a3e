package net.fenrirel.android.cip.testing;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.MiniMdm;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveMqttClient;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;


import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the device-policy tests (UpdaterService, MiniMdm, whitelist, work profile).
 */
public final class PolicyTestSupport {
    private PolicyTestSupport() {
    }

    /**
     * Fresh state for one test: the in-memory AndroidKeyStore and the
     * app's process-wide singletons, which would otherwise keep an earlier test's context.
     */
    public static void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        for (Class<?> c : new Class<?>[] {ConfigManager.class, ConfigStore.class, MiniMdm.class,
                SafeMoveKeyStore.class, SafeMoveMqttClient.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        UpdaterService.setProvisioningConfig(null);
        PolicyDevicePolicyManager.clear();
    }

    /** Writes files/config.xml with the given elements and reloads the config store. */
    public static void writeConfig(Context context, String elements) throws Exception {
        writeFile(context, "config.xml", "<config>" + elements + "</config>");
        ConfigStore.reload(context);
    }

    public static File writeFile(Context context, String name, String content) throws Exception {
        File f = new File(context.getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Lets the given time pass and runs what became due on UpdaterService's handler thread and on
     * the main looper.
     */
    public static void runServiceTasks(UpdaterService service, long millis) {
        Looper looper = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
        if (millis > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work that runs on a thread of its own (AsyncTask, HandlerThread). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Device policy calls that Robolectric's shadow leaves to the (absent) system service: user CA
     * certificates, the lock screen info and the managed profile's name and state; affiliation ids
     * come back as a copy. Use with
     * {@code @Config(shadows = PolicyTestSupport.PolicyDevicePolicyManager.class)}.
     */
    @Implements(DevicePolicyManager.class)
    public static class PolicyDevicePolicyManager extends ShadowDevicePolicyManager {
        public static final List<byte[]> caCerts = Collections.synchronizedList(new ArrayList<>());
        public static volatile CharSequence lockScreenInfo;
        public static volatile String profileName;
        public static volatile boolean profileEnabled;

        static void clear() {
            caCerts.clear();
            lockScreenInfo = null;
            profileName = null;
            profileEnabled = false;
        }

        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
            caCerts.add(certBuffer);
            return true;
        }

        @Implementation
        protected List<byte[]> getInstalledCaCerts(ComponentName admin) {
            return new ArrayList<>(caCerts);
        }

        @Implementation
        protected void uninstallAllUserCaCerts(ComponentName admin) {
            caCerts.clear();
        }

        @Implementation
        protected void setDeviceOwnerLockScreenInfo(ComponentName admin, CharSequence info) {
            lockScreenInfo = info;
        }

        @Implementation
        protected CharSequence getDeviceOwnerLockScreenInfo() {
            return lockScreenInfo;
        }

        @Implementation
        protected void setProfileName(ComponentName admin, String name) {
            profileName = name;
        }

        @Implementation
        protected void setProfileEnabled(ComponentName admin) {
            profileEnabled = true;
        }

        /** A copy, as the system service returns, not Robolectric's live set. */
        @Implementation
        protected Set<String> getAffiliationIds(ComponentName admin) {
            return new HashSet<>(super.getAffiliationIds(admin));
        }
    }

    /**
     * Registers an "AndroidCAStore" key store (the device's trusted CAs on Android; absent on the
     * JVM) that holds the given CA certificate.
     */
    public static void trustInAndroidCaStore(Certificate ca) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("test-ca", ca);
        CaStoreSpi.store = store;
        if (Security.getProvider("AndroidCAStore") == null) {
            Provider p = new Provider("AndroidCAStore", 1.0, "test stand-in for the Android CA store") {
            };
            p.put("KeyStore.AndroidCAStore", CaStoreSpi.class.getName());
            Security.addProvider(p);
        }
    }

    public static final class CaStoreSpi extends KeyStoreSpi {
        static volatile KeyStore store;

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
