/*
 * Downloads a configuration file over HTTP or HTTPS on a background HandlerThread and saves it in
 * the app's files directory. startDownload creates the thread and posts a new instance to it. run
 * resets the retry count and calls downloadConfigurationFile, which builds a query URL from the
 * access code, the file name and device identifiers, and adds device details and a generated
 * password depending on the parsed server version. When a fingerprint is given, the URL is moved
 * to HTTPS and setCertificateForHttpsConnection builds a socket factory that accepts the server
 * only if its chain holds a certificate with that fingerprint. Failed attempts are retried on the
 * same thread, and after success or the final failure the listener is told and the thread is
 * stopped.
 */
package net.fenrirel.android.cip.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.DebugConfig;

public class ConfigurationDownloader implements Runnable {
    /**
     * Thread of the most recent startDownload call, shared by all instances; an instance clears it
     * when it finishes only if no newer call has replaced it.
     */
    private static HandlerThread downloadHandlerThread = null;

    private Context mContext = null;
    private ConfigurationDownloadListener mListener = null;
    private String mAccesscode = null;
    private String mConfigurationFile = null;
    private String mServerUrl = null;
    private String mFingerprint = null;
    private String mServerVersion = null;
    /**
     * When true, the server chain must also pass the platform's default trust check before the
     * fingerprint is compared.
     */
    private boolean mTLSAndFingerprint = false;
    private boolean mAsyncTaskExecute = false;
    /**
     * Rebuilt on every attempt; stays null without a fingerprint or when the TLS context could not
     * be set up.
     */
    private SSLSocketFactory mSslSocketFactory = null;
    /**
     * Counts failed attempts; only run resets it, so the delayed retries keep counting.
     */
    private int mRetryCount = 0;
    private int mMajorVersion = 0;
    private int mMinorVersion = 0;
    /**
     * Captured from downloadHandlerThread at construction, so the instance keeps using, and later
     * stops, the thread it was posted to even if startDownload is called again.
     */
    private HandlerThread mHandlerThread = null;

    public ConfigurationDownloader(Context context, ConfigurationDownloadListener listener, String accesscode,
            String configurationfile, String fingerprint, String serverUrl, String serverVersion,
            boolean tlsAndFingerprint, boolean asyncTaskExecute) {
        mContext = context;
        mListener = listener;
        mAccesscode = accesscode;
        mConfigurationFile = configurationfile;
        mServerUrl = serverUrl;
        mAsyncTaskExecute = asyncTaskExecute;
        mFingerprint = fingerprint;
        mServerVersion = serverVersion;
        mTLSAndFingerprint = tlsAndFingerprint;
        mHandlerThread = downloadHandlerThread;
        mMajorVersion = 0;
        mMinorVersion = 0;

        // Only a version longer than three characters is parsed, reading the numbers before and
        // after the first dot: "12.1" gives major 12 and minor 1, while "9.5" leaves both at 0 and
        // skips every version-dependent parameter; a longer value with no dot or with non-numeric
        // parts throws from the constructor.
        if (mServerVersion != null && mServerVersion.length() > 3) {
            mMajorVersion = Integer.parseInt(mServerVersion.split("\\.")[0]);
            mMinorVersion = Integer.parseInt(mServerVersion.split("\\.")[1]);
        }
    }

