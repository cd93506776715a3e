/*
 * Delivers an incoming push message to every package subscribed to its topic. dispatchMessage
 * looks up the subscribers from SubscriptionStore on the calling thread and posts them, with the
 * message and type, as a Bundle to this Handler's looper. handleMessage then sends one ordered
 * broadcast per package on that looper's thread, while a timed wake lock keeps the CPU awake.
 */
package com.welnovik.ebpush.ebpushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.List;

class ReceiverDispatchHandler extends Handler {
    private final Context context;
    private final String wakeLockName = "PushHandlerLock";
    private final int wakeLockTimeout = 5000;
    /**
     * Marks messages posted by dispatchMessage; any other what value goes to the base Handler.
     */
    private final int dispatchMessageWhat = 10;

    public ReceiverDispatchHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;
    }

    public void dispatchMessage(String msg, String topic, String type) {
        Message message = this.obtainMessage(dispatchMessageWhat);
        Bundle b = new Bundle();
        b.putString("message", msg);
        b.putString("type", type);

        List<String> subscribers = SubscriptionStore.getSubscribers(topic);

        // The receiver list is copied into an array now, so later subscription changes do not
        // affect this message.
        String[] receivers = subscribers.toArray(new String[subscribers.size()]);

        b.putStringArray("receivers", receivers);

        message.setData(b);
        this.sendMessage(message);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == dispatchMessageWhat) {
            Bundle data = message.getData();
            String msg = data.getString("message");
            String type = data.getString("type");

            String[] receivers = data.getStringArray("receivers");

            if (receivers != null) {

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockName);
                // The wake lock is taken with a 5000 ms timeout and released by the system when it
                // expires, covering the broadcasts sent in the loop.
                wakeLock.acquire(wakeLockTimeout);

                for (String pkg : receivers) {
                    Intent intent = new Intent("com.bittium.push.intent.RECEIVE");
                    intent.addCategory(pkg);
                    intent.putExtra("msg", msg);
                    intent.putExtra("type", type);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    // Client specific permission required from the receiver
                    String permission = pkg + ".permission.C2D_MESSAGE";
                    context.sendOrderedBroadcast(intent, permission, new FallbackBroadcastReceiver("com.welnovik.ebpush.intent.RECEIVE", permission), this, 0, null, null);
                }
            }
        } else {
            super.handleMessage(message);
        }
    }
}
