/*
 * Callback that CallbackReceiver calls once for each broadcast it receives.
 */
package net.fenrirel.android.cip;

public interface ReloadCallback {
    public void onReloadRequested();
}
