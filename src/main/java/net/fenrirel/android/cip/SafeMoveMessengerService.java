/*
 * Answers package whitelist queries sent over a Messenger. A bound client sends MSG_VERIFY_REQUEST
 * with a userId and packageName in the message data, and the handler replies to the message's
 * replyTo with MSG_VERIFY_REPLY carrying isVerified as 1 or 0. Callers whose uid holds neither
 * INSTALL_PACKAGES nor the INSTALL_EXISTING_PACKAGES permission get no reply. isAppWhitelisted
 * gives the verdict: it reads the whitelist_enabled switch from ConfigStore, looks the package up
 * across device users through framework methods reached by reflection, and hands what it finds to
 * WhitelistUninstaller. A package that is found but rejected also gets a toast.
 */
package net.fenrirel.android.cip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import net.fenrirel.android.cip.config.ConfigStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SafeMoveMessengerService extends Service {
    private static final String LOG_TAG = "SafeMoveMessengerService";
    private static final boolean VERBOSE_LOGGING = false;
    private static final boolean TRACE_LOGGING = false;
    /**
     * Custom permission that a caller may hold instead of INSTALL_PACKAGES to be allowed to ask
     * for a verdict.
     */
    private static final String INSTALL_EXISTING_PACKAGES_PERMISSION = "com.android.permission.INSTALL_EXISTING_PACKAGES";

    public static final int MSG_WHAT_1 = 1;
    public static final int MSG_WHAT_2 = 2;

    /**
     * Request and reply codes of the verify exchange; handleMessage acts only on
     * MSG_VERIFY_REQUEST and hands every other what value to Handler's default handling.
     */
    public static final int MSG_VERIFY_REQUEST = 4;
    public static final int MSG_VERIFY_REPLY = 5;

    private HandlerThread handlerThread;
    private Messenger messenger;

    private void onVerificationResult(boolean isVerified, String packageName) {
        return;
    }

    /**
     * Handles messages on the looper of the thread that built it; since onBind creates it, that is
     * the service's main thread, which also lets isAppWhitelisted show a toast.
     */
    class WhitelistHandler extends Handler {
        private Context context;

        WhitelistHandler(Context ctx) {
            context = ctx;
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_VERIFY_REQUEST) {
                // The sender's uid as the Messenger recorded it; Binder.getCallingUid() here, after
                // the binder call, is this app's own. A uid check takes pid -1.
                final int callingUid = msg.sendingUid;
                final int callingPid = -1;

                /*
                 * Verify that the caller has either the INSTALL_PACKAGES
                 * permission or the special INSTALL_EXISTING_PACKAGES one.
                 */
                if ((context.checkPermission(android.Manifest.permission.INSTALL_PACKAGES, callingPid, callingUid) != PackageManager.PERMISSION_GRANTED) &&
                    (context.checkPermission(INSTALL_EXISTING_PACKAGES_PERMISSION, callingPid, callingUid) != PackageManager.PERMISSION_GRANTED)) {
                    // This path returns before any reply is built, so nothing is sent back to
                    // replyTo.
                    Log.w(LOG_TAG, "Neither User " + callingUid +
                                   " nor current process has " +
                                   INSTALL_EXISTING_PACKAGES_PERMISSION + ".");
                    return;
                }

                // getData returns an empty Bundle when the sender attached none, so a request
                // without data reads userId as 0 and packageName as null.
                Bundle args = msg.getData();
                final int userId = args.getInt("userId");
                final String packageName = args.getString("packageName");
                // Stays 0 when the whitelist lookup throws, so a failed check reaches the client
                // as not verified.
                int isVerified = 0;
                final Messenger replyMessenger = msg.replyTo;
                final Message reply = Message.obtain(null, MSG_VERIFY_REPLY);
                Bundle replyArgs = new Bundle();

                /*
                 * Check the package against the whitelist
                 */
                try {
                    isVerified = isAppWhitelisted(context, packageName, userId) ? 1 : 0;
                } catch (RemoteException e) {
                    ErrorReporter.putErrorItem(context, "ongoingEmsReport", 129, "operation");
                    if (DebugConfig.loggingEnabled) {
                        Log.e("SafeMove", "Configuration error: 129");
                        Log.e("SafeMove", "isAppWhitelisted failed", e);
                    }
                }

                onVerificationResult((isVerified == 1), packageName);

                replyArgs.putInt("isVerified", isVerified);
                reply.setData(replyArgs);

                try {
                    // Without a replyTo Messenger the verdict is computed but cannot be delivered;
                    // a RemoteException from send, such as from a client that has gone away, is
                    // logged and dropped.
                    if (replyMessenger == null) {
                        if (DebugConfig.loggingEnabled) { Log.e(LOG_TAG, "replyMessenger is null!"); }
                    } else{
                        replyMessenger.send(reply);
                    }
                }
                catch (RemoteException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /*
     *  Verifies if app is whitelisted given its package details
     *  Returns true if it is whitelisted or the whitelist is disabled, else false
     */
    private boolean isAppWhitelisted(Context context, String packageName, int userId) throws RemoteException {
        // Starts false, so an exception from WhitelistUninstaller leaves the package counted as
        // not whitelisted.
        boolean result = false;
        PackageInfo packageInfo = null;

        ConfigStore mConfig = ConfigStore.getInstance(context);
        // A whitelist_enabled value of 0 turns the check off and every package passes before any
        // lookup is tried.
        if (mConfig.getInt("whitelist_enabled") == 0) {
            return true;
        }
        else {
            UserManager mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            final PackageManager mPackageManager = context.getPackageManager();

            List<UserInfo> userList = null;
            try {
                // UserManager.getUsers(boolean) is called by reflection; if finding or calling it
                // fails, userList stays null, no package is found and the method returns false.
                Method m = mUserManager.getClass().getMethod("getUsers", new Class[] { boolean.class});
                userList = (List<UserInfo>)m.invoke(mUserManager, false);
            }
            catch (Exception ex) {
            }
            if (userList != null) {
                // Walks every user and keeps the first PackageInfo found, so the request's userId
                // does not narrow the search and only appears in log lines. For a user without the
                // package, the reflective call throws, which moves on to the next user.
                for (UserInfo user : userList) {
                    try {
                        Method method = mPackageManager.getClass().getMethod("getPackageInfoAsUser", new Class[] {String.class, java.lang.Integer.TYPE, java.lang.Integer.TYPE });
                        // GET_SIGNATURES makes the returned PackageInfo carry the package's
                        // signatures, and that PackageInfo is what WhitelistUninstaller receives.
                        packageInfo = (PackageInfo)method.invoke(mPackageManager, packageName, PackageManager.GET_SIGNATURES, user.id);
                    }
                    catch (InvocationTargetException ex) {
                        Throwable cause = ex.getCause();
                        boolean isNotFoundException = (cause instanceof PackageManager.NameNotFoundException);
                        continue;
                    }
                    catch (ReflectiveOperationException ex) {
                        if (DebugConfig.loggingEnabled) { Log.w(LOG_TAG, "Failed to invoke getPackageInfoAsUser", ex); }
                        continue;
                    }
                    if (packageInfo != null) {
                        break;
                    }
                }
            }

            // The package exists for none of the listed users, or the user list could not be read;
            // this returns false without a toast.
            if (packageInfo == null) {
                return false;
            }

            if (DebugConfig.loggingEnabled) {
                Log.d(LOG_TAG, "IsAppWhitelisted UserId:" + userId + " called for package: " + packageInfo.packageName);
            }

            try {
                // is app whitelisted?
                result = WhitelistUninstaller.isAppWhitelisted(context, packageInfo, mConfig);
            }	catch (Exception e) {
                ErrorReporter.putErrorItem(context, "ongoingEmsReport", 129, "operation");
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Configuration error: 129");
                    Log.e("SafeMove", "isAppWhitelisted failed", e);
                }
            }
            if (DebugConfig.loggingEnabled) {
                if (result) {
                    Log.d(LOG_TAG, "IsAppWhitelisted UserId:" + userId + " package: " + packageInfo.packageName + " is whitelisted!");
                } else {
                    Log.d(LOG_TAG, "IsAppWhitelisted  UserId:" + userId + " package: " + packageInfo.packageName + " is NOT whitelisted!");
                }
            }
            // Any found package that fails here, including one whose check threw, triggers a toast
            // naming it; duration 1 is Toast.LENGTH_LONG.
            if (!result) {
                /* Show message if apk was installed but failed MDM verification */
                String app_text = packageName + " " + SafeMoveMessengerService.this.getString(R.string.mdm_verification_failed);
                Toast.makeText(getApplicationContext(), (CharSequence) app_text, 1).show();
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind builds a fresh handler and Messenger and overwrites the field; clients wrap
        // the returned binder in their own Messenger to send requests.
        messenger = new Messenger(new WhitelistHandler(SafeMoveMessengerService.this));
        return messenger.getBinder();
    }

}
