/*
 * Robolectric tests that MDMVerifierHandler and SafeMoveMessengerService accept com.example.notes
 * only when its signing certificate matches the fingerprint in the config. setUp writes config.xml
 * with the whitelist and the doze whitelist enabled, and the publisher certificate's SHA-256 under
 * both the package key and its ".DOZE" key, then reloads ConfigStore. signedApk builds APKs signed
 * by a chosen test CA and registers them with the package manager shadow. The verifier tests run
 * the IntentService, drain its looper with idle(), and read the outcome from the last AudLog
 * entry, the recorded verification result and the latest toast. The messenger test installs two
 * packages and sends requests as the installer's uid.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.testing.TestPki;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J26, install verification: MDMVerifierHandler (started by the platform's package verifier with the
 * APK) and SafeMoveMessengerService (asked by a platform installer over a Messenger) accept a
 * package only when the SHA-256 of its signing certificate is the config's "RSA.<package>".
 * notes-unsigned.apk is com.example.notes as Debian's aapt packs it from a bare manifest
 * (aapt package -M AndroidManifest.xml -I framework-res.apk -F notes-unsigned.apk); the test adds
 * the signature block.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallVerificationTest {
    /**
     * The uid that receives INSTALL_PACKAGES and that each messenger request is sent from.
     */
    private static final int INSTALLER_UID = 1234;

    private Application app;
    /**
     * The publisher's certificate is the configured one; the stranger's appears in no config
     * entry.
     */
    private TestPki publisher;
    private TestPki stranger;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        publisher = new TestPki("Notes publisher");
        stranger = new TestPki("Someone else");
        // Colon-separated hex of the SHA-256 over the DER-encoded CA certificate, which is the
        // form the config stores.
        String fingerprint = SafeMoveUtils.toHexWithColons(MessageDigest.getInstance("SHA-256").digest(publisher.caCert.getEncoded()));
        Files.write(new File(app.getFilesDir(), "config.xml").toPath(), ("<config><whitelist_enabled>1</whitelist_enabled>"
                + "<doze_whitelist_enabled>1</doze_whitelist_enabled><RSA.com.example.notes>" + fingerprint
                + "</RSA.com.example.notes><RSA.com.example.notes.DOZE>" + fingerprint
                + "</RSA.com.example.notes.DOZE></config>").getBytes(StandardCharsets.UTF_8));
        // Reloaded after the write, so ConfigStore sees the new file before any test runs.
        ConfigStore.reload(app);
    }

    /**
     * com.example.notes with a v1 signature block (META-INF/CERT.RSA) of signer, and extra entries
     * after it; the package manager reports signer as the APK's verified signer.
     */
    private File signedApk(TestPki signer, String name, Object... extra) throws Exception {
        // Files go in the cache directory; a second call with the same name overwrites the first
        // APK.
        File apk = new File(app.getCacheDir(), name);
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // Each signer info is SHA256withRSA over the signer's CA key, with the CA certificate
        // naming the signer.
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.caKeys.getPrivate()), signer.caCert));
        // The certificate is put into the block itself, so it can be read back from CERT.RSA.
        g.addCertificate(new JcaX509CertificateHolder(signer.caCert));
        // A minimal signature file; these exact bytes are what the CMS signature covers.
        byte[] sf = "Signature-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        try (InputStream in = getClass().getResourceAsStream("notes-unsigned.apk");
             ZipInputStream zin = new ZipInputStream(in);
             ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            // Copies each entry by name only; a fresh ZipEntry makes the output stream recompute
            // sizes and compression rather than reuse the source's.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                z.putNextEntry(new ZipEntry(e.getName()));
                z.write(zin.readAllBytes());
            }
            z.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            z.write(sf);
            z.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
            // The false argument makes the signature detached, so CERT.RSA holds the signature and
            // certificate but not the CERT.SF content.
            z.write(g.generate(new CMSProcessableByteArray(sf), false).getEncoded());
            // extra holds name and content pairs, names at even indexes and byte arrays at odd
            // ones; an odd length throws an ArrayIndexOutOfBoundsException.
            for (int i = 0; i < extra.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) extra[i]));
                z.write((byte[]) extra[i + 1]);
            }
        }
        PackageInfo verified = new PackageInfo();
        verified.packageName = "com.example.notes";
        verified.signatures = new Signature[] {new Signature(signer.caCert.getEncoded())};
        // The package manager shadow reports signer's certificate for this path, whatever other
        // signature blocks the archive holds.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), verified);
        return apk;
    }

    private static void idle(String name) {
        // Drains every live looper whose thread name starts with name, such as the IntentService
        // worker, then the main looper, so results and toasts posted back to it are delivered.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().startsWith(name) && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastAudit() {
        List<ShadowLog.LogItem> audit = ShadowLog.getLogsForTag("AudLog");
        // Fails the test if nothing was logged under AudLog, before the last message is read.
        assertFalse(audit.isEmpty());
        return audit.get(audit.size() - 1).msg;
    }

    @Test
    public void verifierAcceptsOnlyTheConfiguredSigner() throws Exception {
        Intent request = new Intent(app, MDMVerifierHandler.class).setData(Uri.fromFile(signedApk(publisher, "notes.apk")))
                .putExtra("verification_id", 11).putExtra("package_name", "com.example.notes");
        // startCommand only queues the intent to the IntentService worker; nothing is verified
        // until idle() runs.
        Robolectric.buildService(MDMVerifierHandler.class, request).create().startCommand(0, 1);
        idle("IntentService[MDMVerifierHandler]");

        assertEquals("event=\"whitelist\" name=\"com.example.notes\" status=\"ok\"", lastAudit());
        assertEquals(PackageManager.VERIFICATION_ALLOW, shadowOf(app.getPackageManager()).getVerificationResult(11));
        // The ".DOZE" config key and doze_whitelist_enabled make a successful check also add the
        // package to the doze whitelist preferences.
        assertTrue(app.getSharedPreferences("dozeWhiteListedPackages", 0).getBoolean("com.example.notes", false));
        assertFalse("extracted certificates removed", new File(app.getFilesDir(), "certs").exists());

        // A copy of the publisher's signature block elsewhere in the archive proves nothing.
        byte[] publisherBlock;
        // Builds a genuine APK again, overwriting notes.apk, only to copy out its CERT.RSA bytes.
        try (ZipFile genuine = new ZipFile(signedApk(publisher, "notes.apk"))) {
            publisherBlock = genuine.getInputStream(genuine.getEntry("META-INF/CERT.RSA")).readAllBytes();
        }
        // The stranger signs fake-notes.apk, which carries the publisher's block under
        // assets/publisher.RSA; only the real signature counts, so the result is reject.
        request = new Intent(app, MDMVerifierHandler.class).setData(Uri.fromFile(signedApk(stranger, "fake-notes.apk", "assets/publisher.RSA", publisherBlock)))
                .putExtra("verification_id", 12).putExtra("package_name", "com.example.notes");
        Robolectric.buildService(MDMVerifierHandler.class, request).create().startCommand(0, 2);
        idle("IntentService[MDMVerifierHandler]");

        assertEquals("event=\"whitelist\" name=\"com.example.notes\" status=\"nok\"", lastAudit());
        assertEquals(PackageManager.VERIFICATION_REJECT, shadowOf(app.getPackageManager()).getVerificationResult(12));
        // The toast names the package before the failure text.
        assertEquals("com.example.notes " + app.getString(R.string.mdm_verification_failed), ShadowToast.getTextOfLatestToast());
    }

    /** An APK without any signature block is rejected, with a toast, instead of the verifier dying silently. */
    @Test
    public void verifierRejectsAnUnsignedApk() throws Exception {
        // A plain copy with no META-INF signature entries, and no archive info registered for this
        // path.
        File apk = new File(app.getCacheDir(), "unsigned-notes.apk");
        try (InputStream in = getClass().getResourceAsStream("notes-unsigned.apk")) {
            Files.copy(in, apk.toPath());
        }
        Intent request = new Intent(app, MDMVerifierHandler.class).setData(Uri.fromFile(apk))
                .putExtra("verification_id", 13).putExtra("package_name", "com.example.notes");
        Robolectric.buildService(MDMVerifierHandler.class, request).create().startCommand(0, 1);
        idle("IntentService[MDMVerifierHandler]");

        assertEquals("event=\"whitelist\" name=\"com.example.notes\" status=\"nok\"", lastAudit());
        assertEquals(PackageManager.VERIFICATION_REJECT, shadowOf(app.getPackageManager()).getVerificationResult(13));
        assertEquals("com.example.notes " + app.getString(R.string.mdm_verification_failed), ShadowToast.getTextOfLatestToast());
    }

    private void install(String pkg, TestPki signer) throws Exception {
        // Installs a package that reports signer's certificate as its signature.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.signatures = new Signature[] {new Signature(signer.caCert.getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void messengerAnswersAnInstallerWhetherThePackageIsWhitelisted() throws Exception {
        install("com.example.notes", publisher);
        install("com.example.other", stranger);
        // Grants INSTALL_PACKAGES to INSTALLER_UID only, for any pid (-1).
        shadowOf(app).grantPermissions(-1, INSTALLER_UID, Manifest.permission.INSTALL_PACKAGES);
        // The binder returned by onBind is wrapped in a Messenger to send requests as a client
        // would.
        IBinder binder = Robolectric.buildService(SafeMoveMessengerService.class).create().get().onBind(new Intent());
        List<Message> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the delivered message is recycled once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });

        for (String pkg : new String[] {"com.example.notes", "com.example.other"}) {
            Message ask = Message.obtain(null, SafeMoveMessengerService.MSG_VERIFY_REQUEST);
            Bundle args = new Bundle();
            args.putInt("userId", 0);
            args.putString("packageName", pkg);
            ask.setData(args);
            ask.replyTo = replyTo;
            ShadowBinder.setCallingUid(INSTALLER_UID); // the installer's binder call, which only queues the message
            new Messenger(binder).send(ask);
            // The calling uid goes back to the default before idle() handles the queued message.
            ShadowBinder.reset();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // One reply per request, in the order sent: notes is verified (1), other is not (0) and
        // gets the failure toast.
        assertEquals(2, replies.size());
        assertEquals(SafeMoveMessengerService.MSG_VERIFY_REPLY, replies.get(0).what);
        assertEquals(1, replies.get(0).getData().getInt("isVerified"));
        assertEquals(0, replies.get(1).getData().getInt("isVerified"));
        assertEquals("com.example.other " + app.getString(R.string.mdm_verification_failed), ShadowToast.getTextOfLatestToast());
    }
}
