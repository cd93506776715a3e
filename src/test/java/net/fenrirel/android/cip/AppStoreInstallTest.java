/*
 * Tests the "installapps" push command and the handover of results from another installer, end to
 * end under Robolectric. setUp starts a local HTTPS repository that serves bytes from the files
 * map and records each requested name. It also writes a config and watches the "install"
 * preference, so each version of the report lands in reports. Each test publishes packages with
 * publish and writeIndex, sends the command through installapps, and drives the app's threads with
 * idle and waitFor. It then finds committed PackageInstaller sessions with committed or
 * awaitCommitted and answers them through answer, whose resulting intent the test passes to
 * ApplicationInstallationActivity.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.testing.LogsAppsPush;
import net.fenrirel.android.cip.testing.TestPki;
import net.fenrirel.android.safemoveapplicationlibrary.ApplicationInstallationActivity;
import net.fenrirel.android.safemoveapplicationlibrary.SafeMoveApplicationLibrary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * J26: the push command "installapps" installs packages from an HTTPS app repository (index.xml,
 * multiapks.json, APK and XAPK files) through AppStoreAdmin and SafeMoveApplicationLibrary: silently
 * in PackageInstaller sessions as device owner, otherwise after the user starts it from notification
 * 1005 (ApplicationInstallationActivity). Each result goes into the "install" report. The test plays
 * the platform's part: it answers each committed session through the session's status IntentSender.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStoreInstallTest {
    /**
     * Extra that answer fills next to EXTRA_STATUS: 1 with a final success, 0 while the user's
     * confirmation is pending.
     */
    private static final String LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    private Application app;
    private HttpsServer repo;
    /**
     * Repository content keyed by the path below /repo/. A name missing here is answered 404,
     * which is how publish with empty content makes a package that the index lists but the server
     * lacks.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every path the server was asked for, in request order. The handler appends on the server's
     * thread, so each access holds this list's lock.
     */
    private final List<String> requested = new ArrayList<>();
    /**
     * APK name as listed in the index mapped to its package, so answer can fill EXTRA_PACKAGE_NAME
     * from the APK_FILENAME extra of the app's status intent.
     */
    private final Map<String, String> packageOfApk = new HashMap<>();
    /**
     * Session ids already given a final status. committed leaves them out, so a finished session
     * is neither counted again nor answered twice.
     */
    private final Set<Integer> finished = new HashSet<>();
    /**
     * Each non-empty install report in the order it was written. The last entry is the report as
     * it stood before it was sent and cleared.
     */
    private final List<JSONObject> reports = new ArrayList<>();
    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners, and
     * an unreferenced lambda could be collected mid-test.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener reportWatch;
    private LogsAppsPush push;
    private ServiceController<UpdaterService> service;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The field is private and static, so it is reached by reflection; setting it to null
        // makes the library build a new instance for this test's application.
        Field library = SafeMoveApplicationLibrary.class.getDeclaredField("instance");
        library.setAccessible(true);
        library.set(null, null); // the singleton keeps the files directory of the test that made it
        TestPki pki = new TestPki("App repository CA");
        // The app then accepts the certificate the repository presents, so the HTTPS download path
        // runs as it would against a real server.
        pki.trustByDefault();
        repo = pki.httpsServer(false);
        repo.createContext("/repo/", ex -> {
            // Strips the context prefix, so a request for /repo/notes.apk looks up "notes.apk" and
            // /repo/index.xml looks up "index.xml".
            String name = ex.getRequestURI().getPath().substring("/repo/".length());
            synchronized (requested) {
                requested.add(name);
            }
            byte[] body = files.get(name);
            // A length of -1 sends no body with the 404; on a 200 the exact body length is
            // announced before it is written.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        repo.start();
        push = new LogsAppsPush(app);
        // The config is written and reloaded before the service is created, so the service starts
        // with eng_mode_enabled at 0.
        Files.write(new File(app.getFilesDir(), "config.xml").toPath(), "<config><eng_mode_enabled>0</eng_mode_enabled></config>".getBytes());
        ConfigStore.reload(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The install report as it stands each time a result is put into it
        reportWatch = (p, key) -> {
            // Other keys, and the empty value left after the report is sent, are skipped, so
            // reports gets only complete reports.
            String report = "install".equals(key) ? p.getString(key, "") : "";
            if (!report.isEmpty()) {
                try {
                    reports.add(new JSONObject(report));
                } catch (Exception e) {
                    // Rethrown as an AssertionError, because a report that is not valid JSON fails
                    // the test on the thread that committed it.
                    throw new AssertionError(e);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(reportWatch);
        // One PackageInstaller for all threads, like the platform's single service (the package
        // manager makes it lazily, and two install threads could each make one)
        app.getPackageManager().getPackageInstaller();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        // Created once per test; each test starts its own commands on this instance, and tearDown
        // destroys it.
        service = Robolectric.buildService(UpdaterService.class).create();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the repository stops, so its threads are not cut off
        // while they are still talking to the server.
        service.destroy();
        repo.stop(0);
    }

    private String repoUrl() {
        // Loopback address with the port the server was given when it bound, plus the context path
        // the handler serves.
        return "https://127.0.0.1:" + repo.getAddress().getPort() + "/repo";
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex with two digits per byte, so every hash is 64 characters; the "apps" array
        // names packages by this value.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Puts a package into the repository and index.xml; returns its hash. */
    private String publish(List<String> index, String pkg, String file, byte[] content) throws Exception {
        String hash = sha256(content);
        // The hash is taken even of empty content, so an index entry exists, but no file is
        // served; "gone.apk" is published this way and its download fails.
        if (content.length > 0) {
            files.put(file, content);
        }
        // An XAPK is listed under its package name with ".apk"; for example, com.example.game in
        // "game.xapk" becomes "com.example.game.apk", the base APK's name inside the archive.
        String apkName = file.endsWith(".xapk") ? pkg + ".apk" : file;
        packageOfApk.put(apkName, pkg);
        // Each entry uses the package name as both application and package id, with the fixed sig
        // "00" and versioncode 1.
        index.add("<application><id>" + pkg + "</id><package><id>" + pkg + "</id><apkname>" + apkName
                + "</apkname><hash>" + hash + "</hash><sig>00</sig><versioncode>1</versioncode></package></application>");
        return hash;
    }

    private void writeIndex(List<String> index, String multiApks) {
        // Entries are joined inside one fdroid root. multiapks.json names the packages whose file
        // is an XAPK archive rather than a plain APK.
        files.put("index.xml", ("<?xml version=\"1.0\"?><fdroid>" + String.join("", index) + "</fdroid>").getBytes(StandardCharsets.UTF_8));
        files.put("multiapks.json", multiApks.getBytes(StandardCharsets.UTF_8));
    }

    private void installapps(String transactionId, String... hashes) throws Exception {
        // The hashes go unchanged into the "apps" array, and the repository URL goes into
        // "address".
        JSONObject data = new JSONObject().put("address", repoUrl()).put("apps", new JSONArray(hashes));
        service.withIntent(push.command(app, "installapps", transactionId, data)).startCommand(0, 1);
    }

    /** Runs what is queued on the app's background threads whose names start with name. */
    private static void idle(String name) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // Only live threads are idled; a finished thread's looper cannot run anything, and
            // loopers of other threads are left alone.
            if (l.getThread().getName().startsWith(name) && l.getThread().isAlive()) {
                shadowOf(l).idle();
            }
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 2000 times with a 10 ms sleep, about 20 s in all, running the main looper
        // each round so the app's callbacks to the main thread can finish.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // what the app's threads hand to the main thread
            Thread.sleep(10);
        }
        // The condition is checked once more, so the assertion reports the state as it is at the
        // end of the wait.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Install sessions committed with a status receiver and not answered yet, by session id. */
    private Map<Integer, IntentSender> committed() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The shadow stores the receiver passed to commit in this private field, and a null value
        // marks a session that has not been committed yet.
        Field receiver = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("statusReceiver");
        receiver.setAccessible(true);
        Map<Integer, IntentSender> out = new HashMap<>();
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            // Opening the session by id gives the object whose shadow holds the receiver.
            Object shadow = Shadow.extract(installer.openSession(info.getSessionId()));
            IntentSender sender = (IntentSender) receiver.get(shadow);
            if (sender != null && !finished.contains(info.getSessionId())) {
                out.put(info.getSessionId(), sender);
            }
        }
        return out;
    }

    private Map<Integer, IntentSender> awaitCommitted(int count) throws Exception {
        waitFor(count + " install sessions committed", () -> {
            try {
                // Exact equality, so a test that expects one session fails if a second one is
                // committed.
                return committed().size() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Read again after the wait, so the map returned is the one that satisfied the condition.
        return committed();
    }

    /**
     * The platform's answer to a session: its status, sent through the session's status receiver.
     * Returns the intent that then starts ApplicationInstallationActivity.
     */
    private Intent answer(int sessionId, IntentSender sender, int status, int legacyStatus, Intent userAction) throws Exception {
        // Empties Robolectric's queue of started activities, so the getNextStartedActivity call
        // after sendIntent returns the activity this answer started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what Robolectric started when the session was committed
        }
        // The saved intent is the one the app put behind the receiver. Its APK_FILENAME, for
        // example "notes.apk", gives the package through packageOfApk.
        Intent target = shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageOfApk.get(target.getStringExtra("APK_FILENAME")))
                .putExtra(LEGACY_STATUS, legacyStatus);
        // A pending user action carries the intent the app is to start and leaves the session open
        // for its final status. Any other status is final, so the session joins finished.
        if (userAction != null) {
            fillIn.putExtra(Intent.EXTRA_INTENT, userAction);
        } else {
            finished.add(sessionId);
        }
        // Sending merges fillIn into the saved intent and starts the activity. Robolectric only
        // records that start, so callers build the activity from the returned intent.
        sender.sendIntent(app, 0, fillIn, null, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplicationInstallationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PACKAGE_INSTALLED_ACTION", started.getAction());
        return started;
    }

    private JSONObject lastReport() {
        // Fails with a message instead of an index error when no report was written.
        assertFalse("no install report", reports.isEmpty());
        return reports.get(reports.size() - 1);
    }

    private static List<String> sorted(String... results) {
        List<String> out = new ArrayList<>(List.of(results));
        out.sort(null);
        return out;
    }

    private static List<String> results(JSONObject report) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray errors = report.getJSONArray("errors");
        for (int i = 0; i < errors.length(); i++) {
            // Turns each entry into "extras=error", for example "<hash>=1", and sorts the list so
            // it can be compared with sorted regardless of report order.
            out.add(errors.getJSONObject(i).getString("extras") + "=" + errors.getJSONObject(i).getInt("error"));
        }
        out.sort(null);
        return out;
    }

    private File workDir() {
        // Working directory of the application library; after a finished run it is expected to be
        // empty.
        return new File(app.getFilesDir(), "ApplicationLibrary");
    }

    @Test
    public void deviceOwnerInstallsEachPackageSilentlyAndReportsEach() throws Exception {
        // As device owner the app installs without asking the user.
        shadowOf(dpm).setDeviceOwner(admin);
        List<String> index = new ArrayList<>();
        String notes = publish(index, "com.example.notes", "notes.apk", "notes APK".getBytes());
        String mail = publish(index, "com.example.mail", "mail.apk", "mail APK".getBytes());
        String gone = publish(index, "com.example.gone", "gone.apk", new byte[0]); // missing from the repository
        // In the index but not requested, so its file must never be downloaded.
        String other = publish(index, "com.example.other", "other.apk", "not asked for".getBytes());
        writeIndex(index, "{\"multiapks\":[]}");

        installapps("tx-7", notes, mail, gone);

        // Order matters: the service thread hands the request to the install thread, which
        // downloads and commits. Only two sessions appear, because the "gone" download fails.
        idle("UpdaterService");
        idle("InstallApplicationsThread");
        Map<Integer, IntentSender> sessions = awaitCommitted(2);
        idle("ApplicationInstallerThread");
        List<Intent> statuses = new ArrayList<>();
        for (Map.Entry<Integer, IntentSender> s : sessions.entrySet()) {
            // Each session gets a final success with legacy status 1.
            statuses.add(answer(s.getKey(), s.getValue(), PackageInstaller.STATUS_SUCCESS, 1, null));
        }
        for (Intent status : statuses) {
            // Each status reaches its own activity instance, as the platform would deliver it.
            Robolectric.buildActivity(ApplicationInstallationActivity.class, status).create();
        }

        JSONObject report = lastReport();
        assertEquals("tx-7", report.getString("transactionid"));
        // One failed package makes the whole report unsuccessful.
        assertFalse(report.getBoolean("success"));
        // 1 marks an installed package, and -3 marks the package whose download got a 404.
        assertEquals(sorted(gone + "=-3", mail + "=1", notes + "=1"), results(report));
        assertEquals("report sent", "", PreferenceManager.getDefaultSharedPreferences(app).getString("install", ""));
        synchronized (requested) {
            assertFalse(requested.contains("other.apk"));
        }
        // Every downloaded file has been deleted from the working directory.
        assertEquals(0, workDir().list().length);
    }

    @Test
    public void withoutDeviceOwnerTheUserStartsTheInstallsFromTheNotification() throws Exception {
        // An active admin that is not device owner cannot install silently, so the app posts
        // notification 1005 instead.
        shadowOf(dpm).setActiveAdmin(admin);
        List<String> index = new ArrayList<>();
        String notes = publish(index, "com.example.notes", "notes.apk", "notes APK".getBytes());
        String mail = publish(index, "com.example.mail", "mail.apk", "mail APK".getBytes());
        writeIndex(index, "{\"multiapks\":[]}");

        installapps("tx-8", notes, mail);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("notification 1005", () -> shadowOf(nm).getNotification(1005) != null);
        Notification n = shadowOf(nm).getNotification(1005);
        assertEquals(app.getString(R.string.installation_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        // The second action of the notification is the button that starts the installation.
        assertEquals(app.getString(R.string.start_installing_applications), n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        Intent start = shadowOf(app).getNextStartedActivity();
        ActivityController<ApplicationInstallationActivity> screen =
                Robolectric.buildActivity(ApplicationInstallationActivity.class, start).create();
        // Creating the screen removes the notification.
        assertEquals(null, shadowOf(nm).getNotification(1005));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen starts installing after 2 s

        // One session at a time, in index order: the next package is committed only after the
        // previous one gets its final status.
        for (String apk : new String[] {"notes.apk", "mail.apk"}) {
            Map.Entry<Integer, IntentSender> s = awaitCommitted(1).entrySet().iterator().next();
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // The pending answer makes the screen show the APK name and start the confirmation
            // intent the answer carried.
            screen.newIntent(answer(s.getKey(), s.getValue(), PackageInstaller.STATUS_PENDING_USER_ACTION, 0, confirm));
            assertEquals(app.getString(R.string.installation_text) + " " + apk,
                    ((TextView) screen.get().findViewById(R.id.installationText)).getText().toString());
            assertEquals("the system's install dialog", confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
            // The final success closes this session, which lets the screen move on to the next
            // package.
            screen.newIntent(answer(s.getKey(), s.getValue(), PackageInstaller.STATUS_SUCCESS, 1, null));
        }

        // After the last package the screen finishes itself.
        assertTrue(screen.get().isFinishing());
        JSONObject report = lastReport();
        assertEquals("tx-8", report.getString("transactionid"));
        assertEquals(sorted(mail + "=1", notes + "=1"), results(report));
    }

    @Test
    public void xapkIsUnpackedInstalledAsSplitsAndItsObbPlaced() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        byte[] obb = "expansion file".getBytes();
        ByteArrayOutputStream xapk = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(xapk)) {
            // Archive with a manifest, a base APK named after the package, one split, and an OBB
            // under its Android/obb path; null marks the entry that gets the OBB bytes.
            for (String[] e : new String[][] {{"manifest.json", "{}"}, {"com.example.game.apk", "base"},
                    {"config.arm64_v8a.apk", "split"}, {"Android/obb/com.example.game/main.3.com.example.game.obb", null}}) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1] == null ? obb : e[1].getBytes());
            }
        }
        List<String> index = new ArrayList<>();
        String game = publish(index, "com.example.game", "game.xapk", xapk.toByteArray());
        writeIndex(index, "{\"multiapks\":[{\"packagename\":\"com.example.game\",\"filename\":\"game.xapk\"}]}");

        installapps("tx-9", game);

        // The base APK and the split go into a single session.
        Map.Entry<Integer, IntentSender> s = awaitCommitted(1).entrySet().iterator().next();
        idle("ApplicationInstallerThread");
        Robolectric.buildActivity(ApplicationInstallationActivity.class,
                answer(s.getKey(), s.getValue(), PackageInstaller.STATUS_SUCCESS, 1, null)).create();

        // The OBB is copied to the same relative path under external storage.
        File placed = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game/main.3.com.example.game.obb");
        assertArrayEquals(obb, Files.readAllBytes(placed.toPath()));
        assertEquals(List.of(game + "=1"), results(lastReport()));
    }

    @Test
    public void refusedWhileNotAdminThenInstallsOnceAdmin() throws Exception {
        List<String> index = new ArrayList<>();
        String notes = publish(index, "com.example.notes", "notes.apk", "notes APK".getBytes());
        writeIndex(index, "{\"multiapks\":[]}");

        // Without admin rights the command is refused before the repository is contacted, so
        // nothing is requested.
        installapps("tx-1", notes);
        idle("UpdaterService");
        synchronized (requested) {
            assertTrue(requested.isEmpty());
        }

        // The same request succeeds once the app is device owner.
        shadowOf(dpm).setDeviceOwner(admin);
        installapps("tx-2", notes);

        awaitCommitted(1);
        synchronized (requested) {
            assertTrue(requested.contains("notes.apk"));
        }
    }

    /** A request for packages the repository does not have ends, and the next request installs. */
    @Test
    public void requestForUnknownPackagesDoesNotBlockTheNextInstall() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        List<String> index = new ArrayList<>();
        String notes = publish(index, "com.example.notes", "notes.apk", "notes APK".getBytes());
        writeIndex(index, "{\"multiapks\":[]}");

        // A hash that matches no index entry.
        installapps("tx-5", sha256("not in the repository".getBytes()));
        idle("UpdaterService");
        // Waits until the install thread has ended, which shows that the unmatched request ran to
        // its end.
        waitFor("repository read", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("InstallApplicationsThread")));

        installapps("tx-6", notes);

        // The next request still commits a session and downloads its APK.
        awaitCommitted(1);
        synchronized (requested) {
            assertTrue(requested.contains("notes.apk"));
        }
    }

    @Test
    public void resultsAnotherInstallerHandsOverAreReported() throws Exception {
        // Results arrive as "package:code" strings, and the report lists each of them by package
        // name.
        Intent results = new Intent(app, SafeMoveAppInstallHandler.class).putExtra("transId", "tx-4")
                .putStringArrayListExtra("installResults", new ArrayList<>(List.of("com.example.notes:1", "com.example.mail:-22")));

        // what the IntentService runs for its start intent, here on the test's thread
        Robolectric.buildService(SafeMoveAppInstallHandler.class, results).create().get().onHandleIntent(results);

        JSONObject report = lastReport();
        // The transaction id from the handed-over intent becomes the report's id, and the -22
        // entry makes the report unsuccessful.
        assertEquals("tx-4", report.getString("transactionid"));
        assertFalse(report.getBoolean("success"));
        assertEquals(sorted("com.example.mail=-22", "com.example.notes=1"), results(report));
        assertEquals("report sent", "", PreferenceManager.getDefaultSharedPreferences(app).getString("install", ""));
    }
}
