/*
 * Handles an intent carrying an int "risklevel" extra. When the extra is present, the service may
 * first be started in the foreground if a config XML exists. It then stores the VPN profile that
 * VpnProfiles maps to that value under "current_vpn_profile" in the default preferences.
 */
package net.fenrirel.android.cip;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

public class RiskLevelReceiver extends IntentService {
    private final static String logTag = "RiskLevelReceiver";

    public RiskLevelReceiver() {
        super(logTag);
    }

    /**
     * Lets a caller choose the worker thread name; the no-argument constructor uses the log tag.
     */
    public RiskLevelReceiver(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            int riskLevel = intent.getIntExtra("risklevel", -1);
            // -1 is the default when the extra is missing, so a sent value of -1 is handled the
            // same as no value.
            if (riskLevel != -1) {
                Log.d(logTag, "Received risk level intent. Intent data: " + riskLevel);
                if (SafeMoveUtils.hasConfigXml(getApplicationContext())) {
                    SafeMoveUtils.startForegroundSafely(this);
                }
                // apply writes in the background, so a reader right after this may still briefly
                // see the previous profile.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("current_vpn_profile", VpnProfiles.getProfileForUid(getApplicationContext(), riskLevel)).apply();
            } else {
                Log.d(logTag, "Received intent without data");
            }
        }
    }
}
