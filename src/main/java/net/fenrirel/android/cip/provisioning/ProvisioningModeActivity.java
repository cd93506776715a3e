/*
 * Picks the provisioning mode the setup flow should use and finishes at once, without showing any
 * UI. onCreate copies the IMEI and serial-number extras of the launching intent into default
 * shared preferences. It then asks getProvisioningModeFromBundle for a mode read from the admin
 * extras bundle, and returns that mode with RESULT_OK. The helper Base64-decodes the bundle's
 * "content" string, uses the first 16 bytes as IV, decrypts the rest with the default key and
 * reads "provisioningMode" from the JSON. A missing value or any failure falls back to the fully
 * managed device mode.
 */
package net.fenrirel.android.cip.provisioning;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveUtils;

import org.json.JSONObject;

public class ProvisioningModeActivity extends Activity {
	private int getProvisioningModeFromBundle(PersistableBundle bundle) {
		if (DebugConfig.loggingEnabled) Log.i("SafeMove", "ProvisioningModeActivity.getProvisioningModeFromAdminBundle()");
		
		byte[] ciphertext;
		String encodedText = bundle.getString("content", null);
		if (encodedText == null) {
			Log.w("SafeMove", "QR provisioning bundle key \"content\" not available, cannot get provisioning mode from the QR code, returning MODE_FULLY_MANAGED_DEVICE...");
			return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
		}
		try {
			// The first 16 bytes are the IV, the rest is the encrypted JSON
			byte[] decoded = Base64.decode(encodedText, Base64.DEFAULT);
			// copyOfRange pads the IV with zeros when fewer than 16 bytes were decoded, and the
			// next line then throws because 16 exceeds the length; the catch turns that into the
			// fallback. Example: 40 decoded bytes give a 16-byte IV and 24 bytes of ciphertext.
			byte[] iv = Arrays.copyOfRange(decoded, 0, 16);
			ciphertext = Arrays.copyOfRange(decoded, 16, decoded.length);
			String json = SafeMoveUtils.Crypt.decryptStatic(ciphertext, iv, SafeMoveUtils.getDefaultKey());
			if (json == null) {
				Log.w("SafeMove", "QR provisioning AdminBundle DC failed, cannot get provisioning mode from the QR code, returning MODE_FULLY_MANAGED_DEVICE...");
				return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
			}
			if (json != null) {
				JSONObject provisioningJson = new JSONObject(json);
				// getInt throws a JSONException when the key is absent or not numeric, which ends
				// in the fallback below. The value is returned as read, with no check against the
				// DevicePolicyManager mode constants.
				return provisioningJson.getInt("provisioningMode");
			}
		} catch (Exception e) {			
			Log.e("SafeMove", "Exception at UpdaterService.DeviceAdmin.onProfileProvisioningComplete(): ", e);
		}
		
		return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugConfig.loggingEnabled) Log.i("SafeMove", "ProvisioningModeActivity.onCreate()");
		
		// This default stays in place when the intent or admin bundle is absent or any step below
		// throws.
		int provisioningMode = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
		
		try {
			if (getIntent() != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// One editor is shared by all the writes below, so each commit() also writes every
				// value put before it.
				SharedPreferences.Editor editor = prefs.edit();
				
				if (getIntent().getStringExtra("android.app.extra.PROVISIONING_IMEI") != null) {
					String deviceID = getIntent().getStringExtra("android.app.extra.PROVISIONING_IMEI");
					editor.putString("device_imei", deviceID).commit();
					if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Acquired device IMEI");
					// The IMEI doubles as the push device ID only below Android Q.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						editor.putString("PushFramework_device_id", deviceID).commit();	
						if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Acquired device ID");
					}
				}
				if (getIntent().getStringExtra("android.app.extra.PROVISIONING_SERIAL_NUMBER") != null) {
					editor.putString("device_serial", getIntent().getStringExtra("android.app.extra.PROVISIONING_SERIAL_NUMBER")).commit();
					if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Acquired device serial number");
				}
				
				if (getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) != null) {				
					PersistableBundle bundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
					provisioningMode = getProvisioningModeFromBundle(bundle);
					if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Acquired provisioning mode: " + provisioningMode);
				}
			}
		} catch (Exception e) {
			Log.e("SafeMove", "Exception at ProvisioningModeActivity.onCreate(): ", e);
		}
		
		Intent result = new Intent();
		result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, provisioningMode);
		// The result must be set before finish() so the caller receives the mode.
		result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS, true);
		setResult(RESULT_OK, result);	
		
        finish();
    }
}
