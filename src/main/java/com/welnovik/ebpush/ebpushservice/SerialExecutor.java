/*
 * Runs submitted tasks one at a time, in submission order, and only while the MQTT connection
 * reports connected. execute wraps each task so that it first waits on PushService.deviceIdLock
 * until connected, then runs, then starts the next queued task. A one-thread pool runs the
 * wrappers off the caller's thread.
 */
package com.welnovik.ebpush.ebpushservice;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SerialExecutor {
    private final String tag = "PushExecutor";

    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PushMqttClient connection;
    private Runnable activeTask = null;
    private ExecutorService executor = null;

    public SerialExecutor(PushMqttClient connection) {
        this.connection = connection;
        executor = Executors.newFixedThreadPool(1);
    }

    private synchronized void runNextTask() {
        activeTask = tasks.poll();
        if (activeTask != null) {
            executor.execute(activeTask);
        }
    }

    public synchronized void execute(final @NonNull Runnable task) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop re-checks the connection after each wake, since deviceIdLock is
                    // notified for every connected broadcast.
                    while (!connection.isConnected()) {
                        synchronized (PushService.deviceIdLock) {
                            try {
                                Log.d(tag, "Waiting for connection");
                                PushService.deviceIdLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    task.run();
                } finally {
                    // runNextTask in finally starts the next task even when this one throws.
                    runNextTask();
                }
            }
        });
        if (activeTask == null) {
            runNextTask();
        }
    }
}
