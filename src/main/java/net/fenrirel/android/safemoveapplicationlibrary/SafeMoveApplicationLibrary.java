package net.fenrirel.android.safemoveapplicationlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

import net.fenrirel.android.safemoveapplicationlibrary.storage.SettingsStore;

/**
 * SafeMoveApplicationLibrary
 *
 * This class implements application installation functionality for the SafeMove and other applications
 * that implement the functionality required by the Application Repository of SafeMove.
 */
public class SafeMoveApplicationLibrary
{
    /**
     * Application label of a branded variant of the application
     */
    public static final String LABEL_CONNECT = "Connect";

    /**
     * Application label of another branded variant of the application
     */
    public static final String LABEL_DEC_SECURE = "DEC Secure";

    /**
     * Label for the install operation status
     */
    public static final String INSTALL_OPERATION = "install";

    /**
     * Application package installation completed notification message
     */
    public static final String ACTION_PACKAGE_INSTALLED = "PACKAGE_INSTALLED_ACTION";

    /**
     * Extras key for the APK file name when sending and receiving intent package installed notifications
     */
    public static final String EXTRA_APK_FILENAME = "APK_FILENAME";

    /**
     * Extras key for the HASH when sending and receiving intent package installed notifications
     */
    public static final String EXTRA_HASH = "HASH";

    /**
     * Action used in the pending intent when the user presses the cancel button
     */
    public static final String ACTION_CANCEL_INSTALLING = "net.fenrirel.android.safemoveapplicationlibrary.CANCEL_INSTALLING_APPLICATIONS";

    /**
     * Action used in the pending intent when the user presses the start installing applications button
     */
    public static final String ACTION_START_INSTALLING = "net.fenrirel.android.safemoveapplicationlibrary.START_INSTALLING_APPLICATIONS";

    /**
     * File extension for OBB files
     */
    public static final String EXT_OBB = ".obb";

    /**
     * File extension for XAPK files
     */
    public static final String EXT_XAPK = ".xapk";

    /**
     * Singleton instance of this class
     */
    private static SafeMoveApplicationLibrary instance = null;

    /**
     * Name of the application repository index technical .xml file that is managed by SafeMove and
     * required for application installations alongside this library
     */
    private static final String INDEX_FILE_NAME = "index.xml";

    /**
     * Name of the application repository multiapk .json file that is managed by SafeMove and
     * required for installations of multiapk applications alongside this library
     */
    private static final String MULTIAPKS_FILE_NAME = "multiapks.json";

    /**
     * Tag for application installation logging messages
     */
    private static final String LOG_TAG = "SafeMoveAppLib";

    /**
     * A boolean for controlling the verbosity of the application installation logging
     */
    private boolean verbose;

    /**
     * A boolean for controlling whether to check for applications existing in a pre-defined whitelist
     * (SafeMove knows the certificates of the whitelisted applications) before installing an application
     * in device or profile owner mode
     */
    private boolean checkWhitelist;

    /**
     * The application context
     */
    private Context context;

    /**
     * Handler used for storing and reporting the application installation status
     */
    private SettingsStore errorHandler;

    /**
     * ComponentName required by the DevicePolicyManager when setting or clearing the application install restriction
     */
    private ComponentName adminComponent;

    /**
     * The device policy manager is used to set/clear app installation restriction
     */
    private DevicePolicyManager devicePolicyManager;

    /**
     * Boolean flag for indicating that the applications installation restriction was cleared -
     * to be added again after applications are done installing
     */
    private boolean restrictionSet = false;

    /**
     * The user manager is used to check the current application installation restriction
     */
    private UserManager userManager;

    /**
     * Absolute path of the app's working directory
     */
    private String workDir;

    /**
     * Boolean flag for indicating an ongoing installation session
     */
    private boolean installing = false;

    /**
     * Boolean flag for indicating that SafeMove is the active Device Admin for the device
     */
    private boolean isAdminActive = false;

    /**
     * Device brand that is always treated as affiliated
     */
    public static final String BRAND_BITTIUM = "Bittium";

    /**
     * Boolean flag for indicating that SafeMove is the active Device Owner for the device
     */
    private boolean isDeviceOwner = false;

    /**
     * Boolean flag for indicating that SafeMove is the active Profile Owner
     */
    private boolean isProfileOwner = false;

    /**
     * Boolean flag for indicating that the user in Profile Owner mode has been marked as affiliated
     */
    private boolean isAffiliated = false;

    /**
     * Device Policy Management UpdaterService DeviceAdmin class path
     */
    public static final String DEVICE_ADMIN_CLASS = "net.fenrirel.android.cip.UpdaterService$DeviceAdmin";

    /**
     * The transactionId of the current installation session
     */
    private String transactionId;

    /**
     * The list of allowed application hashes indicating which application packages can be installed
     */
    private List<String> allowedHashes = null;

    /**
     * Download URL pointing to the application repository for downloading applications
     */
    private String repoUrl = null;

