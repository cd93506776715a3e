/*
 * Runs a long-lived Android service that keeps an MQTT push connection and exposes a Binder API.
 * Through it, other apps publish, subscribe, query the connection and read the device token.
 * onCreate registers broadcast, VPN and preference listeners, then checks the stored configuration
 * and, if it is complete, calls initPushClient. A worker thread does the blocking part: it gets a
 * device ID, builds a CertificateManager, waits on certificateLock, and then builds the
 * PushMqttClient with connect options and the manager's socket factory. Preference changes and
 * restartConnection tear down the client and repeat the check-and-init path, while a HandlerThread
 * carries delayed refresh work.
 */
package com.welnovik.ebpush.ebpushservice;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class PushService extends Service {

    public static final String TAG = "PushFramework";
    public static final String DELETED_MESSAGES_KEY = "deleted_messages";
    public static final String DEVICE_ID_KEY = TAG + "_device_id";
    public static final String EBPM_PREFIX = "ebpm";
    public static final String EST_URL_MDM_KEY = "est_url_mdm";
    public static final String SEND_ERROR_KEY = "send_error";
    /**
     * Shared static monitor: the init worker waits on it until certificate work notifies under the
     * same lock.
     */
    public static final Object certificateLock = new Object();
    /**
     * Keepalive in seconds, used whenever the stored value is zero or negative.
     */
    private static final int DEFAULT_KEEPALIVE_S = 600;
    public static final Object connectLock = new Object();
    public static final Object deviceIdLock = new Object();
    /**
     * Static so getPushDeviceId can be static; written by fetchDeviceId on the worker thread and
     * null until the first successful fetch.
     */
    private static String deviceId;
    private SharedPreferences preferences;
    private HandlerThread handlerThread;
    private ReceiverDispatchHandler pushHandler;
    private PushMqttClient mqttClient = null;
    private Context context;
    private VpnConnectionListener networkMonitor;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private PushBroadcastReceiver connectivityReceiver;
    /**
     * Set by the preference listener to drop further connection-key changes while a restart runs;
     * cleared when checkPreferences fails or when the worker thread ends.
     */
    private boolean reconnecting = false;

    /**
     * Keeps initPushClient from starting a second worker while one is running; volatile because
     * the worker writes it and other threads read it.
     */
    private volatile Boolean initializing = Boolean.valueOf(false);

    private final EbPushService.Stub binder = new EbPushService.Stub() {

        @Override
        public void sendData(final String topic, final int qos, final byte[] message, String requestId, String package_name) {
            final PackageManager packageManager = getPackageManager();
            String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
            String final_package = null;
            for (final String pkg: packages) {
                if (pkg.equals(package_name)) {
                    final_package = pkg;
                }
            }
            String errorMessage = null;
            // Needs any one of the three publish permissions, and then
            // <package_name>.permission.C2D_MESSAGE; for example, com.example.app needs
            // com.example.app.permission.C2D_MESSAGE. Failures are only logged, so the caller gets
            // no error back.
            if (!DeviceUtils.hasAnyPermission(packageManager, final_package, "com.bittium.push.permission.PUBLISH_MSG",
                    "com.bittium.push.permission.PUBLISH_MESSAGE", "com.welnovik.ebpush.permission.PUBLISH")) {
                errorMessage = "Cannot publish: No publish permission";

            } else if (packageManager.checkPermission(package_name + ".permission.C2D_MESSAGE", final_package) != PackageManager.PERMISSION_GRANTED) {
                errorMessage = "No permission to publish to this topic";
            } else {
                // mqttClient is null before the worker builds it and after any teardown.
                if (mqttClient != null) {
                    mqttClient.publish(topic, qos, message, requestId);
                } else {
                    errorMessage = "publishMessage: mPushMqtt is null";
                }
            }
            if (errorMessage != null) {
                Log.e(TAG, errorMessage);
            }
        }

        @Override
        public void sendMessage(String topic, int qos, String message, String requestId, String package_name) {
            final PackageManager packageManager = getPackageManager();
            String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
            String final_package = null;
            for (final String pkg: packages) {
                if (pkg.equals(package_name)) {
                    final_package = pkg;
                }
            }
            String errorMessage = null;

            if (!DeviceUtils.hasAnyPermission(packageManager, final_package, "com.bittium.push.permission.PUBLISH_MSG",
                    "com.bittium.push.permission.PUBLISH_MESSAGE", "com.welnovik.ebpush.permission.PUBLISH")) {
                errorMessage = "Cannot publish: No publish permission";

            } else if (packageManager.checkPermission(package_name + ".permission.C2D_MESSAGE", final_package) != PackageManager.PERMISSION_GRANTED) {
                errorMessage = "No permission to publish to this topic";
            } else {
                if (mqttClient != null) {
                    mqttClient.publish(topic, qos, message, requestId);
                } else {
                    errorMessage = "publishMessage: mPushMqtt is null";
                }
            }
            if (errorMessage != null) {
                Log.e(TAG, errorMessage);
            }
        }

        @Override
        public void subscribeTopics(String[] topics, String package_name, boolean unregisterOthers) {
            final PackageManager packageManager = getPackageManager();
            String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
            String caller = null;
            for (final String pkg: packages) {
                if (pkg.equals(package_name)) {
                    caller = pkg;
                }
            }
            // Without a receive permission, the call throws only when it would change something
            // (topics given or unregisterOthers set). A null-topics call with unregisterOthers
            // false passes through to register.
            if (!DeviceUtils.hasAnyPermission(packageManager, caller, "com.bittium.push.permission.RECEIVE_MSG",
                    "com.bittium.push.permission.RECEIVE_MESSAGE", "com.welnovik.ebpush.permission.RECEIVE")) {
                if (topics != null || unregisterOthers) {
                    // Thrown on the Binder thread and reported to the remote caller.
                    throw new SecurityException("No permission to register");
                }
            }
            // A local copy keeps the null check and the call on the same reference if another
            // thread clears mqttClient in between.
            PushMqttClient client = mqttClient;
            if (client != null) {
                client.register(topics, package_name, unregisterOthers);
            } else {
                Log.e(TAG, "subscribeTopics: mPushMqtt is null");
            }
        }

        @Override
        public void disconnect() {
            // A remote disconnect request runs the full teardown and re-init, not a plain
            // disconnect.
            restartConnection();
        }

        @Override
        public boolean isConnected() {
            return mqttClient != null && mqttClient.isConnected();
        }

        @Override
        public String getToken() {
            // Null until fetchDeviceId has succeeded.
            return getPushDeviceId();
        }

        @Override
        public void addCallback(EbPushCallback cb) {

        }

        @Override
        public void removeCallback(EbPushCallback cb) {

        }
    };

    /**
     * Posted on pushHandler by scheduleRefresh; does nothing if no client exists when it runs.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mqttClient != null) {
                mqttClient.ensureConnected();
            }
        }
    };

    /**
     * Accepts one of two setups. EST (est_url_mdm set) needs exactly two keystores loaded with
     * keyPw plus a broker URL. SCEP needs scepPassword, scepUrl and brokerUrl all non-empty.
     * Clearing reconnecting on failure lets the next preference change try again.
     */
    private boolean checkPreferences() {
        boolean initPushClient = false;

        String estUrl = preferences.getString(EST_URL_MDM_KEY, "");
        String scepPassword = preferences.getString("scepPassword", "");
        String scepUrl = preferences.getString("scepUrl", "");
        String brokerUrl = preferences.getString("brokerUrl", "");

        if (!estUrl.isEmpty()) {
            List<KeyStore> keystores = null;

            try {
                keystores = KeyStoreHelper.loadKeyStores(preferences.getString("keyPw", null));
            } catch (CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableKeyException e) {
                Log.e(TAG, "Exception at PushService.checkPreferences(): ", e);
            }

            // Exactly two are required; for example, a single loaded keystore logs that enrollment
            // is not done.
            if (keystores != null && keystores.size() == 2) {
                if (!brokerUrl.isEmpty()) {
                    initPushClient = true;
                } else {
                    Log.e(TAG, "Push MQTT broker URL not found");
                }
            } else {
                Log.e(TAG, "Push EST has been configured, but enrollment not done yet / certificates not found");

            }
        } else if (scepPassword.isEmpty() || scepUrl.isEmpty() || brokerUrl.isEmpty()) {
            Log.e(TAG, "Missing Push SCEP config parameters. Import a correct configuration file to SafeMove");
        } else {
            initPushClient = true;
        }

        if (!initPushClient) {
            reconnecting = false;
        }
        return initPushClient;
    }

    private boolean fetchDeviceId() {
        // A stored ID wins; otherwise DeviceUtils is polled.
        String storedId = preferences.getString(DEVICE_ID_KEY, "");
        if (storedId != null && !storedId.isEmpty()) {
            deviceId = storedId;
            Log.d(TAG, "Device ID already available: " + deviceId);
        } else {
            // If no valid device ID is available, wait 10 sec and try again
            deviceId = DeviceUtils.getDeviceId(context);
            int tries = 0;
            // Null and the all-zero string both count as unusable and are retried.
            if (deviceId == null || deviceId.equals("00000000")) {
                Log.w(TAG, "Acquiring Device ID failed, retrying in 10s...");
            }
            while (deviceId == null || deviceId.equals("00000000")) {
                try {
                    synchronized (this) {
                        // A timed wait on the service object serves as a 10 s pause between
                        // attempts.
                        this.wait(10000);
                    }
                    deviceId = DeviceUtils.getDeviceId(context);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Ends with false at the seventh retry, about 70 s after the first failed attempt.
                if (++tries == 7) {
                    Log.e(TAG, "Unable to get Device ID, stopping...");
                    return false;
                }
            }
            Log.d(TAG, "Valid deviceId fetched, id: " + deviceId);
        }
        return true;
    }

    public static String getPushDeviceId() {
        return deviceId;
    }

    //----------------------------------------------------------------------------------------------

    private synchronized void initPushClient() {
        Log.d(TAG, "PushService init");

        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("PushThread");
            handlerThread.start();
        }
        pushHandler = new ReceiverDispatchHandler(handlerThread.getLooper(), context);
        SubscriptionStore.init(context);
        // A call made while a worker is running does not start another worker.
        if (!initializing)  {
            initializing = true;
            new Thread(new Runnable() {
                public void run() {
                    // The work runs off the calling thread because fetchDeviceId and
                    // certificateLock.wait both block.
                    if (fetchDeviceId()) {
                        initializing = true;
                        CertificateManager certManager;
                        try {
                            synchronized (certificateLock) {
                                // Built under the lock that the fetch task notifies under, so its
                                // notify cannot come before this wait.
                                certManager = new CertificateManager(context,
                                        preferences.getString("scepPassword", null),
                                        preferences.getString("scepUrl", null),
                                        pushHandler);
                                Log.d(TAG, "Waiting for certificate");
                                // Waits with no timeout and releases the lock until it is
                                // notified; an interrupt ends init through the
                                // InterruptedException branch.
                                certificateLock.wait();
                            }
                            MqttConnectOptions options = new MqttConnectOptions();
                            // With a non-clean session, the broker keeps this client's
                            // subscriptions and queued messages across reconnects.
                            options.setCleanSession(false);
                            // Read from preferences in seconds; 0 or a negative value falls back
                            // to 600.
                            int keepaliveInterval = preferences.getInt("ems_pushkeepaliveinterval_s", DEFAULT_KEEPALIVE_S);
                            if (keepaliveInterval > 0) {
                                Log.d(TAG, "ems_pushkeepaliveinterval_s:" + keepaliveInterval);
                                options.setKeepAliveInterval(keepaliveInterval);
                            } else {
                                Log.d(TAG, "ems_pushkeepaliveinterval_s value not set or invalid, using default: " + DEFAULT_KEEPALIVE_S);
                                options.setKeepAliveInterval(DEFAULT_KEEPALIVE_S);
                            }

                            // Retained QoS 1 will message that the broker publishes if the
                            // connection drops uncleanly; device ABC gives the topic
                            // c/ABC/f/status/conn.
                            options.setWill("c/" + getPushDeviceId() + "/f/status/conn", "disconnected".getBytes(), 1, true);
                            options.setAutomaticReconnect(true);
                            // Assigned before init completes, so binder calls can already see a
                            // non-null client.
                            mqttClient = new PushMqttClient(context, preferences.getString("brokerUrl", null), pushHandler, options);
                            mqttClient.init(certManager.getSocketFactory());

                            reconnecting = false;
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Interrupted", e);
                        } catch (SocketException e) {
                            Log.e(TAG, "SocketException", e);
                            // Runs the whole sequence again on this thread, starting with the
                            // device ID.
                            run();
                        } finally {
                            // Clears both flags on every exit path, so later inits and preference
                            // changes can go ahead.
                            initializing = false;
                            reconnecting = false;
                        }
                    } else {
                        initializing = false;
                        reconnecting = false;
                    }
                }
            }).start();
        }
    }

    //----------------------------------------------------------------------------------------------

    private void registerListeners() {
        IntentFilter filter = new IntentFilter(CONNECTIVITY_ACTION);
        filter.addAction("com.bittium.push.action.CONNECTED");
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.bittium.push.action.REGISTER_SUCCESS");
        filter.addAction("com.bittium.push.action.REGISTER_FAILED");
        connectivityReceiver = new PushBroadcastReceiver(this);
        context.registerReceiver(connectivityReceiver, filter);

        networkMonitor = new VpnConnectionListener(this);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String s) {
                // Only the three connection keys restart the client. While reconnecting is set,
                // further changes to them are ignored, so several keys written one after another
                // start one restart.
                if (s.equals("scepPassword") || s.equals("scepUrl") || s.equals("brokerUrl")) {
                    if (reconnecting) { return; }
                    reconnecting = true;
                    Log.d(TAG, "Preferences changed. Restarting client connection");

                    String estUrl = preferences.getString(EST_URL_MDM_KEY, "");
                    // Without EST, keyPw is removed; commit writes synchronously, so it is gone
                    // before checkPreferences runs.
                    if (estUrl.isEmpty()) {
                        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = defaultPrefs.edit();
                        editor.remove("keyPw");
                        editor.commit();
                    }

                    // The receiver is unregistered and the reference dropped, so binder calls see
                    // null until the worker assigns a new client.
                    if (mqttClient != null) {
                        mqttClient.unregisterReceiver();
                        mqttClient.disconnect();
                        mqttClient = null;
                    }
                    if (checkPreferences()) {
                        initPushClient();
                    }
                } else if (s.equals("ems_pushkeepaliveinterval_s")) {
                    if (mqttClient != null) {
                        // A keepalive change is applied to the live client without a reconnect
                        // cycle.
                        mqttClient.updateKeepalive(prefs.getInt("ems_pushkeepaliveinterval_s", DEFAULT_KEEPALIVE_S));
                    } else {
                        Log.w(TAG, "Keepalive interval update failed, client was null");
                    }
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    // --------------------------------------------------------------------------------------------

    private void unregisterListeners() {
        // Each teardown step has its own try, so a step that throws for an unregistered receiver
        // does not stop the steps after it.
        try {
            context.unregisterReceiver(connectivityReceiver);
            networkMonitor.unregister();
        } catch (IllegalArgumentException iae) {
            // Nothing to do
        }
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
                mqttClient.unregisterReceiver();
            } catch(IllegalArgumentException iae) {
                // Nothing to do
            }
        }
        try {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        } catch(Exception e) {}
        if (pushHandler != null) {
            // A null token removes every pending callback and message, including a queued
            // refreshRunnable.
            pushHandler.removeCallbacksAndMessages(null);
        }
    }

    // --------------------------------------------------------------------------------------------

    public void cancelPendingRefresh() {
        // Removes only refreshRunnable and leaves other queued work.
        if (pushHandler != null) {
            pushHandler.removeCallbacks(refreshRunnable);
        }
    }

    public void onVpnNetworkChanged() {
        // Asks the live client to reconnect; does nothing when no client exists.
        if (mqttClient != null) {
            Log.d(TAG, "onVpnNetworkChanged mPushMqtt.reconnect");
            mqttClient.reconnect();
        }
    }

    /**
     * Same teardown and re-init as the preference listener, but without the reconnecting guard, so
     * it always runs.
     */
    public void restartConnection() {
        Log.d(TAG, "PushFW related certificates or preferences changed, re-enrolling/re-initializing push connection...");
        String estUrl = preferences.getString(EST_URL_MDM_KEY, "");
        if (estUrl.isEmpty()) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.remove("keyPw");
            editor.commit();
        }

        if (mqttClient != null) {
            mqttClient.unregisterReceiver();
            mqttClient.disconnect();
            mqttClient = null;
        }

        if (checkPreferences()) {
            initPushClient();
        }
    }

    /**
     * Debounces: each call cancels the pending refresh and posts a new one. Calls at 0 s and 3 s
     * give a single ensureConnected at 8 s.
     */
    public void scheduleRefresh() {
        if (pushHandler != null) {
            pushHandler.removeCallbacks(refreshRunnable);
            pushHandler.postDelayed(refreshRunnable, 5 * 1000);
        }
    }

    /**
     * Drops the connection and all listeners but keeps the handler thread.
     */
    public void shutdown() {
        if (mqttClient != null) {
            mqttClient.disconnect();
        }
        unregisterListeners();
    }

    // --------------------------------------------------------------------------------------------
    // Overridden android service methods
    // --------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to the same stub instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers are registered on the application context, and unregisterListeners unregisters
        // them from that same context.
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Set intent filter / register receiver for connectivity
        registerListeners();
        if (checkPreferences()) {
           initPushClient();
        }
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        unregisterListeners();

        if (handlerThread != null) {
            // quitSafely runs messages already due, then stops. Clearing both fields makes
            // initPushClient build a new thread and handler.
            handlerThread.quitSafely();
            handlerThread = null;
            pushHandler = null;
        }
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed; the intent is not
        // read here.
        return Service.START_STICKY;
    }
}
