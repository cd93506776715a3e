/*
 * Runs UpdaterService's EMS check-in against EmsTestEnv.Server, a local server that serves fixed
 * replies per path and records each request as text. A check-in posts device data and the
 * installed-app list to ems_url and receives a <Releases> list. It then fetches releases that are
 * newer than the stored versions, on a thread named EMSThread that the tests wait for. The tests
 * check the stored files, the version preferences named by file, the EmsReport of downloads and
 * VPN certificate state, started services and activities, and the next alarm. Requests are
 * consumed in order with ems.next() or ems.requests.poll().
 */
package net.fenrirel.android.cip.emsc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.MiniMdm;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.testing.EmsTestEnv;
import net.fenrirel.android.cip.testing.PolicyTestSupport;
import net.fenrirel.android.cip.testing.TestPki;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the EMS check-in that UpdaterService runs on "ACTION_EMS_SOLICIT", against an EMS server
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class EmsCheckInTest {
    /**
     * Prefixed to every served XML document; the stored config is compared with it included, byte
     * for byte.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private Application app;
    private EmsTestEnv.Server ems;

    @Before
    public void setUp() throws Exception {
        EmsTestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        ems = new EmsTestEnv.Server();
    }

    @After
    public void tearDown() {
        ems.close();
    }

    /**
     * One <Release> element; Size is the byte count passed in, e.g. newConfig.length(), which
     * equals the byte count for an ASCII document.
     */
    private static String release(String url, String version, String releaseId, int size) {
        return "<Release><Url>" + url + "</Url><Version>" + version + "</Version><ReleaseId>" + releaseId
                + "</ReleaseId><Size>" + size + "</Size></Release>";
    }

    /**
     * Each check-in POST to /ems gets these releases wrapped in <Releases>; with no arguments the
     * list is empty.
     */
    private void emsReplies(String... releases) {
        ems.serve("/ems", 200, ("<Releases>" + String.join("", releases) + "</Releases>").getBytes());
    }

    /** Starts the check-in and waits for the EMS thread, which posts first, to end. */
    private String solicit() throws Exception {
        EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        // The first recorded request is the check-in POST; waiting for EMSThread afterwards makes
        // the downloads and stored state complete before any assertion.
        String post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        return post;
    }

    @Test
    public void solicitPostsDeviceDataAndAppliesNewConfigXml() throws Exception {
        // ems_url ends in "?", so the query parameters follow straight after it.
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?", "ems_group", "sales");
        String newConfig = XML + "<config><ems_url>" + ems.base + "/ems?</ems_url><ems_group>field</ems_group></config>";
        ems.serve("/files/config.xml", 200, newConfig.getBytes());
        emsReplies(release(ems.base + "/files/config.xml", "2", "r7", newConfig.length()));

        UpdaterService service = EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        String post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        // xcg carries the configured group, sales; the rest of the prefix is checked literally.
        assertTrue(post, post.startsWith("POST /ems?xpi=1&xcg=sales&xso=2&xcv=1.0&"));
        assertTrue(post, post.contains("&devicename=Unnamed+Android+Device&") && post.contains("&device_admin=false&"));
        // The body ends with a single pkglist form field holding the URL-encoded installed-apps
        // JSON.
        assertTrue(post, post.endsWith("\npkglist=" + URLEncoder.encode(MiniMdm.getInstalledAppsJson(app), "UTF-8")));
        assertEquals("GET /files/config.xml\n", ems.next());

        // The downloaded document replaces config.xml exactly, and ConfigStore now reads the new
        // group.
        assertEquals(newConfig, read(new File(app.getFilesDir(), "config.xml")));
        assertEquals("field", ConfigStore.getInstance(app).getString("ems_group"));
        // The release version is kept in the default preferences under the upper-cased file name,
        // here "2" for CONFIG.XML.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("CONFIG.XML", null));
        // The first recorded start reloads the config; the second asks for another check-in with
        // EXTRA_EMS_SOLICIT_TIME 30.
        List<Intent> started = EmsTestEnv.updaterServiceStarts();
        assertEquals("net.fenrirel.cip.ACTION_RELOAD_CONFIG", started.get(0).getAction());
        // More may follow: the next check-in is asked for in 30 s.
        assertEquals("ACTION_EMS_SOLICIT", started.get(1).getAction());
        assertEquals(30, started.get(1).getIntExtra("EXTRA_EMS_SOLICIT_TIME", 0));

        // The periodic check-in: an alarm starts the service again in a day, give or take 10 %.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Keeps the last scheduled alarm whose intent has the solicit action.
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ("ACTION_EMS_SOLICIT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                next = alarm;
            }
        }
        long in = next.triggerAtTime - System.currentTimeMillis();
        // A day is 86,400,000 ms and 10 % of it is 8,640,000, giving at most 95,040,000 ms; the
        // lower bound sits a minute below 77,760,000 to allow for time passed since scheduling.
        assertTrue(in + " ms", in > 77_700_000L && in <= 95_040_000L);

        // That check-in goes with the new config and reports the download; the same release is
        // not fetched again.
        shadowOf(alarmManager).fireAlarm(next);
        // Firing the alarm records its start, which is delivered to the running service as start
        // id 2.
        service.onStartCommand(EmsTestEnv.updaterServiceStarts().get(0), 0, 2);
        post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        assertTrue(post, post.startsWith("POST /ems?xpi=1&xcg=field&"));
        // The xrt parameter runs up to &pkglist and holds a URL-encoded JSON array of download
        // reports.
        JSONObject report = new JSONArray(URLDecoder.decode(post.substring(post.indexOf("xrt=") + 4, post.indexOf("&pkglist")), "UTF-8")).getJSONObject(0);
        assertEquals("CONFIG.XML", report.getString("file"));
        assertEquals("r7", report.getString("release_id"));
        assertEquals("downloaded", report.getString("type"));
        assertTrue(report.has("completed"));
        // No further request: version 2 of r7 is already stored, so config.xml is not fetched
        // again.
        assertEquals(null, ems.requests.poll());
    }

    @Test
    public void policyExtrasAndProfileReleasesAreStoredAndImported() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?");
        String policy = XML + "<policy><gateway>vpn.test</gateway></policy>";
        String profileConfig = XML + "<config><ems_url>" + ems.base + "/ems?</ems_url><ems_group>office</ems_group></config>";
        final byte[] profile = zip("config.xml", profileConfig);
        // extras.xml answers 404, so that release must be neither stored nor marked completed.
        ems.serve("/files/policy.xml", 200, policy.getBytes()).serve("/files/extras.xml", 404, null);
        // The profile's download breaks off halfway, and the rest comes with a Range request.
        ems.handle("/files/office.safemove", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null) {
                ex.sendResponseHeaders(200, profile.length);
                ex.getResponseBody().write(profile, 0, profile.length / 2);
                ex.close();
            } else {
                // The resume must start exactly at the first byte not yet received.
                assertEquals("bytes=" + profile.length / 2 + "-", range);
                EmsTestEnv.Server.reply(ex, 206, Arrays.copyOfRange(profile, profile.length / 2, profile.length));
            }
        });
        emsReplies(release(ems.base + "/files/policy.xml", "3", "p3", policy.length()),
                release(ems.base + "/files/extras.xml", "1", "e1", 10),
                release(ems.base + "/files/office.safemove", "5", "s5", profile.length));

        solicit();
        // The profile is imported on a separate ConfigImporter thread, so that thread is awaited
        // as well.
        EmsTestEnv.awaitThreadsEnd("ConfigImporter");
        assertEquals(policy, read(new File(app.getFilesDir(), "conf/policy.xml")));
        // Nothing is written for the 404 release.
        assertFalse(new File(app.getFilesDir(), "conf/extras.xml").exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("3", prefs.getString("POLICY.XML", null));
        assertEquals(null, prefs.getString("EXTRAS.XML", null));
        // The profile's version is stored under its extension, .safemove, instead of its file
        // name.
        assertEquals("5", prefs.getString(".safemove", null));
        // The report tells which downloads completed.
        JSONArray report = new JSONArray(read(new File(app.getFilesDir(), "EmsReport")));
        for (int i = 0; i < report.length(); i++) {
            JSONObject entry = report.getJSONObject(i);
            // An entry has completed exactly when its file is not EXTRAS.XML.
            assertEquals(entry.toString(), !entry.getString("file").equals("EXTRAS.XML"), entry.has("completed"));
        }
        assertEquals(3, report.length());

        // The profile was imported as the app's configuration, and the download removed.
        assertEquals(profileConfig, read(new File(app.getFilesDir(), "config.xml")));
        assertEquals("office", ConfigStore.getInstance(app).getString("ems_group"));
        assertFalse(new File(app.getFilesDir(), "office.safemove").exists());
        List<Intent> started = EmsTestEnv.updaterServiceStarts();
        // The reload may be the first or the second recorded start.
        assertTrue(started.toString(), started.get(0).getAction().equals("net.fenrirel.cip.ACTION_RELOAD_CONFIG")
                || started.get(1).getAction().equals("net.fenrirel.cip.ACTION_RELOAD_CONFIG"));
    }

    @Test
    public void newerApkReleaseOpensTheUpdateDialogAndATinyOneTheUninstallNotice() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?");
        // 4096 bytes pass as a real APK; the 10-byte one for 1.2 falls below the 100-byte mark.
        byte[] apk = new byte[4096];
        ems.serve("/apps/cip-0.9.apk", 200, apk).serve("/apps/cip-1.1.apk", 200, apk).serve("/apps/cip-1.2.apk", 200, new byte[10]);
        // The app is version 1.0: 0.9 is older and left alone.
        emsReplies(release(ems.base + "/apps/cip-0.9.apk", "0.9", "a9", apk.length),
                release(ems.base + "/apps/cip-1.1.apk", "1.1", "a11", apk.length),
                release(ems.base + "/apps/cip-1.2.apk", "1.2", "a12", 10));

        solicit();
        // Only 1.1 and 1.2 are fetched, in list order; 0.9 is never requested.
        assertEquals("GET /apps/cip-1.1.apk\n", ems.next());
        assertEquals("GET /apps/cip-1.2.apk\n", ems.next());
        // Kept in the app's own files, where no other app can replace it before the install.
        File update = new File(app.getFilesDir(), "cip-1.1.apk");
        assertEquals(apk.length, update.length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cip-1.1.apk").exists());
        // EasySmart_install.txt records the path of the APK to install.
        assertEquals(update.getPath(), read(new File(app.getFilesDir(), "EasySmart_install.txt")));

        // Robolectric hands out the latest started activity first.
        Intent uninstallDialog = shadowOf(app).getNextStartedActivity();
        Intent updateDialog = shadowOf(app).getNextStartedActivity();
        // The update dialog names the saved APK through EXTRA_FILENAME.
        assertEquals(InstallDialogActivity.class.getName(), updateDialog.getComponent().getClassName());
        assertEquals(update.getPath(), updateDialog.getStringExtra(InstallDialogActivity.EXTRA_FILENAME));
        Robolectric.buildActivity(InstallDialogActivity.class, updateDialog).setup();
        // Confirming the dialog and idling the looper starts the installer activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the app's FileProvider with a read grant and the
        // package-archive type, not as a file path.
        assertEquals("content://net.fenrirel.android.cip.fileprovider/files/cip-1.1.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());

        // An APK of under 100 bytes asks the user to uninstall the app.
        assertEquals(InstallDialogActivity.TYPE_UNINSTALL, uninstallDialog.getIntExtra(InstallDialogActivity.EXTRA_TYPE, 0));
        Robolectric.buildActivity(InstallDialogActivity.class, uninstallDialog).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE is aimed at the app's own package.
        assertEquals("package:net.fenrirel.android.cip", uninstall.getDataString());
    }

    @Test
    public void noCheckInWhileRoamingAndOnlyHigherVersionsAreFetched() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?");
        // Both files are stored at version 2.0, so only a release above 2.0 may be fetched.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("POLICY.XML", "2.0").putString("EXTRAS.XML", "2.0").commit();
        ems.serve("/files/policy.xml", 200, (XML + "<policy/>").getBytes())
                .serve("/files/extras.xml", 200, (XML + "<extras/>").getBytes());
        emsReplies(release(ems.base + "/files/policy.xml", "1.5", "p15", 10),
                release(ems.base + "/files/extras.xml", "2.08", "e208", 10));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // A connected LTE mobile network that reports roaming.
        roaming.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(roaming);

        // By default ("ems_solicit_check_roaming" 3) no roaming network is used.
        UpdaterService service = EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        // Runs the service's pending work; with the default roaming setting no request may reach
        // the server.
        EmsTestEnv.idle(service);
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        assertEquals(null, ems.requests.poll());

        roaming.setRoaming(false);
        // The same network without roaming, delivered as start id 2: the check-in now runs.
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("ACTION_EMS_SOLICIT"), 0, 2);
        // Without "ems_group" in the config the default group goes.
        assertTrue(ems.next().startsWith("POST /ems?xpi=1&xcg=7777&"));
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        // 1.5 is older than 2.0; 2.08 is newer.
        assertEquals("GET /files/extras.xml\n", ems.requests.poll());
        assertEquals(null, ems.requests.poll());
        assertEquals("2.08", PreferenceManager.getDefaultSharedPreferences(app).getString("EXTRAS.XML", null));
    }

    /** A release URL whose query string holds an escaped ampersand is fetched whole. */
    @Test
    public void releaseUrlWithAnEscapedAmpersandIsFetchedWhole() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?");
        String newConfig = XML + "<config><ems_url>" + ems.base + "/ems?</ems_url><ems_group>field</ems_group></config>";
        ems.serve("/files/config.xml", 200, newConfig.getBytes());
        // &amp; in the XML reply decodes to &, so the whole query group=field&os=android must be
        // requested, not cut at the ampersand.
        emsReplies(release(ems.base + "/files/config.xml?group=field&amp;os=android", "2", "r7", newConfig.length()));

        solicit();
        assertEquals("GET /files/config.xml?group=field&os=android\n", ems.requests.poll());
        assertEquals("field", ConfigStore.getInstance(app).getString("ems_group"));
    }

    @Test
    public void vpnCertificateStatesGoIntoTheReport() throws Exception {
        // The VPN key and certificate as an imported .p12 leaves them in the key store.
        TestPki pki = new TestPki("VPN CA");
        KeyPair keys = TestPki.newKeyPair();
        X509Certificate vpnCert = pki.sign(keys.getPublic(), "vpn-user", false, false);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The alias SafeMoveVPN with the chain [VPN cert, CA cert]; the report's serial number and
        // the issuer name VPN CA come from this entry.
        store.setKeyEntry("SafeMoveVPN", keys.getPrivate(), null, new Certificate[] {vpnCert, pki.caCert});
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?");
        emsReplies();
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class,
                new Intent(app, UpdaterService.class).setAction("ACTION_EMS_SOLICIT")).create();
        // Only creation is run here, so the service has selected the certificate before the first
        // status broadcast; the test waits until it has.
        EmsTestEnv.idle(service.get());
        assertTrue(PolicyTestSupport.waitFor(() -> SafeMoveKeyStore.getInstance(app).isCertificateSelected()));
        // The last VPN status before the check-in goes into the report with the certificate, then
        // of the broadcasts that follow only a later state replaces the recorded one.
        vpnStatus(0, "stopped");
        // Start id 1 delivers the check-in intent that was given to buildService.
        service.startCommand(0, 1);
        ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        JSONArray report = new JSONArray(read(new File(app.getFilesDir(), "EmsReport")));
        assertEquals("stopped", report.getJSONObject(0).getString("certificate_state"));
        // State 2 replaces the recorded 0, and the following 1 does not replace 2.
        vpnStatus(2, "tunnels");
        vpnStatus(1, "negotiating");

        report = new JSONArray(read(new File(app.getFilesDir(), "EmsReport")));
        // Still a single entry, rewritten in place rather than appended.
        assertEquals(1, report.length());
        // The serial number is reported in decimal, as BigInteger.toString gives it.
        assertEquals(vpnCert.getSerialNumber().toString(), report.getJSONObject(0).getString("certificate_serial_number"));
        assertEquals("tunnels", report.getJSONObject(0).getString("certificate_state"));
        assertEquals("VPN CA", report.getJSONObject(0).getString("certificate_issuer_name"));
    }

    private void vpnStatus(int state, String text) {
        // A local broadcast inside the app; idling the main looper runs the receivers before the
        // method returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fenrirel.cip.ACTION_VPN_STATUS")
                .putExtra("EXTRA_VPN_STATE", state).putExtra("EXTRA_STATUS_TEXT", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so toByteArray after the try
        // block returns a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }
}
