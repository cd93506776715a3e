/*
 * Drives the app-whitelist enforcement in UpdaterService under Robolectric. Packages signed with
 * freshly made certificates are installed into the shadow package manager, and the certificate
 * fingerprints of whitelisted ones are written to app_whitelist.xml with the whitelist switched on
 * in the config. A whitelist reload then takes one of two paths. Normally it offers a
 * non-whitelisted app for uninstall through notification 1007 and AppUninstallActivity. As device
 * owner it uninstalls such apps silently through PackageInstaller and keeps system and whitelisted
 * ones. The whitelist buffer is shared by install and writeWhitelist, so writeWhitelist must run
 * after the installs it should cover.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;

import net.fenrirel.android.cip.testing.PolicyTestSupport;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhitelistUninstallTest {
    private Application app;
    /**
     * Collects whitelist entries across install calls; JUnit builds a new test instance for each
     * test method, so every test starts with an empty buffer.
     */
    private final StringBuilder whitelist = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        PolicyTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Installs a package signed by a fresh certificate; whitelisted ones go into app_whitelist.xml. */
    private void install(String pkg, String keyAlg, boolean system, boolean whitelisted) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg);
        // EC keys get a 256-bit curve and every other algorithm 2048 bits; the signer below
        // likewise picks SHA256withECDSA for EC and SHA256withRSA otherwise.
        g.initialize(keyAlg.equals("EC") ? 256 : 2048);
        KeyPair keys = g.generateKeyPair();
        X500Principal name = new X500Principal("CN=" + pkg);
        // Self-signed: subject and issuer are the same name, the serial is 1, and the certificate
        // is valid from now for one day (86,400,000 ms).
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(keyAlg.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(keys.getPrivate())));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only FLAG_SYSTEM is set or left clear; the device-owner test relies on an unlisted
        // system app being kept.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // The DER encoding of the certificate is the package signature, so the fingerprint below
        // is taken over the same bytes the package manager reports.
        info.signatures = new Signature[] {new Signature(cert.getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
        if (whitelisted) {
            StringBuilder fp = new StringBuilder();
            // The fingerprint is the SHA-256 of the DER certificate as upper-case hex pairs joined
            // by colons, e.g. the bytes 0x0A, 0xFF give 0A:FF.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            // Each entry is an element named by key algorithm and package, e.g.
            // <RSA.com.example.good>, holding the fingerprint as text.
            whitelist.append("<").append(keyAlg).append(".").append(pkg).append(">").append(fp)
                    .append("</").append(keyAlg).append(".").append(pkg).append(">");
        }
    }

    /**
     * Writes the collected entries and turns the whitelist on; packages installed after this call
     * are not in the file.
     */
    private void writeWhitelist() throws Exception {
        PolicyTestSupport.writeFile(app, "app_whitelist.xml", "<whitelist>" + whitelist + "</whitelist>");
        PolicyTestSupport.writeConfig(app, "<whitelist_enabled>1</whitelist_enabled>");
    }

    @Test
    public void addedPackageOutsideTheWhitelistIsOfferedForUninstall() throws Exception {
        install("com.example.good", "RSA", false, true);
        writeWhitelist();
        // The service exists before the bad package is installed, so its reaction to
        // ACTION_PACKAGE_ADDED is what gets checked.
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
        install("com.example.bad", "RSA", false, false);

        // Idling the main looper delivers the broadcast, whose handling asks for a whitelist
        // reload start.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reload = null;
        // Drains every recorded service start and keeps the last reload request; other starts are
        // discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ("net.fenrirel.cip.ACTION_RELOAD_WHITELIST".equals(i.getAction())) {
                reload = i;
            }
        }
        assertNotNull(reload);
        // Robolectric only records startService calls, so the reload intent is handed to the
        // service by hand as start id 1.
        service.onStartCommand(reload, 0, 1);
        PolicyTestSupport.runServiceTasks(service, 0);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // On notification 1007, action 0 leads to EmptyActivity and action 1 to
        // AppUninstallActivity.
        Notification n = shadowOf(nm).getNotification(1007);
        assertEquals(EmptyActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        Intent open = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(AppUninstallActivity.class.getName(), open.getComponent().getClassName());

        // The activity asks the system uninstaller for a result; a RESULT_OK reply must finish it
        // and cancel notification 1007.
        Activity activity = Robolectric.buildActivity(AppUninstallActivity.class, open).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, ask.intent.getAction());
        assertEquals("package:com.example.bad", ask.intent.getDataString());
        assertTrue(ask.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(nm).getNotification(1007));
    }

    @Test
    public void deviceOwnerUninstallsSilentlyAndKeepsSystemAndWhitelistedApps() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The app is device owner and uninstalls are restricted; the restriction must still be in
        // place when the test ends.
        ComponentName admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS);
        // Four packages: a whitelisted EC app, an unlisted system app, and two unlisted user apps
        // with RSA and EC keys; only the last two may go.
        install("com.example.ec", "EC", false, true);
        install("com.example.system", "RSA", true, false);
        install("com.example.one", "RSA", false, false);
        install("com.example.two", "EC", false, false);
        writeWhitelist();

        // Started with the reload action directly, as start id 1, instead of through a package
        // broadcast.
        UpdaterService service = Robolectric.buildService(UpdaterService.class,
                new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_WHITELIST"))
                .create().startCommand(0, 1).get();
        PolicyTestSupport.runServiceTasks(service, 0);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A recorded status receiver means PackageInstaller.uninstall was called for that package;
        // the kept packages have none, and no notification is shown.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.one"));
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.two"));
        assertNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.ec"));
        assertNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.example.system"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1007));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS));
    }
}
