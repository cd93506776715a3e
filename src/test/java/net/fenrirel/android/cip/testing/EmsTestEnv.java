package net.fenrirel.android.cip.testing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the EMS, location, EST and SCEP tests: the app's config.xml, fresh singletons
 * for each test's application, UpdaterService started by an action and an HTTP server on this machine.
 */
public final class EmsTestEnv {
    private static Set<Thread> earlierThreads = new HashSet<>();

    private EmsTestEnv() {
    }

    /**
     * Drops the process-wide state that keeps the previous test's context or keys.
     */
    public static void reset() throws Exception {
        earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (String name : new String[] {"net.fenrirel.android.cip.ConfigManager",
                "net.fenrirel.android.cip.config.ConfigStore", "net.fenrirel.android.cip.SafeMoveKeyStore",
                "net.fenrirel.android.cip.emsc.EmsInfoProvider", "net.fenrirel.android.cip.PhoneLocator",
                "net.fenrirel.android.cip.MiniMdm"}) {
            setStatic(name, "instance", null);
        }
        for (String field : new String[] {"caCertificate", "vpnCaCertificate", "clientCertificate", "privateKey"}) {
            setStatic("net.fenrirel.android.cip.v1.EstEnroller", field, null);
        }
        for (String field : new String[] {"caCertificate", "certificate", "privateKey"}) {
            setStatic("net.fenrirel.android.cip.scep.ScepEnroller", field, null);
        }
        setStatic("net.fenrirel.android.cip.v1.EstEnroller", "enrolling", false);
        setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        UpdaterService.lastLocation = null;
        StandIns.install();
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Writes files/config.xml from key/value pairs and reloads ConfigStore. */
    public static void writeConfig(Context context, String... keyValues) throws Exception {
        StringBuilder sb = new StringBuilder("<config>");
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append('<').append(keyValues[i]).append('>').append(keyValues[i + 1].replace("&", "&amp;"))
                    .append("</").append(keyValues[i]).append('>');
        }
        try (FileOutputStream out = context.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            out.write(sb.append("</config>").toString().getBytes("UTF-8"));
        }
        ConfigStore.reload(context);
    }

    /** Creates UpdaterService, lets its start-up work run, then starts it with the action. */
    public static UpdaterService startUpdaterService(String action) throws Exception {
        ServiceController<UpdaterService> controller = Robolectric.buildService(UpdaterService.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdaterService.class).setAction(action)).create();
        idle(controller.get());
        return controller.startCommand(0, 1).get();
    }

    /** Runs what is due on UpdaterService's background handler thread. */
    public static void idle(UpdaterService service) throws Exception {
        Field f = UpdaterService.class.getDeclaredField("handler");
        f.setAccessible(true);
        shadowOf(((Handler) f.get(service)).getLooper()).idle();
    }

    /**
     * Waits until no thread of this name that the test started is alive, as such threads end by
     * themselves (earlier tests may have left some that never end).
     */
    public static void awaitThreadsEnd(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && !earlierThreads.contains(t)) {
                t.join(30000);
            }
        }
    }

    /** The intents with an action that the app has sent to UpdaterService so far, oldest first. */
    public static List<Intent> updaterServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> list = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getAction() != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(UpdaterService.class.getName())) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Waits at most 30 s until the app has sent the action to UpdaterService; returns what it
     * sent to UpdaterService until then.
     */
    public static List<Intent> awaitUpdaterServiceStart(String action) throws InterruptedException {
        List<Intent> list = new ArrayList<>();
        for (int i = 0; i < 3000; i++) {
            list.addAll(updaterServiceStarts());
            for (Intent intent : list) {
                if (action.equals(intent.getAction())) {
                    return list;
                }
            }
            Thread.sleep(10);
        }
        return list;
    }

    /** An HTTP server on 127.0.0.1 that records each request as "METHOD /path?query\nbody". */
    public static final class Server implements AutoCloseable {
        public final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        private final HttpServer server;
        public final String base;

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.start();
        }

        /** Serves body with status 200 at path, or status alone when body is null. */
        public Server serve(String path, final int status, final byte[] body) {
            return handle(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    reply(ex, status, body);
                }
            });
        }

        public Server handle(String path, final HttpHandler handler) {
            server.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + new String(body, "UTF-8"));
                    handler.handle(ex);
                }
            });
            return this;
        }

        public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
            ex.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        }

        /** The next request, waiting for it at most 30 s. */
        public String next() throws InterruptedException {
            return requests.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
