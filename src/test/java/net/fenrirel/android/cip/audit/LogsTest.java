/*
 * Exercises the log pipeline of UpdaterService against a local HttpServer that parses each
 * multipart POST into an Upload and queues it. Each test writes config.xml with a log_url for that
 * server and creates the service. It then triggers the service with an action intent, a push
 * command or a DeviceAdmin broadcast. Covered are periodic logcat dumps, pushed sendlogs, the
 * offline queue in the "logs" preferences, logs returned by other apps, security logs and shared
 * bug reports. Uploads finish on other threads, so the tests poll with time limits, and tearDown
 * waits for "SendLogs" threads before stopping the server.
 */
package net.fenrirel.android.cip.audit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.DevicePolicyManagerStandIn;
import net.fenrirel.android.cip.testing.LogsAppsPush;
import net.fenrirel.android.cip.testing.PolicyTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEventLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J25: log collection (LogCollector with the stand-in logcat of stubs/logcat), periodic and pushed
 * uploads to config log_url (LogUploader), the offline queue, logs from other apps, security logs
 * and bug reports. The log server is an HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogsTest.SecurityLogDpm.class)
public class LogsTest {
    /**
     * The server splits each body on this boundary and checks the closing delimiter with it, so an
     * upload with another boundary yields no key or file.
     */
    private static final String BOUNDARY = "----------------------------035b7d949156";
    /**
     * Stored as the push device id in setUp; every expected upload key begins with loguploads/
     * followed by this id.
     */
    private static final String DEVICE_ID = "dev-0123456789";

    /** One multipart upload as the log server received it. */
    static final class Upload {
        String userAgent;
        String key;
        byte[] file;
        /**
         * True only when the body ends with the closing delimiter and CRLF, meaning the multipart
         * body was finished.
         */
        boolean closed;
    }

    private Application app;
    private HttpServer server;
    /**
     * Filled by the server thread after each response; the test takes from it with a 20 s limit.
     */
    private final LinkedBlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();
    /**
     * Response bodies handed out in order, one per request; when empty the server answers "ok".
     * Guarded by its own monitor because the server thread reads it.
     */
    private final ArrayDeque<String> answers = new ArrayDeque<>();
    private ServiceController<UpdaterService> service;
    /**
     * Counts deliveries so every start gets a new id, beginning at 1.
     */
    private int startId;

    /** The device's security log, as DevicePolicyManager.retrieveSecurityLogs hands it over. */
    @Implements(DevicePolicyManager.class)
    public static class SecurityLogDpm extends DevicePolicyManagerStandIn {
        /**
         * Returned as is for any admin; null models a call that yields no batch.
         */
        static List<SecurityLog.SecurityEvent> events;

        @Implementation
        protected List<SecurityLog.SecurityEvent> retrieveSecurityLogs(ComponentName admin) {
            return events;
        }
    }

