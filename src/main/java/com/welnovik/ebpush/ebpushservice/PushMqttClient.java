/*
 * Keeps one MQTT connection to the broker for the push service, turns its state changes into
 * broadcasts and hands incoming messages to the dispatch handler. init sets the socket factory and
 * makes the first connect; ConnectListener, connectComplete, connectionLost and DisconnectListener
 * then move a private ConnectionState through setState, the only sender of the CONNECTED and
 * DISCONNECTED broadcasts. Lost or failed connections arm a one-shot wall-clock alarm, timed by a
 * shared backoff policy, and ReconnectAlarmReceiver connects again when it fires. Each successful
 * connect queues a resubscription of the stored topics through RegisterTask and publishes a
 * retained connection status.
 */
package com.welnovik.ebpush.ebpushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Class for owning the MQTT client that handles IO with the broker, dispatching
 * incoming messages to the proper destinations, and delivering statuses to the
 * registered listeners.
 */
class PushMqttClient implements MqttCallbackExtended {

    private static final String TAG = "PushMqtt";
    private static final String FAILSAFE_RECONNECT_ACTION = "com.welnovik.ebpush.intent.failsafereconnect";
    private final org.eclipse.paho.android.service.MqttAndroidClient mqttClient;
    private final MqttConnectOptions connectOptions;
    private final SerialExecutor executor;
    /**
     * Supplies the failsafe alarm delays; it is reset before each new reconnect cycle and after a
     * successful connect so the delays start over.
     */
    private final DeviceUtils.RetryBackoff backoffPolicy;
    private final ReceiverDispatchHandler messageHandler;
    private final AlarmManager alarmManager;
    private final ConnectListener connectListener = new ConnectListener();
    private final RegisterCallback registerListener = new RegisterCallback();
    private final Context context;
    /**
     * Kept from scheduleReconnect so that cancelReconnectAlarm can cancel the same alarm.
     */
    private PendingIntent reconnectIntent;
    private ReconnectAlarmReceiver reconnectReceiver;
    /**
     * True while a failsafe alarm is pending; scheduleReconnect arms no second alarm while it is
     * set, and the alarm receiver clears it when the alarm fires.
     */
    private boolean reconnectAlarmSet = false;
    /**
     * Failed registrations retried since the last success; RegisterCallback stops retrying once
     * this passes 3.
     */
    private int registerRetryCount;
    /**
     * Whether subscribe failures are retried; every register call and resubscribeAfterConnect
     * overwrite it, so one flag covers all tasks in flight.
     */
    private boolean registering;
    private ConnectionState state = ConnectionState.UNKNOWN;

    public PushMqttClient(Context context, String serverUri, ReceiverDispatchHandler handler,
                          MqttConnectOptions options) {
        this.context = context;
        messageHandler = handler;
        connectOptions = options;
        executor = new SerialExecutor(this);
        backoffPolicy = new DeviceUtils().new RetryBackoff();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // The push device id is the MQTT client id and is also built into the status topic used
        // here and the topic paths built by RegisterTask.
        String clientId = PushService.getPushDeviceId();

        // Memory persistence keeps in-flight QoS 1 state only in memory, for the life of the
        // process.
        MemoryPersistence memoryPersistence = new MemoryPersistence();
        mqttClient = new org.eclipse.paho.android.service.MqttAndroidClient(this.context, serverUri, clientId, memoryPersistence);
        // Routes connectComplete, connectionLost and messageArrived to this object.
        mqttClient.setCallback(this);

        // failsafe reconnect
        reconnectReceiver = new ReconnectAlarmReceiver();
        // Stays registered until unregisterReceiver is called.
        this.context.registerReceiver(reconnectReceiver, new IntentFilter(FAILSAFE_RECONNECT_ACTION));
        registerRetryCount = 0;
        registering = false;
    }

