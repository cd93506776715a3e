/*
 * Drives and reports on the APK installation steps that the SafeMoveApplicationLibrary singleton
 * runs. Every intent, whether it starts the activity or arrives later through onNewIntent, goes
 * through handleIntent. A start or cancel action clears notification 1005 and tells the library
 * whether to go on. A "PACKAGE_INSTALLED_ACTION" result from PackageInstaller either prompts the
 * user or ends one install: the code logs or toasts the outcome, reports the legacy status and
 * hash, deletes the APK, and then continues or finishes. The owner and affiliation flags read once
 * in onCreate decide whether a layout is shown and whether the activity itself asks for the next
 * install.
 */
package net.fenrirel.android.safemoveapplicationlibrary;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ApplicationInstallationActivity extends Activity 
{
    private static final String TAG = "SafeMoveAppLib.AppInstA";
    
    /**
     * Copied from the library in onCreate, so it reflects the library's setting at the moment the
     * activity was created.
     */
    private boolean verbose = false;
    private boolean deviceAdminActive = false;
    /**
     * These three flags are computed once in onCreate and select between the visible mode (layout
     * shown, activity continues installs) and the silent mode.
     */
    private boolean isDeviceOwner = false;
    private boolean isProfileOwner = false;
    private boolean isAffiliated = false;
    
    private DevicePolicyManager devicePolicyManager = null;
    /**
     * Set in onCreate to "<filesDir>/ApplicationLibrary", the same folder XapkHandler unzips from;
     * removeApkFile resolves file names against it.
     */
    private String appsDirectory = null;
    
    /**
     * Bound only when the layout is set in onCreate; in the silent mode it stays null.
     */
    private TextView installationText = null;
    
    
    /**
     * Set the right background for this activity.
     */
    private void applyBackground() 
    {
        ScrollView scrollView = findViewById(R.id.installationScrollView);
        // The background is chosen by comparing the library's app label with two fixed labels; any
        // other label keeps the layout's own background. The view lookup can return null, which is
        // why each branch checks it.
        if ("Connect".equals(SafeMoveApplicationLibrary.getAppLabel(getApplicationContext())))
        {
            if (scrollView != null)
            {
                scrollView.setBackground(this.getDrawable(R.drawable.cytrust_background));
            }
        }
        else if ("DEC Secure".equals(SafeMoveApplicationLibrary.getAppLabel(getApplicationContext())))
        {
            if (scrollView != null)
            {
                scrollView.setBackground(this.getDrawable(R.drawable.dec_background));
            }
        }
    }
    
    
    /**
     * Checks run in a fixed order. A missing intent or action finishes the activity, start and
     * cancel are handled before extras are read, and only then are install results parsed.
     */
    private void handleIntent(Intent intent)
    {
        if (intent == null)
        {
            finish();
            return;
        }
        
        String intentAction = intent.getAction();
        if (intentAction == null)
        {
            finish();
            return;
        }
        
        if (verbose)
        {
            Log.d(TAG, "Intent action is: " + intentAction);
        }
        
        // Start waits two seconds on a new background thread, then asks the library to continue.
        // quitSafely stops that thread once the runnable has run. The return below keeps the
        // activity open rather than finishing it.
        if ("net.fenrirel.android.safemoveapplicationlibrary.START_INSTALLING_APPLICATIONS".equals(intentAction))
        {
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(1005);
            
            HandlerThread handlerThread = new HandlerThread("ApplicationInstallationActivityThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    SafeMoveApplicationLibrary.getInstance().continueInstalling(true);
                    handlerThread.quitSafely();
                }
            }, 2000); // 2 seconds
            
            return;
        }
        
        // Cancel tells the library not to continue and closes the activity right away.
        if ("net.fenrirel.android.safemoveapplicationlibrary.CANCEL_INSTALLING_APPLICATIONS".equals(intentAction))
        {
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(1005);
            SafeMoveApplicationLibrary.getInstance().continueInstalling(false);
            finish();
            return;
        }        
        
        // This check comes before the action filter. An unknown action without extras therefore
        // finishes the activity, while an unknown action with extras is ignored and the activity
        // stays open.
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            finish();
            return;
        }
        
        if (!"PACKAGE_INSTALLED_ACTION".equals(intentAction))
        {
            // Ignore all other actions than install status actions
            return;
        }
        
        // Install status actions from below on
        
        int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
        // Read by its string key; Bundle.getInt returns 0 when the key is absent.
        int legacyStatus = extras.getInt("android.content.pm.extra.LEGACY_STATUS");
        String apkFileName = extras.getString("APK_FILENAME");
        String hash = extras.getString("HASH");
        if (verbose)
        {
            Log.d(TAG, "Intent contains apkFileName: " + apkFileName);
            Log.d(TAG, "Intent contains hash: " + hash);
        }
        String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String packageName = extras.getString(PackageInstaller.EXTRA_PACKAGE_NAME);
        
        // Only the pending case leaves the install unfinished; every other status, including
        // unknown ones, falls through to the cleanup below.
        switch (status)
        {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                {
                    // Install initiated, user must continue with the currently open PackageInstaller process
                    String installText = getString(R.string.installation_text) + " " + apkFileName;
                    installationText.setText(installText);
                    
                    // The system's confirmation screen is launched, and a later result intent
                    // brings the final status back through onNewIntent.
                    Intent userAction = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(userAction);
                }
                break;
                
            case PackageInstaller.STATUS_SUCCESS:
                {
                    Log.i(TAG, "Application installed successfully (status): " + status);
                    Log.i(TAG, "Application installed successfully (legacyStatus): " + legacyStatus);
                    Log.i(TAG, "Application installed successfully (message): " + message);
                    Log.i(TAG, "Application installed successfully (packageName): " + packageName);
                    
                    // The library receives the installed package name so it can place any OBB
                    // files for that package.
                    SafeMoveApplicationLibrary.getInstance().placeObbFiles(packageName);
                }
                break;
                
            // All seven failure codes are handled the same way, with warnings in the log and a
            // long toast naming the APK and both status codes.
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_ABORTED:
            case PackageInstaller.STATUS_FAILURE_INVALID:
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_STORAGE:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                {
                    Log.w(TAG, "Application install failed (status): " + status);
                    Log.w(TAG, "Application install failed (legacyStatus): " + legacyStatus);
                    Log.w(TAG, "Application install failed (message): " + message);
                    Log.w(TAG, "Application install failed (packageName): " + packageName);
                    Toast.makeText(this, "Application " + apkFileName + " installation failed with status code: "
                        + status + ", legacy status code: " + legacyStatus + ", message: " + message, Toast.LENGTH_LONG).show();
                }
                break;
                
            default:
                {
                    Log.w(TAG, "Application install unknown status (status): " + status);
                    Log.w(TAG, "Application install unknown status (legacyStatus): " + legacyStatus);
                    Log.w(TAG, "Application install unknown status (message): " + message);
                    Log.w(TAG, "Application install unknown status (packageName): " + packageName);
                    Toast.makeText(this, "Application " + apkFileName + " installation unknown with status code: "
                        + status + ", legacy status code: " + legacyStatus + ", message: " + message, Toast.LENGTH_LONG).show();
                }
                break;
        }
        
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION)
        {
            // Do cleanup
                
            boolean bContinue = SafeMoveApplicationLibrary.getInstance().reportStatus(legacyStatus, hash);
            // The APK is deleted after reporting, whatever the outcome was.
            removeApkFile(apkFileName);
                
            // For example, a device owner finishes; an affiliated profile owner finishes; an
            // unaffiliated profile owner or a plain app continues only when reportStatus returned
            // true.
            if (bContinue && !isDeviceOwner && (!isProfileOwner || isProfileOwner && !isAffiliated))
            {
                SafeMoveApplicationLibrary.getInstance().continueInstalling(true);
            }
            else
            {
                finish();
            }
        }
    }
    
    
    /**
     * Deletes the named file in appsDirectory if it exists; a failed delete is only logged and
     * does not stop the flow.
     */
    private void removeApkFile(String apkFileName)
    {
        File apkFile = new File(appsDirectory, apkFileName);
        if (apkFile.exists())
        {
            if (verbose)
            {
                Log.d(TAG, "File " + apkFile.getAbsolutePath() + " exists, deleting...");
            }
            boolean status = apkFile.delete();
            if (verbose)
            {
                Log.d(TAG, "File " + apkFile.getAbsolutePath() + " deleted: " + status);
            }
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        
        // Without the library instance nothing below can work, so the activity ends before any
        // field is set.
        if (SafeMoveApplicationLibrary.getInstance() == null)
        {
            Log.e(TAG, "ApplicationLibrary instance not found!");
            finish();
            return;
        }
        
        // Takes the library's verbose flag, which gates all debug logging here.
        verbose = SafeMoveApplicationLibrary.getInstance().isVerbose();
        
        applyBackground();
        
        devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Matches the directory XapkHandler builds, so APK names reported in install results
        // resolve to the same files.
        appsDirectory = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "ApplicationLibrary";
        
        deviceAdminActive = devicePolicyManager.isAdminActive(new ComponentName(getApplicationContext().getPackageName(), "net.fenrirel.android.cip.UpdaterService$DeviceAdmin"));
        // Both owner checks use this app's own package name.
        isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(getApplicationContext().getPackageName());
        isProfileOwner = devicePolicyManager.isProfileOwnerApp(getApplicationContext().getPackageName());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // isAffiliatedUser() is available from Android 9.0 onwards
            isAffiliated = devicePolicyManager.isAffiliatedUser();
        }
        // Bittium devices are always treated as affiliated
        if ("Bittium".equals(android.os.Build.BRAND))
        {
            isAffiliated = true;
        }
        
        // Show the installation text only when not a device owner, nor a profile owner in an affiliated context
        if (!isDeviceOwner && (!isProfileOwner || isProfileOwner && !isAffiliated))
        {
            // The layout and installationText exist only in this mode, so the pending-user-action
            // branch relies on this mode to set its text.
            setContentView(R.layout.activity_application_installation);
            installationText = findViewById(R.id.installationText);
        }
        
        // Handle the intent that started the activity
        handleIntent(getIntent());
    }
    
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // The activity keeps the intent it was created with; each new intent is passed straight to
        // handleIntent.
        if (verbose)
        {
            Log.d(TAG, "onNewIntent()");
        }
        handleIntent(intent);
    }
    
}
