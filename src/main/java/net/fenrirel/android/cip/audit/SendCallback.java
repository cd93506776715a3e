/*
 * Notifies the caller when a sendLogs run has finished.
 */
package net.fenrirel.android.cip.audit;

public interface SendCallback {
    void onComplete();
}
