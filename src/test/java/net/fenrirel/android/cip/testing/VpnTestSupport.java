package net.fenrirel.android.cip.testing;

import static org.junit.Assert.fail;

import android.app.Service;
import android.content.Context;
import android.os.HandlerThread;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fenrirel.android.cip.stubs.StandIns;
import net.fenrirel.android.cip.vpn.VpnBackend;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the VPN service and the APIs for other apps. A test's app is a new process
 * for the app, but the JVM keeps the statics of the one before: reset() empties the singletons
 * these parts keep (each holds the first context or service it was given).
 */
public final class VpnTestSupport {
    private static final String[][] SINGLETONS = {
            {"net.fenrirel.android.cip.config.ConfigStore", "instance"},
            {"net.fenrirel.android.cip.ConfigManager", "instance"},
            {"net.fenrirel.android.cip.SafeMoveKeyStore", "instance"},
            {"net.fenrirel.android.cip.MiniMdm", "instance"},
            {"net.fenrirel.android.cip.SafeMoveMqttClient", "instance"},
            {"net.fenrirel.android.cip.vpn.SafeMoveFdpm", "instance"},
            {"net.fenrirel.android.cip.vpn.NgnVpnBackend", "instance"},
            {"net.fenrirel.android.cip.vpn.SafeMoveVpnService", "instance"},
            {"net.fenrirel.android.cip.vpn.SafeMoveVpnService", "activeWatcher"},
            {"app.push.client.EbPushClient", "instance"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
    };

    private VpnTestSupport() {}

    public static void reset() throws Exception {
        stopEngines();
        StandIns.install();
        for (String[] s : SINGLETONS) {
            set(Class.forName(s[0]), null, s[1], null);
        }
        set(Class.forName("net.fenrirel.android.cip.vpn.NgnVpnBackend"), null, "running", false);
        set(Class.forName("app.push.client.EbPushClient"), null, "serviceBound", false);
        set(Class.forName("net.fenrirel.android.cip.VpnServiceDialog"), null, "questionAsked", false);
    }

    /** Stops an engine an earlier test left running (its thread and status port outlive the test). */
    public static void stopEngines() throws Exception {
        for (String c : new String[] {"net.fenrirel.android.cip.vpn.SafeMoveFdpm", "net.fenrirel.android.cip.vpn.NgnVpnBackend"}) {
            Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            VpnBackend engine = (VpnBackend) f.get(null);
            if (engine != null && engine.isRunning())
                engine.stop();
        }
        waitIdle("engine threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("CIP") || t.getName().equals("NGN")));
    }

    public static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Destroys a SafeMoveVpnService and waits until its engine's thread has ended (a start that the
     * status path made just before may still be on its way up). The service's worker thread, which
     * onDestroy leaves running, is ended first.
     */
    public static void destroyVpnService(Service service) throws Exception {
        ((HandlerThread) get(service, "workerThread")).quit();
        service.onDestroy();
        final VpnBackend engine = (VpnBackend) get(service, "engine");
        waitIdle("engine thread ended", () -> {
            if (engine.isRunning())
                engine.stop();
            return Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("CIP") || t.getName().equals("NGN"));
        });
    }

    /** Writes a file under the app's files directory. */
    public static File write(Context context, String name, String content) throws Exception {
        File f = new File(context.getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Waits up to 15 s for the condition, running the main looper and moving the loopers' clock
     * on with the real time, in which the engines' threads run (a clock ahead of them would fire
     * the service's 5 s watchdog while an engine is still busy).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + 15000;
        while (!condition.getAsBoolean()) {
            if (last > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /** Like waitFor, but without moving the clock: only what is due runs. */
    public static void waitIdle(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
