/*
 * Listens for KeyChain key-access changes and, when the app is granted access to a key alias,
 * stores that alias in the SafeMoveKeyStore singleton.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.util.Log;

public class KeyChainEventReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "SafeMove";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugConfig.loggingEnabled)
            Log.i(LOG_TAG, "KeyChainEventReceiver.onReceive()");
        if (context == null || intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (DebugConfig.loggingEnabled)
            Log.i(LOG_TAG, "KeyChainEventReceiver received action: " + action);

        if (!KeyChain.ACTION_KEY_ACCESS_CHANGED.equals(action))
            return;

        // A missing extra reads as false, and revoked access is ignored instead of clearing the
        // stored alias.
        boolean keyAccessible = intent.getBooleanExtra(KeyChain.EXTRA_KEY_ACCESSIBLE, false);
        String privateKeyAlias = intent.getStringExtra(KeyChain.EXTRA_KEY_ALIAS);
        if (privateKeyAlias == null)
            return;
        if (keyAccessible) {
            if (DebugConfig.loggingEnabled)
                Log.i(LOG_TAG, "SafeMove has been granted access to KeyChain key: " + privateKeyAlias);
            // The application context is passed so the singleton does not hold on to the
            // receiver's short-lived context.
            SafeMoveKeyStore.getInstance(context.getApplicationContext())
                    .alias(privateKeyAlias);
        }
    }

}
