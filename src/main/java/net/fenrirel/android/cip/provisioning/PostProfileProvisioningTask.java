/*
 * Finishes setup from a provisioning extras bundle on an AsyncTask background thread.
 * doInBackground takes one of three paths. A Base64 configuration in the extras is saved to a file
 * and then either imported at once or, on API 29 and later, recorded for later. QR code data is
 * decrypted and drives a configuration download, during which this thread blocks until the
 * listener callbacks report the result. With neither, all permissions are granted and default
 * profile restrictions are set. An import is started by launching ImportExternalConfig with the
 * file and its password.
 */
package net.fenrirel.android.cip.provisioning;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.fenrirel.android.cip.ImportExternalConfig;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.PermissionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PostProfileProvisioningTask
  extends AsyncTask<Context, Integer, Void>
  implements ConfigurationDownloadListener
{
  /**
   * Both flags are guarded by downloadLock: the callbacks set them on the download thread, and
   * handleQrCodeJsonData reads them on the task's thread.
   */
  private boolean downloadComplete = false;
  private boolean downloadSucceeded = false;
  private final Object downloadLock = new Object();
  private PersistableBundle extras = null;
  
  public PostProfileProvisioningTask(PersistableBundle extras) { this.extras = extras; }
  
  @Override
  protected void onPostExecute(Void result) {}
  
  @Override
  protected void onProgressUpdate(Integer... values) {}
  
  /**
   * Applies profile policies as the device admin: caller ID, Bluetooth contact sharing and, from
   * API 24, contact search across profiles are disabled, and user restrictions are added by API
   * level. The two groups sit in separate try blocks, so a SecurityException in the first still
   * lets the restrictions be added.
   */
  private void setDefaultRestrictionsForContainer(Context context)
  {
    if (DebugConfig.loggingEnabled) {
      Log.i("SafeMove", "PostProfileProvisioningTask.setDefaultRestrictionsForContainer()");
    }
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService("device_policy");
    if (dpm != null)
    {
      ComponentName deviceAdmin = new ComponentName(context, UpdaterService.DeviceAdmin.class);
      try
      {
        dpm.setCrossProfileCallerIdDisabled(deviceAdmin, true);
        // Screen capture is blocked only on "user" builds; other build types keep it allowed.
        dpm.setScreenCaptureDisabled(deviceAdmin, Build.TYPE.equals("user"));
        dpm.setBluetoothContactSharingDisabled(deviceAdmin, true);
        if (Build.VERSION.SDK_INT >= 24) {
          dpm.setCrossProfileContactsSearchDisabled(deviceAdmin, true);
        }
      } catch (SecurityException e) {
        Log.e("SafeMove", "SecurityException at PostProfileProvisioningTask.setDefaultRestrictionsForContainer(): ", e);
      }
      try
      {
        ArrayList<String> userRestrictions = new ArrayList<>();
        userRestrictions.add("no_cross_profile_copy_paste");
        if (Build.VERSION.SDK_INT >= 26) {
          userRestrictions.add("no_autofill");
        }
        if (Build.VERSION.SDK_INT >= 28) {
          userRestrictions.add("no_sharing_into_profile");
        }
        // A SecurityException stops the loop, so restrictions later in the list are then not
        // added.
        for (String restriction : userRestrictions)
        {
          dpm.addUserRestriction(deviceAdmin, restriction);
        }
        
      }
      catch (SecurityException e)
      {
        Log.e("SafeMove", "SecurityException at PostProfileProvisioningTask.setDefaultRestrictionsForContainer(): ", e);
      }
    } }
  
  /**
   * Decodes the QR payload, checks it, downloads the configuration it names and, below API 29,
   * starts its import; every failure is logged and ends the method without an import.
   */
  private void handleQrCodeJsonData(Context context, String jsonData)
  {
    try
    {
      // A payload starting with {"content" is a JSON wrapper whose content field holds the Base64
      // text; any other payload is taken as the Base64 text itself.
      String base64String = jsonData.startsWith("{\"content\"") ? new JSONObject(jsonData).getString("content") : jsonData;
      byte[] qrJsonDataDecoded = Base64.decode(base64String, 0);
      // The first 16 bytes are the IV, the rest is the encrypted data
      byte[] bytesIV = Arrays.copyOfRange(qrJsonDataDecoded, 0, 16);
      byte[] bytesConfigFileData = Arrays.copyOfRange(qrJsonDataDecoded, 16, qrJsonDataDecoded.length);
      // A null result means decryption failed, which is checked next.
      String qrJsonDataDecrypted = SafeMoveUtils.Crypt.decryptStatic(bytesConfigFileData, bytesIV, SafeMoveUtils.getDefaultKey());
      if (qrJsonDataDecrypted == null) {
        if (DebugConfig.loggingEnabled) {
          Log.e("SafeMove", "Decrypting QR code JSON data failed");
        }
        return;
      }
      try
      {
        JSONObject qrJsonDataObject = new JSONObject(qrJsonDataDecrypted);
        // getString throws for an absent key, so a missing accessCode, configurationFile or
        // serverUrl ends in the catch below.
        String accessCode = qrJsonDataObject.getString("accessCode");
        String configurationFile = qrJsonDataObject.getString("configurationFile");
        String serverUrl = qrJsonDataObject.getString("serverUrl");
        
        // Optional values
        String password = null;
        String fingerprint = null;
        String serverVersion = null;
        String targetProduct = null;
        boolean useTlsAndFingerprint = false;
        // Each key is read on its own, so an absent key leaves only its own value at the default.
        try {
          password = qrJsonDataObject.optString("password", null);
          fingerprint = qrJsonDataObject.optString("fingerprint", null);
          serverVersion = qrJsonDataObject.optString("serverVersion", null);
          targetProduct = qrJsonDataObject.optString("targetproduct", null);
          useTlsAndFingerprint = qrJsonDataObject.optBoolean("tlsandfingerprint", false);
        } catch (Exception e) {
          Log.w("SafeMove", "Exception at PostProfileProvisioningTask.handleQrCodeJsonData(): " + e);
        }
        
        // A missing target product passes; "container" is refused on user 0, and any value other
        // than generic, container or custom is refused on every user.
        if (targetProduct != null) {
          if (SafeMoveUtils.getAndroidUserId() == 0 && targetProduct.equals("container")) {
            Log.e("SafeMove", "failed to import config: " + context.getString(R.string.config_error_target_product));
            return;
          }
          if (!targetProduct.equals("generic") && !targetProduct.equals("container") && !targetProduct.equals("custom")) {
            Log.e("SafeMove", "failed to import config: " + context.getString(R.string.config_error_target_product));
            return;
          }
        }
        
        if (accessCode != null && configurationFile != null && serverUrl != null) {
          if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "Accesscode, configuration file, password and server URL OK, downloading config...");
          }
          // Granted before the download, which reads the device ID and serial.
          PermissionUtil.autoGrantPermissions(context, new String[] { "android.permission.READ_PHONE_STATE" });
          // Stored before the download, where the import that SafeMove starts from config_file_uri
          // (API 29 and later) reads it; a password generated for an HTTPS download replaces it.
          if (password != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("bundle_key_safemove_config_password", password).commit();
          }
          // The download runs on its own HandlerThread and reports back through this object's
          // callbacks.
          ConfigurationDownloader.startDownload(context, this, accessCode, configurationFile, fingerprint, serverUrl,
              serverVersion, useTlsAndFingerprint, false);
          
          // Blocks this background thread until a callback sets downloadComplete; the 4500 ms
          // timeout only makes the loop check the flag again, and a callback that fires before the
          // wait is still seen because the flag is already set.
          synchronized (downloadLock) {
            while (!downloadComplete) {
              try {
                downloadLock.wait(4500L);
              } catch (Exception e) {
                Log.e("SafeMove", "Exception when downloading the configuration file at mDownloadLock: ", e);
              }
            }
          }
          
          if (!downloadSucceeded) {
            if (DebugConfig.loggingEnabled) {
              Log.e("SafeMove", "Configuration download failed");
            }
            return;
          }
          if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "Configuration download finished");
          }
          // The same name the downloader gave the file in the files directory.
          File importFile = new File(context.getFilesDir(), configurationFile + ".safemove");
          if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "SafeMove configuration downloaded successfully during the provisioning process");
          }
          // The QR code's password stored above, or the one generated for the download, which
          // replaced it
          String configPassword = PreferenceManager.getDefaultSharedPreferences(context)
              .getString("bundle_key_safemove_config_password", null);
          // On API 29 and later the import is not started here, and the file stays recorded under
          // config_file_uri by the downloader, the password under bundle_key_safemove_config_password.
          if (Build.VERSION.SDK_INT < 29) {
            continueFromProvisioningImport(context, configPassword, Uri.fromFile(importFile));
          }
          return;
        }
        Log.e("SafeMove", "accessCode, configurationFile, password or serverUrl missing");
      } catch (Exception e) {
        Log.e("SafeMove", "Exception at PostProfileProvisioningTask.handleQrCodeJsonData(): " + e);
      }
    } catch (Exception e) {
      Log.e("SafeMove", "Exception at PostProfileProvisioningTask.handleQrCodeJsonData(): " + e);
    }
  }
  
  /**
   * Grants all permissions, then launches ImportExternalConfig with a VIEW intent for the file,
   * carrying the password and the delete-file and skip-queries extras set to true. Any path
   * recorded under config_file_uri is dropped before the launch, and errors are logged only when
   * logging is on.
   */
  private void continueFromProvisioningImport(Context context, String password, Uri importUri)
  {
    try
    {
      PermissionUtil.autoGrantAllPermissions(context);
      Intent configImportIntent = new Intent();
      configImportIntent.putExtra("bundle_key_safemove_config_password", password);
      configImportIntent.putExtra("com.birdstep.android.deleteFile", true);
      configImportIntent.putExtra("skip_import_queries", true);
      configImportIntent.setAction("android.intent.action.VIEW");
      configImportIntent.setClass(context, ImportExternalConfig.class);
      configImportIntent.setData(importUri);
      configImportIntent.setFlags(268435456);
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      pref.edit().remove("config_file_uri").commit();
      context.startActivity(configImportIntent);
    } catch (Exception e) {
      if (DebugConfig.loggingEnabled) {
        Log.e("SafeMove", "Exception at PostProfileProvisioningTask.continueFromProvisioningImport(): ", e);
      }
    }
  }
  
  @Override
  protected Void doInBackground(Context... params) {
    if (DebugConfig.loggingEnabled) {
      Log.i("SafeMove", "PostProfileProvisioningTask.doInBackground()");
    }
    String screenshotSetting;
    String config = extras.getString("bundle_key_safemove_config");
    String password = extras.getString("bundle_key_safemove_config_password");
    String containerName = extras.getString("container_name");
    String configFileName = extras.getString("bundle_key_safemove_config_name");
    
    String qrCodeString = extras.getString("container_qr_code_string");
    if (config == null) {
      Log.w("SafeMove", "Container \"" + containerName + "\" did not receive a configuration file");
    }
    if (password == null) {
      Log.w("SafeMove", "Container \"" + containerName + "\" did not receive the configuration file password");
    }
    // Without a name in the extras, the file is called <containerName>.safemove.
    if (configFileName == null) {
      configFileName = containerName + ".safemove";
    }
    if (qrCodeString == null) {
      Log.w("SafeMove", "Container \"" + containerName + "\" did not receive QR code JSON data");
    }
    
    if (config != null)
    {
      // The returned string is the saved file's location, or null on failure; on API 29 and later
      // it is stored as config_file_uri, and below that it is parsed as the import URI.
      screenshotSetting = SafeMoveUtils.saveBase64ToFile(configFileName, params[0].getFilesDir() + "", config);
      if (screenshotSetting == null)
      {
        Log.e("SafeMove", "Container config for container \"" + containerName + "\" could not be saved!");
      }
      else if (Build.VERSION.SDK_INT >= 29)
      {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(params[0]);
        pref.edit().putString("config_file_uri", screenshotSetting).commit();
        PermissionUtil.autoGrantAllPermissions(params[0].getApplicationContext());
      }
      else
      {
        continueFromProvisioningImport(params[0].getApplicationContext(), password, Uri.parse(screenshotSetting));
      }
    }
    else if (qrCodeString != null) {
      try {
        JSONObject qrJsonDataObject = new JSONObject(qrCodeString);
        // An absent key throws JSONException, which is caught and logged below.
        String qrJsonDataString = qrJsonDataObject.getString("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
        if (qrJsonDataString != null) {
          handleQrCodeJsonData(params[0].getApplicationContext(), qrJsonDataString);
        }
      } catch (JSONException e) {
        if (DebugConfig.loggingEnabled) {
          Log.e("SafeMove", "JSONException at PostProfileProvisioningTask.continueFromProvisioningImport(): ", e);
        }
      }
    } else {
      PermissionUtil.autoGrantAllPermissions(params[0].getApplicationContext());
      
      setDefaultRestrictionsForContainer(params[0].getApplicationContext());
      if (DebugConfig.loggingEnabled) {
        Log.i("SafeMove", "Set default restrictions for " + containerName);
      }
    }
    return null;
  }
  
  @Override
  public void onConfigurationDownloaded()
  {
    // Runs on the download thread; sets the result flags under the lock and wakes the waiting task
    // thread.
    synchronized (downloadLock) {
      if (DebugConfig.loggingEnabled)
        Log.i("SafeMove", "PostProfileProvisioningTask.configurationDownloaded()");
      downloadComplete = true;
      downloadSucceeded = true;
      downloadLock.notify();
    }
  }
  
  @Override
  public void onConfigurationDownloadFailed(String reason)
  {
    // The same handshake as onConfigurationDownloaded, reporting failure so that the waiting
    // thread returns without importing.
    synchronized (downloadLock) {
      if (DebugConfig.loggingEnabled)
        Log.e("SafeMove", "PostProfileProvisioningTask.configurationDownloadFailed() for reason: " + reason);
      downloadComplete = true;
      downloadSucceeded = false;
      downloadLock.notify();
    }
  }
}
