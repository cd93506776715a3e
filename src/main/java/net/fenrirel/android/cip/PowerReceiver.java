/*
 * Relays the system power-connected broadcast to UpdaterService as a service start with an
 * app-specific action, copying any extras from the original intent. A null intent or action is
 * ignored silently; any other action is logged as an error.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Forwards power connected events to the UpdaterService.
 */
public class PowerReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (DebugConfig.loggingEnabled) Log.d("SafeMove", "PowerReceiver.onReceive()");

    // Dropped before any logging, so null input leaves no trace in the log.
    if (intent == null || intent.getAction() == null) {
      return;
    }

    String action = intent.getAction();
    if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
      if (DebugConfig.loggingEnabled) Log.i("SafeMove", "Power connected");
      Intent updaterIntent = new Intent(context, UpdaterService.class);
      updaterIntent.setAction("net.fenrirel.cip.ACTION_POWER_CONNECTED");
      // Extras are copied only when present; the forwarded intent otherwise carries just the new
      // action.
      Bundle extras = intent.getExtras();
      if (extras != null) {
        updaterIntent.putExtras(extras);
      }
      SafeMoveUtils.startServiceSafely(context, updaterIntent, false);
    } else {
      // Logged even when DebugConfig.loggingEnabled is false.
      Log.e("SafeMove", "PowerReceiver received invalid action " + action);
    }
  }
}
