/*
 * If a backup conf/policy-original.xml exists in the app's files directory, moves the current
 * policy.xml to policy-bypass.xml and renames the backup to policy.xml. Calls are serialized by
 * the class lock, and a failed rename is only logged.
 */
package net.fenrirel.android.cip.vpn.f;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import net.fenrirel.android.cip.DebugConfig;

public class PolicyRestorer {
    public static synchronized void restoreOriginalPolicy(Context context) {
        // Lowercasing with Locale.ENGLISH gives "policy.xml" whatever the device locale is.
        File pol = new File(context.getFilesDir() + "/conf/" + "POLICY.XML".toLowerCase(Locale.ENGLISH));
        File backup = new File(context.getFilesDir() + "/conf/policy-original.xml");
        File bypass = new File(context.getFilesDir() + "/conf/policy-bypass.xml");
        if (backup.exists()) {
            // The backup is still renamed into place when this step fails, for example when no
            // current policy exists.
            if (!pol.renameTo(bypass)) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Could not save the bypass policy");
                }
            }
            if (backup.renameTo(pol)) {
                if (DebugConfig.loggingEnabled) {
                    Log.i("SafeMove", "Original policy set");
                }
            }
        }
    }
}
