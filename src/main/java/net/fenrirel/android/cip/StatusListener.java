package net.fenrirel.android.cip;

import java.io.File;

/**
 * Receives the progress and the result of a ConfigImporter. All calls come on the importer's own
 * thread.
 */
public interface StatusListener {
    /**
     * The package holds a VPN keystore (.p12) and no usable password is known. count is the
     * number of wrong passwords given so far (0 on the first query). Answer with
     * ConfigImporter.setPassword, or end the import with ConfigImporter.stop.
     */
    public void onPasswordNeeded(int count);

    /**
     * The .p12 file of the package is extracted and about to be imported into the key store.
     */
    public void onFileReady(File file);

    /**
     * The import ended. resId is a string resource telling the result.
     */
    public void onImportFinished(boolean isSuccessful, int resId);
}
