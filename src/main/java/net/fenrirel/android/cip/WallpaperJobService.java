/*
 * Job that downloads the image named by the wallpaper_url config value and sets it as the device
 * wallpaper. onStartJob hands the work to a one-shot HandlerThread and returns true, so the job
 * stays running until the runnable calls jobFinished; each of the runnable's return paths calls it
 * once. A failed download or wallpaper write is rescheduled through jobFinished while a retry
 * counter in the default SharedPreferences allows it. The counter goes back to 0 after a success
 * or after giving up.
 */
package net.fenrirel.android.cip;

import android.app.WallpaperManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import net.fenrirel.android.cip.config.ConfigStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WallpaperJobService extends JobService {
    private final String RETRY_COUNT_KEY = "wallpaper_job_retry_count";
    /**
     * Retries are allowed while the stored count is at most this value, so counts 0 through 10
     * each reschedule, and a job can be rescheduled 11 times in a row before the counter resets.
     */
    private final int MAX_RETRIES = 10;

    private JobParameters jobParams;
    private Handler workHandler = null;

    private Bitmap downloadBitmap(String url) {
        Bitmap wallpaper = null;
        KeyStore ks;
        SSLContext sc;
        TrustManagerFactory tmf;

        // A plain http URL is upgraded to https; String.replace rewrites every occurrence of the
        // prefix in the string, not only the leading one.
        if (url.startsWith("http://")) {
            url = url.replace("http://","https://");
        }

        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // trust the certificates of the Android CA store
            ks = KeyStore.getInstance("AndroidCAStore");
            // Loading the AndroidCAStore with null parameters fills it with the device's CA
            // certificates, which then back the TLS context used for the download.
            ks.load(null, null);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        HttpsURLConnection urlConnection;
        try {
            // A URL whose scheme is not https yields a different connection type, so the cast
            // fails and null is returned.
            urlConnection = (HttpsURLConnection) u.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
            // Connecting and each read wait at most 30 seconds (30 * 1000 ms).
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (urlConnection == null) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Failed to create HttpsURLConnection!");
            }
            return null;
        }
        urlConnection.setDoInput(true);
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            urlConnection.disconnect();
            return null;
        }
        // decodeStream returns null when the body is not a decodable image, which the caller
        // treats as a failed download.
        wallpaper = BitmapFactory.decodeStream(bufferedInputStream);
        urlConnection.disconnect();
        return wallpaper;
    }

    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            ConfigStore config = ConfigStore.getInstance(getApplicationContext());
            String url = config.getString("wallpaper_url", "");
            // An empty URL ends the job without a reschedule request and without touching the
            // retry counter.
            if (url.isEmpty()) {
                if (DebugConfig.loggingEnabled) { Log.e("SetWallpaperJobService", "cannot download wallpaper, url empty"); }
                jobFinished(jobParams, false);
                return;
            }
            Bitmap wallpaper = downloadBitmap(url);
            if (wallpaper != null) {
                try {
                    WallpaperManager.getInstance(getApplicationContext()).setBitmap(wallpaper);
                    if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "wallpaper set successfully"); }

                    // reset the retry counter on success
                    PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext())
                            .edit()
                            .putInt(RETRY_COUNT_KEY, 0)
                            .commit();

                    jobFinished(jobParams, false);
                    return;
                } catch (IOException e) {
                    if (DebugConfig.loggingEnabled) { Log.e("SafeMove", "setting wallpaper failed"); }
                }
            }
            else {
                if (DebugConfig.loggingEnabled) { Log.e("SafeMove", "wallpaper download failed"); }
            }

            // Reached after a failed download or a failed setBitmap.
            scheduleRetry();
        }
    };

    private void scheduleRetry() {
        boolean wantReschedule = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int retries = sp.getInt(RETRY_COUNT_KEY, 0);

        // Trace: the first failure finds 0, stores 1 and reschedules; the failure that finds 11
        // stores 0 and lets the job end.
        if (retries <= MAX_RETRIES) {
            wantReschedule = true;
            sp.edit().putInt(RETRY_COUNT_KEY, retries + 1).commit();
        } else {
            sp.edit().putInt(RETRY_COUNT_KEY, 0).commit(); // we are done retrying, reset the counter to 0
        }

        // The second argument asks JobScheduler to run the job again later under its backoff
        // policy.
        jobFinished(jobParams, wantReschedule);
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "WallpaperJobService started");
        }

        jobParams = params;

        HandlerThread handlerThread = new HandlerThread("WallpaperJobService");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        workHandler.post(downloadRunnable);
        // quitSafely lets messages already queued, including downloadRunnable, run before the
        // looper stops, so the thread ends once the download attempt finishes.
        handlerThread.quitSafely();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule a job that the system stopped before
        // jobFinished was called.
        return true; // true: reschedule the job
    }
}
