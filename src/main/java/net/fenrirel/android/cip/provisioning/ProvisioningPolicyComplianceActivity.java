/*
 * Runs the configuration step of device provisioning on Android versions above R, off the UI
 * thread in provisioningRunnable. The runnable records whether the app is an active admin or owner
 * and names and enables the profile when the user ID is not 0. For QR provisioning it then
 * decrypts the admin-extras JSON and checks the target product and the config file name. It stores
 * the name and password in fields and starts ConfigurationDownloader with this activity as
 * listener. A successful download launches ImportExternalConfig for that file, and a successful
 * import finishes with RESULT_OK. Any failure shows an error text and the OK button, and that
 * button, like the skip link, also finishes with RESULT_OK. The two fields survive recreation
 * through the saved state, and a restored file name keeps the runnable from being posted again.
 */
package net.fenrirel.android.cip.provisioning;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.ImportExternalConfig;
import net.fenrirel.android.cip.PermissionUtil;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMove;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.UpdaterService;

import org.json.JSONObject;

public class ProvisioningPolicyComplianceActivity extends Activity implements ConfigurationDownloadListener {
	private final int defaultProvisioningMode = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
	/**
	 * Bundle keys under which onSaveInstanceState stores configFileName and configPassword and
	 * onCreate reads them back.
	 */
	private final String configFileExtraKey = "net.fenrirel.android.cip.EXTRA_CONFIG_FILE";
	private final String configPasswordExtraKey = "net.fenrirel.android.cip.EXTRA_CONFIG_PASSWORD";
	/**
	 * Created in onCreate and quit in onDestroy; because the runnable runs on this thread, every
	 * view change in it goes through runOnUiThread.
	 */
	private HandlerThread workerThread = null;
	private Handler workerHandler = null;
	private TextView statusText = null;
	private TextView skipConfigText = null;
	private Button okButton = null;
	/**
	 * Taken from the QR JSON "password"; onConfigurationDownloaded replaces it with a stored
	 * preference when one exists.
	 */
	private String configPassword = null;
	/**
	 * Base name of the downloaded file, without the ".safemove" suffix; it is non-null only once a
	 * download has been started.
	 */
	private String configFileName = null;
	
