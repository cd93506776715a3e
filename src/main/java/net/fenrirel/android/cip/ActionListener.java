package net.fenrirel.android.cip;

/**
 * Told by HardwareSensors each time the device is seen moving.
 */
public interface ActionListener {
    void onComplete();
}
