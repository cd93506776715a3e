package net.fenrirel.android.safemoveapplicationlibrary;

import java.util.List;

/**
 * IndexXmlParser fills apkName, hash, versionCode, packageId and signature. XapkHandler fills
 * splitApks and obbFiles with paths relative to the ApplicationLibrary directory.
 */
public class PackageEntry
{
    public String apkName;  // The path of the APK file
    public FileHash hash;   // The hash of the APK file
    public int versionCode; // The versionCode of the package
    
    public String description;  // The description of the application
    public String packageId;    // The ID of the package
    public String label;        // A human readable label
    public String signature;    // The signature of the APK file
    
    public List<String> splitApks; // A list of split APK file names

    public int minVersion; // Minimum application version
    public int maxVersion; // Maximum application version
    
    public int priority;            // Priority of the package
    public List<String> obbFiles;   // A list of OBB file names 
}