    /**
     * Broadcasts go out only on an actual change into CONNECTED or DISCONNECTED. Each sends both
     * the com.bittium and the com.welnovik action. Setting the same state again sends nothing.
     */
    private synchronized void setState(ConnectionState newState) {
        Log.d(TAG, "setState called with " + newState);
        // Refused so that a state already at DISCONNECTED is not replaced by DISCONNECTING; every
        // other change, such as DISCONNECTED to CONNECTING, goes through.
        if (state == ConnectionState.DISCONNECTED && newState == ConnectionState.DISCONNECTING) {
            Log.w(TAG, "Already at disconnected state");
            return;
        }
        if (state != newState) {
            Intent intent;
            switch (newState) {
                case CONNECTED:
                    Log.d(TAG, "Sending PUSH_CONNECTED broadcast");

                    // FLAG_RECEIVER_INCLUDE_BACKGROUND is looked up by reflection on API levels above 23.
                    intent = new Intent("com.bittium.push.action.CONNECTED");
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        try {
                            // If the field cannot be read, the broadcast is still sent without the
                            // flag; the welnovik intent below never gets it.
                            int flagIncludeBackground = Intent.class.getField("FLAG_RECEIVER_INCLUDE_BACKGROUND").getInt(null);
                            intent.addFlags(flagIncludeBackground);
                        } catch (ReflectiveOperationException ignored) {
                            Log.w(TAG, "Failed to get FLAG_RECEIVER_INCLUDE_BACKGROUND");
                        }
                    }
                    context.sendBroadcast(intent);

                    intent = new Intent("com.welnovik.ebpush.action.CONNECTED");
                    context.sendBroadcast(intent);
                    break;
                case DISCONNECTED:
                    Log.d(TAG, "Sending PUSH_DISCONNECTED broadcast");
                    intent = new Intent("com.bittium.push.action.DISCONNECTED");
                    context.sendBroadcast(intent);

                    intent = new Intent("com.welnovik.ebpush.action.DISCONNECTED");
                    context.sendBroadcast(intent);
                    break;
                default:
                    break;
            }
            Log.d(TAG, "State change " + state + " to " + newState);
            state = newState;
        }
    }

    /**
     * Starts an asynchronous connect unless one is pending or the client is already connected; the
     * outcome arrives in ConnectListener, and only a synchronous MqttException is turned into
     * DISCONNECTED here.
     */
    private void connectToBroker() {
        Log.d(TAG, "connectToBroker");
        ConnectionState afterState;
        // The client is already up, so only the stored state is brought into line with it.
        if (mqttClient.isConnected()) {
            Log.w(TAG, "Connect attempt blocked: Already connected");
            afterState = ConnectionState.CONNECTED;
        } else if (state == ConnectionState.CONNECTING) {
            Log.w(TAG, "Connect attempt blocked: Already connecting");
            return;
        } else {
            setState(ConnectionState.CONNECTING);
            try {
                Log.d(TAG, "Connecting...");
                mqttClient.connect(connectOptions, null, connectListener);
                // Returning leaves the state at CONNECTING until a callback changes it.
                return;
            } catch (MqttException ex) {
                Log.e(TAG, "Connect failed", ex);
                afterState = ConnectionState.DISCONNECTED;
            }
        }
        setState(afterState);
    }

    /**
     * A network that is still CONNECTING counts as available, so an alarm can be armed while the
     * link comes up; with no active network this returns false and scheduleReconnect arms nothing.
     */
    private boolean isConnectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }
        NetworkInfo.State networkState = networkInfo.getState();
        return NetworkInfo.State.CONNECTED == networkState ||
                NetworkInfo.State.CONNECTING == networkState;
    }

    /**
     * Called on each successful connect; the backoff is reset even when no alarm is pending, and
     * the alarm is cancelled only if scheduleReconnect armed it.
     */
    private void cancelReconnectAlarm() {
        Log.d(TAG, "Remove Failsafe reconnect alarm");

        backoffPolicy.reset();

        if (reconnectIntent != null && alarmManager != null && reconnectAlarmSet) {
            alarmManager.cancel(reconnectIntent);

            reconnectAlarmSet = false;
        }
    }

    private void resubscribeAfterConnect() {
        // Null topics and owner make RegisterTask resubscribe every stored topic, and setting
        // registering lets RegisterCallback retry those subscriptions on failure.
        registering = true;
        executor.execute(new RegisterTask(mqttClient, null, null, true, registerListener));
        // The status goes straight to the client rather than through the executor, at QoS 1 and
        // retained, so a later subscriber still reads it; disconnect overwrites it with
        // disconnected on the same topic.
        try {
            Log.d(TAG, "resubscriveAfterConnectionSuccess mMqttAndroidClient.publish, ClientId: " +
                    PushService.getPushDeviceId());

            // Publish the retained connection status
            mqttClient.publish("c/" + PushService.getPushDeviceId() + "/f/status/conn", "connected".getBytes(), 1, true);
        } catch (MqttException ex) {
            Log.e(TAG, "resubscriveAfterConnectionSuccess Publish failed", ex);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "resubscriveAfterConnectionSuccess Publish failed", ex);
        }
    }

    /**
     * Arms one failsafe alarm that broadcasts FAILSAFE_RECONNECT_ACTION to ReconnectAlarmReceiver;
     * nothing happens while an alarm is already pending or no network is up.
     */
    private void scheduleReconnect() {
        if (!reconnectAlarmSet && isConnectionAvailable()) {
            Intent intent = new Intent(FAILSAFE_RECONNECT_ACTION);
            // Request code 0 and a fixed action give every call the same PendingIntent identity,
            // which cancelReconnectAlarm relies on; FLAG_ONE_SHOT lets it be sent once.
            reconnectIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Each call draws the next delay from the policy; callers that reset the policy first
            // start from its initial delay.
            long delayMs = backoffPolicy.nextDelayMillis();
            // scheduleAlarm arms an RTC_WAKEUP alarm, so the time is wall-clock. For example, if
            // nextDelayMillis returns 30000, the alarm fires 30 s from now.
            long startTime = System.currentTimeMillis() + delayMs;

            DeviceUtils.scheduleAlarm(context, startTime, reconnectIntent);

            reconnectAlarmSet = true;
            Log.d(TAG, "Failsafe reconnect alarm set to: " + delayMs / 1000L + " seconds from now");
        } else {
            Log.d(TAG, "Did not schedule reconnect, because mReconnectAlarmSet = "
                    + reconnectAlarmSet + ", isConnectionAvailable() = " + isConnectionAvailable());
        }
    }

    /**
     * Publishes the retained disconnected status and closes the connection asynchronously, and
     * DisconnectListener then sets DISCONNECTED. This path arms no failsafe alarm itself.
     */
    synchronized void disconnect() {
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.DISCONNECTING) {
            Log.w(TAG, "Already disconnected or disconnecting");
            return;
        }

        // After disconnect, DISCONNECTED will be set on listener callback
        setState(ConnectionState.DISCONNECTING);
        try {
            if (mqttClient.isConnected()) {
                // Publish disconnected, and then disconnect MQTT connection
                mqttClient.publish(
                        "c/" + PushService.getPushDeviceId() + "/f/status/conn", "disconnected".getBytes(), 1, true);
                mqttClient.disconnect(null, new DisconnectListener());
            } else {
                Log.w(TAG, "MQTT not connected");
                setState(ConnectionState.DISCONNECTED);
            }
        } catch (NullPointerException | IllegalArgumentException | MqttException ex) {
            Log.e(TAG, "Disconnect failed", ex);
            setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * The keepalive interval travels in the MQTT CONNECT packet, so the new value takes effect
     * only through a new connect with the updated options, whose result goes to ConnectListener.
     */
    synchronized void updateKeepalive(int keepalive) {
        Log.d(TAG, "updateKeepalive " + keepalive);
        connectOptions.setKeepAliveInterval(keepalive);
        try {
            mqttClient.connect(connectOptions, null, connectListener);
        } catch (MqttException ex) {
            Log.e(TAG, "Connect failed (updateKeepalive)", ex);
            // A synchronous failure is handled like a failed connect: DISCONNECTED plus a failsafe
            // alarm.
            setState(ConnectionState.DISCONNECTED);
            scheduleReconnect();
        }
    }

    synchronized void publish(String qualityOfService, int priority, String msg, String id) {
        Log.d(TAG, "publish (String payload)");
        // Queued on the same executor that runs RegisterTask, so the publish runs there and not on
        // the caller's thread.
        executor.execute(new MqttPublishTask(mqttClient, qualityOfService, priority, msg, id, this));
    }

    synchronized void publish(String qualityOfService, int priority, byte[] msg, String id) {
        Log.d(TAG, "publish (byte[] payload)");
        executor.execute(new MqttPublishTask(mqttClient, qualityOfService, priority, msg, id, this));
    }

    /**
     * Must run before any other connect: the factory is stored in the shared options that every
     * later connect, including updateKeepalive, reuses.
     */
    public void init(SocketFactory factory) {
        Log.d(TAG, "init");
        connectOptions.setSocketFactory(factory);
        connectToBroker();
    }

    synchronized void register(String[] topics, String packageName, boolean mode) {
        Log.d(TAG, "new register to executor");
        // Only a subscribe, with mode true, sets registering, so failed unregistrations are not
        // retried; the flag is shared with tasks still queued.
        registering = mode;
        executor.execute(new RegisterTask(mqttClient, topics, packageName, mode, registerListener));
    }

    synchronized boolean isConnected() {
        if (mqttClient != null && mqttClient.isConnected()) {
            Log.d(TAG, "isConnected true");
            return true;
        }
        Log.d(TAG, "isConnected false");
        return false;
    }

    /**
     * Forces a fresh connection. When connected it arms the failsafe alarm first and then
     * disconnects; the new connect comes when that alarm fires, not from the disconnect callback.
     */
    synchronized void reconnect() {
        if (mqttClient.isConnected()) {
            setState(ConnectionState.DISCONNECTING);

            backoffPolicy.reset();
            // Armed before disconnecting, so a connect follows even without a disconnect callback;
            // the scheduleReconnect in DisconnectListener.onSuccess then finds this alarm pending
            // and does nothing.
            scheduleReconnect();

            try {
                Log.d(TAG, "Starting reconnect, disconnecting...");
                DisconnectListener listener = new DisconnectListener(true);
                mqttClient.disconnect(null, listener);
                return;
            } catch (MqttException ex) {
                Log.e(TAG, "Reconnect failed to disconnect", ex);
            } catch (Exception ex) {
                Log.e(TAG, "Reconnect failed to disconnect", ex);
            }

            // Something broke on disconnect. Cleanup connected state
            connectionLost(null);
        } else {
            Log.d(TAG, "reconnect, not connected, make delayed connect");
            // With no connection to close, only an alarm is armed, starting from the first backoff
            // delay; an alarm already pending is kept as it is.
            backoffPolicy.reset();
            scheduleReconnect();
        }
    }

    /**
     * Paho calls this after each successful connect, including its own automatic reconnects, so
     * stored subscriptions are restored each time. ConnectListener.onSuccess also sets CONNECTED,
     * and whichever runs second sends no broadcast.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.d(TAG, "connectComplete reconnect: " + reconnect +
                "  serverURI: " + (serverURI == null ? "null" : serverURI));

        if (mqttClient.isConnected()) {
            resubscribeAfterConnect();

            // Reset retry delay because of a success for this attempt
            cancelReconnectAlarm();

            // Set state to connected
            setState(ConnectionState.CONNECTED);
        } else {
            Log.w(TAG, "connectComplete mMqttAndroidClient is not connected");
        }
    }

    /**
     * Used both as Paho's lost-connection callback and by internal failure paths passing null; the
     * backoff is reset before the alarm is armed, so the first retry uses the policy's initial
     * delay.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Log.w(TAG, "Connection lost: " + cause);
        setState(ConnectionState.DISCONNECTED);

        // Start reconnecting with retry delay
        backoffPolicy.reset();
        scheduleReconnect();
    }

    /**
     * A call made while a connect is pending has no effect, because connectToBroker returns on
     * CONNECTING.
     */
    public void ensureConnected() {
        if (!isConnected()) {
            connectToBroker();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Not used
    }

    /**
     * Drops the failsafe receiver registered in the constructor, after which a pending alarm is no
     * longer handled here; Android throws IllegalArgumentException if this runs a second time.
     */
    synchronized void unregisterReceiver() {
        context.unregisterReceiver(reconnectReceiver);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws UnsupportedEncodingException {
        Log.d(TAG, "Push message received");
        // The payload is decoded as UTF-8 and passed on with its topic and the ebpm label.
        String msg = new String(message.getPayload(), "UTF-8");
        messageHandler.dispatchMessage(msg, topic, "ebpm");
    }

    /**
     * UNKNOWN holds only until the first setState; connectToBroker and disconnect treat it like
     * any state that is not CONNECTING, DISCONNECTING or DISCONNECTED.
     */
    private enum ConnectionState {
        UNKNOWN, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * Receives the result of each asynchronous connect started by connectToBroker and
     * updateKeepalive.
     */
    private class ConnectListener implements IMqttActionListener {
        @Override
        public void onFailure(IMqttToken token, Throwable ex) {
            // A failure while the client still reports connected first sets CONNECTED, so
            // reconnect takes its connected branch, disconnects and arms a fresh connect.
            if (mqttClient.isConnected()) {
                Log.w(TAG, "ConnectListener onFailure, mMqttAndroidClient is already connected");
                setState(ConnectionState.CONNECTED);

                Log.d(TAG, "Reconnecting...");
                reconnect();
            } else {
                Log.d(TAG, "ConnectListener onFailure", ex);
                setState(ConnectionState.DISCONNECTED);
                scheduleReconnect();
                // A SocketTimeoutException cause whose message contains ssl handshake, in any
                // letter case, also sends SSL_TIMEOUT after the alarm is armed.
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof SocketTimeoutException)
                {
                    if (cause.getMessage() != null && cause.getMessage().toLowerCase().contains("ssl handshake"))
                    {
                        Log.d(TAG, "Sending PUSH_SSL_TIMEOUT broadcast");
                        Intent intent = new Intent("com.bittium.push.action.SSL_TIMEOUT");
                        context.sendBroadcast(intent);
                    }
                }
            }
        }

        @Override
        public void onSuccess(IMqttToken token) {
            Log.d(TAG, "ConnectListener onSuccess");
            setState(ConnectionState.CONNECTED);
        }
    }

    /**
     * reconnecting tells a disconnect started by reconnect, which must lead to a new connect, from
     * one started by disconnect, which must not.
     */
    private class DisconnectListener implements IMqttActionListener {
        private final boolean reconnecting;

        DisconnectListener() {
            reconnecting = false;
        }

        DisconnectListener(boolean reconnecting) {
            this.reconnecting = reconnecting;
        }

        @Override
        public void onFailure(IMqttToken token, Throwable cause) {
            // A failed reconnect-disconnect is handled as a lost connection so an alarm is still
            // armed; a plain disconnect failure only records DISCONNECTED.
            if (reconnecting) {
                Log.e(TAG, "Reconnecting disconnect onFailure", cause);
                connectionLost(null);
            } else {
                Log.e(TAG, "Disconnect onFailure", cause);
                setState(ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void onSuccess(IMqttToken token) {
            if (reconnecting) {
                // Disconnect for reconnect done
                Log.d(TAG, "Reconnecting, disconnect ok. Make delayed connect");
                backoffPolicy.reset();
                scheduleReconnect();
            } else {
                Log.d(TAG, "Disconnect onSuccess " + token.getMessageId());
            }
            // Set on both paths, after any alarm has been armed.
            setState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Handles the failsafe alarm; as a receiver registered at runtime it sees alarms only until
     * unregisterReceiver is called.
     */
    class ReconnectAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Alarm received");
            // Cleared first because the one-shot alarm is spent, and a failed connect must be able
            // to arm another through scheduleReconnect.
            reconnectAlarmSet = false;

            if (!mqttClient.isConnected()) {
                connectToBroker();
            } else {
                Log.d(TAG, "Alarm is received and is already connected");
                // Already connected: the delays start over and the state is brought into line with
                // the client.
                backoffPolicy.reset();
                setState(ConnectionState.CONNECTED);
            }
        }
    }

    /**
     * Shared by every RegisterTask; each topic reports on its own, so one task with several topics
     * can fire several broadcasts or retries.
     */
    private class RegisterCallback implements RegisterTask.RegisterListener {
        @Override
        public void onRegisterSuccess(boolean doRegister) {
            Log.d(TAG, "RegisterListener.onSuccess()");
            // Any success resets the shared retry count, even one from another task.
            registerRetryCount = 0;
            Intent intent = new Intent("com.bittium.push.action.REGISTER_SUCCESS");
            context.sendBroadcast(intent);
        }

        @Override
        public void onRegisterFailure(boolean doRegister, String[] topics, String packageName) {
            Log.d(TAG, doRegister ? "RegisterListener.onFailure() register" : "RegisterListener.onFailure() unregister");
            if (registering) {
                // Checked before incrementing, so with no success in between four retries run, at
                // counts 0 to 3, and the next failure stops; REGISTER_FAILED is sent only while
                // disconnected, but the retry runs either way.
                if (registerRetryCount > 3) {
                    Log.d(TAG, "Registering failed too many times, stopping retry");
                    return;
                } else if (!isConnected())
                    context.sendBroadcast(new Intent("com.bittium.push.action.REGISTER_FAILED"));
                // The retry always subscribes, with the failing task's whole topic list and owner;
                // when both are null it repeats the resubscription of every stored topic.
                registerRetryCount++;
                registering = true;
                executor.execute(new RegisterTask(mqttClient, topics, packageName, true, registerListener));
            }
        }
    }
}
