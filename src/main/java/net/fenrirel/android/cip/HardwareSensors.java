package net.fenrirel.android.cip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.util.Log;

/**
 * Motion watcher on the significant motion sensor. Each time the device starts moving the
 * listener's onComplete is called and the one-shot trigger is armed again, until stopListening.
 * Without such a sensor nothing is ever reported.
 */
public class HardwareSensors extends TriggerEventListener {
    private final SensorManager sensorManager;
    private final Sensor motionSensor;
    private final ActionListener listener;

    public HardwareSensors(Context context, ActionListener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        this.listener = listener;
    }

    public void startListening() {
        if (motionSensor == null) {
            if (DebugConfig.loggingEnabled) Log.w("SafeMove", "HardwareSensors: no significant motion sensor");
            return;
        }
        sensorManager.requestTriggerSensor(this, motionSensor);
    }

    public void stopListening() {
        if (motionSensor != null) {
            sensorManager.cancelTriggerSensor(this, motionSensor);
        }
    }

    @Override
    public void onTrigger(TriggerEvent event) {
        if (DebugConfig.loggingEnabled) Log.i("SafeMove", "HardwareSensors: motion detected");
        // The trigger disarms itself when it fires
        sensorManager.requestTriggerSensor(this, motionSensor);
        listener.onComplete();
    }
}
