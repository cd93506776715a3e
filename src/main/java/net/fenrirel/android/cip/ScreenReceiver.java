package net.fenrirel.android.cip;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Tracks whether the screen is on and unlocked. When the user unlocks the device, the current
 * password is checked against the policy (unlockListener) and UpdaterService restarts its battery
 * optimization check, which stops while the screen is locked.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public MiniMdm unlockListener;
    private boolean screenUnlocked;

    public ScreenReceiver(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        screenUnlocked = powerManager.isInteractive() && !keyguardManager.isKeyguardLocked();
    }

    public boolean isScreenUnlocked() {
        return screenUnlocked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugConfig.loggingEnabled) Log.d("SafeMove", "ScreenReceiver.onReceive() " + intent.getAction());

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenUnlocked = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Without a lock screen the screen is unlocked as soon as it is on
            screenUnlocked = !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            screenUnlocked = true;
            if (unlockListener != null) {
                unlockListener.validateCurrentPassword(context);
            }
            Intent updaterIntent = new Intent(context, UpdaterService.class);
            updaterIntent.setAction("net.fenrirel.cip.ACTION_VALIDATE_BATTERY_SETTINGS");
            SafeMoveUtils.startServiceSafely(context, updaterIntent, false);
        }
    }
}
