/*
 * Robolectric tests drive the provisioning paths from end to end: a QR payload scanned on the
 * entry screen, admin extras given to the Android 12+ provisioning screens and the DeviceAdmin
 * receiver, and managed-configuration restrictions read by UpdaterService. Each path is then
 * checked through the requests a loopback HTTP server records, the activities and services it
 * starts, shared preferences and ConfigStore. setUp clears static state and starts a fresh server
 * for each test, and tearDown stops it. The served field decides what the server answers, so a
 * test must set it before the download begins. Downloads and imports run on other threads, so the
 * wait helpers idle the main looper, sleep, and assert once a 10 s deadline has passed.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.postprovisioning.PostProvisioningActivity;
import net.fenrirel.android.cip.postprovisioning.PostProvisioningEntryActivity;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloadListener;
import net.fenrirel.android.cip.provisioning.ConfigurationDownloader;
import net.fenrirel.android.cip.provisioning.ProvisioningModeActivity;
import net.fenrirel.android.cip.provisioning.ProvisioningPolicyComplianceActivity;
import net.fenrirel.android.cip.testing.ConfigPackages;
import net.fenrirel.android.cip.stubs.StandIns;
import net.fenrirel.android.cip.testing.TestPki;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J11 (QR configuration), J12 (Android 12+ provisioning screens, DeviceAdmin) and J18 (managed configuration). */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * The server's handler thread appends to this list while the test thread reads it, which is
     * why it is a copy-on-write list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<String>();
    /**
     * The package the server returns; null makes every request answer 404, which tests use to
     * drive retries and failure screens.
     */
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test, so the provisioning config and the invalid-QR flag are
        // cleared before any component reads them.
        UpdaterService.setProvisioningConfig(null);
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        ConfigImportTest.resetSingletons();
        PostProvisioningActivity.invalidQrCode = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default package holds vpn.p12 protected by "secret", which is why tests pass that
        // password in the QR payload or the prompt.
        served = ConfigPackages.safemove("vpn.p12", ConfigPackages.p12("secret"));
        // Port 0 lets the system pick a free loopback port, and serverUrl reads that port back
        // after the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::serve);
        server.start();
    }

    /** The configuration server: records the query and answers with the package, or 404 without one. */
    private void serve(HttpExchange exchange) throws IOException {
        // The raw query is stored without decoding, so assertions compare the encoded text exactly
        // as the downloader sent it.
        queries.add(exchange.getRequestURI().getRawQuery());
        if (served == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            // The exact length is declared before the body is written, and close ends the
            // exchange.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
        }
        exchange.close();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test can bind its own server.
        server.stop(0);
    }

    private String serverUrl() {
        // The URL goes into the QR payload, so the downloader's requests reach this test's server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    /** The encrypted payload of a provisioning QR code. */
    private String payload(String extra) throws Exception {
        // The extra fragment is placed before the closing brace, so it must be empty or start with
        // a comma; for example ",\"password\":\"secret\"" adds a password field after serverUrl.
        return ConfigPackages.encryptedPayload("{\"accessCode\":\"AC123\",\"configurationFile\":\"office\",\"serverUrl\":\""
                + serverUrl() + "\"" + extra + "}");
    }

    /** Waits for the start of activity, which the download callbacks make from their own thread. */
    private Intent startedActivity(Class<?> activity) throws Exception {
        // Each round idles the main looper, then drains every started activity; intents of other
        // classes are discarded and cannot be found in a later call.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    return i;
                }
            }
            // The short sleep gives the download thread time to post its callback before the next
            // round.
            Thread.sleep(5);
        }
        throw new AssertionError(activity.getSimpleName() + " not started");
    }

    @Test
    public void importsConfigurationFromScannedQrCode() throws Exception {
        // After setup the entry screen has already asked for a scan for a result, and the first
        // assertions check that request.
        PostProvisioningEntryActivity entry = Robolectric.buildActivity(PostProvisioningEntryActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(PostProvisioningActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(0xC0DE, scan.requestCode);

        // The QR text wraps the encrypted content in the admin extras bundle key, as the
        // platform's provisioning QR format does.
        String qr = "{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{\"content\":\""
                + payload(",\"password\":\"secret\"") + "\"}}";
        // The result intent carries the same extras IntentIntegrator's capture activity returns,
        // the text and the format.
        shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, qr).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // The entry starts the import only after the download has finished, so one query is
        // expected by then.
        Intent view = startedActivity(ImportExternalConfig.class);
        assertTrue(entry.isFinishing());
        assertEquals(1, queries.size());
        // Only the start of the query is fixed, because the device id that follows depends on the
        // device.
        assertTrue(queries.get(0), queries.get(0).startsWith("accesscode=AC123&configurationfile=office&deviceid="));
        ImportExternalConfig importer = Robolectric.buildActivity(ImportExternalConfig.class, view).setup().get();
        ConfigImportTest.waitFinishing(importer);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // The imported package's ems_url is this value, so reading it from ConfigStore proves the
        // import ran.
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
        // The downloaded office.safemove is gone once the import finishes.
        assertFalse(new File(app.getFilesDir(), "office.safemove").exists());
    }

    /** Hands the scanner's result to the entry screen as IntentIntegrator's capture activity returns it. */
    private PostProvisioningEntryActivity scan(String qr) {
        // Builds a fresh entry screen and answers its scan request with qr, so each caller starts
        // from the same point.
        PostProvisioningEntryActivity entry = Robolectric.buildActivity(PostProvisioningEntryActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(entry).getNextStartedActivityForResult();
        shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, qr).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        return entry;
    }

    @Test
    public void unusableQrCodeReopensScannerWithError() throws Exception {
        // A Wi-Fi QR string is not a provisioning payload, so the entry starts the scanner again
        // and sets the static error flag.
        PostProvisioningEntryActivity entry = scan("WIFI:S:guest;;");
        ShadowActivity.IntentForResult again = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(PostProvisioningActivity.class.getName(), again.intent.getComponent().getClassName());
        assertTrue(PostProvisioningActivity.invalidQrCode);

        // The scanner started while the flag is set shows the error dialog and hides the barcode
        // view.
        PostProvisioningActivity scanner = Robolectric.buildActivity(PostProvisioningActivity.class, again.intent).setup().get();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.provisioning_invalid_qr_code), shadowOf(error).getMessage().toString());
        assertEquals(View.GONE, scanner.findViewById(R.id.zxing_barcode_scanner).getVisibility());
        // Pressing the positive button clears the flag and, after the looper runs, shows the
        // scanner view again.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PostProvisioningActivity.invalidQrCode);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.zxing_barcode_scanner).getVisibility());
    }

    @Test
    public void failedDownloadIsRetriedThenShown() throws Exception {
        // With no package, every request fails with 404.
        served = null;
        PostProvisioningEntryActivity entry = scan("{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{\"content\":\""
                + payload("") + "\"}}");
        // Three requests are expected: the first try plus the downloader's retries.
        waitForQueries(3);
        long end = System.currentTimeMillis() + 10000;
        View ok = entry.findViewById(R.id.button_provisioning_ok);
        // The result text and the OK button are set on the main thread, so the loop idles the
        // looper until the button shows.
        while (ok.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertTrue(((TextView) entry.findViewById(R.id.textView_post_provisioning_result_text)).getText().toString()
                .endsWith(app.getString(R.string.post_provisioning_result_fail_reason_config_dl)));
        // After a failed download the entry stays open to show the reason, and no request beyond
        // the three is made.
        assertFalse(entry.isFinishing());
        assertEquals(3, queries.size());
    }

    /** Waits for count requests; the downloader's retries wait 5 s on the looper clock, which this advances. */
    private void waitForQueries(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (queries.size() < count && System.currentTimeMillis() < end) {
            // Each round moves the looper clock on by one second, so a 5 s retry wait passes in
            // about five rounds; the sleep lets the server thread record the request.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(count, queries.size());
    }

    /** Downloads from url with the app's downloader; returns the listener's outcome. */
    private String download(String url, String fingerprint, String serverVersion) throws Exception {
        // A blocking queue carries the outcome, because the listener may be called from the
        // download thread.
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<String>();
        ConfigurationDownloader.startDownload(app, new ConfigurationDownloadListener() {
            @Override
            public void onConfigurationDownloaded() {
                outcome.add("ok");
            }

            @Override
            public void onConfigurationDownloadFailed(String reason) {
                outcome.add("failed");
            }
        }, "AC123", "office", fingerprint, url, serverVersion, false, true);
        long end = System.currentTimeMillis() + 10000;
        while (outcome.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        // poll returns null if no callback came within 10 s, so the caller's assertEquals fails on
        // null.
        return outcome.poll();
    }

    @Test
    public void downloadsOverHttpsTrustedOrPinned() throws Exception {
        // TestPki builds a CA and an HTTPS server whose chain that CA signs; the handler is the
        // same serve method, so queries and served apply unchanged.
        TestPki pki = new TestPki("Provisioning CA");
        HttpsServer https = pki.httpsServer(false);
        https.createContext("/config", this::serve);
        https.start();
        // trustByDefault changes the process-wide default socket factory, so the old one is kept
        // here and restored in finally for later tests.
        SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/config";
            // Pinned: the server's chain holds a certificate with the fingerprint; nothing else is trusted.
            assertEquals("ok", download(url, SafeMoveUtils.getCertificateFingerprint(pki.caCert), "12.1"));
            String query = queries.get(0);
            // With a server version the query also carries device fields such as the manufacturer
            // and the OS.
            assertTrue(query, query.contains("&devicemanufacturer=") && query.contains("&deviceos=drd"));
            // The query ends with the password stored under bundle_key_safemove_config_password in
            // preferences.
            assertTrue(query, query.endsWith("&password=" + prefs.getString("bundle_key_safemove_config_password", null)));
            // A fingerprint that matches no certificate ends the handshake, three times.
            assertEquals("failed", download(url, "00", null));
            // The failed handshakes never reach the HTTP handler, so the count stays at the one
            // earlier request.
            assertEquals(1, queries.size());
            // Without a fingerprint the platform's trust decides.
            pki.trustByDefault();
            assertEquals("ok", download(url, null, null));
            // Without a server version the query carries only the access code, the file name and
            // the device id.
            assertEquals("accesscode=AC123&configurationfile=office&deviceid=null", queries.get(1));
            // The package is saved under the configuration file name with the .safemove suffix,
            // byte for byte as served.
            assertTrue(new File(app.getFilesDir(), "office.safemove").length() == served.length);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
            https.stop(0);
        }
    }

    private Intent withAdminExtras(String action, PersistableBundle extras) {
        // The bundle goes under the platform's admin extras key, where the provisioning screens
        // and DeviceAdmin read it.
        return new Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    private PersistableBundle qrExtras(String extra) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        // The encrypted payload sits under "content", the same key the scanned QR JSON uses inside
        // its admin extras bundle.
        extras.putString("content", payload(extra));
        return extras;
    }

    @Test
    public void provisioningModeComesFromQrPayload() throws Exception {
        // The payload asks for a managed profile, and the IMEI and serial extras come from the
        // platform's provisioning intent.
        Intent intent = withAdminExtras(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, qrExtras(
                ",\"provisioningMode\":" + DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI, "356938035643809")
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER, "SN42");
        Activity mode = Robolectric.buildActivity(ProvisioningModeActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        Intent result = shadowOf(mode).getResultIntent();
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                result.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(result.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS, false));
        // The activity keeps the IMEI and the serial number in preferences.
        assertEquals("356938035643809", prefs.getString("device_imei", null));
        assertEquals("SN42", prefs.getString("device_serial", null));

        // A payload without a mode, or none at all, gives a fully managed device.
        for (PersistableBundle extras : new PersistableBundle[] {qrExtras(""), new PersistableBundle()}) {
            mode = Robolectric.buildActivity(ProvisioningModeActivity.class,
                    withAdminExtras(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, extras)).setup().get();
            assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                    shadowOf(mode).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        }
    }

    /** Waits for the policy compliance screen to ask ImportExternalConfig for a result. */
    private ShadowActivity.IntentForResult importRequest(Activity activity) throws Exception {
        // Like startedActivity, but it waits for an activity started for a result, which is how
        // the compliance screen hands over the downloaded package.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                return request;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no import started");
    }

    @Test
    public void policyComplianceImportsQrConfiguration() throws Exception {
        Intent intent = withAdminExtras(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, qrExtras(",\"password\":\"secret\""));
        ActivityController<ProvisioningPolicyComplianceActivity> compliance =
                Robolectric.buildActivity(ProvisioningPolicyComplianceActivity.class, intent).setup();
        ShadowActivity.IntentForResult request = importRequest(compliance.get());
        // Request code 1 is the code the compliance screen uses for the import.
        assertEquals(1, request.requestCode);
        // The download has finished before the import is requested, and it took one request.
        assertEquals(1, queries.size());

        ImportExternalConfig importer = Robolectric.buildActivity(ImportExternalConfig.class, request.intent).setup().get();
        ConfigImportTest.waitFinishing(importer);
        // The importer's result code is fed back to the compliance screen, which finishes with
        // RESULT_OK.
        shadowOf(compliance.get()).receiveResult(request.intent, shadowOf(importer).getResultCode(), null);
        assertTrue(compliance.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compliance.get()).getResultCode());
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
    }

    private void waitVisible(View view) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            // The looper clock is moved on one second per round so the download retry waits pass,
            // as in waitForQueries.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void policyComplianceShowsErrorsAndLetsSetupGoOn() throws Exception {
        // A configuration for a work profile is refused on the device's own user, before any download.
        ActivityController<ProvisioningPolicyComplianceActivity> refused = Robolectric.buildActivity(
                ProvisioningPolicyComplianceActivity.class, withAdminExtras(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, qrExtras(
                        ",\"password\":\"\",\"fingerprint\":\"00\",\"serverVersion\":\"\",\"targetproduct\":\"container\""))).setup();
        // The error shows at once, with no network involved: the OK button becomes visible with
        // the target product message.
        waitVisible(refused.get().findViewById(R.id.button_wizard_provisioning_ok));
        assertEquals(app.getString(R.string.config_error_target_product),
                ((TextView) refused.get().findViewById(R.id.provisioning_status_text)).getText().toString());
        // Reflection reaches the private worker handler; a latch posted to it runs after the work
        // queued before it, so the await proves the worker has finished the refused payload.
        Field worker = ProvisioningPolicyComplianceActivity.class.getDeclaredField("workerHandler");
        worker.setAccessible(true);
        CountDownLatch workerDone = new CountDownLatch(1);
        ((Handler) worker.get(refused.get())).post(workerDone::countDown);
        assertTrue(workerDone.await(10, TimeUnit.SECONDS));
        // The saved state carries no EXTRA_CONFIG_FILE, which shows no download was started for
        // the refused payload.
        Bundle state = new Bundle();
        refused.saveInstanceState(state);
        assertNull("download started", state.getString("net.fenrirel.android.cip.EXTRA_CONFIG_FILE"));

        // Every request now fails, so after the first try and two retries the screen shows the
        // import error.
        served = null;
        ProvisioningPolicyComplianceActivity compliance = Robolectric.buildActivity(ProvisioningPolicyComplianceActivity.class,
                withAdminExtras(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, qrExtras(""))).setup().get();
        View ok = compliance.findViewById(R.id.button_wizard_provisioning_ok);
        waitVisible(ok);
        assertEquals(3, queries.size());
        assertEquals(app.getString(R.string.error_configuration_import),
                ((TextView) compliance.findViewById(R.id.provisioning_status_text)).getText().toString());
        // OK finishes with RESULT_OK even after the error, so device setup can go on.
        ok.performClick();
        assertTrue(compliance.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).getResultCode());
    }

    @Test
    public void policyComplianceHandsNfcConfigurationToMainScreen() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        // The NFC path carries the package itself, as URL-safe Base64 under
        // bundle_key_safemove_config, instead of a QR payload.
        extras.putString("bundle_key_safemove_config", Base64.encodeToString(served, Base64.URL_SAFE | Base64.NO_WRAP));
        Robolectric.buildActivity(ProvisioningPolicyComplianceActivity.class,
                withAdminExtras(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, extras)).setup();
        // The compliance screen writes the bytes to provisioning.safemove and passes the file's
        // Uri string to SafeMove.
        Intent main = startedActivity(SafeMove.class);
        File saved = new File(app.getFilesDir(), "provisioning.safemove");
        assertEquals(Uri.fromFile(saved).toString(), main.getStringExtra("bundle_key_safemove_config"));

        // The disclosure flag is set before SafeMove is built; with it set, SafeMove goes on to
        // start the import this test waits for.
        prefs.edit().putBoolean("prominent_in_app_disclosure_screen_shown", true).commit();
        Robolectric.buildActivity(SafeMove.class, main).setup();
        Intent view = startedActivity(ImportExternalConfig.class);
        assertEquals(Uri.fromFile(saved), view.getData());
        ImportExternalConfig importer = Robolectric.buildActivity(ImportExternalConfig.class, view).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterPasswordWhenAsked("secret");
        ConfigImportTest.waitFinishing(importer);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
    }

    private void enterPasswordWhenAsked(String password) throws Exception {
        ConfigImportTest.enterPassword(ConfigImportTest.passwordPrompt(null), password);
    }

    private Intent startedService(String action) throws Exception {
        // Drains the started-service queue without waiting, keeping the first service with the
        // given action; any other started service is discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError(action + " not started");
    }

    @Test
    public void deviceAdminContinuesQrProvisioningInUpdaterService() throws Exception {
        // The broadcast is sent explicitly to UpdaterService.DeviceAdmin, carrying the same QR
        // extras as the compliance tests.
        Intent complete = withAdminExtras(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE, qrExtras(",\"password\":\"secret\""))
                .setComponent(new ComponentName(app, UpdaterService.DeviceAdmin.class));
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver marks the disclosure as shown and hands the download to UpdaterService
        // through a service start.
        assertTrue(prefs.getBoolean("prominent_in_app_disclosure_screen_shown", false));
        Intent download = startedService("net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD");

        // The service is created and given the receiver's intent with start id 1; it downloads the
        // package and starts the import.
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class, download).create().startCommand(0, 1);
        Intent view = startedActivity(ImportExternalConfig.class);
        assertEquals(1, queries.size());
        // The QR code's password opens the package's VPN keys.
        assertEquals("secret", view.getStringExtra("bundle_key_safemove_config_password"));
        ImportExternalConfig importer = Robolectric.buildActivity(ImportExternalConfig.class, view).setup().get();
        ConfigImportTest.waitFinishing(importer);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
        assertFalse(new File(app.getFilesDir(), "office.safemove").exists());
        // Once the import is done the static provisioning config is cleared, so a later start does
        // not reuse it.
        assertNull(UpdaterService.getProvisioningConfig());
        service.destroy();
    }

    @Test
    public void deviceAdminSavesNfcConfigurationAndRefusesWorkProfileQr() throws Exception {
        ComponentName admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        PersistableBundle nfc = new PersistableBundle();
        // The NFC path sends the package as URL-safe Base64, which the receiver decodes and saves
        // as provisioning.safemove.
        nfc.putString("bundle_key_safemove_config", Base64.encodeToString(served, Base64.URL_SAFE | Base64.NO_WRAP));
        app.sendBroadcast(withAdminExtras(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE, nfc).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(app.getFilesDir(), "provisioning.safemove");
        assertEquals(Uri.fromFile(saved).toString(), startedActivity(SafeMove.class).getStringExtra("bundle_key_safemove_config"));
        assertTrue(Arrays.equals(served, FileUtils.readFileToByteArray(saved)));

        // The work profile payload is refused: no service is started and no provisioning config is
        // kept.
        app.sendBroadcast(withAdminExtras(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE, qrExtras(
                ",\"password\":\"\",\"fingerprint\":\"00\",\"serverVersion\":\"\",\"targetproduct\":\"container\""))
                .setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(UpdaterService.getProvisioningConfig());
    }

    private void restrict(Bundle restrictions) {
        // Robolectric's RestrictionsManager shadow returns this bundle as the app's managed
        // configuration.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private static String base64(byte[] content) {
        // Managed configuration uses the standard Base64 alphabet without line breaks, unlike the
        // URL-safe form of the NFC extras.
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /** Waits for a managed import (ConfigImporter's thread) to end with the configuration of url. */
    private void waitForManagedImport(String url) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The import sets config_is_from_app_config when it ends; the flag is removed afterwards
        // so the next wait sees only a new import.
        while (!prefs.getBoolean("config_is_from_app_config", false) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(prefs.getBoolean("config_is_from_app_config", false));
        assertEquals(url, ConfigStore.getInstance(app).getString("ems_url"));
        prefs.edit().remove("config_is_from_app_config").commit();
    }

    @Test
    public void importsManagedConfiguration() throws Exception {
        // First start: the EMM's configuration is imported as UpdaterService comes up.
        Bundle restrictions = new Bundle();
        // The restriction holds the whole package as Base64 under safemove_file.
        restrictions.putString("safemove_file", base64(ConfigPackages.safemove()));
        restrict(restrictions);
        // Creating the service is enough to start the import; no start command is sent.
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class,
                new Intent("net.fenrirel.cip.ACTION_UI_STARTED")).create();
        waitForManagedImport("https://127.0.0.1:1/office");
        // Without safemove_keep_awake the imported keep_awake preference is false.
        assertFalse(prefs.getBoolean("keep_awake", true));

        // A change of the managed configuration reaches the receiver UpdaterService registered.
        final AtomicInteger vpnRestarts = new AtomicInteger();
        // The local receiver counts VPN restart broadcasts, so the test can check that exactly one
        // is sent per change.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnRestarts.incrementAndGet();
            }
        }, new IntentFilter("net.fenrirel.cip.ACTION_VPN_RESTART"));
        restrictions.putBoolean("safemove_keep_awake", true);
        restrictions.putString("safemove_per_app_vpn_mode", "include");
        restrictions.putString("safemove_per_app_vpn_applications", "com.example.mail");
        // The changed package holds only a config.xml, so the next import sets ems_url to
        // "managed".
        restrictions.putString("safemove_file", base64(ConfigPackages.zip("config.xml", "<config><ems_url>managed</ems_url></config>")));
        restrict(restrictions);
        // Older started services are cleared, so startedService sees only the ones this broadcast
        // causes.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The keep-awake and per-app VPN restrictions are copied into preferences directly, before
        // any package import.
        assertTrue(prefs.getBoolean("keep_awake", false));
        assertEquals("include", prefs.getString("per_app_vpn_mode", null));
        assertEquals("com.example.mail", prefs.getString("per_app_vpn_applications", null));
        assertEquals(1, vpnRestarts.get());
        Intent provision = startedService("net.fenrirel.cip.ACTION_PROVISION_FROM_APP_CONFIG");
        // The provisioning intent is handed to the running service with start id 2.
        service.withIntent(provision).startCommand(0, 2);
        waitForManagedImport("managed");
        // A managed import leaves no current_config_profile.
        assertNull(prefs.getString("current_config_profile", null));

        // The same configuration again is not imported again.
        shadowOf(app).clearStartedServices();
        // With unchanged restrictions the broadcast starts no service, so the same package is not
        // imported twice.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    /** A configured device is provisioned again each time the EMM hands it a new QR code alone. */
    @Test
    public void changedManagedQrCodeIsProvisionedAgain() throws Exception {
        // An existing config.xml puts the app in the configured state before the managed QR codes
        // arrive.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "config.xml"), "<config></config>", "UTF-8");
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class).create();
        // The two payloads differ only in the password, and each one must start provisioning with
        // the QR code as given.
        for (String qr : new String[] {payload(""), payload(",\"password\":\"secret\"")}) {
            Bundle restrictions = new Bundle();
            restrictions.putString("safemove_qr_code", qr);
            restrict(restrictions);
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent provision = startedService("net.fenrirel.cip.ACTION_PROVISION_FROM_APP_CONFIG");
            assertEquals(qr, provision.getStringExtra("safemove_qr_code"));
        }
        service.destroy();
    }

    @Test
    public void managedQrCodeStartsProvisioningDownload() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("safemove_qr_code", payload(""));
        restrict(restrictions);
        // This package is served in place of the default one.
        served = ConfigPackages.safemove();
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class,
                new Intent("net.fenrirel.cip.ACTION_UI_STARTED")).create();
        long end = System.currentTimeMillis() + 10000;
        // The loop waits until the service, started with ACTION_UI_STARTED, has stored the
        // provisioning config from the managed QR code.
        while (UpdaterService.getProvisioningConfig() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Intent download = startedService("net.fenrirel.cip.ACTION_CONTINUE_FROM_PROVISIONING_DOWNLOAD");
        // The continue-download intent is passed to the running service, which downloads once and
        // starts the import.
        service.withIntent(download).startCommand(0, 2);
        Intent view = startedActivity(ImportExternalConfig.class);
        assertEquals(1, queries.size());
        ImportExternalConfig importer = Robolectric.buildActivity(ImportExternalConfig.class, view).setup().get();
        ConfigImportTest.waitFinishing(importer);
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
        service.destroy();
    }
}
