/*
 * Checks that a wallpaper_url in the config makes UpdaterService schedule job 1 for
 * WallpaperJobService, and that the job downloads the image over HTTPS and sets it as the system
 * wallpaper. setUp trusts a test CA, renders a 4 by 3 PNG in memory and starts a local HTTPS
 * server. The server serves the PNG only at /brand.png, answers 404 for any other path and records
 * each requested path. RecordingWallpaperManager replaces the WallpaperManager shadow and keeps
 * the last system bitmap in a static field that setUp clears. onStartJob returns while the work
 * goes on, so results are polled with PolicyTestSupport.waitFor.
 */
package net.fenrirel.android.cip;

import android.app.Application;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsServer;

import net.fenrirel.android.cip.stubs.AndroidCaStoreStandIn;
import net.fenrirel.android.cip.stubs.WallpaperManagerStandIn;
import net.fenrirel.android.cip.testing.PolicyTestSupport;
import net.fenrirel.android.cip.testing.TestPki;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperJobTest.RecordingWallpaperManager.class)
public class WallpaperJobTest {
    /** The device's wallpaper service, recording the system wallpaper it is given. */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager extends WallpaperManagerStandIn {
        /**
         * volatile so a bitmap written from another thread is seen by the test thread that polls
         * it.
         */
        static volatile Bitmap system;

        @Implementation
        @Override
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // Only calls that include FLAG_SYSTEM are recorded, so a lock-screen-only call leaves
            // the field unchanged; every call still goes on to the parent.
            if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
                system = bitmap;
            }
            return super.setBitmap(bitmap, visibleCropHint, allowBackup, which);
        }
    }

    private Application app;
    private HttpsServer server;
    /**
     * Paths the server was asked for, in arrival order; the first test expects exactly one.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PolicyTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        RecordingWallpaperManager.system = null;
        TestPki pki = new TestPki("Wallpaper CA");
        // The CA is trusted before any download, so the job's HTTPS connection to the server can
        // validate.
        AndroidCaStoreStandIn.trust(pki.caCert);
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = pki.httpsServer(false);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean found = exchange.getRequestURI().getPath().equals("/brand.png");
            // For 404 the length -1 tells HttpServer there is no body; for 200 it is the PNG's
            // exact byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            // Closing the body stream ends the exchange, the empty 404 reply included.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    png.writeTo(out);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Points wallpaper_url at the local server's port with the given path, sends a reload intent
     * so the service reads the config, then returns pending job 1, or null if none is pending.
     */
    private JobInfo scheduleWith(String path) throws Exception {
        // http:// is fetched over https://
        PolicyTestSupport.writeConfig(app, "<wallpaper_url>http://127.0.0.1:" + server.getAddress().getPort()
                + path + "</wallpaper_url>");
        Robolectric.buildService(UpdaterService.class,
                new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG"))
                .create().startCommand(0, 1);
        return shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1);
    }

    /**
     * Checks that the job targets WallpaperJobService, then calls onStartJob directly with
     * parameters carrying only the job id; true means the work goes on after the call returns.
     */
    private void runJob(JobInfo job) throws Exception {
        assertEquals(WallpaperJobService.class.getName(), job.getService().getClassName());
        WallpaperJobService service = Robolectric.buildService(WallpaperJobService.class).create().get();
        service.onBind(new Intent());
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), null,
                null, 0, false, false, false, null, null, null)));
    }

    @Test
    public void configuredWallpaperIsDownloadedAndSet() throws Exception {
        JobInfo job = scheduleWith("/brand.png");
        // The job persists across reboots and may run on any network.
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        runJob(job);

        assertTrue(PolicyTestSupport.waitFor(() -> RecordingWallpaperManager.system != null));
        // Width 4 matches the 4 by 3 image served, so the bitmap is the downloaded one.
        assertEquals(4, RecordingWallpaperManager.system.getWidth());
        // One request only, for the configured path.
        assertEquals(List.of("/brand.png"), requests);
    }

    @Test
    public void failedDownloadIsRetriedAndAnEmptyUrlCancelsTheJob() throws Exception {
        // The server answers 404 for this path; the failure raises wallpaper_job_retry_count to 1
        // and sets no wallpaper.
        runJob(scheduleWith("/missing.png"));
        assertTrue(PolicyTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("wallpaper_job_retry_count", 0) == 1));
        assertEquals(null, RecordingWallpaperManager.system);

        // After a reload with an empty URL, job 1 is no longer pending.
        PolicyTestSupport.writeConfig(app, "<wallpaper_url></wallpaper_url>");
        Robolectric.buildService(UpdaterService.class,
                new Intent(app, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG"))
                .create().startCommand(0, 1);
        assertEquals(null, shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1));
    }
}