	private final Runnable provisioningRunnable = new Runnable() {
		@Override
		public void run() {
			// Check if Device Admin, Device Owner or Profile Owner is enabled
			ComponentName componentName = new ComponentName(getApplicationContext(), UpdaterService.DeviceAdmin.class);				
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
			// True if any one of the three roles holds for this package.
			boolean admin = devicePolicyManager.isAdminActive(componentName)
					|| devicePolicyManager.isDeviceOwnerApp(getApplicationContext().getPackageName())
					|| devicePolicyManager.isProfileOwnerApp(getApplicationContext().getPackageName());
			
			Log.i("SafeMove", "Device Admin / Device Owner / Profile Owner enabled = " + admin);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
			// apply() writes asynchronously, so readers in the same process see the value at once
			// but the disk write may lag.
			prefs.edit().putBoolean("adminActive", admin).apply();
						
			int userID = SafeMoveUtils.getAndroidUserId();
						
			if (userID != 0) { // Work Profile
				devicePolicyManager.setProfileName(componentName, "Single Stand-alone Container");
				devicePolicyManager.setProfileEnabled(componentName);				
			}
			
			// Determine if this is Nfc or QR provisioning
			Log.i("SafeMove", "Determining the provisioning type...");					
			UpdaterService.DeviceAdmin.ProvisioningMethod provisioningMethod = UpdaterService.DeviceAdmin.getProvisioningMethod(getIntent());
			
			// QR provisioning
			if (provisioningMethod == UpdaterService.DeviceAdmin.ProvisioningMethod.QR) {
				// The QR branch reads "content" from the admin extras bundle; it uses the same
				// IV-plus-ciphertext layout as the mode lookup.
				PersistableBundle bundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

				byte[] ciphertext;
				String encodedText = bundle.getString("content", null);
				if (encodedText == null) {
					Log.e("SafeMove", "QR provisioning bundle key \"content\" not available, cannot continue with QR provisioning, returning...");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusText.setText(R.string.error_configuration_import);
							okButton.setVisibility(View.VISIBLE);
						}
					});
					return;
				}
				try {
					// The first 16 bytes are the IV, the rest is the encrypted JSON
					byte[] decoded = Base64.decode(encodedText, Base64.DEFAULT);
					byte[] iv = Arrays.copyOfRange(decoded, 0, 16);
					// Fewer than 16 decoded bytes make this call throw; the outer catch then shows
					// the import error.
					ciphertext = Arrays.copyOfRange(decoded, 16, decoded.length);
					String json = SafeMoveUtils.Crypt.decryptStatic(ciphertext, iv, SafeMoveUtils.getDefaultKey());
					if (json == null) {
						Log.e("SafeMove", "QR provisioning AdminBundle DC failed, cannot continue with QR provisioning, returning...");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								statusText.setText(R.string.error_configuration_import);
								okButton.setVisibility(View.VISIBLE);
							}
						});
						return;
					}
					if (json != null) {
						JSONObject provisioningJson = new JSONObject(json);
						// getString throws when any of these three keys is missing, which also
						// ends in the outer catch and the error text.
						String accessCode = provisioningJson.getString("accessCode");
						String configurationFile = provisioningJson.getString("configurationFile");
						String serverURL = provisioningJson.getString("serverUrl");
						String password = null;
						String fingerprint = null;
						String serverVersion = null;
						String targetProduct = null;
						boolean tlsAndFingerprint = false;
						// Each key is read on its own; a missing key leaves only that value at its
						// default (null/false).
						try {
							// optString with a null fallback leaves a missing key as null instead
							// of throwing.
							password = provisioningJson.optString("password", null);
							fingerprint = provisioningJson.optString("fingerprint", null);
							serverVersion = provisioningJson.optString("serverVersion", null);
							targetProduct = provisioningJson.optString("targetproduct", null);
							tlsAndFingerprint = provisioningJson.optBoolean("tlsandfingerprint", false);
						} catch (Exception e) {
							Log.w("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): " + e);
						}
						
						if (targetProduct != null) {
							// Example: "container" is rejected in user 0 but accepted in any other
							// user; "generic" and "custom" pass in every user; any other value is
							// rejected. A null targetProduct skips the check.
							if (userID == 0 && targetProduct.equals("container")) { // e.g. check for Container but you're in Device Owner
								Log.e("SafeMove", "failed to import config: "+getApplicationContext().getString(R.string.config_error_target_product));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										statusText.setText(R.string.config_error_target_product);
										okButton.setVisibility(View.VISIBLE);
									}
								});
								return;
							} else if (targetProduct.equals("generic") || targetProduct.equals("container") || targetProduct.equals("custom")) {
								// ok
							} else {
								Log.e("SafeMove", "failed to import config: "+getApplicationContext().getString(R.string.config_error_target_product));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										statusText.setText(R.string.config_error_target_product);
										okButton.setVisibility(View.VISIBLE);
									}
								});
								return;
							}
						}
						
						if (accessCode != null && configurationFile != null && serverURL != null) {
							// The name comes from the decrypted JSON, so it is checked to resolve
							// inside the files directory before it is used as a path.
							if (!isInFilesDir(configurationFile)) {
								Log.e("SafeMove", "QR provisioning configuration file name is not a file in the app files directory, cannot continue with QR provisioning, returning...");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										statusText.setText(R.string.error_configuration_import);
										okButton.setVisibility(View.VISIBLE);
									}
								});
								return;
							}
							Log.d("SafeMove", "Accesscode, configuration file and server URL OK...");
							// These are stored before the download starts because
							// onConfigurationDownloaded and onSaveInstanceState read them later.
							configPassword = password;
							configFileName = configurationFile;
							
							PermissionUtil.autoGrantPermissions(getApplicationContext(), new String[]{Manifest.permission.READ_PHONE_STATE});
							// The outcome arrives through onConfigurationDownloaded or
							// onConfigurationDownloadFailed on this activity.
							ConfigurationDownloader.startDownload(getApplicationContext(), ProvisioningPolicyComplianceActivity.this, accessCode, configurationFile, fingerprint, serverURL, serverVersion, tlsAndFingerprint, true);
						}
					}
				} catch (Exception e) {
					Log.e("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): ", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusText.setText(R.string.error_configuration_import);
							okButton.setVisibility(View.VISIBLE);
						}
					});
					return;
				}
				
			}
			
			// NFC provisioning (also reached after QR provisioning)
			if (provisioningMethod != UpdaterService.DeviceAdmin.ProvisioningMethod.NEITHER) {
				// QR is not NEITHER, so after a started download this block also runs. Without
				// "bundle_key_safemove_config" in the bundle, it just returns.
				PersistableBundle bundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
				if (bundle == null) {
					if (DebugConfig.loggingEnabled) Log.i("SafeMove", "NFC provisioning extras not available");
					return;
				}
				String safemove_config_base64 = bundle.getString("bundle_key_safemove_config");
				if (safemove_config_base64 == null) {
					if (DebugConfig.loggingEnabled) Log.i("SafeMove", "NFC provisioning bundle key not available");
					return;
				}
				
				// The Base64 config is written as provisioning.safemove in the files directory; a
				// null path means SafeMove is not started.
				String safemoveConfigFilePath = SafeMoveUtils.saveBase64ToFile("provisioning.safemove", getApplicationContext().getFilesDir().toString(), safemove_config_base64);
				PermissionUtil.autoGrantAllPermissions(getApplicationContext());
				
				Intent importIntent = new Intent(getApplicationContext(), SafeMove.class);
				
				if (safemoveConfigFilePath != null) {
					importIntent.putExtra("bundle_key_safemove_config", safemoveConfigFilePath);
					// NEW_TASK is needed because the activity is started from the application
					// context, not an activity.
					importIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(importIntent);
				}
			} else {
				// Only the NEITHER case reaches this branch.
				Log.e("SafeMove", "Something went wrong with the provisioning method, could not determine if this is QR or NFC provisioning, returning...");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusText.setText(R.string.error_configuration_import);
						okButton.setVisibility(View.VISIBLE);
					}
				});
				return;
			}
			
			
		}
	};

	/**
	 * Resolves name plus ".safemove" against the canonical files directory and accepts it only if
	 * it stays beneath it. Example: "cfg" gives files/cfg.safemove and is accepted, while "../cfg"
	 * resolves to the parent directory and is rejected. An IOException counts as outside.
	 */
	private boolean isInFilesDir(String name) {
		try {
			File base = getApplicationContext().getFilesDir().getCanonicalFile();
			File target = new File(base, name + ".safemove").getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onConfigurationDownloaded() {
		Log.i("SafeMove", "ProvisioningPolicyComplianceActivity: Config downloaded.");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String importPassword = prefs.getString("bundle_key_safemove_config_password", null);
		// A password stored in preferences takes precedence over the one from the QR JSON.
		if (importPassword != null) configPassword = importPassword;

		Intent importIntent = new Intent();
		importIntent.putExtra("bundle_key_safemove_config_password", configPassword);
		importIntent.putExtra("com.birdstep.android.deleteFile", true);
		importIntent.putExtra("skip_import_queries", true);
		importIntent.setAction(Intent.ACTION_VIEW);
		importIntent.setClass(getApplicationContext(), ImportExternalConfig.class);
        // The file is rebuilt from configFileName with the same suffix that isInFilesDir checked.
        File file = new File(getApplicationContext().getFilesDir(), configFileName+".safemove");
        Uri fileUri = Uri.fromFile(file);
		importIntent.setData(fileUri);
		// Remove the stored configuration file Uri
		prefs.edit().remove("config_file_uri").commit();
		// Request code 1 is the only one onActivityResult handles.
		startActivityForResult(importIntent, 1);
	}
	
	@Override
	public void onConfigurationDownloadFailed(String error) {
		Log.e("SafeMove", "ProvisioningPolicyComplianceActivity: config download failed: "+error);
		// runOnUiThread makes the view update correct whichever thread calls this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(R.string.error_configuration_import);
				okButton.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i("SafeMove", "ProvisioningPolicyComplianceActivity: Config imported.");
				setResult(RESULT_OK);
				finish();
			} else {
				Log.e("SafeMove", "ProvisioningPolicyComplianceActivity: Config import failed.");
				// onActivityResult runs on the UI thread, so the views are changed directly here.
				statusText.setText(R.string.error_configuration_import);
				okButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SafeMove", "ProvisioningPolicyComplianceActivity.onCreate()");

        // On R and lower, the step reports success at once without doing any provisioning work.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.R) {
			setResult(RESULT_OK);
			finish();
			return;
		}
        
		setContentView(R.layout.activity_provisioning_policy_compliance);
		
		statusText = (TextView) findViewById(R.id.provisioning_status_text);		
		
		skipConfigText = (TextView) findViewById(R.id.text_skip_config_installation);		
		skipConfigText.setTextColor(getResources().getColor(R.color.DarkBlue));
		skipConfigText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		okButton = (Button) findViewById(R.id.button_wizard_provisioning_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	setResult(RESULT_OK);
				finish();		    	
		    }
		});
		
		// The runnable decrypts, writes files and starts work, so it runs on this looper rather
		// than the UI thread.
		workerThread = new HandlerThread("ProvisioningPolicyComplianceActivityThread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());

		// After recreation the saved name shows that a download was already started by the earlier
		// instance.
		if (savedInstanceState != null) {
			configFileName = savedInstanceState.getString(configFileExtraKey, null);
			configPassword = savedInstanceState.getString(configPasswordExtraKey, null);
		}
		
		if (configFileName == null) {
			// Removing first makes sure at most one copy of the runnable is queued.
			workerHandler.removeCallbacks(provisioningRunnable);
			workerHandler.post(provisioningRunnable);
		}
    }
    
    @Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
		// The password is kept alongside the name so onConfigurationDownloaded still has it after
		// recreation.
		outState.putString(configFileExtraKey, configFileName);
		outState.putString(configPasswordExtraKey, configPassword);
    }

    @Override
	protected void onDestroy() {
		if (workerThread != null) {
			// quit() discards messages not yet delivered, so a runnable that has not started yet
			// is dropped.
			workerThread.quit();
		}
		super.onDestroy();
	}

}