    /**
     * The list of not yet downloaded/installed package entries from the index.xml file
     */
    private List<PackageEntry> pendingPackages = null;

    /**
     * The list of currently installing application entries
     */
    private List<PackageEntry> installingPackages = null;

    /**
     * The expected number of packages to be installed
     */
    private int expectedCount = 0;

    /**
     * The number of completed or failed packages that have reported their install status
     */
    private int completedCount = 0;

    /**
     * Counter of download retries
     */
    private int retryCount = 0;

    /**
     * File extension for APK files
     */
    public static final String EXT_APK = ".apk";

    /**
     * Constructor. Private as accessed and constructed by the getInstance method.
     *
     * @param activityContext The context of an activity outside of this package
     */
    private SafeMoveApplicationLibrary(boolean verbose, Context activityContext, SettingsStore errorHandler, boolean checkWhitelist)
    {
        this.verbose = verbose;
        this.checkWhitelist = checkWhitelist;

        context = activityContext.getApplicationContext();
        adminComponent = new ComponentName(context.getPackageName(),
                DEVICE_ADMIN_CLASS);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (verbose)
        {
            Log.d(LOG_TAG, "SafeMoveApplicationLibrary()");
        }

        this.errorHandler = errorHandler;

        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        workDir = context.getFilesDir().getAbsolutePath() + "/" + APP_LIBRARY_DIR;

        File workDirFile = new File(workDir);
        if (!workDirFile.exists())
        {
            if (verbose)
            {
                Log.i(LOG_TAG, "SafeMoveApplicationLibrary directory does not exist yet, creating...");
            }

            if (workDirFile.mkdir())
            {
                if (verbose)
                {
                    Log.i(LOG_TAG, "SafeMoveApplicationLibrary directory created");
                }
            }
            else
            {
                Log.e(LOG_TAG, "Could not create SafeMoveApplicationLibrary directory");
            }
        }
    }

    /**
     * Directory name that is created automatically to the SafeMove working directory (see getFilesDir() in the SafeMove Context)
     * and used in installing applications
     */
    public static final String APP_LIBRARY_DIR = "ApplicationLibrary";

    /**
     * Helper for getting the application label
     *
     * @param context The Context used for getting the application label
     *
     * @return The application label String
     */
    public static String getAppLabel(Context context)
    {
        // Get the application label
        String applicationLabel = "SafeMove";
        try
        {
            applicationLabel = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception when trying to get the application label: ", e);
        }

        return applicationLabel;
    }

    /**
     * Helper for getting the application package name from an APK archive file
     *
     * @param filename The absolute path of the APK archive file
     *
     * @return The package name of the application
     */
    private String getArchivePackageName(String filename, Context context)
    {
        PackageInfo packageInfo =
                context.getPackageManager().getPackageArchiveInfo(filename, 0);

        if (packageInfo == null)
        {
            return "";
        }

        return packageInfo.packageName;
    }

    /**
     * Helper for converting a byte array to a hex string
     *
     * @param bytes The byte array to convert
     *
     * @return The hexadecimal String
     */
    private String bytesToHex(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++)
        {
            String h = Integer.toHexString(bytes[i]);
            if (h.length() == 1)
            {
                h = "0" + h;
            }
            if (h.length() > 2)
            {
                h = h.substring(h.length() - 2, h.length());
            }
            stringBuilder.append(h.toUpperCase());

            if (i < bytes.length - 1)
            {
                stringBuilder.append(':');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Singleton function, creates a new Application Library and returns it
     *
     * @param verbose A boolean that enables verbose Logcat logging if set to true
     * @param context Current application context
     * @param errorHandler SettingsStore instance used for reporting installation status
     * @param checkWhitelist A boolean controlling the whether to check for applications existing in a pre-defined whitelist
     *                      (SafeMove knows the certificates of the whitelisted applications) before installing an application
     *                      in device or profile owner mode
     *
     * @return SafeMoveApplicationLibrary instance
     */
    public static SafeMoveApplicationLibrary getInstance(boolean verbose, Context context, SettingsStore errorHandler, boolean checkWhitelist)
    {
        if(instance == null)
        {
            instance = new SafeMoveApplicationLibrary(verbose, context.getApplicationContext(), errorHandler, checkWhitelist);
        }
        else
        {
            instance.checkWhitelist = checkWhitelist;
        }

        return instance;
    }

    /**
     * Helper for copying an APK file to a Package Session before commiting it
     *
     * @param session The Package Session instance that can be committed to install a package(s)
     * @param apkFile The filename of the APK file to copy to the session
     */
    private void copyApkToSession(PackageInstaller.Session session, String apkFile)
    {
        Uri uri = Uri.parse("file://" + workDir + "/" + apkFile);
        InputStream inputStream = null;
        OutputStream realWriterStream = null;

        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);
            realWriterStream = session.openWrite(apkFile.replace("/", "___"), 0, -1);

            if (inputStream != null)
            {
                byte[] buffer = new byte[16384];
                int n = 0;
                while ((n = inputStream.read(buffer)) >= 0)
                {
                    realWriterStream.write(buffer, 0, n);
                }
            }
            else
            {
                Log.e(LOG_TAG, "Failed to add the APK file into the installation session");
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "IOException when adding the APK file into the install session: ", e);
        }
        finally
        {
            try
            {
                if (realWriterStream != null)
                {
                    realWriterStream.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "IOException when closing application APK file install streams: ", e);
            }
        }
    }

