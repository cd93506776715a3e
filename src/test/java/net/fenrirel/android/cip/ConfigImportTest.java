package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.testing.ConfigPackages;
import net.fenrirel.android.cip.stubs.StandIns;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 (.safemove import), J4 (.p12 import) and J5 (profile switch) from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ConfigImportTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Counts ACTION_VPN_RESTART broadcasts received since setUp; tests expect exactly 0 after a
     * failed or refused change and 1 after a successful one.
     */
    private final AtomicInteger vpnRestarts = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        // Cleared before anything calls getInstance in this test, so ConfigManager, ConfigStore
        // and SafeMoveKeyStore are built from the current application.
        resetSingletons();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written with commit, which is synchronous, so the flag is stored before any activity is
        // built.
        prefs.edit().putBoolean("prominent_in_app_disclosure_screen_shown", true).commit();
        shadowOf(app).grantPermissions(PermissionUtil.ALL_PERMISSIONS);
        // The receiver is registered with LocalBroadcastManager, so only restart intents sent
        // through the local manager are counted, not global broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnRestarts.incrementAndGet();
            }
        }, new IntentFilter("net.fenrirel.cip.ACTION_VPN_RESTART"));
    }

    /** The app's singletons keep the context of the test that made them. */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {ConfigManager.class, ConfigStore.class, SafeMoveKeyStore.class}) {
            // getDeclaredField throws NoSuchFieldException if one of these classes has no field
            // named instance, which fails setUp for every test.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The field is static, so the receiver argument is null; the second null drops the
            // cached object.
            f.set(null, null);
        }
    }

    /** The system document picker, answering ACTION_OPEN_DOCUMENT. */
    private void installDocumentPicker() throws Exception {
        // The filter accepts ACTION_OPEN_DOCUMENT with the openable and default categories and any
        // MIME type, so the package manager can resolve the drawer's request to this picker
        // component.
        IntentFilter documents = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        documents.addCategory(Intent.CATEGORY_OPENABLE);
        documents.addCategory(Intent.CATEGORY_DEFAULT);
        documents.addDataType("*/*");
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, documents);
    }

    /** Picks the drawer item and answers the document picker with a document holding content. */
    private SafeMove pickFromDrawer(int menuItem, String document, byte[] content) throws Exception {
        installDocumentPicker();
        // The document name follows an encoded colon, e.g. "office.safemove" gives
        // .../document/primary%3Aoffice.safemove.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + document);
        // Registered before the activity starts, so any read of the picked URI returns these
        // bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        SafeMove main = Robolectric.buildActivity(SafeMove.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(menuItem));
        // The started request wraps the open-document intent in EXTRA_INTENT, so the action is
        // checked on the inner intent.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the request with RESULT_OK and the picked URI as the result data, as the real
        // picker would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return main;
    }

    /**
     * Runs the main looper until a password prompt other than answered shows (ConfigImporter
     * asks from its own thread).
     */
    static AlertDialog passwordPrompt(AlertDialog answered) throws Exception {
        // Ten-second deadline, with the main looper idled about every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts as a prompt only if it has the password_edit field, which skips the
            // import query dialog. Passing the prompt just answered makes the loop wait for the
            // retry prompt instead of returning the same dialog again.
            if (d != null && d != answered && d.isShowing() && d.findViewById(R.id.password_edit) != null) {
                return d;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no password prompt");
    }

    static void enterPassword(AlertDialog prompt, String password) {
        ((EditText) prompt.findViewById(R.id.password_edit)).setText(password);
        // Sets the text before clicking OK, so the importer reads the password when the button is
        // handled.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void waitFinishing(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The loop stops once finish() has been called or the deadline passes; the assertion then
        // reports a timeout.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("activity still running", activity.isFinishing());
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        // Each call removes the services it reads from the shadow's queue, so a later call only
        // sees services started after it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private boolean hasVpnKey() throws Exception {
        KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, here with no parameter, before containsAlias may be called.
        androidKeyStore.load(null);
        return androidKeyStore.containsAlias("SafeMoveVPN");
    }

    /** Imports a .safemove through ImportExternalConfig as the provisioning paths start it. */
    private ImportExternalConfig importFile(byte[] content, String password) throws Exception {
        File file = new File(app.getCacheDir(), "test.safemove");
        FileUtils.writeByteArrayToFile(file, content);
        // skip_import_queries leaves out the confirmation query, and the password extra may be
        // null, in which case the importer asks for one.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, ImportExternalConfig.class).setData(Uri.fromFile(file))
                .putExtra("skip_import_queries", true).putExtra("bundle_key_safemove_config_password", password);
        ImportExternalConfig activity = Robolectric.buildActivity(ImportExternalConfig.class, intent).setup().get();
        waitFinishing(activity);
        return activity;
    }

    @Test
    public void importsSafemoveFileFromDrawer() throws Exception {
        // The package holds vpn.p12 protected by "secret", so the import needs a password.
        SafeMove main = pickFromDrawer(R.id.file_picker, "office.safemove",
                ConfigPackages.safemove("vpn.p12", ConfigPackages.p12("secret")));
        // The picked content URI reaches ImportExternalConfig as a file: URI, as the scheme
        // assertion below checks.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportExternalConfig.class.getName(), view.getComponent().getClassName());
        assertEquals("file", view.getData().getScheme());

        // This intent has no skip_import_queries, so the importer first shows a query that must be
        // accepted before the password prompt appears.
        ActivityController<ImportExternalConfig> importer = Robolectric.buildActivity(ImportExternalConfig.class, view).setup();
        AlertDialog query = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        query.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog prompt = passwordPrompt(null);
        enterPassword(prompt, "wrong");
        // A wrong password brings a new prompt whose title is the zipWrongPassword string.
        AlertDialog again = passwordPrompt(prompt);
        assertEquals(app.getString(R.string.zipWrongPassword), shadowOf(again).getTitle().toString());
        enterPassword(again, "secret");
        waitFinishing(importer.get());

        assertEquals(Activity.RESULT_OK, shadowOf(importer.get()).getResultCode());
        assertEquals(app.getString(R.string.config_import_successful), ShadowToast.getTextOfLatestToast());
        // The package's travel configuration and its policy file are extracted into the files
        // directory.
        assertTrue(new File(app.getFilesDir(), "config-travel.xml").exists());
        assertTrue(new File(app.getFilesDir(), "conf/policy-travel.xml").exists());
        // The imported profile becomes "office" and profile changes are allowed, as the package's
        // manifest sets them.
        assertEquals("office", prefs.getString("current_config_profile", ""));
        assertTrue(prefs.getBoolean("allow_config_profile_change", false));
        assertEquals("https://127.0.0.1:1/office", ConfigStore.getInstance(app).getString("ems_url"));
        assertTrue(startedActions().contains("net.fenrirel.cip.ACTION_RELOAD_CONFIG"));
        assertTrue(hasVpnKey());
    }

    @Test
    public void reimportKeepsCurrentProfileAndRemovesStaleFiles() throws Exception {
        // First import of the default package without a password.
        assertEquals(Activity.RESULT_OK, shadowOf(importFile(ConfigPackages.safemove(), null)).getResultCode());
        // Selecting travel before re-importing checks that a selected profile still present in the
        // new manifest stays selected.
        prefs.edit().putString("current_config_profile", "travel").commit();

        // The new manifest forbids profile changes and has two profiles, home and travel, each
        // with a single drd.ems element.
        String manifest = "{\"allow_profile_change\":false,\"profiles\":["
                + "{\"name\":\"home\",\"elements\":[{\"type\":\"drd.ems\",\"file\":\"config-home.xml\"}]},"
                + "{\"name\":\"travel\",\"elements\":[{\"type\":\"drd.ems\",\"file\":\"config-travel.xml\"}]}]}";
        assertEquals(Activity.RESULT_OK, shadowOf(importFile(ConfigPackages.zip("manifest.json", manifest,
                "config-home.xml", "<config><ems_url>home</ems_url></config>",
                "config-travel.xml", "<config><ems_url>travel2</ems_url></config>"), null)).getResultCode());
        assertEquals("travel", prefs.getString("current_config_profile", ""));
        assertFalse(prefs.getBoolean("allow_config_profile_change", true));
        assertEquals("travel2", ConfigStore.getInstance(app).getString("ems_url"));
        // config.xml and conf/policy-travel.xml are not named by the new manifest, so the import
        // removes them.
        assertFalse(new File(app.getFilesDir(), "config.xml").exists());
        assertFalse(new File(app.getFilesDir(), "conf/policy-travel.xml").exists());

        // Without a manifest, config.xml is the configuration and the profiles are gone.
        assertEquals(Activity.RESULT_OK, shadowOf(importFile(ConfigPackages.zip(
                "config.xml", "<config><ems_url>plain</ems_url></config>"), null)).getResultCode());
        // A package with only config.xml clears both the selected profile and the stored manifest
        // path.
        assertNull(prefs.getString("current_config_profile", null));
        assertNull(prefs.getString("config_manifest_path", null));
        assertEquals("plain", ConfigStore.getInstance(app).getString("ems_url"));
    }

    @Test
    public void rejectsPackageWithoutConfiguration() throws Exception {
        // Two failing inputs: a zip holding only zone.xml, and bytes that are not a zip at all;
        // each must cancel with the import error toast.
        for (byte[] content : new byte[][] {ConfigPackages.zip("zone.xml", "<zone/>"), "not a zip".getBytes()}) {
            ImportExternalConfig activity = importFile(content, null);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals(app.getString(R.string.error_configuration_import), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(new File(app.getFilesDir(), "zone.xml").exists());
        // A rejected package starts no service.
        assertTrue(startedActions().isEmpty());
    }

    @Test
    public void cancelledPasswordPromptImportsNothing() throws Exception {
        File file = new File(app.getCacheDir(), "keys.safemove");
        FileUtils.writeByteArrayToFile(file, ConfigPackages.safemove("vpn.p12", ConfigPackages.p12("secret")));
        // No password extra is passed, so the importer has to prompt for one.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, ImportExternalConfig.class).setData(Uri.fromFile(file))
                .putExtra("skip_import_queries", true);
        ImportExternalConfig activity = Robolectric.buildActivity(ImportExternalConfig.class, intent).setup().get();
        AlertDialog prompt = passwordPrompt(null);
        // The negative button cancels the prompt, which must end the import with RESULT_CANCELED.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFinishing(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(app.getFilesDir(), "config.xml").exists());
        assertFalse(hasVpnKey());
    }

    @Test
    public void importsVpnCertificateFromDrawer() throws Exception {
        // An existing conf/policy.xml is what lets the certificate item open the picker, as the
        // next test shows.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "conf/policy.xml"), "<policy/>", "UTF-8");
        SafeMove main = pickFromDrawer(R.id.menu_certificate, "vpn.p12", ConfigPackages.p12("secret"));
        AlertDialog prompt = passwordPrompt(null);
        enterPassword(prompt, "secret");
        // Idling runs the work posted to the main looper after the import, which shows the result
        // dialog checked below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(hasVpnKey());
        assertEquals(1, vpnRestarts.get());
        assertEquals(app.getString(R.string.p12_file_imported_successfully),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void certificateImportNeedsConfigurationAndRightPassword() throws Exception {
        installDocumentPicker();
        SafeMove main = Robolectric.buildActivity(SafeMove.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_certificate));
        // Without conf/policy.xml the drawer starts no picker and only shows a dialog explaining
        // that a configuration is needed first.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.safemove_must_be_configured_before_importing_p12),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        FileUtils.writeStringToFile(new File(app.getFilesDir(), "conf/policy.xml"), "<policy/>", "UTF-8");
        pickFromDrawer(R.id.menu_certificate, "vpn.p12", ConfigPackages.p12("secret"));
        AlertDialog prompt = passwordPrompt(null);
        enterPassword(prompt, "wrong");
        // The device's PKCS12 store says "wrong password", so the prompt comes again.
        AlertDialog again = passwordPrompt(prompt);
        assertEquals(app.getString(R.string.zipWrongPassword), shadowOf(again).getTitle().toString());
        assertFalse(hasVpnKey());
        // A failed certificate import sends no VPN restart.
        assertEquals(0, vpnRestarts.get());
        enterPassword(again, "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasVpnKey());
    }

    /** The file chooser (the drawer uses it below API 30) hands a directory chosen with its button to the directory listeners. */
    @Test
    public void fileChooserReportsTheSelectedDirectory() throws Exception {
        SafeMove main = Robolectric.buildActivity(SafeMove.class).setup().get();
        final List<File> chosen = new ArrayList<>();
        // The chooser starts in the files directory and offers directories only.
        FileChooserDialog chooser = new FileChooserDialog(main, app.getFilesDir());
        chooser.setSelectDirectoriesOnly(true);
        chooser.addDirectoryListener(new FileChooserDialog.OnDirectorySelectedListener() {
            @Override
            public void onDirectorySelected(File directory) {
                chosen.add(directory);
            }

            @Override
            public void onCancel() {
            }
        });
        chooser.showDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener gets the start directory exactly once.
        assertEquals(Collections.singletonList(app.getFilesDir()), chosen);
    }

    /**
     * Lays out installed profiles: the manifest, config.xml for office, the travel configuration
     * and policy, with office selected. allow_config_profile_change is left unset.
     */
    private void installProfiles() throws Exception {
        File files = app.getFilesDir();
        FileUtils.writeStringToFile(new File(files, "manifest.json"), ConfigPackages.MANIFEST, "UTF-8");
        FileUtils.writeStringToFile(new File(files, "config.xml"), "<config><ems_url>office</ems_url></config>", "UTF-8");
        FileUtils.writeStringToFile(new File(files, "config-travel.xml"), "<config><ems_url>travel</ems_url></config>", "UTF-8");
        FileUtils.writeStringToFile(new File(files, "conf/policy-travel.xml"), "<policy/>", "UTF-8");
        prefs.edit().putString("config_manifest_path", new File(files, "manifest.json").getPath())
                .putString("current_config_profile", "office").commit();
    }

    @Test
    public void switchesProfileFromDrawer() throws Exception {
        installProfiles();
        // Only the profile switched to has a whitelist, so the switch reloads it.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "manifest.json"), ConfigPackages.MANIFEST.replace("{\"type\":\"drd.pol\"",
                "{\"type\":\"drd.appwl\",\"file\":\"whitelist-travel.xml\"},{\"type\":\"drd.pol\""), "UTF-8");
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "whitelist-travel.xml"), "<whitelist/>", "UTF-8");
        prefs.edit().putBoolean("allow_config_profile_change", true).commit();
        SafeMove main = Robolectric.buildActivity(SafeMove.class).setup().get();
        // Drains the services started while the activity was set up, so the later check sees only
        // those from the switch.
        startedActions();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_switch_profile));
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Only one item, travel, is offered; the selected profile office is not listed.
        assertEquals(1, dialog.getItems().length);
        assertEquals("travel", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        // Idling lets the switch work posted to the main looper run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("travel", prefs.getString("current_config_profile", ""));
        assertEquals("travel", ConfigStore.getInstance(app).getString("ems_url"));
        List<String> actions = startedActions();
        assertTrue(actions.contains("net.fenrirel.cip.ACTION_RELOAD_CONFIG"));
        assertTrue(actions.contains("net.fenrirel.cip.ACTION_RELOAD_WHITELIST"));
        // A switch restarts the VPN exactly once.
        assertEquals(1, vpnRestarts.get());
        assertEquals(app.getString(R.string.config_profile_switched), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileSwitchNeedsPermissionFromManifest() throws Exception {
        installProfiles();
        SafeMove main = Robolectric.buildActivity(SafeMove.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_switch_profile));
        // Item 0 is travel, but allow_config_profile_change was never set, so the switch is
        // refused.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("office", prefs.getString("current_config_profile", ""));
        // A refused switch keeps office selected and sends no VPN restart.
        assertEquals(0, vpnRestarts.get());
        assertEquals(app.getString(R.string.config_profile_switch_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    /** A damaged manifest leaves the installed configuration files in place when unused files are cleaned up. */
    @Test
    public void unreadableManifestDeletesNoConfiguration() throws Exception {
        installProfiles();
        File manifest = new File(app.getFilesDir(), "manifest.json");
        // Keeps the first half of the manifest text (integer division of its length), which cuts
        // the JSON off part way.
        FileUtils.writeStringToFile(manifest, ConfigPackages.MANIFEST.substring(0, ConfigPackages.MANIFEST.length() / 2), "UTF-8");

        // Clean-up must keep both configuration files when the manifest cannot be read.
        ConfigManager.getInstance(app).deleteUnusedConfigs();
        assertTrue(new File(app.getFilesDir(), "config.xml").exists());
        assertTrue(new File(app.getFilesDir(), "config-travel.xml").exists());
    }
}
