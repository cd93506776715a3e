/*
 * Runs one subscribe or unsubscribe request for a package against the broker, keeping
 * SubscriptionStore in step. run expands short names to c/<device id>/t/<topic> paths and calls
 * changeSubscription once per topic, which updates the store before the asynchronous broker call.
 * A subscribe task with no owner resubscribes every stored topic unchanged. Each broker result
 * reaches RegisterListener with the task's mode, topic list and owner, not the single topic.
 */
package com.welnovik.ebpush.ebpushservice;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

class RegisterTask implements Runnable {
    private static final String TAG = "Register";
    private final org.eclipse.paho.android.service.MqttAndroidClient mqttClient;
    private final String[] topics;
    private final String ownerId;
    private final boolean subscribe;
    private final RegisterTask.RegisterListener listener;

    public RegisterTask(org.eclipse.paho.android.service.MqttAndroidClient mqttClient,
                        String[] topics, String ownerId, boolean isSubscribe, RegisterListener listener) {
        this.mqttClient = mqttClient;
        this.ownerId = ownerId;
        this.topics = topics;
        subscribe = isSubscribe;
        this.listener = listener;
    }

    private void changeSubscription(final boolean isSubscribe, String topic, int qos,
                                    final String packageName) {
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable ex) {
                Log.w(TAG, isSubscribe ? "Subscribe failed: " : "Unsubscribe failed: ", ex);
                RegisterTask.this.listener.onRegisterFailure(subscribe, topics, ownerId);
            }

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.d(TAG, isSubscribe ? "Subscription successful" : "Unsubscription successful");
                RegisterTask.this.listener.onRegisterSuccess(subscribe);
            }
        };

        try {
            if (isSubscribe) {
                // A null package name marks a resubscription, which leaves the store unchanged.
                if (packageName != null) {
                    SubscriptionStore.updateSubscription(topic, packageName, true);
                }
                // The store already holds the new entry, and a failed subscribe does not remove
                // it.
                mqttClient.subscribe(topic, qos, null, listener);
            } else {
                if (packageName != null) {
                    SubscriptionStore.updateSubscription(topic, packageName, false);
                    // Another package still holds this topic, so the broker subscription stays.
                    if (isStillSubscribed(topic)) {
                        listener.onSuccess(null);
                        return;
                    }
                }
                mqttClient.unsubscribe(topic, null, listener);
            }
        } catch (MqttException ex) {
            Log.e(TAG, isSubscribe ? "Subscribe failed: " : "Unsubscribe failed: ", ex);
        }
    }

    /**
     * Searches the stored topic list returned for a null subscriber, the same query run uses to
     * resubscribe, after the caller has removed this package's entry.
     */
    private static boolean isStillSubscribed(String topic) {
        for (String sub : SubscriptionStore.getTopicsForSubscriber(null)) {
            if (topic.equals(sub)) return true;
        }
        return false;
    }

    @Override
    public void run() {
        Log.d(TAG, subscribe ? "Subscribing..." : "Unsubscribing");

        if (subscribe) {
            if (ownerId != null) {
                String deviceId = PushService.getPushDeviceId();
                for (String topic : topics) {
                    changeSubscription(true, "c/" + deviceId + "/t/" + topic, 1, ownerId);
                }
            } else {
                Log.d(TAG, "Resubscribe topic list");
                for (String sub : SubscriptionStore.getTopicsForSubscriber(null)) {
                    changeSubscription(true, sub, 1, null);
                }
            }
        } else {
            String deviceId = PushService.getPushDeviceId();
            for (String sub : SubscriptionStore.getTopicsForSubscriber(ownerId)) {
                // With null topics every stored topic of the owner is unsubscribed; otherwise only
                // exact path matches, for example topic news on device d1 matches c/d1/t/news.
                if (topics != null) {
                    boolean unsubscribe = false;
                    // Topic is not unsubscribed from broker, if device has not requested to unsubscribe
                    for (String topic : topics) {
                        if (sub.equals("c/" + deviceId + "/t/" + topic)) {
                            unsubscribe = true;
                            break;
                        }
                    }
                    if (!unsubscribe) continue;
                }
                changeSubscription(false, sub, 1, ownerId);
            }
        }
    }

    public interface RegisterListener {
        void onRegisterSuccess(boolean isSubscribe);
        void onRegisterFailure(boolean isSubscribe, String[] topics, String ownerId);
    }
}
