/*
 * Manages the app store side of device configuration. It keeps the context, admin component and
 * config store handed to setConfig in static fields, reads the stored repo JSON, and turns a repo
 * description into an install request for the application library. A repo JSON carries an address,
 * which is parsed into a URL, and an apps array of package names; installApps forwards both with a
 * transaction id. InstallTask runs that install and then clears the pending-install flag in
 * default shared preferences. Helpers compute a certificate fingerprint, compare installed version
 * codes and check network state; installApps and setConfig are synchronized on the class.
 */
package net.fenrirel.android.cip;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.safemoveapplicationlibrary.SafeMoveApplicationLibrary;
import net.fenrirel.android.safemoveapplicationlibrary.storage.DefaultSettingsStore;

public final class AppStoreAdmin
{

  /**
   * File and package names of the store app and its privileged extension; the _RD pairs below are
   * the variants used for RD builds.
   */
  public static final String APP_STORE_APK_NAME = "AppStore.apk";
  public static final String APP_STORE_PACKAGE = "com.bittium.applibrary";
  public static final String APP_STORE_PRIVILEGED_APK_NAME = "AppStorePrivilegedExtension.apk";
  public static final String APP_STORE_PRIVILEGED_PACKAGE = "com.bittium.applibrary.privileged";
  // RD builds
  public static final String APP_STORE_RD_APK_NAME = "AppStore_RD.apk";
  public static final String APP_STORE_RD_PACKAGE = "com.bittium.applibrary_rd";
  public static final String APP_STORE_PRIVILEGED_RD_APK_NAME = "AppStorePrivilegedExtension_RD.apk";
  public static final String APP_STORE_PRIVILEGED_RD_PACKAGE = "com.bittium.applibrary.privileged_rd";
  private static final String TAG = "SafeMove.AppStoreAdmin";
  /**
   * Keys used with shared preferences and the config store; INSTALL_PENDING_KEY is the flag that
   * InstallTask clears after each install run.
   */
  private static final String CONFIG_VERSION_KEY = "appstore_app_config_version";
  private static final String INSTALL_PENDING_KEY = "appstore_app_install_pending";
  private static final String INSTALL_INFO_KEY = "appstore_app_install_info";
  private static final String INSTALL_TRANSACTION_ID_KEY = "appstore_app_install_transaction_id";
  private static final String APP_STORE_PREF_KEY = "app_store";
  public static final String APP_STORE_APP_PACKAGE_KEY = "app_store_app";
  private static final String REPO_KEY = "repo";
  private static final String ADDRESS_KEY = "address";
  private static final String FINGERPRINT_KEY = "fingerprint";
  public static final String APPS_KEY = "apps";
  private static final String APP_STORE_APP_KEY = "app_store_app";
  private static final String APP_KEY = "app";
  private static final String APP_V2_KEY = "app_v2";
  private static final String ADDRESS_V2_KEY = "address";
  public static final int VERSION_ONE = 1;
  public static final int MAX_RETRY_COUNT = 2;
  public static final int CONNECT_TIMEOUT_MS = 1000;
  public static final int READ_TIMEOUT_MS = 500;
  /**
   * Config store recorded by setConfig; null until setConfig has run.
   */
  private static ConfigStore appConfig = null;

  // Intents
  private static final String ACTION_CONFIG_CHANGED = "bittium.intent.action.APPSTORE_REPO_CONFIG_CHANGED";
  private static final String ACTION_APP_LIST_CHANGED = "bittium.intent.action.APPSTORE_APP_LIST_CHANGED";
  public static final String ACTION_UPDATE_REPO = "bittium.intent.action.APPSTORE_UPDATE_REPO";
  private static final String ADDRESS_EXTRA_KEY = "address";
  private static final String FINGERPRINT_EXTRA_KEY = "fingerprint";
  private static final String APP_INFO_KEY = "appInfo";
  private static final String TRANS_ID_KEY = "transId";
  private static final String REPO_EXTRA_KEY = "repo";
  private static final String APPS_EXTRA_KEY = "apps";

  // Permission
  public static final String ADMIN_PERMISSION = "bittium.permission.APPSTORE_ADMIN";

  /**
   * Recorded by setConfig together with appConfig; null before that call.
   */
  private static Context appContext;
  private static ComponentName adminComponent;
  private static String cachedRepo;

