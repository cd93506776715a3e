/*
 * Publishes one message to the MQTT broker when run, on a topic under this device's id. Either
 * constructor stores the payload as bytes. run builds the message with the chosen QoS, composes
 * the topic from the device id, the base topic and an optional sub-topic, and hands it to the Paho
 * Android client asynchronously. Delivery results are only logged, while an exception thrown by
 * publish itself is passed to the callback as a lost connection.
 */
package com.welnovik.ebpush.ebpushservice;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttPublishTask implements Runnable {
    private final static String tag = "PushPublish";

    private final org.eclipse.paho.android.service.MqttAndroidClient client;
    private final MqttCallback callback;
    private final int qos;
    private final byte[] payload;
    private final String topic;
    private final String subTopic;

    public MqttPublishTask(org.eclipse.paho.android.service.MqttAndroidClient client, String topic, int qos, String payload, String subTopic, MqttCallback callback)
    {
        this.client = client;
        this.topic = topic;
        this.qos = qos;
        // String payloads are encoded with the platform default charset.
        this.payload = payload.getBytes();
        this.subTopic = subTopic;
        this.callback = callback;
    }

    public MqttPublishTask(org.eclipse.paho.android.service.MqttAndroidClient client, String topic, int qos, byte[] payload, String subTopic, MqttCallback callback)
    {
        this.client = client;
        this.topic = topic;
        this.qos = qos;
        this.payload = payload;
        this.subTopic = subTopic;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d(tag, "Publishing");

        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);

        IMqttActionListener publishListener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d(tag, "Message published");
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                Log.w(tag, "Message publish failed " + throwable);
            }
        };

        try {
            // For topic "status" and sub-topic "a/b" this gives c/<device id>/f/status/a/b; a
            // sub-topic that already starts with / is appended without adding another.
            String topicString = "c/" + PushService.getPushDeviceId() + "/f/" + topic;
            if (subTopic != null) {
                if (!subTopic.startsWith("/"))
                    topicString += "/";
                topicString += subTopic;
            }

            client.publish(topicString, message, null, publishListener);

        } catch (MqttException e) {
            Log.e(tag, "Publish failed", e);
            callback.connectionLost(e);
        }
    }
}
