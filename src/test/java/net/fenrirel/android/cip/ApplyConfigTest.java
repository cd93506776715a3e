/*
 * Checks that UpdaterService applies imported configuration: password rules, restrictions,
 * notifications, CA certificates, Wi-Fi networks and app restrictions. Each test writes config.xml
 * and other files through PolicyTestSupport, makes the app device owner or not, and starts the
 * service with an action. It runs the queued tasks and then reads the results back from
 * DevicePolicyManager, UserManager, WifiManager, NotificationManager and the open EMS report.
 * holdEmsReport keeps a report open by marking one of its parts pending, so the errors stay
 * readable in "ongoingEmsReport".
 */
package net.fenrirel.android.cip;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.UserManager;

import net.fenrirel.android.cip.testing.PolicyTestSupport;
import net.fenrirel.android.cip.stubs.DevicePolicyManagerStandIn;
import net.fenrirel.android.cip.testing.TestPki;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplyConfigTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        PolicyTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
    }

    private void beDeviceOwner() {
        // The shadow's device owner lets the service's policy calls take effect.
        shadowOf(dpm).setDeviceOwner(admin);
    }

    private UpdaterService start(String action) {
        // The service is created and given start id 1. The instance is returned, so later actions
        // reach the same service through onStartCommand.
        return Robolectric.buildService(UpdaterService.class, intent(action)).create().startCommand(0, 1).get();
    }

    private Intent intent(String action) {
        return new Intent(app, UpdaterService.class).setAction(action);
    }

    @Test
    public void importedConfigurationIsAppliedThroughTheDevicePolicyManager() throws Exception {
        beDeviceOwner();
        // As the assertions show, pin_quality 3 becomes PASSWORD_QUALITY_NUMERIC_COMPLEX, and
        // notification_bar_icon raises notification 1001.
        PolicyTestSupport.writeConfig(app, "<pin_quality>3</pin_quality><pin_length>6</pin_length>"
                + "<camera_disabled>1</camera_disabled>"
                + "<setuserrestrictions>{\"no_usb_file_transfer\":1}</setuserrestrictions>"
                + "<notification_bar_icon>1</notification_bar_icon><security_logging>1</security_logging>"
                + "<lock_screen_info_enabled>1</lock_screen_info_enabled><lock_screen_text>Property of ACME</lock_screen_text>");
        // A fresh CA in PEM form; the assertions compare the installed bytes with this text.
        String ca = TestPki.pem(new TestPki("Corp CA").caCert);
        PolicyTestSupport.writeFile(app, "cacerts.json", new org.json.JSONObject().put("usercacertificates",
                new org.json.JSONArray().put(new org.json.JSONObject().put("id", "corp").put("certificate", ca))).toString());
        // One network with security_mode 3, a psk and priority 5. The stored SSID and key come
        // back wrapped in double quotes.
        PolicyTestSupport.writeFile(app, "wifilist.json", "{\"network_amount\":1,\"disallow_config_wifi\":0,"
                + "\"networks\":[{\"SSID\":\"Office\",\"security_mode\":3,\"psk\":\"c2VjcmV0\",\"priority\":5}]}");
        // Restrictions for one package, with types "string" and "int", which become a String and
        // an int in the returned Bundle.
        PolicyTestSupport.writeFile(app, "appconfigs/com.example.mail.xml", "<restrictions><restriction>"
                + "<key>server</key><value>mail.example.com</value><type>string</type></restriction><restriction>"
                + "<key>port</key><value>993</value><type>int</type></restriction></restrictions>");

        // The order ConfigImporter starts them in after an import
        UpdaterService service = start("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        // Later actions reuse the running service with start id 2, after the reload action.
        for (String action : new String[] {"net.fenrirel.cip.ACTION_RELOAD_CACERTS",
                "net.fenrirel.cip.ACTION_CONFIG_WIFI", "net.fenrirel.cip.ACTION_RELOAD_APP_CONFIGS"}) {
            service.onStartCommand(intent(action), 0, 2);
        }
        PolicyTestSupport.runServiceTasks(service, 500);

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction("no_usb_file_transfer"));
        assertEquals("Property of ACME", dpm.getDeviceOwnerLockScreenInfo());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.brandProduct),
                shadowOf(nm).getNotification(1001).extras.getCharSequence("android.title").toString());
        // Notification 1006 is the reboot notice, raised here by settings in this config.
        assertEquals(app.getString(R.string.reboot_required_notification_title),
                shadowOf(nm).getNotification(1006).extras.getCharSequence("android.title").toString());

        // Exactly one certificate is installed, with the same bytes as the PEM text written to
        // cacerts.json.
        assertEquals(1, DevicePolicyManagerStandIn.caCerts.size());
        assertEquals(ca, new String(DevicePolicyManagerStandIn.caCerts.get(0)));
        List<WifiConfiguration> networks = app.getSystemService(WifiManager.class).getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Office\"", networks.get(0).SSID);
        assertEquals("\"secret\"", networks.get(0).preSharedKey);
        assertEquals(5, networks.get(0).priority);
        android.os.Bundle mail = dpm.getApplicationRestrictions(admin, "com.example.mail");
        assertEquals("mail.example.com", mail.getString("server"));
        assertEquals(993, mail.getInt("port"));
    }

    @Test
    public void profileCaListReplacesInstalledCertificatesAndBadEntriesAreReported() throws Exception {
        beDeviceOwner();
        PolicyTestSupport.writeConfig(app, "");
        // Manifest with an "office" profile whose ca.lst element names office-cas.json. The
        // preferences point at it, so the reload uses this list.
        File manifest = PolicyTestSupport.writeFile(app, "manifest.json", "{\"profiles\":[{\"name\":\"office\","
                + "\"elements\":[{\"type\":\"ca.lst\",\"file\":\"office-cas.json\"}]}]}");
        prefs().edit().putString("config_manifest_path", manifest.getPath())
                .putString("current_config_profile", "office").commit();
        String ca = TestPki.pem(new TestPki("Office CA").caCert);
        PolicyTestSupport.writeFile(app, "office-cas.json", new org.json.JSONObject().put("usercacertificates",
                new org.json.JSONArray().put(new org.json.JSONObject().put("id", "office").put("certificate", ca))
                        .put(new org.json.JSONObject().put("id", "broken"))).toString());
        // An already installed certificate, which the profile's list replaces.
        DevicePolicyManagerStandIn.caCerts.add("old".getBytes());
        // An EMS import marks the report parts it waits for; the config part keeps the report open
        ErrorReporter.startEmsReport(app, "1", "1", "office.safemove");
        ErrorReporter.setEmsReportStatus(app, "isEmsConfigOngoing", true);
        ErrorReporter.setEmsReportStatus(app, "isEmsCacertsOngoing", true);

        UpdaterService service = start("net.fenrirel.cip.ACTION_RELOAD_CACERTS");
        PolicyTestSupport.runServiceTasks(service, 400);

        // Only the office CA remains, and the cacerts part is cleared while the config part keeps
        // the report open.
        assertEquals(1, DevicePolicyManagerStandIn.caCerts.size());
        assertEquals(ca, new String(DevicePolicyManagerStandIn.caCerts.get(0)));
        assertTrue(prefs().getString("ongoingEmsReport", ""), prefs().getString("ongoingEmsReport", "").contains("\"error\":304"));
        assertEquals(false, prefs().getBoolean("isEmsCacertsOngoing", true));
    }

    @Test
    public void passwordRulesAreClampedAndReported() throws Exception {
        beDeviceOwner();
        // Out-of-range values: quality 9, length 20 and history -1.
        PolicyTestSupport.writeConfig(app, "<pin_quality>9</pin_quality><pin_length>20</pin_length>"
                + "<pin_history>-1</pin_history><pin_timeout>30</pin_timeout><pin_attempts>5</pin_attempts>"
                + "<max_time_to_lock>300</max_time_to_lock>");
        holdEmsReport();
        // A history length set beforehand; the asserts show the -1 leaves it at 3.
        dpm.setPasswordHistoryLength(admin, 3);

        UpdaterService service = start("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        PolicyTestSupport.runServiceTasks(service, 200);

        // Quality clamps to PASSWORD_QUALITY_COMPLEX and length to 16. pin_timeout 30 becomes 30
        // days in ms (2,592,000,000), and max_time_to_lock 300 becomes 300000 ms.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(16, dpm.getPasswordMinimumLength(admin));
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
        assertEquals(30L * 24 * 3600 * 1000, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
        String report = prefs().getString("ongoingEmsReport", "");
        // Each clamped or refused value adds its own error code to the open report.
        for (int code : new int[] {102, 103, 121}) {
            assertTrue(report, report.contains("\"error\":" + code));
        }
    }

    @Test
    public void withoutAdminRightsThePolicyIsOnlyReported() throws Exception {
        // Both policies are set while the app has no admin rights.
        PolicyTestSupport.writeConfig(app, "<pin_length>6</pin_length><camera_disabled>1</camera_disabled>");
        holdEmsReport();

        UpdaterService service = start("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        PolicyTestSupport.runServiceTasks(service, 200);

        org.json.JSONArray errors = new org.json.JSONObject(prefs().getString("ongoingEmsReport", "")).getJSONArray("errors");
        // The two policies produce one error with code 2, not one error per policy.
        assertEquals(1, errors.length());
        assertEquals(2, errors.getJSONObject(0).getInt("error"));
    }

    @Test
    public void lockedWifiListReplacesSavedNetworks() throws Exception {
        beDeviceOwner();
        PolicyTestSupport.writeConfig(app, "");
        holdEmsReport();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A saved network that is not in the list, which the locked list removes.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        // "Lab" uses security_mode 1 and ends up as a quoted WEP key in wepKeys[0]. "Odd" uses
        // security_mode 7, is skipped and reported as 205. disallow_config_wifi 1 sets
        // DISALLOW_CONFIG_WIFI.
        File list = PolicyTestSupport.writeFile(app, "wifilist.json", "{\"network_amount\":2,\"disallow_config_wifi\":1,"
                + "\"networks\":[{\"SSID\":\"Lab\",\"security_mode\":1,\"psk\":\"a2V5MTI=\"},"
                + "{\"SSID\":\"Odd\",\"security_mode\":7}]}");

        UpdaterService service = start("net.fenrirel.cip.ACTION_CONFIG_WIFI");
        PolicyTestSupport.runServiceTasks(service, 400);

        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Lab\"", networks.get(0).SSID);
        assertEquals("\"key12\"", networks.get(0).wepKeys[0]);
        assertTrue(prefs().getString("ongoingEmsReport", "").contains("\"error\":205"));
        // The list file is deleted once it has been applied.
        assertTrue(!list.exists());
    }

    @Test
    public void rebootNoticeStaysUntilTheDeviceRestarts() throws Exception {
        beDeviceOwner();
        PolicyTestSupport.writeConfig(app, "<security_logging>1</security_logging>"
                + "<lock_screen_info_enabled>1</lock_screen_info_enabled>");
        // The device name that is shown when no lock screen text is set.
        prefs().edit().putString("device_name", "Front desk").commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        UpdaterService service = start("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
        // The notice is raised while the reload command runs, before any queued tasks are run.
        assertNotNull(shadowOf(nm).getNotification(1006));
        // without a lock screen text the device name is shown
        assertEquals("Front desk", dpm.getDeviceOwnerLockScreenInfo());

        // The boot action removes the notice, and a later reload of the same config does not raise
        // it again.
        service.onStartCommand(intent("ACTION_BOOTRECEIVER"), 0, 2);
        assertEquals(null, shadowOf(nm).getNotification(1006));
        service.onStartCommand(intent("net.fenrirel.cip.ACTION_RELOAD_CONFIG"), 0, 3);
        assertEquals(null, shadowOf(nm).getNotification(1006));
    }

    /** Starts an EMS report and keeps it open (the zone part is pending) so its errors can be read. */
    private void holdEmsReport() {
        ErrorReporter.startEmsReport(app, "1", "1", "test.safemove");
        // A pending zone part keeps the report from being sent, so its errors stay in the
        // preference.
        ErrorReporter.setEmsReportStatus(app, "isEmsZoneOngoing", true);
    }

    private android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    }
}