  /**
   * Packs the repo address, transaction id and app list under the extra keys repo, transId and
   * apps. The list is copied into a new ArrayList because putStringArrayList accepts only an
   * ArrayList, and the copy also keeps later changes to the caller's list out of the bundle.
   */
  private static Bundle buildRepoBundle(final String address, final String transaction, final List<String> apps)
  {
    final Bundle bundle = new Bundle(3);
    bundle.putString(REPO_EXTRA_KEY, address);
    bundle.putString(TRANS_ID_KEY, transaction);
    bundle.putStringArrayList(APPS_EXTRA_KEY, new ArrayList<>(apps));
    return bundle;
  }

  /**
   * Returns the hex form of a SHA256 digest over the encoded first signing certificate of the
   * package, with no separators, unlike the colon form used by the whitelist check. Any failure,
   * such as an unknown package or a digest that cannot be created, is logged and yields an empty
   * string instead of an exception.
   */
  private static String getPackageFingerPrint(Context context, String packageName)
  {
    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("SHA256");
    }
    catch (Exception e)
    {
      Log.e("SafeMove", "Exception with message digest in getAppStoreFingerPrint", e);
      return "";
    }
    byte[] publicKey = null;
    String fingerPrint = "";
    try
    {
      PackageInfo appInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      Signature signature = appInfo.signatures[0]; // always use the signature provided first
      byte[] cert = signature.toByteArray();
      InputStream input = new ByteArrayInputStream(cert);
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      X509Certificate c = (X509Certificate) cf.generateCertificate(input);
      // getEncoded returns the whole certificate's DER bytes, so the digest covers the full
      // certificate and not only its public key, whatever the variable name says.
      publicKey = md.digest(c.getEncoded());
      fingerPrint = SafeMoveUtils.toHexString(publicKey);
      if (DebugConfig.loggingEnabled)
      {
        Log.i("SafeMove", "getApplicationFingerPrint: " + fingerPrint);
      }
    }

