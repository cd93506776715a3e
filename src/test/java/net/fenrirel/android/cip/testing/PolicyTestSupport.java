package net.fenrirel.android.cip.testing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.MiniMdm;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveMqttClient;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.StandIns;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the device-policy tests (UpdaterService, MiniMdm, whitelist, work profile).
 */
public final class PolicyTestSupport {
    private PolicyTestSupport() {
    }

    /**
     * Fresh state for one test: the device's stand-ins (StandIns.install) and the
     * app's process-wide singletons, which would otherwise keep an earlier test's context.
     */
    public static void setUp() throws Exception {
        StandIns.install();
        for (Class<?> c : new Class<?>[] {ConfigManager.class, ConfigStore.class, MiniMdm.class,
                SafeMoveKeyStore.class, SafeMoveMqttClient.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        UpdaterService.setProvisioningConfig(null);
    }

    /** Writes files/config.xml with the given elements and reloads the config store. */
    public static void writeConfig(Context context, String elements) throws Exception {
        writeFile(context, "config.xml", "<config>" + elements + "</config>");
        ConfigStore.reload(context);
    }

    public static File writeFile(Context context, String name, String content) throws Exception {
        File f = new File(context.getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Lets the given time pass and runs what became due on UpdaterService's handler thread and on
     * the main looper.
     */
    public static void runServiceTasks(UpdaterService service, long millis) {
        Looper looper = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
        if (millis > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        }
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work that runs on a thread of its own (AsyncTask, HandlerThread). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
