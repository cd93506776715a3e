/*
 * Single-method callback interface for signalling that an update was requested.
 */
package net.fenrirel.android.cip;

public interface UpdateCallback {
    public void onUpdateRequested();
}
