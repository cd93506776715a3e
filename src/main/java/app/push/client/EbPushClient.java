/*
 * Binds, on demand, to a push service that runs in another installed package, makes one remote
 * call, and unbinds again, so each public method is a complete bind-call-unbind cycle. The public
 * methods are synchronized on the shared instance. Each one calls bindPushService first. That
 * method starts a bind and blocks on bindLock until onServiceConnected stores the remote interface
 * and notifies, or until the timeout ends. The subscription methods also call waitForConnection.
 * It blocks on receiverLock until a broadcast shows that the service has reached its server. Every
 * path ends in unbindPushService inside a finally block.
 */
package app.push.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.welnovik.ebpush.ebpushservice.EbPushService;

import java.io.IOException;
import java.util.List;

/**
 * Exposes functionality of the EB Push service.
 */
public class EbPushClient {

    /**
     * These strings serve both as IOException messages and as log messages, so a caller that
     * catches the exception can compare its message with these constants.
     */
    public final static String MAIN_THREAD_ERROR = "MAIN_THREAD";
    public final static String SERVICE_UNAVAILABLE_ERROR = "SERVICE_NOT_AVAILABLE";

    public final static String PUSH_PREFIX = "ebpm";
    public final static String CONNECTED_ACTION = "com.welnovik.ebpush.action.CONNECTED";

    /**
     * These give the package and class that bindPushService targets. packageName starts as this
     * value and is replaced only when findPushPackage returns a name.
     */
    private final static String DEFAULT_PACKAGE_NAME = "net.fenrirel.android.cip";
    private final static String PUSH_SERVICE_CLASS = "com.welnovik.ebpush.ebpushservice.PushService";
    private final static String LOG_TAG = "EbPushFramework";
    /**
     * This is the upper bound, in milliseconds, for both waits: for binding in bindPushService and
     * for the server connection in waitForConnection.
     */
    private final static int BIND_TIMEOUT_MS = 30000;

    /**
     * It is static, so the context passed to the first getInstance call is the one that every
     * later bind and receiver registration uses.
     */
    private static Context appContext;
    /**
     * The binding thread waits on this monitor and onServiceConnected notifies it. serviceBound is
     * set under the same lock, so the waiting loop sees the change.
     */
    private final Object bindLock = new Object();
    private final Object receiverLock = new Object();
    private static boolean serviceBound = false;

