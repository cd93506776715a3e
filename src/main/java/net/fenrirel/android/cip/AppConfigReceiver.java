/*
 * Applies the app's managed configuration, read from RestrictionsManager, to local settings each
 * time this broadcast arrives. Simple flags and the per-app VPN values are copied into the default
 * SharedPreferences only when they differ from what is stored, and a VPN change also sends an
 * in-process restart broadcast. The configuration file or QR payload is then fingerprinted with
 * SHA-256 and compared with the hash stored last time. An unchanged payload stops processing
 * there; a new one is handed, inside the whole restrictions bundle, to UpdaterService for
 * provisioning. The flags and VPN settings above that check are applied even when the payload is
 * unchanged or rejected.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppConfigReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugConfig.loggingEnabled) {
            Log.i("SafeMove", "AppConfigReceiver.onReceive()");
        }

        Context applicationContext = context.getApplicationContext();
        RestrictionsManager restrictionsManager = (RestrictionsManager) applicationContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // A null bundle ends the call before any preference or keystore change is made.
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        if (restrictions == null) {
            Log.e("SafeMove", "Received null AppConfig, will not do anything");
            return;
        }

        boolean new_device_admin_required = restrictions.getBoolean("safemove_device_admin_required", true);
        // The incoming value is the fallback for the stored read, so a missing preference compares
        // equal and is not written. For example, a restriction of true with no stored
        // "device_admin_required" reads back true, and the key stays absent.
        boolean current_device_admin_required = preferences.getBoolean("device_admin_required", new_device_admin_required);
        if (new_device_admin_required != current_device_admin_required) {
            // commit() writes synchronously, and each changed setting is committed on its own
            // before the next one is examined.
            preferencesEditor.putBoolean("device_admin_required", new_device_admin_required).commit();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set Device Admin required: " + new_device_admin_required);
            }
        }

        boolean new_keep_awake = restrictions.getBoolean("safemove_keep_awake", false);
        // Same rule as the device-admin flag: with no stored "keep_awake", nothing is written,
        // even for a true restriction.
        boolean current_keep_awake = preferences.getBoolean("keep_awake", new_keep_awake);
        if (new_keep_awake != current_keep_awake) {
            preferencesEditor.putBoolean("keep_awake", new_keep_awake).commit();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set keep awake: " + new_keep_awake);
            }
        }

        boolean new_show_permissions_autorevoke_notification = restrictions.getBoolean("safemove_show_permissions_autorevoke_notification", true);
        // Same comparison pattern: an absent stored value takes the incoming one as its fallback,
        // so only a real difference from a stored value is written.
        boolean current_show_permissions_autorevoke_notification = preferences.getBoolean("show_permissions_autorevoke_notification", new_show_permissions_autorevoke_notification);
        if (new_show_permissions_autorevoke_notification != current_show_permissions_autorevoke_notification) {
            preferencesEditor.putBoolean("show_permissions_autorevoke_notification", new_show_permissions_autorevoke_notification).commit();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set show permissions auto-revoke notification: " + new_show_permissions_autorevoke_notification);
            }
        }

        String current_keychain_alias = preferences.getString("keychain_alias", "");
        String new_keychain_alias = restrictions.getString("safemove_keychain_alias", "");
        // The alias is applied only when it is non-empty and differs from the stored
        // "keychain_alias", so an empty restriction never clears an existing alias. This method
        // does not write "keychain_alias" itself.
        if (new_keychain_alias != null && new_keychain_alias.length() > 0 && !new_keychain_alias.equals(current_keychain_alias)) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set KeyChain alias: " + new_keychain_alias);
            }
            SafeMoveKeyStore.getInstance(context.getApplicationContext()).alias(new_keychain_alias);
        }

        String current_per_app_vpn_mode = preferences.getString("per_app_vpn_mode", "");
        // Bundle.getString with a default returns "" for a missing or null entry, so the equals
        // calls below always get non-null strings.
        String new_per_app_vpn_mode = restrictions.getString("safemove_per_app_vpn_mode", "");
        String current_per_app_vpn_applications = preferences.getString("per_app_vpn_applications", "");
        String new_per_app_vpn_applications = restrictions.getString("safemove_per_app_vpn_applications", "");
        if (!new_per_app_vpn_mode.equals(current_per_app_vpn_mode) ||
                !new_per_app_vpn_applications.equals(current_per_app_vpn_applications)) {
            // A change in either value rewrites both, so mode and application list are always
            // stored as a matching pair.
            preferencesEditor.putString("per_app_vpn_mode", new_per_app_vpn_mode)
                    .putString("per_app_vpn_applications", new_per_app_vpn_applications).commit();

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set Per-app VPN mode: " + new_per_app_vpn_mode);
                Log.i("SafeMove", "AppConfigReceiver set Per-app VPN applications: " + new_per_app_vpn_applications);
            }

            // Request a VPN restart so the new per-app settings apply
            Intent intentVpnRestart = new Intent("net.fenrirel.cip.ACTION_VPN_RESTART");
            // LocalBroadcastManager delivers only to receivers registered inside this process.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intentVpnRestart);
        }

        String new_safemove_file = restrictions.getString("safemove_file", "");
        // if we receive a configuration QR code also
        String new_safemove_qr_code = restrictions.getString("safemove_qr_code", "");

        // compute hash of new configuration
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // When no file is given, the digest is fed the UTF-8 bytes of the QR string; decoding
            // "" then adds no bytes. When a file is given, only its decoded bytes are hashed and
            // the QR string does not affect the result. Example: file "" and QR "abc" give the
            // SHA-256 of "abc".
            if (new_safemove_file.isEmpty()) {
                digest.update(new_safemove_qr_code.getBytes(StandardCharsets.UTF_8));
            }
            // Base64.decode throws IllegalArgumentException on malformed input; the catch below
            // then returns without storing any hash.
            String new_safemove_file_hash = SafeMoveUtils.toHexString(digest.digest(Base64.decode(new_safemove_file, Base64.DEFAULT)));

            // see if there is a change in our configuration compared to last time
            String last_safemove_file_hash = preferences.getString("app_config_safemove_file_hash", "");

            // is there an actual change to the configuration since last time?
            if (new_safemove_file_hash.equals(last_safemove_file_hash)) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "AppConfigReceiver received the exact same Base64 configuration string, i.e. there are no configuration changes, ignoring it");
                }
                // Returning here also skips provisioning. When both inputs are empty, the hash of
                // zero bytes is stored on the first delivery, so every later empty delivery stops
                // here.
                return;
            }

            // save new hash for comparison next time
            preferencesEditor.putString("app_config_safemove_file_hash", new_safemove_file_hash).commit();
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver set configuration hash: " + new_safemove_file_hash);
            }
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("SafeMove", "NoSuchAlgorithmException at AppConfigReceiver.onReceive(): ", e);
            return;
        }
        catch (IllegalArgumentException e) {
            Log.e("SafeMove", "Invalid Base64 configuration at AppConfigReceiver.onReceive(): ", e);
            return;
        }

        // Reached after the new hash is stored. With neither input there is nothing to provision.
        if (new_safemove_file.isEmpty() && new_safemove_qr_code.isEmpty()) {
            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver did not receive a configuration file or QR code");
            }
        } else {
            // mark the configuration as coming from AppConfig
            restrictions.putBoolean("config_is_from_app_config", true);
            // The restrictions bundle itself is modified and then attached as the extras, so the
            // service receives every restriction key plus these two flags.
            restrictions.putBoolean("com.birdstep.android.deleteFile", true);

            Intent startIntent = new Intent(context, UpdaterService.class);
            // The action tells UpdaterService that the extras came from managed configuration
            // rather than from another source.
            startIntent.setAction("net.fenrirel.cip.ACTION_PROVISION_FROM_APP_CONFIG");
            startIntent.putExtras(restrictions);

            if (DebugConfig.loggingEnabled) {
                Log.i("SafeMove", "AppConfigReceiver starting provisioning...");
            }
            SafeMoveUtils.startServiceSafely(context, startIntent, false);
        }
    }
}
