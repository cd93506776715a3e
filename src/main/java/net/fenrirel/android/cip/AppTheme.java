/*
 * Picks a brand color by the app's visible label. The label is read from the package manager and
 * compared with two fixed strings. Any other label maps to a default color, including the fallback
 * used when the lookup throws. The chosen resource is resolved to a packed color int.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class AppTheme
{
    /**
     * Falls back to a fixed label when the lookup throws, so callers always get a non-null string.
     */
    private static String getAppLabel(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return packageManager.getApplicationLabel(applicationInfo).toString();
        }
        catch (Exception ex)
        {
            Log.e("SafeMove", "Exception when trying to get the application label: ", ex);
            return "SafeMove";
        }
    }

    public static int getThemeColor(Context context)
    {
        int color = 0;
        
        String appLabel = getAppLabel(context);
        if("Connect".equals(appLabel)) {
            color = R.color.CyTrustDarkGray;
        } else if ("DEC Secure".equals(appLabel)) {
            color = R.color.DECLightBlack;
        } else {
            color = R.color.BittiumIceBlue;
        }
        
        return ContextCompat.getColor(context, color);
    }
}
