/*
 * Bound service that lets other apps, identified by their binder calling uid, register callbacks,
 * read config values, publish push messages and queue audit events. Each registration is first
 * added to pendingRequests, and queueTask, running on the single worker thread, moves accepted
 * ones into reloadClients or pushClients. Delivery is driven by version counters. onStartCommand
 * bumps configVersion on the reload action, and the broadcast receiver bumps connectionVersion.
 * reloadTask or pushTask then calls each client whose stored version differs. A failed callback is
 * retried after RETRY_DELAY_MS, and the client is dropped once its error count passes its limit.
 * Config reads through the binder are answered only for uids that have an accepted reload client.
 */
package net.fenrirel.android.cip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fenrirel.android.cip.config.ConfigStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApiService extends Service {

    /**
     * Wait before reloadTask or pushTask runs again after a callback threw RemoteException.
     */
    public static final int RETRY_DELAY_MS = 1000;
    private static final String LOG_TAG = "ApiService";

    /**
     * Every task is posted to the handler on this one thread, so queueTask, reloadTask, pushTask
     * and auditDrainTask never run at the same time; binder methods still run on binder threads.
     */
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Filled from binder threads by the register methods and drained by queueTask, hence the
     * concurrent queue.
     */
    private ConcurrentLinkedQueue<ClientRecord> pendingRequests;
    /**
     * Holds only PushClient records; removeDuplicateClient, setString, hasValue and pushTask all
     * cast elements to PushClient.
     */
    private ConcurrentLinkedQueue<ClientRecord> pushClients;
    /**
     * Holds only ReloadClient records, at most one per uid, because queueTask removes the uid's
     * old record before adding the new one.
     */
    private ConcurrentLinkedQueue<ClientRecord> reloadClients;
    /**
     * Audit event strings built by hasValueFor; auditDrainTask publishes one per run.
     */
    private ConcurrentLinkedQueue<String> auditEventQueue;
    /**
     * Null until onCreate; reloadTask replaces it with a fresh ConfigStore.getInstance result on
     * each run.
     */
    private ConfigStore configStore = null;
    /**
     * Last state reported by the broadcast receiver; selects which callback pushTask invokes.
     */
    private boolean connected;
    /**
     * Both counters start at 1 while ClientRecord.version starts at 0, so a newly accepted client
     * always lags and is called on the next matching task run.
     */
    private long configVersion = 1;
    private long connectionVersion = 1;
    /**
     * Created on the first auditDrainTask run, using the audit_event_topic setting with
     * "auditEvent" as the fallback.
     */
    private SafeMoveMqttClient eventSender = null;

    /**
     * Per-caller registration state. active is fixed once, by the subclass constructor's
     * allow-list check. errorCount counts failed callbacks since the last success, because every
     * successful delivery resets it.
     */
    class ClientRecord {
        private int uid = 0;
        private boolean active = false;
        /**
         * hasTooManyErrors becomes true only at 21 recorded failures; the task that next sees this
         * removes the record.
         */
        private static final int MAX_ERRORS = 20;
        private int errorCount = 0;
        // Last config or connection version delivered to this client
        private long version = 0;

        public void setVersion(long value) {
            version = value;
        }

        public boolean isActive() {
            return active;
        }

        public long getVersion() {
            return version;
        }

        public void resetErrors() {
            errorCount = 0;
        }

        public int getUid() {
            return uid;
        }

        public void recordError() {
            errorCount++;
        }

        public boolean hasTooManyErrors() {
            return errorCount > MAX_ERRORS;
        }
    }

    /**
     * Registration for config-reload callbacks; accepted only if the package passes the
     * allowed_api_users check.
     */
    class ReloadClient extends ClientRecord {
        IConfigCallBack callback = null;

        ReloadClient(final int xuid, final IConfigCallBack xcallback) {
            super();
            super.uid = xuid;
            super.active = isApiUser(xuid);
            callback = xcallback;
        }
    }

    /**
     * Registration for push-state callbacks on one topic. sender stays null until queueTask
     * creates and registers it, which happens before the record enters pushClients.
     */
    class PushClient extends ClientRecord {
        IPushCallBack listener = null;
        SafeMoveMqttClient sender = null;
        String topic = null;

        PushClient(final int xuid, final IPushCallBack xcallback, String xtopic) {
            super();
            super.uid = xuid;
            super.active = isApiUser(xuid);
            listener = xcallback;
            topic = xtopic;
        }
    }

    /**
     * One-shot registration checked against allowed_callback_api_users; queueTask calls it once
     * and never stores it.
     */
    class ConnectionClient extends ClientRecord {
        CallBack callback = null;

        ConnectionClient(final int xuid, final CallBack cb) {
            super();
            super.uid = xuid;
            super.active = isCallbackApiUser(xuid);
            callback = cb;
        }
    }

    /**
     * The worker thread starts here, so the handler exists before onCreate or any binder call;
     * onDestroy quits it.
     */
    public ApiService() {
        workerThread = new HandlerThread("SafeMove API");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        pendingRequests = new ConcurrentLinkedQueue<ClientRecord>();
        reloadClients = new ConcurrentLinkedQueue<ClientRecord>();
        pushClients = new ConcurrentLinkedQueue<ClientRecord>();
        auditEventQueue = new ConcurrentLinkedQueue<String>();
    }

    /**
     * When allowed_audit_event_senders is absent or empty, the caller is allowed only if its uid
     * has the same signing certificate as this app. Otherwise the uid's package name must get
     * RELEASE status from getVpnApiStatus for that list key.
     */
    private boolean isAuditSenderAllowed(int uid) {
        List<String> callerlist = configStore.getStringList("allowed_audit_event_senders");
        if (callerlist == null || callerlist.isEmpty()) {
            return SafeMoveUtils.uidHasSameCertificate(getApplicationContext(), uid);
        }
        PackageManager pm = getApplicationContext().getPackageManager();
        String packagename = pm.getNameForUid(uid);
        SafeMoveUtils.VpnApiStatus status = SafeMoveUtils.getVpnApiStatus(
                getApplicationContext(), packagename, "allowed_audit_event_senders");
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "Calling audit package name:" + packagename + "[" + status + "]");
        }
        return (status == SafeMoveUtils.VpnApiStatus.RELEASE);
    }

    /**
     * An absent or empty list allows no event type. "all" allows every type only when it is the
     * first entry.
     */
    private boolean isAuditEventTypeAllowed(String etype) {
        List<String> typelist = configStore.getStringList("audit_event_types");
        if (typelist == null || typelist.isEmpty()) {
            return false;
        }
        if (typelist.get(0).contentEquals("all")) {
            return true;
        }
        for (String type : typelist) {
            // Matching is exact and case-sensitive. etype already carries the group suffix
            // appended by hasValueFor.
            if (etype.contentEquals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every record with the same uid and topic as the new client, active or not, so a
     * repeated registration replaces the older listener. It casts every element, relying on the
     * list holding only PushClient records.
     */
    private static void removeDuplicateClient(PushClient client, ConcurrentLinkedQueue<ClientRecord> list) {
        for (Iterator<ClientRecord> iterator = list.iterator(); iterator.hasNext(); ) {
            ClientRecord tmp = iterator.next();
            PushClient tmpClient = (PushClient) tmp;
            if (tmpClient.getUid() == client.getUid() && tmpClient.topic.equals(client.topic)) {
                iterator.remove();
            }
        }
    }

    /**
     * Same package-name and RELEASE-status check as isApiUser, but against the
     * allowed_callback_api_users list.
     */
    private boolean isCallbackApiUser(final int uid) {
        PackageManager pm = getApplicationContext().getPackageManager();
        String packagename = pm.getNameForUid(uid);
        SafeMoveUtils.VpnApiStatus status = SafeMoveUtils.getVpnApiStatus(
                getApplicationContext(), packagename, "allowed_callback_api_users");
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "Calling package name:" + packagename + "[" + status + "]");
        }
        return (status == SafeMoveUtils.VpnApiStatus.RELEASE);
    }

    /**
     * Only active records count. Because registration is handled later by queueTask, a getter
     * called right after registerStateListener can still see false.
     */
    private boolean hasClientForUid(final int uid, final ConcurrentLinkedQueue<ClientRecord> list) {
        for (ClientRecord c : list) {
            if (c.getUid() == uid && c.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every record for the uid, whether active or not; used by reset, flush and reload
     * re-registration.
     */
    private static void removeClientsByUid(int uid, final ConcurrentLinkedQueue<ClientRecord> list) {
        for (Iterator<ClientRecord> iterator = list.iterator(); iterator.hasNext(); ) {
            ClientRecord c = iterator.next();
            if (c.uid == uid) {
                iterator.remove();
            }
        }
    }

    /**
     * Maps the uid to its package name and accepts it only on RELEASE status for
     * allowed_api_users.
     */
    private boolean isApiUser(final int uid) {
        PackageManager pm = getApplicationContext().getPackageManager();
        String packagename = pm.getNameForUid(uid);
        SafeMoveUtils.VpnApiStatus status = SafeMoveUtils.getVpnApiStatus(
                getApplicationContext(), packagename, "allowed_api_users");
        if (DebugConfig.loggingEnabled) {
            Log.i(LOG_TAG, "Calling package name:" + packagename + "[" + status + "]");
        }
        return (status == SafeMoveUtils.VpnApiStatus.RELEASE);
    }

    /**
     * The allow-list check runs in the client constructor on the caller's thread; the record is
     * only queued here, and queueTask decides its fate on the worker thread.
     */
    public synchronized void registerConnectionListener(int uid, final CallBack listener) {
        pendingRequests.add(new ConnectionClient(uid, listener));
        handler.post(queueTask);
    }

    public synchronized void registerReloadListener(int uid, final IConfigCallBack listener) {
        pendingRequests.add(new ReloadClient(uid, listener));
        handler.post(queueTask);
    }

    public synchronized void registerPushListener(int uid, final IPushCallBack listener, String topic) {
        pendingRequests.add(new PushClient(uid, listener, topic));
        handler.post(queueTask);
    }

    /**
     * Each method reads Binder.getCallingUid() during the incoming call, so the caller identity is
     * taken from the binder transaction, not from an argument.
     */
    private final ApiService2.ApiServiceStub binder = new ApiService2.ApiServiceStub() {

        // Publishes one queued event per run and reposts itself while events remain. Removing
        // pending callbacks before each post keeps at most one run queued.
        private Runnable auditDrainTask = new Runnable() {
            @Override
            public void run() {
                if (eventSender == null) {
                    eventSender = new SafeMoveMqttClient(getApplicationContext(),
                            configStore.getString("audit_event_topic", "auditEvent"));
                    eventSender.register();
                }
                if (!auditEventQueue.isEmpty()) {
                    eventSender.publish(auditEventQueue.poll());
                    if (!auditEventQueue.isEmpty()) {
                        handler.removeCallbacks(auditDrainTask);
                        handler.post(auditDrainTask);
                    }
                }
            }
        };

        @Override
        public String getString(String key, final String defValue) {
            // Callers without an active reload client get fixed fallbacks instead of their
            // defaults: "" here, false, 0, null and 0.0 in the getters below.
            if (hasClientForUid(Binder.getCallingUid(), reloadClients)) {
                return configStore.getString(key, defValue);
            }
            return "";
        }

        @Override
        public boolean getBoolean(String key, final boolean defValue) {
            if (hasClientForUid(Binder.getCallingUid(), reloadClients)) {
                return configStore.getBoolean(key, defValue);
            }
            return false;
        }

        @Override
        public int getInt(String key, int defValue) {
            if (hasClientForUid(Binder.getCallingUid(), reloadClients)) {
                return configStore.getInt(key, defValue);
            }
            return 0;
        }

        @Override
        public List<String> getStringList(String key) {
            if (hasClientForUid(Binder.getCallingUid(), reloadClients)) {
                return configStore.getStringList(key);
            }
            return null;
        }

        @Override
        public double getDouble(String key, double defValue) {
            if (hasClientForUid(Binder.getCallingUid(), reloadClients)) {
                return configStore.getDouble(key, defValue);
            }
            return 0.0;
        }

        // Publishes through the sender of each of the caller's push clients whose topic matches.
        // Duplicates are removed on registration, so normally at most one matches. Failure is only
        // logged.
        @Override
        public void setString(String topic, String message) {
            Boolean sent = false;
            Boolean found = false;
            for (Iterator<ClientRecord> iterator = pushClients.iterator(); iterator.hasNext(); ) {
                ClientRecord tmp = iterator.next();
                if (tmp.uid == Binder.getCallingUid()) {
                    found = true;
                    PushClient client = (PushClient) tmp;
                    if (client.topic.contentEquals(topic)) {
                        client.sender.publish(message);
                        sent = true;
                    }
                }
            }
            if (!sent) {
                Log.e(LOG_TAG, "Push message not sent clientFound[" + found + "] messageSent[" + sent + "] topic[" + topic + "]");
            }
        }

        // Same publishing loop as setString, but it reports whether any matching client published.
        @Override
        public boolean hasValue(String topic, String message) {
            Boolean sent = false;
            Boolean found = false;
            for (Iterator<ClientRecord> iterator = pushClients.iterator(); iterator.hasNext(); ) {
                ClientRecord tmp = iterator.next();
                if (tmp.uid == Binder.getCallingUid()) {
                    found = true;
                    PushClient client = (PushClient) tmp;
                    if (client.topic.contentEquals(topic)) {
                        client.sender.publish(message);
                        sent = true;
                    }
                }
            }
            if (!sent) {
                Log.e(LOG_TAG, "Push message not sent clientFound[" + found + "] messageSent[" + sent + "] topic[" + topic + "]");
            }
            return sent;
        }

        // Returns true once the event is queued, not when it is published.
        @Override
        public boolean hasValueFor(String type, String group, String message) {
            if (isAuditSenderAllowed(Binder.getCallingUid())) {
                String etype = type;
                if (group != null) {
                    // Type and group are joined without a separator for the allow check, e.g.
                    // "login" and "Admin" are checked as "loginAdmin"; the event itself still gets
                    // type and group separately.
                    etype = etype + group;
                }
                if (isAuditEventTypeAllowed(etype)) {
                    auditEventQueue.add(EventJsonFormatter.buildAuditEvent(getApplicationContext(), Binder.getCallingUid(), type, group, message));
                    handler.removeCallbacks(auditDrainTask);
                    handler.post(auditDrainTask);
                    return true;
                }
            } else {
                PackageManager pm = getApplicationContext().getPackageManager();
                String packagename = pm.getNameForUid(Binder.getCallingUid());
                Log.e(LOG_TAG, "auditEvent caller not ok[" + packagename + "]");
            }
            return false;
        }

        @Override
        public void reset() {
            // After this the caller's config getters return their fallbacks until it registers
            // again.
            removeClientsByUid(Binder.getCallingUid(), reloadClients);
        }

        @Override
        public void flush() {
            // Drops the caller's push clients for every topic, not just one.
            removeClientsByUid(Binder.getCallingUid(), pushClients);
        }

        @Override
        public void registerCallBack(CallBack callback) {
            registerConnectionListener(Binder.getCallingUid(), callback);
        }

        @Override
        public void registerStateListener(IConfigCallBack callback) {
            registerReloadListener(Binder.getCallingUid(), callback);
        }

        @Override
        public void registerNamedListener(String topic, IPushCallBack callback) {
            Log.i(LOG_TAG, "registerPush:[" + topic + "][" + Binder.getCallingUid() + "]");
            registerPushListener(Binder.getCallingUid(), callback, topic);
        }
    };

    /**
     * Refreshes configStore, then calls onConfigUpdated on each reload client whose version
     * differs from configVersion. A RemoteException records an error and schedules one delayed
     * rerun while the loop continues. Clients already updated are skipped on the rerun because
     * their versions now match.
     */
    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            configStore = ConfigStore.getInstance(getApplicationContext());
            for (Iterator<ClientRecord> iterator = reloadClients.iterator(); iterator.hasNext(); ) {
                ReloadClient client = (ReloadClient) iterator.next();
                if (client.hasTooManyErrors()) {
                    Log.e(LOG_TAG, "Too many remote exceptions [" + client.getUid() + "]");
                    iterator.remove();
                } else {
                    if (client.getVersion() != configVersion) {
                        try {
                            client.callback.onConfigUpdated();
                            client.resetErrors();
                            client.setVersion(configVersion);
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG, "onStartCommand:" + e.getMessage());
                            client.recordError();
                            handler.removeCallbacks(reloadTask);
                            handler.postDelayed(reloadTask, RETRY_DELAY_MS);
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager in onCreate, so only broadcasts sent inside this
     * process arrive.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // CONNECTED and DISCONNECTED both bump connectionVersion, so every push client
                // lags and is notified again.
                if (intent.getAction().equals("com.bittium.push.action.CONNECTED")) {
                    connected = true;
                    connectionVersion++;
                    handler.removeCallbacks(pushTask);
                    handler.post(pushTask);
                } else if (intent.getAction().equals("com.bittium.push.action.DISCONNECTED")) {
                    connected = false;
                    connectionVersion++;
                    handler.removeCallbacks(pushTask);
                    handler.post(pushTask);
                } else {
                    Log.e(LOG_TAG, "pushstatus: unknown intent:" + intent.getAction());
                }
            }
        }
    };
    /**
     * Calls onPushReceived or onPushCancelled, chosen by connected, on each push client whose
     * version lags connectionVersion. pushed limits each uid to one callback per run. Other topic
     * records of that uid keep their old version and stay due on a later run. Records with a null
     * listener are dropped.
     */
    Runnable pushTask = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "mSendPushInformation");
            List<Integer> pushed = new ArrayList<Integer>();
            for (Iterator<ClientRecord> iterator = pushClients.iterator(); iterator.hasNext(); ) {
                PushClient client = (PushClient) iterator.next();
                if (client.hasTooManyErrors()) {
                    Log.e(LOG_TAG, "Too many remote exceptions [" + client.getUid() + "][" + client.topic + "]");
                    iterator.remove();
                } else if (client.listener != null) {
                    if (client.getVersion() != connectionVersion && !pushed.contains(client.getUid())) {
                        try {
                            if (connected) {
                                Log.i(LOG_TAG, "pushConnected:" + client.getUid());
                                client.listener.onPushReceived();
                            } else {
                                Log.i(LOG_TAG, "pushDisconnected:" + client.getUid());
                                client.listener.onPushCancelled();
                            }
                            client.resetErrors();
                            client.setVersion(connectionVersion);
                            pushed.add(client.getUid());
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG, "RemoteException " + e.getMessage());
                            client.recordError();
                            handler.removeCallbacks(pushTask);
                            handler.postDelayed(pushTask, RETRY_DELAY_MS);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Client did not have callback[" + client.getUid() + "][" + client.topic + "]");
                    iterator.remove();
                }
            }
        }
    };

    /**
     * Drains every pending registration; inactive ones are discarded without any reply.
     */
    Runnable queueTask = new Runnable() {
        @Override
        public void run() {
            while (!pendingRequests.isEmpty()) {
                ClientRecord client = pendingRequests.remove();
                if (client.isActive()) {
                    if (client instanceof ConnectionClient) {
                        // Connection clients get a single notifyEvent and are not kept; a failure
                        // is only logged.
                        try {
                            ((ConnectionClient) client).callback.notifyEvent();
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG, "callback failed:" + e.getMessage());
                        }
                    } else if (client instanceof ReloadClient) {
                        if (DebugConfig.loggingEnabled) {
                            Log.i(LOG_TAG, "ApiService callback accepted");
                        }
                        // A reload client is not called now; with version 0 it is called on the
                        // next reloadTask run, which follows a reload action.
                        removeClientsByUid(client.getUid(), reloadClients);
                        reloadClients.add(client);
                    } else {
                        PushClient c = ((PushClient) client);
                        if (DebugConfig.loggingEnabled) {
                            Log.i(LOG_TAG, "ApiService callback accepted topic:" + c.topic);
                        }
                        // The replaced record's sender is simply dropped with it.
                        removeDuplicateClient(c, pushClients);
                        c.sender = new SafeMoveMqttClient(getApplicationContext(), c.topic);
                        c.sender.register();
                        pushClients.add(client);
                        handler.removeCallbacks(pushTask);
                        // Posting pushTask makes the new client, at version 0, receive the current
                        // connection state right away.
                        handler.post(pushTask);
                    }
                }
            }
        }
    };

    /**
     * Every bind gets the same binder object.
     */
    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ApiService.onCreate()");
        }

        // Foreground mode is entered only when a config XML exists; onStartCommand repeats the
        // same check.
        if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            SafeMoveUtils.startForegroundSafely(this);
        }
        configStore = ConfigStore.getInstance(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter("com.bittium.push.action.CONNECTED");
        intentFilter.addAction("com.bittium.push.action.DISCONNECTED");
        // Listens for both push state actions; onDestroy unregisters this same receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "ApiService.onDestroy()");
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
        if (workerThread != null) {
            // quitSafely lets messages already due run but discards delayed ones, such as pending
            // retries.
            workerThread.quitSafely();
            workerThread = null;
            handler = null;
        }
        if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            SafeMoveUtils.stopForegroundSafely(this);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
            SafeMoveUtils.startForegroundSafely(this);
        }
        // A sticky restart can deliver a null intent, which is ignored here.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().contentEquals("net.fenrirel.cip.ACTION_RELOAD_CONFIG")) {
                // Bumping the version makes every reload client lag, so reloadTask calls each of
                // them once.
                configVersion++;
                handler.removeCallbacks(reloadTask);
                handler.post(reloadTask);
            }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
}