    private static EbPushClient instance;
    /**
     * This is the remote interface, and it is null whenever no connection is held. Each public
     * method checks it, or leaves the check to waitForConnection, before making a remote call.
     */
    private EbPushService pushService = null;
    private String packageName = DEFAULT_PACKAGE_NAME;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            // The interface is stored before the lock is taken, so by the time the waiting thread
            // sees serviceBound it can already use pushService.
            pushService = EbPushService.Stub.asInterface(iBinder);
            synchronized (bindLock) {
                serviceBound = true;
                bindLock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing both fields makes the next bindPushService call bind afresh instead of
            // reusing a dead interface.
            serviceBound = false;
            pushService = null;
            Log.w(LOG_TAG, "Unexpectedly unbound from service");
        }
    };

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // This wakes the thread blocked in waitForConnection, which then calls isConnected
            // itself to decide the outcome.
            synchronized (receiverLock) {
                receiverLock.notifyAll();
            }
        }
    };

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private EbPushClient(final Context context) {
        appContext = context;
        String foundPackageName = findPushPackage(context);
        if (foundPackageName != null) {
            packageName = foundPackageName;
        }

    }

    /**
     * Returns the shared client instance, creating it on first use.
     *
     * @param context application context
     * @return instance of the client
     */
    public static synchronized EbPushClient getInstance(final Context context) {

        // The method is synchronized on the class, so two first calls from different threads still
        // create one instance. The context of any later call is ignored.
        if (instance == null) {
            instance = new EbPushClient(context);
        }

        return instance;
    }

    /**
     * Extracts message type from passed {@link Intent}
     *
     * @param message intent carrying the push message
     * @return message Type
     */
    public static String getMessageType(final Intent message) {

        // Reads the "type" string from the extras bundle of the intent.
        return message.getExtras().getString("type");
    }

    /**
     * Walks the installed packages and returns DEFAULT_PACKAGE_NAME when a package with that name
     * is present, or null otherwise. Flag 0 requests no optional package details.
     */
    private String findPushPackage(final Context context) {

        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pack : packages) {
            if (pack.packageName.equals(DEFAULT_PACKAGE_NAME)) {
                return pack.packageName;
            }
        }
        return null;
    }

    private void bindPushService() {

        // A bind starts only when no usable connection exists. After onServiceDisconnected both
        // checks fail, so a new bind begins.
        if (!serviceBound || (pushService == null)) {
            Intent intent = new Intent();
            intent.setClassName(packageName, PUSH_SERVICE_CLASS);
            intent.setAction("welnovik.intent.action.bindToPush");

            // ServiceConnection callbacks arrive on the main thread, so a main-thread caller
            // cannot wait for onServiceConnected. For such a caller, remaining is set to zero
            // below and the wait loop is skipped.
            boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
            boolean bound = appContext.bindService(
                    intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (bound) {
                synchronized (bindLock) {
                    // The deadline is fixed and remaining is recomputed after each wake-up. For
                    // example, a wake after 12000 ms leaves 18000 ms to wait, so the total never
                    // passes BIND_TIMEOUT_MS.
                    long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
                    long remaining = mainThread ? 0 : BIND_TIMEOUT_MS;
                    while (!serviceBound && remaining > 0) {
                        try {
                            bindLock.wait(remaining);
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "" + e);
                        }
                        remaining = deadline - System.currentTimeMillis();
                    }
                    // On the main thread this branch is always taken, because the callback cannot
                    // have run yet. serviceBound stays false, so the later unbindPushService call
                    // does not unbind a second time.
                    if (!serviceBound) {
                        Log.e(LOG_TAG, mainThread ? MAIN_THREAD_ERROR : SERVICE_UNAVAILABLE_ERROR);
                        appContext.unbindService(serviceConnection);
                    }
                }
            } else {
                Log.e(LOG_TAG, "PushService not found");
            }
        }
    }

    /**
     * Returns true once the service reports a live server connection, and false on interruption or
     * a RemoteException. It throws IOException for a main-thread caller, for a null service, or
     * when the connection is still absent after the wait.
     */
    private boolean waitForConnection() throws IOException {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IOException(MAIN_THREAD_ERROR);
        }
        if (pushService == null) {
            throw new IOException(SERVICE_UNAVAILABLE_ERROR);
        }

        try {
            if (!pushService.isConnected()) {
                try {
                    // The receiver is registered only for this wait, and the finally block removes
                    // it however the wait ends.
                    appContext.registerReceiver(connectionReceiver,
                            new IntentFilter(CONNECTED_ACTION));
                    synchronized (receiverLock) {
                        // This is a single timed wait that resumes on the broadcast or after
                        // BIND_TIMEOUT_MS. In both cases the isConnected check below decides the
                        // result.
                        receiverLock.wait(BIND_TIMEOUT_MS);
                        if (!pushService.isConnected()) {
                            Log.i(LOG_TAG, "Registration failed. Not connected to Push Server");
                            throw new IOException(SERVICE_UNAVAILABLE_ERROR);
                        }
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here for callers further up the stack.
                    Thread.currentThread().interrupt();
                    return false;
                } finally {
                    appContext.unregisterReceiver(connectionReceiver);
                }
            }

            return true;
        } catch (RemoteException re) {
            Log.e(LOG_TAG, "" + re);
            return false;
        }
    }

    private void unbindPushService() {

        // The flag is cleared before unbinding, so this runs at most once per bind.
        if (serviceBound) {
            serviceBound = false;
            appContext.unbindService(serviceConnection);
            pushService = null;
        }
    }

    /**
     * Returns the registration token from the push service.
     *
     * @return registration token, or null on failure
     */
    public synchronized String getRegistrationId() {

        // Stays null when binding failed, because pushService is then null, or when getToken
        // throws.
        String registrationToken = null;
        bindPushService();
        try {
            if (pushService != null) {
                registrationToken = pushService.getToken();
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            unbindPushService();
        }

        return registrationToken;
    }

    /**
     * Posts a new message
     *
     * @param content message payload
     * @param type    type of message
     */
    public synchronized void sendMessage(final String content, final String type) {
        // Delegates to the three-argument form with a null id.
        sendMessage(content, type, null);
    }

    /**
     * Posts a new message
     *
     * @param payload message payload
     * @param type    type of message
     * @param id      id of the message
     */
    public synchronized void sendMessage(final String payload,
            final String type, final String id) {
        bindPushService();
        try {
            if (pushService != null) {
                // The caller's own package name is sent with the message. A RemoteException is
                // only logged, so the caller gets no signal of failure.
                pushService.sendMessage(
                        type, 1, payload, id, appContext.getPackageName());
            }
        } catch (final RemoteException re) {
            Log.e(LOG_TAG, "", re);
        } finally {
            unbindPushService();
        }
    }

    /**
     * Subscribes to the given message types
     *
     * @param messageTypes string array of message types to subscribe
     * @return subscribe result
     */
    public synchronized boolean subscribe(final String... messageTypes) throws IOException {
        // Returns true only when the service was connected and subscribeTopics did not throw. An
        // IOException from waitForConnection reaches the caller after the finally block has
        // unbound.
        bindPushService();
        try {
            if (!waitForConnection()) {
                return false;
            }
            try {
                // The final true marks this call as a subscribe. unsubscribe and unsubscribeAll
                // make the same call with false.
                pushService.subscribeTopics(messageTypes, appContext.getPackageName(), true);
            } catch (RemoteException r) {
                Log.e(LOG_TAG, "" + r);
                return false;
            }
        } finally {
            unbindPushService();
        }
        return true;
    }

    /**
     * Asks the push service to disconnect
     */
    public synchronized void unregister() {
        bindPushService();
        try {
            if (pushService != null) {
                // Errors are logged and swallowed, and unbinding still runs in finally.
                pushService.disconnect();
            }
        } catch (RemoteException r) {
            Log.e(LOG_TAG, "" + r);
        } finally {
            unbindPushService();
        }

    }

    /**
     * Unsubscribes from the given message types
     *
     * @param messageTypes string array of message types to unsubscribe
     */
    public synchronized void unsubscribe(final String... messageTypes) throws IOException {

        bindPushService();
        try {
            if (!waitForConnection()) {
                return;
            }
            try {
                pushService.subscribeTopics(messageTypes, appContext.getPackageName(), false);
            } catch (RemoteException r) {
                Log.e(LOG_TAG, "" + r);
            }
        } finally {
            unbindPushService();
        }
    }

    /**
     * Unsubscribes from all topics
     */
    public synchronized void unsubscribeAll() throws IOException {

        bindPushService();
        try {
            if (!waitForConnection()) {
                return;
            }
            try {
                // Passes null in place of a topic array, with the same false flag that unsubscribe
                // uses.
                pushService.subscribeTopics(null, appContext.getPackageName(), false);
            } catch (RemoteException r) {
                Log.e(LOG_TAG, "" + r);
            }
        } finally {
            unbindPushService();
        }
    }
}