    private void downloadConfigurationFile() {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;

        // Cleared first so that, if building the pinned factory fails on this attempt, no factory
        // from an earlier attempt is applied.
        mSslSocketFactory = null;

        try {
            String accesscode = null;
            String deviceId = null;
            String deviceSerial = null;
            String url = null;

            deviceId = SafeMoveUtils.getDeviceId(mContext);
            deviceSerial = SafeMoveUtils.getDeviceSerial(mContext);

            if (mFingerprint != null) {
                if (mServerUrl.startsWith("http://")) {
                    mServerUrl = mServerUrl.replace("http://", "https://");

                    if (mServerUrl.contains(":9080/")) {
                        mServerUrl = mServerUrl.replace(":9080/", ":8445/");
                    }
                }

                setCertificateForHttpsConnection(mTLSAndFingerprint);
            }

            accesscode = mAccesscode;

            // These values are appended as given; only the device detail values below are
            // URL-encoded.
            url = mServerUrl + "?accesscode=" + accesscode + "&configurationfile=" + mConfigurationFile
                    + "&deviceid=" + deviceId;

            // The serial is sent from server major version 12 on, and only when the device reports
            // one.
            if (deviceSerial != null && mMajorVersion >= 12) {
                url += "&deviceserial=" + deviceSerial;
            }

            // Needs major 13 or above, or major 12 with minor 1 or more: 12.0 skips this block,
            // while 12.1 and 13.0 include it.
            if (mMajorVersion >= 13 || ( mMajorVersion >= 12 && mMinorVersion >= 1)) {
                try {
                    url += "&devicemanufacturer=" + URLEncoder.encode(Build.BRAND, "UTF-8");
                    url += "&devicemodel=" + URLEncoder.encode(Build.PRODUCT, "UTF-8");

                    // The release loses its dots and is cut to two characters, so "8.1.0" becomes
                    // "81" and "10" stays "10", giving deviceos=drd81 or drd10.
                    String os = Build.VERSION.RELEASE.replaceAll("\\.", "");

                    if (os.length() > 2) {
                        os = os.substring(0, 2);
                    }

                    url += "&deviceos=drd" + os;
                    url += "&deviceosinfo=" + URLEncoder.encode(Build.DISPLAY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only logged; parameters appended before it stay in
                    // the URL and the download goes on.
                    if (DebugConfig.loggingEnabled) Log.w("SafeMove", "UnsupportedEncodingException at ConfigurationDownloader.downloadConfigurationFile(): ", e);
                }

                // A password is generated only for HTTPS URLs; it is stored in preferences as well
                // as sent, which is where PostProfileProvisioningTask reads it back after the
                // download.
                if (url.startsWith("https://")) {
                    String configPassword = generateConfigPassword();
                    url += "&password=" + configPassword;
                }
            }

            String protocol = "";
            String host = "";

            // protocol and host feed only the log line below, so a URL they cannot be split from
            // leaves them empty without stopping the download.
            try {
                protocol = url.split("://")[0].toUpperCase(Locale.ENGLISH);
                host = url.split(":")[2].split("/")[0];
            } catch (Exception e) {
                // does not affect functionality
            }

            if (DebugConfig.loggingEnabled)
                Log.i("SafeMove", "Downloading config with " + protocol + " from " + host
                        + " with " + deviceId);

            URL downloadUrl = new URL(url);

            // For an https URL the platform returns an HttpsURLConnection, which the cast below
            // relies on.
            conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");

            // HTTPS connections with a fingerprint get the fingerprint-checking socket factory;
            // without one the default factory stays.
            if (url.startsWith("https://") && mSslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(mSslSocketFactory);
            }

            conn.connect();

            // The body is first written under a .tmp name and renamed to <name>.safemove only
            // after it has been read in full, so the final name never holds a partial download; a
            // failed rename raises an IOException that is handled like any other failure.
            File targetDir = mContext.getFilesDir();

            File localFile = new File(targetDir.getAbsolutePath(), mConfigurationFile + ".safemove");
            File tmpFile = new File(targetDir.getAbsolutePath(), mConfigurationFile + ".safemove.tmp");

            is = conn.getInputStream();

            fos = new FileOutputStream(tmpFile);

            byte[] buf = new byte[1024];
            int readCount;

            // read returns -1 at the end of the stream, which ends the copy.
            while ((readCount = is.read(buf)) > 0) {
                fos.write(buf, 0, readCount);
            }

            // Closed before the rename so every byte is in the temporary file when it is moved.
            fos.close();

            if (!tmpFile.renameTo(localFile)) {
                throw new IOException("Could not replace " + localFile);
            }

            // commit writes synchronously, so the path is stored before the listener is told; on
            // API 29 and later PostProfileProvisioningTask leaves the file recorded only under
            // this key.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString("config_file_uri", localFile.toString()).commit();

            // Runs on the download thread, not on the thread that called startDownload.
            mListener.onConfigurationDownloaded();

            // quitSafely lets messages already due run and then ends the looper; the static
            // reference is cleared only if no later startDownload replaced it.
            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();

                if (downloadHandlerThread == mHandlerThread) {
                    downloadHandlerThread = null;
                }
            }
        } catch (Exception e) {
            if (DebugConfig.loggingEnabled) Log.e("SafeMove", "Exception when trying to download the configuration file: " + e.toString());

            // Retry the download after 5 seconds, at most twice
            mRetryCount++;

            // The first and second failures each schedule another try; the third reports the
            // exception text and stops the thread, so at most three attempts run in all.
            if (mRetryCount > 2) {
                mListener.onConfigurationDownloadFailed(e.toString());

                if (mHandlerThread != null) {
                    mHandlerThread.quitSafely();

                    if (downloadHandlerThread == mHandlerThread) {
                        downloadHandlerThread = null;
                    }
                }
            } else {
                if (DebugConfig.loggingEnabled) Log.d("SafeMove", "Retry " + mRetryCount
                        + " of downloading the configuration file, in 5 seconds...");

                // The retry is posted to this instance's own thread and calls
                // downloadConfigurationFile directly, bypassing run so mRetryCount is not reset;
                // the finally block still closes this attempt's streams and connection before the
                // retry runs.
                new Handler(mHandlerThread.getLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadConfigurationFile();
                    }
                }, 5000L);
            }
        } finally {
            // Runs after success, after the final failure and after a retry is scheduled alike;
            // errors while closing are only logged.
            try {
                if (is != null) {
                    is.close();
                }

                if (fos != null) {
                    fos.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) Log.e("SafeMove", "Exception when closing configuration download connections: ", e);
            }
        }
    }

    /**
     * Each call starts a fresh HandlerThread, replaces the static reference and posts a new
     * instance to it, so run executes off the caller's thread and this method returns at once.
     */
    public static void startDownload(Context context, ConfigurationDownloadListener listener, String accesscode,
            String configurationfile, String fingerprint, String serverUrl, String serverVersion,
            boolean tlsAndFingerprint, boolean asyncTaskExecute) {

        downloadHandlerThread = new HandlerThread("ConfigDownloadHandlerThread");
        downloadHandlerThread.start();

        ConfigurationDownloader configDownloader = new ConfigurationDownloader(context, listener, accesscode,
                configurationfile, fingerprint, serverUrl, serverVersion, tlsAndFingerprint, asyncTaskExecute);

        new Handler(downloadHandlerThread.getLooper()).post(configDownloader);
    }

    /**
     * Builds a TLS SSLContext whose only trust manager pins the server chain to mFingerprint and
     * keeps its socket factory in mSslSocketFactory; on setup errors it logs and leaves the field
     * null.
     */
    private void setCertificateForHttpsConnection(final boolean tlsAndFingerprint) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // Accept the server only if a certificate in its chain matches the expected fingerprint
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    if (DebugConfig.loggingEnabled) Log.i("SafeMove", "X509TrustManager.checkClientTrusted()");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // With tlsAndFingerprint the platform check runs first and its
                    // CertificateException propagates directly, outside the catch below, so the
                    // fingerprint is never compared for a chain the platform rejects.
                    if (tlsAndFingerprint) {
                        checkWithDefaultTrustManager(chain, authType);
                    }

                    try {
                        if (DebugConfig.loggingEnabled) Log.i("SafeMove", "X509TrustManager.checkServerTrusted()");

                        X509Certificate cert = null;

                        // Every position in the chain is checked, so a match on the leaf, an
                        // intermediate or the root is enough, provided each certificate below the
                        // match is signed by the next one up to it.
                        for (int i = 0; i < chain.length; i++) {
                            cert = chain[i];

                            String backendFingerPrint = SafeMoveUtils.getCertificateFingerprint(cert);

                            // A match at position i makes each certificate 0 to i-1 verify against
                            // the public key of the one above it: a match on chain[2] checks
                            // chain[0] against chain[1] and chain[1] against chain[2], while a
                            // match on the leaf checks nothing more.
                            if (mFingerprint.equals(backendFingerPrint)) {
                                for (int j = 0; j < i; j++) {
                                    chain[j].verify(chain[j + 1].getPublicKey());
                                }
                                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Found a match from the certificate chain sent by the server - accepting connection");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, a failed signature check included, ends the search and
                        // falls through to the rejection below.
                        Log.e("SafeMove", "Exception at X509TrustManager.checkServerTrusted()): ", e);
                    }

                    if (DebugConfig.loggingEnabled) Log.w("SafeMove", "Did not find a match from the certificate chain sent by the server - will not accept the connection");
                    throw new CertificateException("CertificateException: Did not find a match from the certificate chain sent by the server - will not accept the connection");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Advertises no issuers; acceptance depends only on checkServerTrusted.
                    return new X509Certificate[0];
                }
            } };

            // The null key managers and random source select the defaults; only the trust manager
            // is customised.
            sslContext.init(null, trustManagers, null);

            mSslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.e("SafeMove", "NoSuchAlgorithmException at ConfigurationDownloader.setCertificateForHttpsConnection(): ", e);
        } catch (KeyManagementException e) {
            Log.e("SafeMove", "KeyManagementException at ConfigurationDownloader.setCertificateForHttpsConnection(): ", e);
        }
    }

    /**
     * Delegates to the first X509TrustManager of the platform's default factory, initialised with
     * the system key store; lookup errors are wrapped in CertificateException, and a factory
     * offering no such manager is refused as well.
     */
    private static void checkWithDefaultTrustManager(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }

        throw new CertificateException("No default X509TrustManager available");
    }

    /**
     * 16 random bytes encode to 24 URL-safe Base64 characters, 22 once the '=' padding is dropped,
     * and the first 16 are kept. apply saves the password asynchronously under the key the
     * provisioning import reads it from.
     */
    private String generateConfigPassword() {
        byte[] buf = new byte[16];
        new SecureRandom().nextBytes(buf);

        String password = Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
        password = password.substring(0, 16);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("bundle_key_safemove_config_password", password);
        editor.apply();

        return password;
    }

    @Override
    public void run() {
        // Each run started by startDownload begins a fresh retry sequence.
        mRetryCount = 0;

        downloadConfigurationFile();
    }
}
