/*
 * Sends one device check-in as an HTTP POST and returns the reply body. solicit puts the
 * collector's extra parameters and the installed-app list into a form-encoded body and may gzip
 * it. It then posts to the URL the collector builds and reads the reply only for statuses below
 * 400. openConnection reads its timeout setting through the static context that solicit last
 * stored. Results end up in the public responseCode and errorMessage fields and in the static
 * timeout counter.
 */
package net.fenrirel.android.cip.emsc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.MiniMdm;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.config.ConfigStore;

public class EmsClient {

  /**
   * Used when ems_connection_timeout_s is not set; 30 becomes 30000 ms for both the connect and
   * the read timeout.
   */
  private static final int DEFAULT_TIMEOUT_SECONDS = 30;

  private static Context appContext;

  /**
   * Static, so it sums timeouts over every EmsClient until resetTimeoutCount sets it back to 0.
   */
  private static int timeoutCount;

  /**
   * Holds the HTTP status of the last solicit, or 1 when it failed with an exception other than a
   * timeout; a timeout leaves the previous value.
   */
  public int responseCode = 0;
  public String errorMessage = "";


  public static int getTimeoutCount() {
    return timeoutCount ;
  }

  /**
   * Returns null when the URL is malformed or cannot be opened; solicit uses the result directly,
   * so a null there throws and ends in its generic catch with responseCode 1.
   */
  public static HttpURLConnection openConnection(String urlString) {
    URL url = null;
    System.setProperty("http.agent", "SafeMove Android");
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    HttpURLConnection conn = null;
    if (url != null) {
      try {
        conn = (HttpURLConnection) url.openConnection();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (conn != null) {
      // Set connect and read timeouts
      int timeoutSeconds = ConfigStore.getInstance(appContext).getInt("ems_connection_timeout_s", DEFAULT_TIMEOUT_SECONDS);
      int timeoutMilliSeconds = timeoutSeconds * 1000; // Convert to milliseconds
      conn.setConnectTimeout(timeoutMilliSeconds);
      conn.setReadTimeout(timeoutMilliSeconds);
      if (DebugConfig.loggingEnabled) AppLogger.logInfo("EmsClient using timeout (secs): " + timeoutSeconds);
    }
    return conn;
  }

  public static void resetTimeoutCount() {
    timeoutCount = 0;
  }

  String solicit(Context context, EmsInfoCollector ei) {
    if (DebugConfig.loggingEnabled) AppLogger.logInfo("solicit");

    appContext = context;

    BufferedReader reader = null;
    HttpURLConnection conn = null;
    OutputStream out = null;
    String myReply = "";
    try {
      Map<String, String> headers = new LinkedHashMap<>();      // Need to keep the order

      // Only extra parameters longer than 4 characters are sent.
      if (ei.getExtraParams().length() > 4) {
        headers.put("xrt", ei.getExtraParams());
      }

      String installedApps = MiniMdm.getInstalledAppsJson(context);
      if ((installedApps != null) && !installedApps.isEmpty()) {
        headers.put("pkglist", installedApps);
      }

      // Joins the pairs as key=value separated by &, with both sides URL-encoded; when both are
      // present the body reads xrt=...&pkglist=..., in insertion order.
      StringBuilder postData = new StringBuilder();
      if (headers.size() > 0) {
        for (Map.Entry<String, String> param : headers.entrySet()) {
          if (postData.length() != 0) {
            postData.append('&');
          }
          postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
          postData.append('=');
          postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
      }
      boolean compressPostBody = ConfigStore.getInstance(appContext).getBoolean("ems_compress_post_requests", false);

      byte[] postDataBytes = postData.toString().getBytes("UTF-8");

      String myUrl = ei.getRequestUrl();

      conn = openConnection(myUrl);
      conn.setChunkedStreamingMode(0);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setUseCaches(false);


      // Compress post body with GZIP if configured to do so
      if (compressPostBody) {

        byte[] compressedPayload = SafeMoveUtils.gzipBytes(postDataBytes);

        // If gzipBytes gives null or an empty array, the plain bytes are sent and no
        // Content-Encoding header is set.
        if ((compressedPayload != null) && compressedPayload.length > 0) {
          conn.setRequestProperty("Content-Encoding", "gzip");   // Send "Content-Encoding" header to indicate GZIP
          postDataBytes = compressedPayload;
        }
      }

      conn.setRequestProperty("connection", "close");
      // Taken after the optional compression, so it counts the bytes actually written.
      conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      /* Write body data */
      out = conn.getOutputStream();

      out.write(postDataBytes);

      // For error statuses the HTTP status is kept in responseCode and no reply is read.
      responseCode = conn.getResponseCode();
      // Statuses 200 to 399 are read. readLine drops line breaks, so a two-line reply "a" and "b"
      // becomes "ab". For 400 and up, myReply stays empty.
      if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
        reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
        myReply = sb.toString();
        if (DebugConfig.loggingEnabled) AppLogger.logDebug("myReply:" + myReply);
      }

    } catch (SocketTimeoutException e) {
      if (DebugConfig.loggingEnabled) Log.e("SafeMove", "SocketTimeoutException at EMSClient.solicit(): ", e);
      timeoutCount += 1;
      if (DebugConfig.loggingEnabled) Log.e("SafeMove", "EMSClient number of timeouts: " + timeoutCount);
      String s = Log.getStackTraceString(e);

      // The VPN restart broadcast goes out only when the timeout's stack trace text contains
      // okhttp.
      if (s.contains("okhttp")) {
        Intent intent = new Intent( "net.fenrirel.cip.ACTION_VPN_RESTART" ); // Restart VPN tunnel when connection times out
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
      }

    } catch (Exception e) {
      if (DebugConfig.loggingEnabled) android.util.Log.e("SafeMove", "" + e);
      // 1 is not an HTTP status, so callers can tell a local failure from a server reply.
      responseCode = 1;
      errorMessage = e.getLocalizedMessage();
    } finally {

      // Each close failure is only printed, so the later close and the disconnect still run.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if (conn != null) {
        conn.disconnect();
      }

    }

    return myReply;
  }
}
