/*
 * Callbacks that report whether a configuration download finished or failed, with a reason.
 */
package net.fenrirel.android.cip.provisioning;

public interface ConfigurationDownloadListener {
    void onConfigurationDownloaded();
    void onConfigurationDownloadFailed(String reason);
}
