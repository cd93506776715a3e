/*
 * Subscribes and unsubscribes a named instance on a push client and sends messages through it, all
 * on one background HandlerThread per instance. Public methods start the thread if needed and post
 * runnables; the runnables do the blocking push calls in queue order. Registration state is kept
 * in default SharedPreferences under a key that ends in the instance name, alongside one shared
 * client-id key. stop() runs a phase: unregister if registered, then clear the queue, drop the
 * connected receiver and quit the thread. A register() during that phase runs only after it ends.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import app.push.client.EbPushClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SafeMoveMqttClient {

    public static final String DEFAULT_NAME = "SafeMove-MDM";

    /**
     * Shared instance for getInstance; the public constructors can still make separately named
     * instances, each with its own thread and preference key.
     */
    private static SafeMoveMqttClient instance = null;

    EbPushClient pushClient = null;
    HandlerThread handlerThread = null;
    Handler handler = null;
    Context context = null;
    /**
     * Holds the last subscribe or unsubscribe outcome; isRegistered reads preferences instead.
     */
    Boolean registered = false;
    private BroadcastReceiver connectedReceiver = null;
    /**
     * Set by stopRunnable before it posts unregisterRunnable, which then posts stopRunnable again.
     */
    private boolean stopRequested = false;
    /** Set once the stop phase's unregister has run, so a failed unsubscribe ends the phase. */
    private boolean stopUnregisterTried = false;
    /** From stop() until its stop phase ends; a register() meanwhile runs after that phase. */
    private boolean stopping = false;
    /**
     * Set by register() during a stop phase; stopRunnable reads and clears it under the lock when
     * the phase ends.
     */
    private boolean registerAfterStop = false;
    private String instanceName = null;

    public SafeMoveMqttClient(Context context) {
        this(context, DEFAULT_NAME);
    }

    public SafeMoveMqttClient(Context context, String instanceName) {
        this.context = context;
        this.pushClient = EbPushClient.getInstance(this.context);
        this.instanceName = instanceName;
    }

    /**
     * Only the first caller's Context is used; later calls return the same object whatever they
     * pass.
     */
    public static synchronized SafeMoveMqttClient getInstance(Context context) {
        if (instance == null) {
            instance = new SafeMoveMqttClient(context);
        }
        return instance;
    }

    private void saveClientId(String clientId) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMoveMqttClient setClientId = " + clientId);
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ebPushServiceClientId", clientId);
        editor.commit();
    }

    /**
     * Synchronized so that concurrent callers create just one thread. stopRunnable sets
     * handlerThread back to null, so the next call starts a new thread and Handler.
     */
    private synchronized void ensureThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(this.instanceName);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public synchronized void reinitialize() {
        ensureThread();
        // Removing before posting keeps at most one reinit queued.
        this.handler.removeCallbacks(this.reinitRunnable);
        this.handler.post(this.reinitRunnable);
    }

    /**
     * Sends a message through the push client on the handler thread.
     *
     * @param message Message payload
     */
    public synchronized void publish(String message) {

        ensureThread();

        // One thread runs posted work in FIFO order, so sends stay ordered with each other and
        // with subscribe and unsubscribe.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                pushClient.sendMessage(message, instanceName);
            }
        });
    }

    public synchronized void publishTagged(String message, String tag) {

        ensureThread();

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                pushClient.sendMessage(message, instanceName, tag);
            }
        });
    }

    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {

            // Does nothing when preferences already mark this instance as registered.
            if (!isRegistered()) {

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "SafeMoveMqttClient register runnable:" + instanceName);
                }

                // Create a receiver to get notified when we have connected to server
                if (connectedReceiver == null) {
                    // The receiver is created once and reused on later retries until it is
                    // unregistered.
                    connectedReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // The same receiver is also unregistered by the success path and by
                            // stopRunnable; the lock and null check make sure only one of them
                            // unregisters it.
                            synchronized (SafeMoveMqttClient.this) {
                                if (connectedReceiver != null) {
                                    SafeMoveMqttClient.this.context.unregisterReceiver(connectedReceiver);
                                    connectedReceiver = null;
                                }
                            }

                            // The retry goes through the handler so that subscribe runs on the
                            // worker thread, not in onReceive.
                            handler.post(registerRunnable);
                        }
                    };
                }

                IntentFilter filter = new IntentFilter("com.bittium.push.action.CONNECTED");
                // Registered before subscribe, so a connect broadcast that arrives during a failed
                // subscribe still triggers the retry.
                context.registerReceiver(connectedReceiver, filter);

                try {
                    registered = pushClient.subscribe(instanceName);
                } catch (IOException e) {
                    // Push server could not be reached; the connected receiver retries the registration
                    if (DebugConfig.loggingEnabled) {
                        Log.i("SafeMove", "Could not register to Push Server " + e.getLocalizedMessage());
                    }
                } catch (SecurityException se) {
                    se.printStackTrace();
                }

                // Saved even on failure; false also removes the stored client id.
                saveRegistrationStatus(registered);

                if (DebugConfig.loggingEnabled) {
                    Log.d("SafeMove", "mEbPushMessaging.register=" + registered);
                }

                if (registered) {
                    // Registered, so the connected receiver is no longer needed
                    synchronized (SafeMoveMqttClient.this) {
                        if (connectedReceiver != null) {
                            context.unregisterReceiver(connectedReceiver);
                            connectedReceiver = null;
                        }
                    }

                    // After a successful subscribe, the client id is fetched and saved on the same
                    // thread.
                    handler.removeCallbacks(clientIdRunnable);
                    handler.post(clientIdRunnable);
                }
            }
        }
    };

    private Runnable unregisterRunnable = new Runnable() {
        @Override
        public void run() {

            if (isRegistered()) {

                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "SafeMoveMqttClient unregister runnable:" + instanceName);
                }

                try {
                    if (pushClient == null) {
                        pushClient = EbPushClient.getInstance(context);
                    }
                    // registered is cleared only if unsubscribe returns without throwing.
                    if (isRegistered() && pushClient != null) {
                        pushClient.unsubscribe(instanceName);
                        registered = false;
                        saveRegistrationStatus(registered);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If unregister was called by stop, make handler stop and finish stop phase
                if (stopRequested) {
                    stopRequested = false;
                    stopUnregisterTried = true;
                    // Drops any queued register or unregister so that nothing runs between this
                    // and the stop runnable.
                    handler.removeCallbacks(registerRunnable);
                    handler.removeCallbacks(unregisterRunnable);
                    // Since stopRequested was set by stopRunnable, this re-posts it. Even if
                    // unsubscribe threw, stop then ends its phase instead of repeating.
                    handler.post(stopRunnable);
                }
            }
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "SafeMoveMqttClient stop runnable:" + instanceName);
            }

            // Example: stop() while registered; the first pass sets stopRequested and posts
            // unregister, which sets stopUnregisterTried and posts stop again. The second pass
            // takes the else branch and quits the thread.
            if (isRegistered() && !stopUnregisterTried) {
                stopRequested = true;
                handler.removeCallbacks(unregisterRunnable);
                handler.post(unregisterRunnable);
            } else {

                // Remove all pending messages and callbacks (perhaps a registerRunnable queued
                // before stop(); one asked for after it waits in registerAfterStop)
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);

                // Resets the flags so that a later stop() starts its phase from the beginning.
                stopRequested = false;
                stopUnregisterTried = false;
                boolean again;
                synchronized (SafeMoveMqttClient.this) {
                    if (connectedReceiver != null) {
                        context.unregisterReceiver(connectedReceiver);
                        connectedReceiver = null;
                    }
                    if (handlerThread != null) {
                        // The thread is set to null so that ensureThread builds a new thread and
                        // handler on the next call.
                        handlerThread.quitSafely();
                        handlerThread = null;
                    }
                    stopping = false;
                    again = registerAfterStop;
                    registerAfterStop = false;
                }
                // Called outside the lock; with handlerThread null and stopping false, register()
                // starts a new thread and posts registration there.
                if (again) {
                    register();
                }
            }
        }
    };

    private Runnable reinitRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "SafeMoveMqttClient reinit runnable: " + instanceName);
            }
            try {
                // Any exception from the push client is caught and logged only.
                pushClient.unregister();
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Could not re-initialize PushFW: " + e);
                }
            }
        }
    };

    private Runnable clientIdRunnable = new Runnable() {
        @Override
        public void run() {
            String clientId = null;
            if (isRegistered()) {
                // The client id is read only while registered; a null id leaves the stored one as
                // it is.
                clientId = pushClient.getRegistrationId();
            }

            if (clientId != null) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "SafeMove MDM getClientId runnable. Got client id");
                }

                saveClientId(clientId);
            }
        }
    };

    public void saveRegistrationStatus(boolean status) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMoveMqttClient register status =" + status);
        }
        // The date key has no instance suffix, so all instances share it and the latest write
        // wins.
        String registerTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ebPushServiceRegistered" + instanceName, status);
        editor.putString("ebPushServiceRegisteredDate", registerTime);
        // The client-id key is shared, so marking any instance unregistered removes it.
        if (!status) {
            editor.remove("ebPushServiceClientId");
        }
        editor.commit();
    }

    public synchronized void register() {
        ensureThread();
        // Deferred because the end of the stop phase calls removeCallbacksAndMessages, which would
        // drop a registerRunnable posted now.
        if (stopping) {
            registerAfterStop = true;
            return;
        }
        // Remove-then-post keeps at most one registration queued.
        handler.removeCallbacks(registerRunnable);
        handler.post(registerRunnable);
    }

    public boolean isRegistered() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Side effect: a registered instance with no stored client id queues clientIdRunnable.
        // It starts the handler thread first if needed.
        if (preferences.getBoolean("ebPushServiceRegistered" + instanceName, false)) {
            if (preferences.getString("ebPushServiceClientId", null) == null) {
                synchronized (this) {
                    ensureThread();
                    handler.removeCallbacks(clientIdRunnable);
                    handler.post(clientIdRunnable);
                }
            }
        }
        // Read again after the side effect; false when the key has never been written.
        return preferences.getBoolean("ebPushServiceRegistered" + instanceName, false);
    }

    public synchronized void stop() {
        ensureThread();
        stopping = true;
        // Cancels any deferred register; a register() after this stop() sets it again.
        registerAfterStop = false;
        handler.removeCallbacks(stopRunnable);
        handler.post(stopRunnable);
    }

    public synchronized void unregister() {
        ensureThread();
        // Remove-then-post keeps one unregister queued; it does nothing unless preferences show
        // this instance as registered.
        handler.removeCallbacks(unregisterRunnable);
        handler.post(unregisterRunnable);
    }
}