    catch (Exception e)
    {
      Log.e("SafeMove", "Exception in getApplicationFingerPrint", e);
    }
    return fingerPrint;
  }

  private static String getStoredRepo(ConfigStore appConfig)
  {
    return appConfig.getString(APP_STORE_PREF_KEY, null);
  }

  /**
   * Return the app store repo configuration stored in the configuration
   *
   * @return repo configuration JSON
   * @throws NoSuchFieldException if no app store configuration is stored
   * @throws JSONException
   */
  public static JSONObject getAppStoreConfig(final Context context) throws NoSuchFieldException, JSONException
  {
    String repo = getStoredRepo(ConfigStore.getInstance(context));
    // A missing app_store value is reported as NoSuchFieldException, so callers can tell absent
    // config apart from malformed JSON, which surfaces as JSONException.
    if (repo == null)
    {
      throw new NoSuchFieldException();
    }
    // The stored value is parsed twice: first the outer object, then the value under repo is read
    // as a string and parsed as its own JSON object, which is returned.
    return parseRepo(toJsonObject(repo));
  }

  private static JSONObject toJsonObject(final String jsonString) throws JSONException
  {
    return new JSONObject(jsonString);
  }

  private static JSONObject parseRepo(final JSONObject mainObj) throws JSONException
  {
    return new JSONObject(mainObj.getString(REPO_KEY));
  }

  // region method installApps(context, repoStr, transactionStr)
  synchronized static void installApps(final Context context, final String jsonString, final String transaction)
  {
    // Parses the repo JSON, collects each entry of its apps array in order, and hands the list,
    // the address as a URL string and the transaction id to the library's installApplications. An
    // empty apps array skips the library call. Bad JSON or an address that is not a valid URL is
    // caught and logged only when debug logging is on, so the caller gets no signal of failure.
    if (DebugConfig.loggingEnabled)
    {
      Log.d(TAG, "Installing applications from " + jsonString);
    }
    Exception exc;
    String s;
    try
    {
      JSONObject repoJson = new JSONObject(jsonString);
      // The address is validated before the apps array is read, so a bad URL aborts the method
      // before any app is collected.
      URL repoUrl = getRepoUrl(repoJson);
      if (DebugConfig.loggingEnabled)
      {
        Log.d(TAG, "Repo URL " + repoUrl.toString());
      }
      JSONArray appJsonArray = repoJson.getJSONArray(APPS_KEY);
      List<String> apps = new ArrayList<>();
      for (int x = 0; x < appJsonArray.length(); x++)
      {
        String app = appJsonArray.getString(x);
        if (DebugConfig.loggingEnabled)
        {
          Log.d(TAG, "App" + x + " " + app);
        }
        apps.add(app);
      }
      if (!apps.isEmpty())
      {
        // The whitelist_enabled flag, false when unset, is read on every call and passed with the
        // application context into the library's getInstance before the install request.
        boolean whiteListEnabled = ConfigStore.getInstance(context).getBoolean("whitelist_enabled", false);
        SafeMoveApplicationLibrary.getInstance(DebugConfig.loggingEnabled, context.getApplicationContext(), new DefaultSettingsStore(), whiteListEnabled).installApplications(apps, repoUrl.toString(), transaction);
        return;
      }
      return;
    }
    catch (JSONException e)
    {
      exc = e;
      if (DebugConfig.loggingEnabled)
      {
        s = "Invalid application store config!";
        Log.e(TAG, s, exc);
      }
    }
    catch (MalformedURLException e2)
    {
      exc = e2;
      if (DebugConfig.loggingEnabled)
      {
        s = "Invalid application store repo address!";
        Log.e(TAG, s, exc);
      }
    }
  }
  // endregion

  private static boolean isAppVersionSmaller(Context context, String packageName, int configVersionCode)
  {
    // True only when the package is installed and its versionCode is below configVersionCode. For
    // example, installed 5 against config 7 gives true, and 7 against 7 gives false. A package
    // that is not installed is logged and reported as not smaller.
    PackageManager pm = context.getPackageManager();
    try
    {
      PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      if (DebugConfig.loggingEnabled)
      {
        Log.i("SafeMove", "Compare versions of  " + packageName + ", existing: " + info.versionCode + " config: " + configVersionCode);
      }
      return info.versionCode < configVersionCode;

    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e("SafeMove", "NameNotFoundException in appVersionSmaller: ", e);
      return false;
    }

  }

  synchronized static boolean setConfig(Context context, ConfigStore config, ComponentName adminCompo, boolean setRestriction)
  {
    // Records the context, config store and admin component in the static fields. It then fetches
    // the application library singleton so that it is initialised with the current whitelist flag,
    // and always returns true.
    if (DebugConfig.loggingEnabled)
    {
      Log.i("SafeMove", "AppStoreAdmin.setConfig()");
    }
    AppStoreAdmin.appConfig = config;
    AppStoreAdmin.appContext = context;
    AppStoreAdmin.adminComponent = adminCompo;
    boolean whiteListEnabled = ConfigStore.getInstance(context).getBoolean("whitelist_enabled", false);
    // initialise the application library
    SafeMoveApplicationLibrary.getInstance(DebugConfig.loggingEnabled, context.getApplicationContext(), new DefaultSettingsStore(), whiteListEnabled);
    return true;
  }

  /**
   * A missing address key throws JSONException, and a value that is not a URL throws
   * MalformedURLException.
   */
  private static URL getRepoUrl(final JSONObject obj) throws MalformedURLException, JSONException
  {
    return new URL(obj.getString(ADDRESS_KEY));
  }

  @SuppressWarnings("MissingPermission")
  private static boolean isNetworkConnected(final Context context)
  {
    // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. When there is no active
    // network, the method reports not connected.
    NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    if (activeNetworkInfo == null)
    {
      return false;
    }
    NetworkInfo.State state = activeNetworkInfo.getState();
    // CONNECTING is accepted too, so a network that is still coming up counts as connected.
    return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
  }

  /**
   * A missing fingerprint key throws JSONException, and a present but empty value is turned into
   * NoSuchFieldException, so only a non-empty string is returned.
   */
  private static String getFingerprint(final JSONObject obj) throws NoSuchFieldException, JSONException
  {
    final String s = obj.getString(FINGERPRINT_KEY);
    if (s.isEmpty())
    {
      throw new NoSuchFieldException();
    }
    return s;
  }

  private static String getAddress(final JSONObject json) throws JSONException
  {
    return json.getString(ADDRESS_KEY);
  }

  /**
   * Runnable wrapping installApps. The constructor writes its arguments into static fields, so all
   * instances share them, and run uses whatever the most recently constructed task stored.
   */
  private static class InstallTask implements Runnable
  {
    private static Context installContext;
    private static String installRepo;
    private static String installTransId;

    InstallTask(final Context context, final String repo, final String transId)
    {
      InstallTask.installContext = context;
      InstallTask.installRepo = repo;
      InstallTask.installTransId = transId;
    }

    @Override
    public void run()
    {
      // installApps catches its own JSON and URL errors, so those failures still reach the lines
      // below that clear the pending flag.
      installApps(InstallTask.installContext, InstallTask.installRepo, InstallTask.installTransId);
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(InstallTask.installContext).edit();
      edit.putBoolean(INSTALL_PENDING_KEY, false);
      // commit writes synchronously, so the cleared flag is persisted before run returns, on
      // whichever thread executes the task.
      edit.commit();
    }
  }
}