    /**
     * Helper for recursively deleting a directory
     *
     * @param directory The directory to delete. If directory point to a file, that file is removed. If it
     *                  is the absolute path of a directory, the directory and its content is deleted recursively.
     */
    private void deleteRecursively(File directory)
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "Cleaning up directory...");
        }

        String[] list = directory.list();
        boolean deleteIsSuccess = true;

        for (String file: list)
        {
            File childFile = new File(directory.getAbsolutePath(), file);
            Log.d(LOG_TAG, "File to delete: " + childFile.getAbsolutePath());

            if (childFile.isDirectory())
            {
                // Call recursively
                deleteRecursively(childFile);
            }

            if (!childFile.delete())
            {
                if (verbose)
                {
                    Log.w(LOG_TAG, "Could not delete file: " + childFile.getAbsolutePath());
                }

                deleteIsSuccess = false;
            }
        }

        if (verbose)
        {
            Log.i(LOG_TAG, "Cleaned up successfully: " + deleteIsSuccess);
        }
    }

    /**
     * Helper for installing APK file(s) to the (Work) Profile of the (private) device
     *
     * @param packageEntry The application entry describing the APK file(s) to install as a split app, or single APK package
     */
    private void installApplication(PackageEntry packageEntry, String transactionId)
    {
        if (checkWhitelist)
        {
            // For a split application (containing multiple APK files), the APK whose name ends with
            // the package's APK name is used for the signature verification
            File baseApkFile = null;

            if (packageEntry.splitApks != null)
            {
                for (String apkFile : packageEntry.splitApks)
                {
                    if (apkFile.endsWith(packageEntry.apkName))
                    {
                        baseApkFile = new File(workDir, apkFile);
                        break;
                    }
                }
            }
            else
            {
                baseApkFile = new File(workDir, packageEntry.apkName);
            }

            if (baseApkFile == null || !isPackageWhitelisted(baseApkFile))
            {
                Log.e(LOG_TAG, "Will not install the application, because it is not whitelisted: " + packageEntry.apkName);

                // Return with install failed status (legacy INSTALL_FAILED_VERIFICATION_FAILURE status code)
                reportInstallFailure(packageEntry, PackageInstaller.STATUS_FAILURE_BLOCKED, -22, "INSTALL_FAILED_VERIFICATION_FAILURE");

                return;
            }
        }

        if (verbose)
        {
            Log.i(LOG_TAG, "Starting installation of the application: " + packageEntry.apkName + " with hash: " + packageEntry.hash.value + " and transactionId: " + transactionId);
        }

        PackageInstaller.Session session = null;
        try
        {
            // Open a new PackageInstaller for a new update (Session)
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            // Copy APK file(s) to the installation session
            if (packageEntry.splitApks != null)
            {
                for (String apkFile : packageEntry.splitApks)
                {
                    copyApkToSession(session, apkFile);
                }
            }
            else
            {
                copyApkToSession(session, packageEntry.apkName);
            }

            // Create an install status receiver
            Intent broadcastIntent = new Intent(context, ApplicationInstallationActivity.class);
            broadcastIntent.setAction(ACTION_PACKAGE_INSTALLED);

            if ((isDeviceOwner) || isProfileOwner && isAffiliated)
            {
                broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            broadcastIntent.putExtra(SafeMoveApplicationLibrary.EXTRA_APK_FILENAME, packageEntry.apkName);
            broadcastIntent.putExtra(SafeMoveApplicationLibrary.EXTRA_HASH, packageEntry.hash.value);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, sessionId, broadcastIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Commit the session (this actually installs it)
            session.commit(pendingIntent.getIntentSender());
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "IOException at SafeMoveApplicationLibrary.installApplication()", e);

            if (session != null)
            {
                session.abandon();
            }

            // Legacy INSTALL_FAILED_INTERNAL_ERROR status code
            reportInstallFailure(packageEntry, PackageInstaller.STATUS_FAILURE, -110, "INSTALL_FAILED_INTERNAL_ERROR");
        }
        catch (SecurityException e)
        {
            Log.e(LOG_TAG, "SecurityException at SafeMoveApplicationLibrary.installApplication()", e);

            if (session != null)
            {
                session.abandon();
            }

            // Legacy INSTALL_FAILED_INTERNAL_ERROR status code
            reportInstallFailure(packageEntry, PackageInstaller.STATUS_FAILURE, -110, "INSTALL_FAILED_INTERNAL_ERROR");
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Hands a failed installation to ApplicationInstallationActivity as a failure status, so it is
     * reported and the next package follows, as for an installation that the system refuses.
     */
    private void reportInstallFailure(PackageEntry packageEntry, int status, int legacyStatus, String message)
    {
        Intent broadcastIntent = new Intent(context, ApplicationInstallationActivity.class);
        broadcastIntent.setAction(ACTION_PACKAGE_INSTALLED);
        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        broadcastIntent.putExtra(PackageInstaller.EXTRA_STATUS, status);
        broadcastIntent.putExtra("android.content.pm.extra.LEGACY_STATUS", legacyStatus);
        broadcastIntent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        broadcastIntent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageEntry.packageId);
        broadcastIntent.putExtra(SafeMoveApplicationLibrary.EXTRA_APK_FILENAME, packageEntry.apkName);
        broadcastIntent.putExtra(SafeMoveApplicationLibrary.EXTRA_HASH, packageEntry.hash.value);

        context.startActivity(broadcastIntent);
    }

    /**
     * Helper method for copying files, e.g. for placing OBB files
     */
    private boolean copyFile(String inputPath, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(new File(inputPath));
            out = new FileOutputStream(new File(outputPath));

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            in.close();
            in = null;
        }
        catch (IOException e)
        {
            if (verbose)
            {
                Log.e(LOG_TAG, "IOException at copyFile(): ", e);
            }
            return false;
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                if (verbose)
                {
                    Log.e(LOG_TAG, "Exception at copyFile(): ", e);
                }
            }
        }
        return true;
    }

    /**
     * Helper to post a notification asking the user to start installing the applications
     */
    private void askUserToStartInstallation()
    {
        try
        {
            if (verbose)
            {
                Log.i(LOG_TAG, "Asking the user for permission to start installing applications...");
            }

            // Get the notification manager and create a notification channel
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel =
                        new NotificationChannel("NOTIFICATION_CHANNEL_APPLIB_APPLICATION_INSTALLATION",
                                "Application Library Notifications",
                                NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Notifications posted by the Application Library");
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Build the Intent for the cancel and install actions
            Intent cancelApplications = new Intent(context, ApplicationInstallationActivity.class);
            cancelApplications.setAction(ACTION_CANCEL_INSTALLING);

            Intent startInstallingApplications = new Intent(context, ApplicationInstallationActivity.class);
            startInstallingApplications.setAction(ACTION_START_INSTALLING);

            // Build pending intents
            PendingIntent cancelInstallingIntent = PendingIntent.getActivity(context, 1005,
                    cancelApplications, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent startInstallingIntent = PendingIntent.getActivity(context, 1005,
                    startInstallingApplications, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationBuilder =
                        new Notification.Builder(context, "NOTIFICATION_CHANNEL_APPLIB_APPLICATION_INSTALLATION");
            }
            else
            {
                notificationBuilder = new Notification.Builder(context);
            }

            notificationBuilder.addAction(new Notification.Action.Builder(0, context.getString(R.string.cancel), cancelInstallingIntent).build());
            notificationBuilder.addAction(new Notification.Action.Builder(0, context.getString(R.string.start_installing_applications), startInstallingIntent).build());
            notificationBuilder.setColor(context.getColor(getColorRes()));
            notificationBuilder.setContentText(context.getString(R.string.ask_user_to_start_installation));
            notificationBuilder.setContentTitle(context.getString(R.string.installation_notification_title));
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setSmallIcon(getSmallIconRes());
            notificationBuilder.setStyle(new Notification.BigTextStyle());
            notificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.notify(1005, notificationBuilder.build());
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception at SafeMoveApplicationLibrary.askUserToStartInstallation(): ", e);
        }
    }

    /**
     * Helper for checking whether an application is whitelisted or not
     *
     * @param apkFile The APK file to check against the whitelist
     *
     * @return true if the SHA-256 fingerprint of a signing certificate of the APK file is whitelisted, false if not
     */
    private boolean isPackageWhitelisted(File apkFile)
    {
        // Check if the package in the given path is whitelisted
        if (verbose)
        {
            Log.i(LOG_TAG, "Checking if the application " + apkFile.getName() + " is whitelisted...");
        }

        String apkPath = apkFile.getAbsolutePath();

        String packageName = getArchivePackageName(apkFile.getAbsolutePath(), context);

        PackageInfo packageInfo =
                context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);

        if (packageInfo == null || packageInfo.signatures == null)
        {
            return false;
        }

        // Go through the possible multiple signers
        Signature[] signatures = packageInfo.signatures;
        for (Signature signature : signatures)
        {
            byte[] rawCert = signature.toByteArray();
            InputStream certStream = new ByteArrayInputStream(rawCert);

            try
            {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Certificate =
                        (X509Certificate) certificateFactory.generateCertificate(certStream);

                String fallbackEncryptionName = "DSA";
                if (x509Certificate.getSigAlgName().endsWith("RSA"))
                {
                    fallbackEncryptionName = "RSA";
                }
                else if (x509Certificate.getSigAlgName().endsWith("ECDSA"))
                {
                    fallbackEncryptionName = "EC";
                }

                MessageDigest md = MessageDigest.getInstance("SHA256");
                byte[] publicKey = md.digest(rawCert);
                String publicKeyAsString = bytesToHex(publicKey);

                if (publicKeyAsString.equals(errorHandler.getString(context,
                        fallbackEncryptionName + "." + packageName)))
                {
                    if (verbose)
                    {
                        Log.i(LOG_TAG, "The application " + apkFile.getName() + " is whitelisted");
                    }
                    return true;
                }

            }
            catch (CertificateException e)
            {
                Log.e(LOG_TAG, "CertificateException at SafeMoveApplicationLibrary.isPackageWhitelisted(): ", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e(LOG_TAG, "NoSuchAlgorithmException at SafeMoveApplicationLibrary.isPackageWhitelisted(): ", e);
            }
        }

        return false;
    }

    /**
     * Helper for downloading a file from the application repository
     *
     * @param filePath The file to download (relative path from the repoUrl)
     * @param repoUrl The base URL of the application repository
     *
     * @return true if the file was downloaded, false otherwise
     */
    private boolean downloadFile(String filePath, String repoUrl)
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "Downloading file from the application repository: " + repoUrl + "/" + filePath);
        }

        HttpsURLConnection connection = null;
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;

        try
        {
            // Download file via Internet
            URL url = new URL(repoUrl + "/" + filePath);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.connect();

            File downloadedFile = new File(workDir, filePath);
            if (downloadedFile.exists())
            {
                if (verbose)
                {
                    Log.d(LOG_TAG, "File " + downloadedFile.getAbsolutePath() + " already exists before downloading, deleting...");
                }

                boolean deleted = downloadedFile.delete();

                if (verbose)
                {
                    Log.d(LOG_TAG, "File " + downloadedFile.getAbsolutePath() + " deleted: " + deleted);
                }
            }

            fileOutputStream = new FileOutputStream(downloadedFile);
            inputStream = connection.getInputStream();

            byte[] downloadBuffer = new byte[1024];
            int bufferLength = 0;

            while ((bufferLength = inputStream.read(downloadBuffer)) > 0)
            {
                fileOutputStream.write(downloadBuffer, 0, bufferLength);
            }

            if (verbose)
            {
                Log.i(LOG_TAG, "File " + filePath + " downloaded successfully from the application repository");
            }

            return true;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception when trying to download the file " + filePath + " from the application repository: " + e.getMessage());

            retryCount++;

            if (retryCount > 2)
            {
                Log.e(LOG_TAG, "Downloading the file " + filePath + " from the application repository failed: " + e.getMessage());
                return false;
            }
            else
            {
                if (verbose)
                {
                    Log.i(LOG_TAG, "Retry " + retryCount + " of downloading the file " + filePath + "...");
                }

                return downloadFile(filePath, repoUrl);
            }
        }
        finally
        {
            try
            {
                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }

                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Exception when closing file download connections for the file " + filePath + ": ", e);
            }
        }
    }

    /**
     * Helper for checking and then clearing the default application package installation user restriction on the device
     */
    private void clearInstallRestriction()
    {
        // Check and store the default application package installation restriction - clear the possible restriction
        try
        {
            if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
            {
                restrictionSet = true;
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);

                if (verbose)
                {
                    Log.d(LOG_TAG, "Temporarily disabled DISALLOW_INSTALL_APPS user restriction");
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception at SafeMoveApplicationLibrary.checkAndClearUserRestrictions(): ", e);
        }
    }

    /**
     * Helper for restoring the device application installation restriction back again after we've finished
     * installing the applications
     */
    private void restoreInstallRestriction()
    {
        try
        {
            if (restrictionSet)
            {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);

                if (verbose)
                {
                    Log.d(LOG_TAG, "Enabled DISALLOW_INSTALL_APPS user restriction back again");
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Exception at SafeMoveApplicationLibrary.checkAndReEnableUserRestrictions(): ", e);
        }
    }

    /**
     * Singleton function to get the current application library
     *
     * @return SafeMoveApplicationLibrary instance
     */
    public static SafeMoveApplicationLibrary getInstance()
    {
        return instance;
    }

    /**
     * Helper to get the resources ID for the Drawable used in the notification small icon
     */
    private int getSmallIconRes()
    {
        int smallIconRes = R.drawable.ic_safemove_icon_android_white;

        if (LABEL_CONNECT.equals(getAppLabel(context)))
        {
            smallIconRes = R.drawable.ic_cytrust_icon;
        }
        else if (LABEL_DEC_SECURE.equals(getAppLabel(context)))
        {
            smallIconRes = R.drawable.ic_dec_icon;
        }

        return smallIconRes;
    }

    /**
     * Helper to get the resources ID for the Color used in the notification
     */
    private int getColorRes()
    {
        int colorRes = R.color.BittiumIceBlue;

        if (LABEL_CONNECT.equals(getAppLabel(context)))
        {
            colorRes = R.color.CyTrustRed;
        }
        else if (LABEL_DEC_SECURE.equals(getAppLabel(context)))
        {
            colorRes = R.color.DECDarkGray;
        }

        return colorRes;
    }

    /**
     * Helper for reporting installation status, cleaning up the download directory files
     * and setting the installing boolean flag to indicate that now no installations are done
     */
    private void stopAndCleanUp()
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "stopAndCleanUp()");
        }

        // Set the Installation status
        errorHandler.sendErrorReport(context, INSTALL_OPERATION, INSTALL_OPERATION);

        expectedCount = 0;
        completedCount = 0;
        restrictionSet = false;

        // Clean up the files downloaded into the Application Library directory
        deleteRecursively(new File(workDir));

        installing = false;
    }

    /**
     * This is the callback method from the ApplicationInstallationActivity, telling us about the completed
     * package installation
     *
     * @param packageName The package name of the installed/upgraded application
     */
    public void onPackageInstalled(String packageName)
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "applicationInstalledOrUpgraded(): " + packageName);
        }

        // Find the package with this package name from the packages under installation list
        if (packageName != null && installingPackages != null && installingPackages.size() != 0)
        {
            for (PackageEntry packageEntry : installingPackages)
            {
                if (packageName.equals(packageEntry.packageId))
                {
                    // Place the OBB file(s) (if any) for the package under installation to
                    // the expected public external storage /Android/obb directory
                    placeObbFiles(packageName);

                    // Tell SafeMove that the install was successful
                    reportStatus(1, packageEntry.hash.value);

                    // We found the package
                    installingPackages.remove(packageEntry);
                    break;
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "Packagename not found or the packages under installation list lost or empty!");

            stopAndCleanUp();
        }
    }

    /**
     * When the SafeMove user presses the "Start installing applications"
     * button this method is called. If continueInstalling is true, we
     * clear the DISALLOW_INSTALL_APPS user restriction and start the
     * actual installation process.
     *
     * @param continueInstalling If true start the installation process, otherwise not
     */
    public void continueInstalling(boolean continueInstalling)
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "continueInstallingApplications(): " + continueInstalling);
        }

        if (!continueInstalling)
        {
            if (verbose)
            {
                Log.i(LOG_TAG, "Applications installations cancelled by the user, stopping...");
            }

            stopAndCleanUp();
        }
        else
        {
            // Clear DISALLOW_INSTALL_APPS user restriction
            clearInstallRestriction();

            if (pendingPackages != null && pendingPackages.size() != 0)
            {
                // Get the next PackageEntry object containing the APK file(s) from the list
                PackageEntry packageEntry = pendingPackages.get(0);

                // Install the APK(s) into the (private) device context
                installApplication(packageEntry, transactionId);

                // Finally remove this PackageEntry object from the pending packages list
                pendingPackages.remove(packageEntry);

                // Add it to the packages under installation list
                installingPackages.add(packageEntry);
            }
            else
            {
                Log.e(LOG_TAG, "Applications installations stopped, packages list lost or empty!");

                stopAndCleanUp();
            }
        }
    }

    /**
     * Method so that the verbosity of the application library is known when logging
     * the application installation status
     *
     * @return True if installation status logging is verbose, false otherwise
     */
    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * Reports the status of an installed application, call this once for every package
     * within the same install session
     *
     * @param status The installation status to report
     * @param hashKey The hash key for an application
     *
     * @return True if there is (at least) one package under installation, false if all packages have been installed
     */
    public synchronized boolean reportStatus(int status, String hashKey)
    {
        // Enable DISALLOW_INSTALL_APPS user restriction back again
        restoreInstallRestriction();

        // Set the part of the "transaction" ready and check if all are done
        if (errorHandler == null)
        {
            Log.e(LOG_TAG, "SafeMoveErrorHandler not found - cannot report installation status!");
            return false;
        }
        else
        {
            // Set the installation status
            errorHandler.putInstallErrorItem(context, INSTALL_OPERATION, status, hashKey);
            completedCount++;

            if (completedCount == expectedCount)
            {
                stopAndCleanUp();

                // We are ready, no package is under installation
                return false;
            }
        }

        // There are still packages being installed or downloaded
        return true;
    }

    /**
     * Helper for starting the installation process of SafeMove server application repository applications
     *
     * @param allowedHashes A list of hashes for the applications allowed to be installed, received from SafeMove
     * @param repoUrl The URL for the SafeMove application repository where the index.xml file and the corresponding
     *                application APK files are located in
     * @param transactionId The transactionId related to this application installation process
     *
     * @return True if the applications installation was started, false if an installation session was ongoing
     *         or SafeMove is not an active Device Admin
     */
    public boolean installApplications(List<String> allowedHashes, String repoUrl, String transactionId)
    {
        if (verbose)
        {
            Log.i(LOG_TAG, "installApplications()");
        }

        if (installing)
        {
            Log.w(LOG_TAG, "Install session ongoing, not starting another");
            return false;
        }
        else
        {
            installing = true;
        }

        // Check the type of the device owner
        isAdminActive = devicePolicyManager.isAdminActive(adminComponent);
        isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        isProfileOwner = devicePolicyManager.isProfileOwnerApp(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            isAffiliated = devicePolicyManager.isAffiliatedUser();
        }

        if (BRAND_BITTIUM.equals(Build.BRAND))
        {
            // Devices of this brand are always treated as affiliated
            isAffiliated = true;
        }

        if (!isAdminActive)
        {
            Log.e(LOG_TAG, "SafeMove is not at least the Device Admin - cannot proceed with application installations because it requires at least Devide Admin rights");
            installing = false;
            return false;
        }

        // Set the allowed hashes list, repository URL and transaction ID so that they are available on the background thread
        this.allowedHashes = allowedHashes;
        this.repoUrl = repoUrl;
        this.transactionId = transactionId;

        // (Re)set the Installation status
        errorHandler.startErrorReport(context, INSTALL_OPERATION, transactionId);

        // Use a separated thread for network access
        HandlerThread repositoryThread = new HandlerThread("InstallApplicationsThread");
        repositoryThread.start();

        Handler handler = new Handler(repositoryThread.getLooper());
        handler.post(new RepositoryInstallTask());
        repositoryThread.quitSafely();

        return true;
    }

    /**
     * Place the OBB files (if any) for the package under installation to the expected
     * public external storage /Android/obb directory.
     *
     * @param packageName The package name for the application entries having OBB files
     */
    public void placeObbFiles(String packageName)
    {
        List<String> obbFiles = null;

        // Get the package under installation entry having the packageName
        PackageEntry foundPackageEntry = null;

        if (packageName == null || installingPackages == null || installingPackages.size() == 0)
        {
            Log.e(LOG_TAG, "Packagename not found or the packages under installation list lost or empty! Cannot place any potential OBB files");
            return;
        }

        for (PackageEntry installingPackageEntry : installingPackages)
        {
            if (packageName.equals(installingPackageEntry.packageId))
            {
                foundPackageEntry = installingPackageEntry;
            }
        }

        if (foundPackageEntry == null)
        {
            Log.e(LOG_TAG, "Package under installation not found! Cannot place potential OBB files");
            return;
        }
        else
        {
            obbFiles = foundPackageEntry.obbFiles;
        }

        if (obbFiles == null || obbFiles.size() == 0)
        {
            if (verbose)
            {
                Log.d(LOG_TAG, "No OBB files exist for the package: " + packageName);
            }

            return;
        }
        else
        {
            String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String obbDirectory = externalStorageDir + "/Android/obb/" + packageName;

            if (verbose)
            {
                Log.i(LOG_TAG, "Placing OBB file(s) for the package: " + packageName);
            }

            File obbDir = new File(obbDirectory);
            if (!obbDir.exists())
            {
                if (verbose)
                {
                    Log.i(LOG_TAG, "OBB directory does not yet exist, creating: " + obbDirectory);
                }

                if (obbDir.mkdirs())
                {
                    if (verbose)
                    {
                        Log.i(LOG_TAG, "OBB directory created: " + obbDirectory);
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Could not create OBB directory: " + obbDirectory);
                }
            }

            for (String obbFile : foundPackageEntry.obbFiles)
            {
                String applicationLibraryDirectory = workDir + "/" + obbFile;

                // Copy the downloaded OBB file into the public external storage directory
                if (copyFile(applicationLibraryDirectory, obbDirectory + "/" + new File(obbFile).getName()))
                {
                    if (verbose)
                    {
                        Log.i(LOG_TAG, "OBB file copied successfully from " + applicationLibraryDirectory + " to " + obbDirectory + "/" + obbFile.split("/")[1]);
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Could not copy OBB file from " + applicationLibraryDirectory + " to " + obbDirectory + "/" + obbFile.split("/")[1]);
                }
            }
        }

        return;
    }

    /**
     * Task that goes through the repository and starts the installation process (download) of the
     * applications contained therein
     */
    private final class RepositoryInstallTask implements Runnable
    {
        public RepositoryInstallTask()
        {

        }

        /**
         * This method does the actual operation.
         */
        @Override
        public void run()
        {
            // Download only two times before reporting error for the next file
            retryCount = 0;

            if (!downloadFile(INDEX_FILE_NAME, repoUrl))
            {
                Log.e(LOG_TAG, "Could not download the application repository " + INDEX_FILE_NAME + " file - cannot proceed with application installations");
                stopAndCleanUp();
                return;
            }

            // Find and parse the Index Xml file from the Application Library directory
            File indexXmlFile = new File(workDir, INDEX_FILE_NAME);

            List<ApplicationEntry> applicationEntries = IndexXmlParser.parseIndex(verbose, indexXmlFile);

            if (applicationEntries == null || applicationEntries.isEmpty())
            {
                Log.e(LOG_TAG, "Could not parse the application repository " + INDEX_FILE_NAME + " file - cannot proceed with application installations");
                stopAndCleanUp();
                return;
            }

            // Download only two times before reporting error for the next file
            retryCount = 0;

            JSONArray multiApks = null;

            if (!downloadFile(MULTIAPKS_FILE_NAME, repoUrl))
            {
                Log.w(LOG_TAG, "Could not download the application repository " + MULTIAPKS_FILE_NAME + " file - proceeding with regular APK downloads and installations...");
            }
            else
            {
                File multiApkFile = new File(workDir, MULTIAPKS_FILE_NAME);

                // Parse the multiapks.json file from the Application Library directory
                multiApks = MultiApkJsonParser.parseMultiApks(verbose, multiApkFile);
            }

            pendingPackages = new ArrayList<>();
            installingPackages = new CopyOnWriteArrayList<>();

            // Collect the PackageEntry objects whose hash is on the allowed hashes list
            for (ApplicationEntry applicationEntry : applicationEntries)
            {
                for (PackageEntry packageEntry : applicationEntry.packages)
                {
                    // We have detected a matching application hash
                    if (allowedHashes.contains(packageEntry.hash.value))
                    {
                        pendingPackages.add(packageEntry);
                    }
                }
            }

            Log.i(LOG_TAG, "Packages to be installed:");

            for (PackageEntry packageEntry : pendingPackages)
            {
                Log.i(LOG_TAG, packageEntry.apkName);
            }

            // Store the current package entries count
            expectedCount = pendingPackages.size();

            if (expectedCount == 0)
            {
                Log.w(LOG_TAG, "No packages to be installed, stopping...");
                stopAndCleanUp();
                return;
            }

            for (PackageEntry packageEntry : pendingPackages)
            {
                // Download only two times before reporting error for the next file
                retryCount = 0;

                String xapkFile = null;
                boolean apkDownloaded = false;
                boolean xapkDownloaded = false;

                if (multiApks != null)
                {
                    // Get the possible multiapk file (if one is found, it is a .xapk file)
                    xapkFile = MultiApkJsonParser.findMultiApkFile(verbose, multiApks, packageEntry.packageId);
                }

                if (xapkFile != null && xapkFile.endsWith(EXT_XAPK))
                {
                    xapkDownloaded = downloadFile(xapkFile, repoUrl);

                    if (xapkDownloaded)
                    {
                        // Handle the .xapk archive containing multiple Android Package Kits
                        XapkHandler.handleXapk(verbose, context, packageEntry, xapkFile);
                    }
                }
                else
                {
                    // Download the APK file
                    apkDownloaded = downloadFile(packageEntry.apkName, repoUrl);
                }

                if ((apkDownloaded || xapkDownloaded) &&
                        ((isDeviceOwner) || isProfileOwner && isAffiliated))
                {
                    // Start an installation thread for Device Owners and Affiliated Profile Owners for the application
                    // we just downloaded
                    HandlerThread installThread = new HandlerThread("ApplicationInstallerThread: " + packageEntry.apkName);
                    installThread.start();

                    Handler handler = new Handler(installThread.getLooper());
                    handler.post(new PackageInstallTask(packageEntry, transactionId));
                    installThread.quitSafely();
                }
                else if ((isDeviceOwner) || isProfileOwner && isAffiliated)
                {
                    // Report the package that could not be downloaded, so that the session completes
                    // (legacy INSTALL_FAILED_INVALID_URI status code)
                    reportStatus(-3, packageEntry.hash.value);
                }
            }

            if (!isDeviceOwner && !(isProfileOwner && isAffiliated))
            {
                // Non Device Owners and non Affiliated Profile Owners install only after the user presses Start Installing
                if (isAdminActive)
                {
                    // Now that every application has been downloaded, ask the user for permission to
                    // start installing them
                    askUserToStartInstallation();
                }
            }

            // Don't do anything else here - waiting for cancel or start installing action from the user
        }
    }

    /**
     * Task that starts the installation of an application
     */
    private final class PackageInstallTask implements Runnable
    {
        private PackageEntry packageEntry;
        private String transactionId;

        public PackageInstallTask(PackageEntry packageEntry, String transactionId)
        {
            this.packageEntry = packageEntry;
            this.transactionId = transactionId;
        }

        /**
         * This method does the actual operation.
         */
        @Override
        public void run()
        {
            // Clear DISALLOW_INSTALL_APPS user restriction
            clearInstallRestriction();

            // Add it to the packages under installation list, onPackageInstalled will be called as a
            // callback method from the ApplicationInstallationActivity
            installingPackages.add(packageEntry);

            installApplication(packageEntry, transactionId);
        }
    }
}
