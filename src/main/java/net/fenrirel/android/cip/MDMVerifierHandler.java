/*
 * Decides whether a pending package install may proceed, using an APK path from the intent data
 * and a verification id extra. onHandleIntent reads ConfigStore and may first run
 * checkDozeWhitelist. It then allows everything when "whitelist_enabled" is "0", or allows system
 * apps. Otherwise it fingerprints the APK's certificate files and compares them with per-package
 * config entries. Those files come from a caller-given cert_folder or are extracted by unzipCerts
 * into files/certs. Both checks read that one certs folder, and notifyVerificationResult removes
 * it only after the verdict.
 */
package net.fenrirel.android.cip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import net.fenrirel.android.cip.config.ConfigStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MDMVerifierHandler extends IntentService {

    private final boolean enabled = false;

    private static final String logTag = "MDMVerifierHandler";
    /**
     * Extracted certificates land in files/certs as cert.RSA, cert.DSA or cert.EC, so there is one
     * file per suffix and a later archive entry with the same suffix overwrites an earlier one.
     */
    private static final String certsFolderName = "certs";
    private static final String certFileName = "cert";
    /**
     * Assigned at the start of onHandleIntent, so it is set before notifyVerificationResult posts
     * a toast from the service's worker thread to the main thread.
     */
    private Handler mainHandler;


    public MDMVerifierHandler() {
        super("MDMVerifierHandler");
    }

    /**
     * Reads the package name from the archive's manifest without installing it, and returns ""
     * instead of null when the file can't be parsed, so callers can test the result with isEmpty.
     */
    private String getApkPackageName ( String filePath, Context context ) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, 0);

        if(packageInfo == null){
            return "";
        }
        return packageInfo.packageName;
    }

    /**
     * Joins bytes as two-digit uppercase hex with a colon only between bytes; for example, {0x0A,
     * (byte) 0xFF} gives "0A:FF" and an empty array gives "".
     */
    private static String toHexString(byte[] buf) {
        StringBuffer result = new StringBuffer();
        int last = buf.length;

        for (int i=0; i<last; i++) {
            appendHexByte(buf[i], result);
            if (i < last-1) {
                result.append(":");
            }
        }
        return result.toString();
    }

    private static void appendHexByte(byte b, StringBuffer result) {
        char[] chars = {'0','1','2','3','4',
                '5','6','7','8','9',
                'A','B','C','D','E','F'};

        // Masking before the shift keeps negative bytes from sign-extending: (byte) 0xFF gives
        // high 15 and low 15, so it is written as "FF".
        int high = ((b & 0xf0) >> 4);
        int low = (b & 0x0f);

        result.append(chars[high]);
        result.append(chars[low]);
    }

    /**
     * Carries a message to the main thread through mainHandler; run builds the toast with the
     * enclosing service's application context.
     */
    private class ToastRunnable implements Runnable {
        String message;


        public ToastRunnable ( String inMessage ) {
            message = inMessage;
            return;
        }

        public void run () {
            int duration = Toast.LENGTH_LONG;

            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context, message, duration);

            toast.show();
            return;
        }
    }

    /**
     * Deletes depth-first so a directory's children are gone before the directory itself, since
     * File.delete does not remove a non-empty directory.
     */
    private void deleteRecursively(File file){
        if(file.isDirectory()){
            for(File f: file.listFiles()){
                deleteRecursively(f);
            }
        }
        file.delete();
    }

    /**
     * Every value other than VERIFICATION_ALLOW, including the 0 and -1 used by callers, is
     * treated as a reject, and the verdict goes to the package manager for the verification id.
     * Each path of onHandleIntent ends here, so this is the single place that releases the wake
     * lock.
     */
    private void notifyVerificationResult (String packageName, int verificationId, int verificationResult, Intent intent, String certFolder, boolean dozeWhitelisted ) {
        if (verificationResult == PackageManager.VERIFICATION_ALLOW) {
            verificationResult = PackageManager.VERIFICATION_ALLOW;
            Log.i("AudLog", "event=\"whitelist\" name=\"" + packageName + "\" status=\"ok\"");
        } else {
            verificationResult = PackageManager.VERIFICATION_REJECT;
            Log.e(logTag, "Verification failed for " + packageName +", verification_id " + verificationId);
            Log.i("AudLog", "event=\"whitelist\" name=\"" + packageName + "\" status=\"nok\"");
            // The toast is posted rather than shown directly because this runs on the
            // IntentService worker thread.
            String msgStr = packageName + " " + getString(R.string.mdm_verification_failed);
            mainHandler.post(new ToastRunnable(msgStr));
        }
        getPackageManager().verifyPendingInstall(verificationId, verificationResult);
        // Only a package that passed the doze check and is also allowed gets recorded, keyed by
        // its package name; commit writes synchronously and its success flag is what gets logged.
        if( dozeWhitelisted && (verificationResult == PackageManager.VERIFICATION_ALLOW) ) {
            /* Save information that package is whitelisted */
            boolean status = getApplicationContext().getSharedPreferences("dozeWhiteListedPackages", MODE_PRIVATE).edit().putBoolean(packageName, true).commit();
            if(DebugConfig.loggingEnabled) {
                Log.d(logTag, "Set " + packageName + " dozeWhiteListedPackages SharedPreferences status: " + status);
            }
        }
        // cleanup itself
            deleteRecursively(new File(getFilesDir().getAbsolutePath() + File.separator + certsFolderName));

        // Releases the wake lock held for this intent when it was started through
        // WakefulBroadcastReceiver.startWakefulService.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        return;
    }



    /**
     * Returns true when one of the APK's certificate fingerprints equals the config value
     * "<EXT>.<package>.DOZE". It returns false on missing data, an unknown package, a failed unzip
     * or an unreadable certificate.
     */
    private boolean checkDozeWhitelist(Uri data, String packageName, String certFolder, ConfigStore config){
        boolean retVal = false;
        String filePath = "";



        if (data != null ) {
            filePath = data.getPath();
        } else {
            Log.e(logTag, "MDMVerifierHandler checkDozeWhitelist no data");
            return retVal;
        }

        // packageName is null below API 26 or when the caller sent no package_name extra, so it is
        // read from the APK instead.
        if (packageName == null) {
            /* package name not present get apk package name of APK file */
            File file = new File(filePath);

            // When the path is a directory, each .apk entry overwrites filePath, so the last one
            // listFiles returns is used.
            if ( file.isDirectory())
            {
                //build folder path + apk file name
                String folderPath = filePath;
                for (final File fileEntry : file.listFiles()) {
                    if (fileEntry.getName().endsWith(".apk")) {
                        filePath = folderPath + File.separator + fileEntry.getName();
                    }
                }
            }
            packageName = getApkPackageName(filePath, getApplicationContext());
        }

        if (!packageName.isEmpty()) {

            String cdt_id = "";

            // This first lookup only checks whether any doze entry exists for the package, in RSA,
            // EC, DSA order, so certificates are not extracted for packages without one.
            cdt_id = config.getString("RSA." + packageName + ".DOZE", "");
            if(cdt_id.isEmpty()){
                cdt_id = config.getString("EC." + packageName + ".DOZE", "");
            }
            if(cdt_id.isEmpty()) {
                cdt_id = config.getString("DSA." + packageName + ".DOZE", "");
            }
            if(!cdt_id.isEmpty()) {
                File certs;

                /* Check if certs folder already given */
                if ( certFolder != null ) {
                    certs = new File(certFolder);
                } else {
                    // unzip certificate files from package
                    if (!unzipCerts(filePath)) {
                        // unzip failed
                        return retVal;
                    }
                    // list all certificate files

                    certs = new File(getFilesDir().getAbsolutePath() + File.separator + certsFolderName);
                }
                List<File> fileList = listCertFiles(certs);
                for (int i = 0; i < fileList.size(); i++) {
                    String cert_string = computeCertFingerprint(fileList.get(i));
                    // One unreadable certificate ends the check with false rather than moving on
                    // to the next file.
                    if (cert_string.isEmpty()) {
                        Log.e(logTag, "checkDozeWhitelist Fingerprint calculation failed!");
                        return retVal;
                    }
                    String certExtension = "";

                    String fileName = fileList.get(i).getName();
                    // The suffix after the last dot picks the key: for "cert.RSA" and package
                    // "my.app", the lookup is "RSA.my.app.DOZE".
                    certExtension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                    cdt_id = config.getString(certExtension + "." + packageName + ".DOZE", "");


                    // A caller-supplied cert folder is accepted on the fingerprint match alone,
                    // while extracted files must also match a signer reported by isSignedWith.
                    if (cert_string.equals(cdt_id) && (certFolder != null || isSignedWith(filePath, cert_string))) {
                        Log.d(logTag, packageName + " is in Doze Whitelist");
                        retVal = true;
                        break;
                    }
                }
            }


        } else {
            Log.e(logTag, "checkDozeWhitelist GetPackageName failed!");
        }
        return retVal;
    }

    /**
     * unzipCerts takes any archive entry with a certificate suffix, so a match from it counts only
     * when the package manager, which verifies the APK's signatures, reports a signer with the
     * same fingerprint.
     */
    private boolean isSignedWith(String filePath, String fingerprint) {
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (packageInfo == null || packageInfo.signatures == null) {
            return false;
        }
        try {
            for (Signature signature : packageInfo.signatures) {
                // Hashes each signer's encoded certificate with SHA-256 and formats it through the
                // same SafeMoveUtils.toHexWithColons call used by computeCertFingerprint, so the
                // strings compare directly.
                if (SafeMoveUtils.toHexWithColons(MessageDigest.getInstance("SHA256").digest(signature.toByteArray())).equals(fingerprint)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Cert algorithm failed");
        }
        return false;
    }

    /**
     * Looks up the installed copy of the package, so a package that is not yet installed gives
     * false; FLAG_SYSTEM is set for preinstalled apps, including their updates.
     */
    private boolean isSystemApp(String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
         ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
           return false;
        }
        return ( (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 );
    }

    /**
     * Reads the whole file, parses it as one X.509 certificate, and formats the SHA-256 of its DER
     * encoding through SafeMoveUtils.toHexWithColons. It returns "" on any read, parse or digest
     * failure, and callers treat that as a reject.
     */
    private String computeCertFingerprint(File certFile) {
        byte[] buf = {0};
        String message = "Cert read failed";
        String fingerprint = "";

        // Read certificate to buffer
        try (FileInputStream fin = new FileInputStream(certFile)) {
            // The buffer is sized from the file channel so the certificate is read in one call.
            buf = new byte[(int) fin.getChannel().size()];
            fin.read(buf);
        } catch (IOException e) {
            Log.e(logTag, message);
            return fingerprint;
        }

        InputStream in = new ByteArrayInputStream(buf);

        CertificateFactory certFactory = null;
        X509Certificate cert = null;
        // message is updated before each step, so a catch logs the step that failed, for example
        // "Cert generation failed" when parsing throws.
        message = "Cert factory failed";
        try {
            certFactory = CertificateFactory.getInstance("X509");
            message = "Cert generation failed";
            cert = (X509Certificate) certFactory.generateCertificate(in);
            message = "Cert encoding failed";
            fingerprint = SafeMoveUtils.toHexWithColons(MessageDigest.getInstance("SHA256").digest((cert.getEncoded())));
        } catch (NoSuchAlgorithmException e) {
            message = "Cert algorithm failed";
            Log.e(logTag, message);
        } catch ( CertificateEncodingException e) {
            Log.e(logTag, message);
        } catch ( CertificateException e ){
            Log.e(logTag, message);
        }
        return fingerprint;
    }

    /**
     * Scans every archive entry, not only a fixed folder, and copies each one ending in .RSA, .DSA
     * or .EC to files/certs/cert.<EXT>. It returns false on any exception, which callers turn into
     * a reject.
     */
    private boolean unzipCerts(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis)))
        {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            String extension = "";


            while ((ze = zis.getNextEntry()) != null)
            {
                String fileName = ze.getName();

                if (fileName.endsWith(".RSA")) {
                    extension = ".RSA";
                } else if ( fileName.endsWith(".DSA")) {
                    extension = ".DSA";
                } else if ( fileName.endsWith(".EC")) {
                    extension = ".EC";
                } else {
                    continue;
                }

                String cacheDir = getFilesDir().getAbsolutePath() + File.separator + certsFolderName;
                File pathFile = new File(cacheDir);
                // Creates files/certs on first use; when the folder already exists the call
                // changes nothing.
                pathFile.mkdirs();
                try (FileOutputStream fout = new FileOutputStream(cacheDir + File.separator + certFileName + extension)) {

                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // this loop copies one entry in 1024-byte chunks.
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
        }
        catch(Exception e) {
            Log.e(logTag, "uzip failed");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Collects .RSA, .DSA and .EC files under rootFile, recursing into subfolders. A missing or
     * unreadable folder, where listFiles returns null, gives an empty list. A name can end with
     * only one of the three suffixes, so no file is added twice.
     */
    private List<File> listCertFiles(File rootFile) {
        List<File> filesList = new ArrayList<File>();
        File[] files = rootFile.listFiles();
        if (files == null) {
            return filesList;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                filesList.addAll(listCertFiles(f));
            }
            else {
                if (f.getName().endsWith(".RSA")) {
                    filesList.add(f);
                }
                if ( f.getName().endsWith(".DSA")) {
                    filesList.add(f);
                }
                if ( f.getName().endsWith(".EC")) {
                    filesList.add(f);
                }

            }
        }
        return filesList;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int verificationResult = -1;
        int verificationId = -1;
        boolean dozeState = false;
        String packageName = null;
        String certFolder = null;
        // The handler is created for each intent before any notifyVerificationResult call can post
        // a toast.
        mainHandler = new Handler(Looper.getMainLooper());

        Uri data = intent.getData();


        verificationId = intent.getIntExtra("verification_id", -1);
        // The extras are read only on API 26 and later; below that packageName and certFolder stay
        // null, so the APK itself is always unzipped.
        if (Build.VERSION.SDK_INT >= 26) {
            packageName = intent.getStringExtra("package_name");
            certFolder = intent.getStringExtra("cert_folder");
        }
        Log.i(logTag, "Verification request: " + data + ", verification_id " + verificationId);

        ConfigStore config = ConfigStore.getInstance(this);
        String wl_enabled = config.getString("whitelist_enabled");
        String doze_wl_enabled = config.getString("doze_whitelist_enabled");


        // The doze check runs before the whitelist switch, so dozeState is still recorded when all
        // installs are allowed.
        if( Build.VERSION.SDK_INT >= 26 ) {
            if (doze_wl_enabled.equals("1")) {
                /* Doze Whitelist is enabled */
                if(DebugConfig.loggingEnabled) {
                    Log.d(logTag, "doze whitelist is enabled");
                }
                dozeState = checkDozeWhitelist(data, packageName, certFolder, config);
            }
        }

        // Only the exact value "0" turns the whitelist off; any other value continues to the
        // certificate check.
        if( wl_enabled.equals("0")) {
            /* whitelist disabled, allow all ! */
            Log.w(logTag, "whitelist disabled!");
            verificationResult = PackageManager.VERIFICATION_ALLOW;
            if( Build.VERSION.SDK_INT >= 26 ) {
                if (packageName != null) {
                    notifyVerificationResult(packageName, verificationId, verificationResult, intent, certFolder, dozeState);
                } else {
                    notifyVerificationResult("", verificationId, verificationResult, intent, certFolder, dozeState);
                }
            } else {
                notifyVerificationResult("", verificationId, verificationResult, intent, certFolder, dozeState);
            }
            return;
        }

        String filePath = "";

        if (data != null ) {
            filePath = data.getPath();
        } else {
            Log.e(logTag, "MDMVerifierHandler received intent, no data");
            verificationResult = 0;
            notifyVerificationResult( "", verificationId, verificationResult, intent, certFolder, dozeState);
            return;
        }

        File file = new File(filePath);
        if ( file.isDirectory())
         {
            //build folder path + apk file name
            String folderPath = filePath;
            for (final File fileEntry : file.listFiles()) {
                if (fileEntry.getName().endsWith(".apk")) {
                    filePath = folderPath + File.separator + fileEntry.getName();
                }
            }
         }

        // The name read from the archive replaces any package_name extra, so the allow key always
        // uses the APK's own manifest name.
        packageName = getApkPackageName(filePath, getApplicationContext());

        if (!packageName.isEmpty()) {
            // Installed system packages are allowed without a certificate comparison.
            if ( isSystemApp(packageName)){
                Log.w(logTag, "Allow update for for System app");
                verificationResult = PackageManager.VERIFICATION_ALLOW;
                notifyVerificationResult( packageName, verificationId, verificationResult, intent, certFolder, dozeState);
                return;
            }
            File certs;

            /* Check if certs folder already given */
             if ( certFolder != null ) {
                 certs = new File(certFolder);
             } else {
                // unzip certificate files from package
                if (!unzipCerts(filePath)) {
                    // unzip failed
                    verificationResult = 0;
                    notifyVerificationResult( packageName, verificationId, verificationResult, intent, certFolder, dozeState);
                    return;
                }
                // list all certificate files

                 certs = new File( getFilesDir().getAbsolutePath() + File.separator + certsFolderName);
             }
            // The first certificate that matches allows the install; if none matches, or the list
            // is empty, the loop ends and execution reaches the reject below.
            List<File> fileList = listCertFiles(certs);
            for (int i = 0; i < fileList.size(); i++) {
                String cert_string = computeCertFingerprint(fileList.get(i));
                if (cert_string.isEmpty()) {
                    Log.e(logTag, "Fingerprint calculation failed!");
                    verificationResult = 0;
                    notifyVerificationResult( packageName, verificationId, verificationResult, intent, certFolder, dozeState);
                    return;
                }

                String certExtension = "";
                String cdt_id = "";
                String fileName = fileList.get(i).getName();

                certExtension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                // Unlike the doze key, this key has no ".DOZE" suffix: for "cert.EC" and "my.app"
                // it is "EC.my.app".
                cdt_id = config.getString(certExtension + "." + packageName, "");

                if (cert_string.equals(cdt_id) && (certFolder != null || isSignedWith(filePath, cert_string))) {
                    verificationResult = PackageManager.VERIFICATION_ALLOW;
                    notifyVerificationResult(packageName, verificationId, verificationResult, intent, certFolder, dozeState);
                    return;
                }
            }
        } else {
            Log.e(logTag, "GetPackageName failed!");
            verificationResult = 0;
            notifyVerificationResult( "", verificationId, verificationResult, intent, certFolder, dozeState);
            return;
        }
        // Reached when no certificate matched, so the install is rejected.
        verificationResult = 0;

        notifyVerificationResult( packageName, verificationId, verificationResult, intent, certFolder, dozeState);

    }
}