    /** Another app's file, served the way apps share files with a content: Uri. */
    public static class SharedFiles extends ContentProvider {
        /**
         * The single file every openFile call serves, whatever the Uri; set by sharedFile.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor of that file, through which the reader gets the shared bytes.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "application/gzip"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reflection reaches the private static field; setting it to null makes the next use build
        // a new writer.
        Field writer = SecurityLogWriter.class.getDeclaredField("instance");
        writer.setAccessible(true);
        writer.set(null, null); // the singleton keeps the files directory of the test that made it
        // Registers 1 << 20 = 1,048,576 blocks total, free and available for "/", so StatFs
        // queries of the root see ample room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Port 0 takes a free port on the loopback address; config reads it back into log_url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", ex -> {
            // ISO-8859-1 maps each byte to one char and back, so the binary gzip payload survives
            // the string handling unchanged.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Upload u = new Upload();
            u.userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            u.closed = body.endsWith("\r\n--" + BOUNDARY + "--\r\n");
            // Splits on every delimiter, the closing "--" form included; the empty text before the
            // first delimiter has no blank line and is skipped below.
            for (String part : body.split("--" + BOUNDARY + "(--)?\r\n")) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) {
                    continue;
                }
                // Headers end at the first blank line, so +4 skips the CRLFCRLF; the last 2 chars
                // are the CRLF that precedes the next delimiter.
                String content = part.substring(head + 4, part.length() - 2);
                if (part.startsWith("Content-Disposition: form-data; name=\"key\"")) {
                    u.key = content;
                } else if (part.startsWith("Content-Disposition: form-data; name=\"file\"")) {
                    u.file = content.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            String answer;
            synchronized (answers) {
                // One queued answer per request, else "ok"; the bug report test queues an error
                // answer to make the first upload fail.
                answer = answers.isEmpty() ? "ok" : answers.poll();
            }
            byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
            // A positive length sends a fixed-length body of exactly these bytes.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            // Queued only after the exchange is closed, so once the test holds an Upload the
            // server has already answered it.
            uploads.add(u);
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PushFramework_device_id", DEVICE_ID).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy(); // stops the collecting logcat
        }
        // Waits up to 10 s for each running upload thread so none is still sending when the server
        // stops.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SendLogs")) {
                t.join(10000);
            }
        }
        server.stop(0);
    }

    private void config(String elements) throws Exception {
        // Replaces config.xml with a log_url for this server's port plus the test's elements and
        // reloads ConfigStore; the service is created but not started, so start or startRequested
        // must follow.
        Files.write(new File(app.getFilesDir(), "config.xml").toPath(), ("<config><log_url>http://127.0.0.1:"
                + server.getAddress().getPort() + "/upload</log_url>" + elements + "</config>").getBytes(StandardCharsets.UTF_8));
        ConfigStore.reload(app);
        service = Robolectric.buildService(UpdaterService.class).create();
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers the next start of UpdaterService with this action that the app requested. */
    private void startRequested(String action) {
        // Idles first so pending broadcasts run and can request the start; every recorded start
        // before the match is dropped from the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(i.getAction())) {
                start(i);
                return;
            }
        }
        throw new AssertionError("UpdaterService not started with " + action);
    }

    private Upload upload() throws InterruptedException {
        // Waits up to 20 s; a null result fails with "no upload".
        Upload u = uploads.poll(20, TimeUnit.SECONDS);
        assertNotNull("no upload", u);
        assertEquals("Corvane-Android", u.userAgent);
        assertTrue("multipart body not closed", u.closed);
        return u;
    }

    private static String gunzip(byte[] gz) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String today() {
        // Formatted in the JVM's default time zone as yyyyMMdd, the date part of the expected file
        // names.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 checks 10 ms apart, about 20 s, then one last check decides the assertion.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private File sharedFile(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        SharedFiles.file = f;
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.share");
        return f;
    }

    @Test
    public void periodicUploadPostsLogcatDumpToLogUrl() throws Exception {
        config("<log_upload_interval_s>3600</log_upload_interval_s>");

        start(new Intent(app, UpdaterService.class).setAction("ACTION_LOG_UPLOAD"));

        Upload u = upload();
        // The key must be loguploads/<device id>/Audit_Log.<today>_<n>.gz for any number n.
        assertTrue(u.key, u.key.matches("loguploads/" + DEVICE_ID + "/Audit_Log\\." + today() + "_\\d+\\.gz"));
        String log = gunzip(u.file);
        assertTrue(log, log.contains(" I/AudLog: ") && log.contains("\"config_settings\""));
        // the stand-in logcat's single line, wrapped as an audit entry
        assertTrue(log, log.contains("\"params\":[\"logcat\",\"") && log.contains("stand-in logcat"));
        // the next dump resumes one millisecond after the last line sent
        String since = PreferenceManager.getDefaultSharedPreferences(app).getString("logcat_timestamp", "");
        // The stored resume point has the form yyyy-MM-dd HH:mm:ss.SSS.
        assertTrue(since, since.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void pushSendlogsUploadsCollectedLogAndCollectionResumes() throws Exception {
        LogsAppsPush push = new LogsAppsPush(app);
        File dir = new File(app.getFilesDir(), "audit"); // configured without a trailing "/"
        config("<log_output_path>" + dir + "</log_output_path>");
        File collected = new File(dir, "Audit_Log." + today() + "_1");
        // The logcat started for log_output_path writes Audit_Log.<today>_1; the test waits until
        // that file has data.
        waitFor("logcat -f writes into the log directory", () -> collected.length() > 0);

        start(push.command(app, "sendlogs", null, new JSONObject()));

        Upload u = upload();
        // The upload key carries the number _2, while the collected file was _1.
        assertEquals("loguploads/" + DEVICE_ID + "/Audit_Log." + today() + "_2.gz", u.key);
        String log = gunzip(u.file);
        // The dump holds the raw logcat line, not one wrapped as an audit entry with logcat
        // params.
        assertTrue(log, log.contains("I logcat  : stand-in logcat") && !log.contains("\"params\":[\"logcat\""));
        waitFor("sent file deleted, collection resumed", () -> !collected.exists() && new File(dir, "Audit_Log." + today() + "_3").exists());
        // Checks that directory and name are joined with a separator; a plain concatenation would
        // have produced auditAudit_Log… directly in the files directory.
        assertFalse(new File(app.getFilesDir(), "auditAudit_Log." + today() + "_1").exists());
    }

    @Test
    public void uploadWithoutNetworkIsQueuedAndSentWhenNetworkReturns() throws Exception {
        LogsAppsPush push = new LogsAppsPush(app);
        config("");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sendlogs upload must be queued, not sent.
        shadowOf(cm).setActiveNetworkInfo(null);

        start(push.command(app, "sendlogs", null, new JSONObject()));

        SharedPreferences queue = app.getSharedPreferences("logs", Context.MODE_PRIVATE);
        // The queue keeps its size under count and the first queued path under value0.
        waitFor("upload queued", () -> queue.getInt("count", 0) == 1);
        File queued = new File(queue.getString("value0", ""));
        assertTrue(queued.getName(), queued.exists() && queued.getName().endsWith(".gz"));
        // A poll without waiting: nothing may have reached the server yet.
        assertNull(uploads.poll());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast, delivered by idling the looper, must trigger sending the
        // queue.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Upload u = upload();
        // A queued upload uses the queued file's own name as the key.
        assertEquals("loguploads/" + DEVICE_ID + "/" + queued.getName(), u.key);
        // The default -1 makes a missing count fail, so count must be written back as 0 and the
        // file deleted.
        waitFor("queue drained", () -> queue.getInt("count", -1) == 0 && !queued.exists());
    }

    @Test
    public void otherAppsAreAskedForLogsAndTheirLogsUploaded() throws Exception {
        config("<request_logs_from_packages>com.example.notes, com.example.mail</request_logs_from_packages>");

        start(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_REQUEST_LOGS_FROM_OTHER_APPS"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (String pkg : new String[] {"com.example.notes", "com.example.mail"}) {
            // Each listed package gets a broadcast with action <package>.intent.FETCH_LOGS,
            // limited to that package by setPackage.
            assertTrue(pkg, sent.stream().anyMatch(i -> (pkg + ".intent.FETCH_LOGS").equals(i.getAction()) && pkg.equals(i.getPackage())));
        }

        byte[] notesLog = {31, -117, 8, 0, 1, 2, 3, 4, 5};
        sharedFile("notes.log.gz", notesLog);
        // Another app returns its log as a content Uri; the receiver requests an
        // ACTION_LOGS_RECEIVED start, which startRequested delivers.
        app.sendBroadcast(new Intent("net.fenrirel.cip.action.ACTION_RETURN_LOGS")
                .setDataAndType(Uri.parse("content://com.example.share/notes.log.gz"), "application/gzip"));
        startRequested("net.fenrirel.cip.ACTION_LOGS_RECEIVED");

        Upload u = upload();
        assertTrue(u.key, u.key.matches("loguploads/" + DEVICE_ID + "/Audit_Log\\." + today() + "_\\d+\\.gz"));
        // The uploaded bytes equal the returned ones, so the file is sent as received and not
        // packed again.
        assertArrayEquals(notesLog, u.file);
        File kept = new File(app.getFilesDir(), "other_app_logs");
        // The local copy under other_app_logs is removed once it has been uploaded.
        waitFor("uploaded copy deleted", () -> kept.list().length == 0);
    }

    @Test
    public void securityLogsAreWrittenAndSentWithTheLogs() throws Exception {
        config("<log_upload_interval_s>3600</log_upload_interval_s>");
        ComponentName admin = new ComponentName(app, UpdaterService.DeviceAdmin.class);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // No new batch (or rate-limited): the platform hands over null, and the service goes on.
        SecurityLogDpm.events = null;
        new UpdaterService.DeviceAdmin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_SECURITY_LOGS_AVAILABLE));
        startRequested("net.fenrirel.cip.ACTION_WRITE_SECURITY_LOGS");
        // Runs the queued service work so the null batch is fully handled before the next batch is
        // set.
        PolicyTestSupport.runServiceTasks(service.get(), 0);
        // The event time is 1,700,000,000,123,000,000 ns; the written timestamp is in
        // milliseconds, divided by 1,000,000 to give 1,700,000,000,123.
        SecurityLogDpm.events = Collections.singletonList(securityEvent(SecurityLog.TAG_KEYGUARD_DISMISSED, 1_700_000_000_123_000_000L));

        new UpdaterService.DeviceAdmin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_SECURITY_LOGS_AVAILABLE));
        startRequested("net.fenrirel.cip.ACTION_WRITE_SECURITY_LOGS");

        // The first batch that has events goes to sec_log_1.
        File secLog = new File(app.getFilesDir(), "security_logs/sec_log_1");
        waitFor("security log written", () -> secLog.length() > 0);
        String line = new String(Files.readAllBytes(secLog.toPath()), StandardCharsets.UTF_8);
        // A logcat-style line: date, time, two numeric ids, I/AudLog: and the JSON event, ending
        // in a single newline.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ +\\d+ +\\d+ I/AudLog: \\{.*\\}\n"));
        JSONObject event = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("1700000000123", event.getString("timestamp"));
        // params[0] holds the event tag as a decimal string.
        assertEquals(String.valueOf(SecurityLog.TAG_KEYGUARD_DISMISSED), event.getJSONArray("params").getString(0));

        start(new Intent(app, UpdaterService.class).setAction("ACTION_LOG_UPLOAD"));

        // One upload action sends two files in order: the logcat dump first, then the gzipped
        // security log.
        upload(); // the logcat dump
        Upload sec = upload();
        // The security log is sent exactly as written, gzipped, and deleted afterwards.
        assertEquals(line, gunzip(sec.file));
        waitFor("sent security log deleted", () -> !secLog.exists());
    }

    @Test
    public void sharedBugReportIsUploadedAndRetriedOnNetworkConnect() throws Exception {
        config("");
        byte[] report = "PK bug report".getBytes(StandardCharsets.US_ASCII);
        Uri shared = Uri.parse("content://com.example.share/bugreport.zip");
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(report));
        synchronized (answers) {
            answers.add("error: try later"); // only a body starting with "ok" counts as sent
        }

        // The share broadcast carries the content Uri and the hash extra h1; it requests an
        // ACTION_SAVE_BUG_REPORT start.
        new UpdaterService.DeviceAdmin().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_BUGREPORT_SHARE)
                .setData(shared)
                .putExtra(DeviceAdminReceiver.EXTRA_BUGREPORT_HASH, "h1"));
        startRequested("net.fenrirel.cip.ACTION_SAVE_BUG_REPORT");

        Upload first = upload();
        assertTrue(first.key, first.key.matches("loguploads/" + DEVICE_ID + "/bugreport_\\d+\\.zip"));
        assertArrayEquals(report, first.file);
        // A report whose upload was not answered with "ok" stays in this directory for a retry.
        File pending = new File(app.getFilesDir(), "bug_reports");

        // NETWORK_CONNECTED retries with the same key; the answer queue is now empty, so the
        // server says ok and the pending file must be deleted.
        start(new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.NETWORK_CONNECTED"));

        Upload retry = upload();
        assertEquals(first.key, retry.key);
        waitFor("sent report deleted", () -> pending.list().length == 0);
    }

    /** A security event as DevicePolicyManager hands it over. */
    private static SecurityLog.SecurityEvent securityEvent(int tag, long timeNanos) throws Exception {
        // Built through the constructor taking a long and a byte array, given 0 and an empty
        // array; the content that matters is set into mEvent below.
        SecurityLog.SecurityEvent e = SecurityLog.SecurityEvent.class.getDeclaredConstructor(long.class, byte[].class)
                .newInstance(0L, new byte[0]);
        Field event = SecurityLog.SecurityEvent.class.getDeclaredField("mEvent");
        event.setAccessible(true);
        // Puts an event with the given tag, the payload {"keyguard", 1} and the time in
        // nanoseconds into the private mEvent field.
        event.set(e, new ShadowEventLog.EventBuilder(tag, new Object[] {"keyguard", 1}).setTimeNanos(timeNanos).build());
        return e;
    }
}
