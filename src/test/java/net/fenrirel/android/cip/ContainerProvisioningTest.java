/*
 * Robolectric tests for creating work profiles ("containers") from ContainerActivity and for what
 * the device admin does inside the new profile. Method dialog items are chosen by index: 0 scans a
 * QR code, 1 picks a configuration file and 2 creates the single stand-alone container. Each
 * choice must end in an ACTION_PROVISION_MANAGED_PROFILE request carrying admin extras. The
 * profile side is simulated by moving the process uid to user 10, making the admin profile owner
 * and sending PROFILE_PROVISIONING_COMPLETE with the same extras. Asynchronous results are awaited
 * with PolicyTestSupport.waitFor.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.preference.PreferenceManager;

import net.fenrirel.android.cip.testing.ConfigPackages;
import net.fenrirel.android.cip.testing.EmsTestEnv;
import net.fenrirel.android.cip.testing.PolicyTestSupport;
import net.fenrirel.android.cip.stubs.DevicePolicyManagerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContainerProvisioningTest {
    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        PolicyTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        // The provisioning request must name this component as its device admin.
        admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
    }

    /** What SafeMove does before it shows the drawer item menu_create_container. */
    private void offerContainers() throws Exception {
        // The configuration enables containers and lists two, Sales and Lab; the tests expect
        // Sales, the first, in the extras.
        PolicyTestSupport.writeConfig(app, "<enable_container>1</enable_container>"
                + "<containers>{\"containers\":[{\"name\":\"Sales\"},{\"name\":\"Lab\"}]}</containers>");
        // Container creation is offered only once the device reports managed users and the
        // provisioning intent resolves; configureContainerMenu then sets the static visibility
        // flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        resolvable(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), "com.android.managedprovisioning");
        ContainerAdmin.configureContainerMenu(app);
        assertTrue(ContainerAdmin.containerMenuVisible);
    }

    /**
     * Registers a fake handler in package pkg, with the class name pkg + ".Handler", so queries
     * for this exact intent find a match.
     */
    private void resolvable(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent chooseMethod(Activity activity, int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(which);
        // Uses peek, so the request stays queued and a later getNextStartedActivityForResult still
        // returns it.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void workProfileFromConfigurationFileCarriesTheFileIntoTheNewProfile() throws Exception {
        offerContainers();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        resolvable(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream"), "com.android.documentsui");
        // 300 bytes from a Random seeded with 7 give the same content on every run; only a
        // byte-for-byte copy is checked, not a real package.
        byte[] config = new byte[300];
        new java.util.Random(7).nextBytes(config);
        File picked = File.createTempFile("sales", ".safemove");
        Files.write(picked.toPath(), config);

        Activity activity = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(app, ContainerActivity.class)).setup().get();
        // Item 1, the file method, opens a chooser over the open-document request.
        Intent chooser = chooseMethod(activity, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // After the pick, the activity starts provisioning with Sales as the container name.
        Intent provision = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provision.getAction());
        assertEquals(admin, provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle extras = provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("Sales", extras.getString("container_name"));

        // The platform creates the profile and tells the admin there (user 10)
        ShadowProcess.setUid(10 * 100000 + 10123);
        shadowOf(dpm).setProfileOwner(admin);
        app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sales", DevicePolicyManagerStandIn.profileName);
        assertTrue(DevicePolicyManagerStandIn.profileEnabled);
        // The picked file is copied into the profile off the main thread, so the test waits for
        // config_file_uri to be stored.
        assertTrue(PolicyTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("config_file_uri", null) != null));
        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("config_file_uri", null);
        // The saved URI points to a file whose bytes equal the 300 picked bytes.
        assertArrayEquals(config, Files.readAllBytes(new File(Uri.parse(saved).getPath()).toPath()));
    }

    @Test
    public void workProfileQrCodePasswordReachesTheImport() throws Exception {
        // The QR code's configuration server, over plain HTTP: no password is made for the download.
        try (EmsTestEnv.Server server = new EmsTestEnv.Server()) {
            // The download returns a package whose vpn.p12 is protected by "secret", the same
            // password the QR code carries.
            server.serve("/config", 200, ConfigPackages.safemove("vpn.p12", ConfigPackages.p12("secret")));
            String qr = ConfigPackages.encryptedPayload("{\"accessCode\":\"AC1\",\"configurationFile\":\"sales\",\"serverUrl\":"
                    + "\"" + server.base + "/config\",\"password\":\"secret\"}");
            PersistableBundle extras = new PersistableBundle();
            extras.putString("container_name", "Sales");
            // The QR string is JSON whose admin-extras key holds the encrypted payload built
            // above.
            extras.putString("container_qr_code_string",
                    new JSONObject().put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", qr).toString());
            // The platform creates the profile and tells the admin there (user 10)
            ShadowProcess.setUid(10 * 100000 + 10123);
            shadowOf(dpm).setProfileOwner(admin);
            app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                    .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
            shadowOf(Looper.getMainLooper()).idle();
            // The download runs asynchronously; a stored config_file_uri marks it as finished.
            assertTrue(PolicyTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("config_file_uri", null) != null));

            // On API 29 and later SafeMove starts the import of the downloaded file.
            UpdaterService.continueFromProvisioningImport(app);
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(ImportExternalConfig.class.getName(), view.getComponent().getClassName());
            // The password from the QR payload reaches the importer as its password extra.
            assertEquals("secret", view.getStringExtra("bundle_key_safemove_config_password"));
        }
    }

    @Test
    public void standAloneProfileCreatedLaterGetsDefaultRestrictions() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // As device owner the admin has blocked adding managed profiles; the stand-alone flow must
        // lift this block while provisioning.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_MANAGED_PROFILE);
        UserManager users = app.getSystemService(UserManager.class);
        // No config.xml: only the single stand-alone container is offered
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        resolvable(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), "com.android.managedprovisioning");
        // With no config.xml only the single stand-alone container is offered.
        ContainerAdmin.configureContainerMenu(app);

        Activity activity = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(app, ContainerActivity.class)).setup().get();
        Intent provision = chooseMethod(activity, 2);
        PersistableBundle extras = provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(ContainerAdmin.SINGLE_CONTAINER_NAME, extras.getString("container_name"));
        // The extras carry the first affiliation id set on the admin, so the new profile can be
        // affiliated with this user.
        assertEquals(dpm.getAffiliationIds(admin).iterator().next(),
                extras.getString("net.fenrirel.cip.EXTRA_USER_AFFILIATION_ID"));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_MANAGED_PROFILE));

        shadowOf(activity).receiveResult(provision, Activity.RESULT_OK, null);
        // A successful result sets the restriction again, but the activity stays open until the
        // profile is reported as provisioned.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_ADD_MANAGED_PROFILE));
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_MANAGED_PROFILE_PROVISIONED is what finishes the activity.
        assertTrue(activity.isFinishing());

        ShadowProcess.setUid(10 * 100000 + 10123);
        shadowOf(dpm).setProfileOwner(admin);
        app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContainerAdmin.SINGLE_CONTAINER_NAME, DevicePolicyManagerStandIn.profileName);
        android.os.UserHandle profile = android.os.Process.myUserHandle();
        // The restrictions are applied to the profile user asynchronously, so the first is awaited
        // and the rest are checked directly.
        assertTrue(PolicyTestSupport.waitFor(() -> users.hasUserRestriction("no_sharing_into_profile", profile)));
        assertTrue(users.hasUserRestriction("no_cross_profile_copy_paste", profile));
        assertTrue(users.hasUserRestriction("no_autofill", profile));
    }

    @Test
    public void qrMethodScansTheCodeAndHandsItToTheProfile() throws Exception {
        offerContainers();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(app, ContainerActivity.class)).setup().get();

        // Item 0, the QR method, starts PostProvisioningEntryActivity for a result with the QR
        // request flag and the container name.
        Intent scan = chooseMethod(activity, 0);
        assertEquals(net.fenrirel.android.cip.postprovisioning.PostProvisioningEntryActivity.class.getName(),
                scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("container_qr_code_request", false));
        assertEquals("Sales", scan.getStringExtra("container_name"));
        // The scanner's answer returns the container name and the raw QR string.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("container_name", "Sales").putExtra("container_qr_code_string", "{\"qr\":1}"));

        Intent provision = shadowOf(activity).getNextStartedActivityForResult().intent;
        PersistableBundle extras = provision.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The QR string is passed on unchanged in the provisioning extras.
        assertEquals("{\"qr\":1}", extras.getString("container_qr_code_string"));
        assertEquals("Sales", extras.getString("container_name"));
    }
}
