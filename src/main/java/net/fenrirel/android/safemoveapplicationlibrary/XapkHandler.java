/*
 * Unpacks an XAPK archive held in the app's "ApplicationLibrary" folder into a subfolder named
 * after the archive. Only entries ending in .apk or .obb are extracted. Each extracted file is
 * recorded on the given PackageEntry as a path relative to that folder: APKs go into splitApks and
 * OBBs into obbFiles. handleXapk is the public entry point and returns false when unpacking fails.
 */
package net.fenrirel.android.safemoveapplicationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class XapkHandler 
{
    private static final String TAG = "SafeMoveAppLib.XpkHndlr";
    
    
    /**
     * Wraps unzipXapk, adding a log line on each side; the result is true only when every
     * extracted entry was written without an IOException.
     */
    public static boolean handleXapk(boolean verbose, Context context, PackageEntry entry, String apkFileName)
    {
        if (verbose)
        {
            Log.i(TAG, "Handling an XAPK file...");
        }
        if (!unzipXapk(verbose, context, entry, apkFileName))
        {
            Log.e(TAG, "Could not unzip the XAPK file");
            return false;
        }
        return true;
    }
    
    
    /**
     * Fills entry.splitApks and entry.obbFiles with relative paths, e.g., <xapkname>/xxx.apk, etc.
     */
    private static boolean unzipXapk(boolean verbose, Context context, PackageEntry entry, String apkFileName)
    {
        FileOutputStream out = null;
        InputStream in = null;
        ZipFile zipFile = null;
        
        try
        {
            // Same folder the installation activity uses, so the recorded relative paths resolve
            // there.
            String apkDir = context.getFilesDir().getAbsolutePath() + "/" + "ApplicationLibrary";
            zipFile = new ZipFile(apkDir + "/" + apkFileName);
            // Every ".xapk" in the name is removed, so "game.xapk" extracts into
            // "ApplicationLibrary/game".
            String newDirName = apkFileName.replace(".xapk", "");
            File newDir = new File(apkDir, newDirName);
            if (!newDir.exists())
            {
                // A failed mkdir is only logged; extraction still goes ahead, and writing the
                // files then raises the IOException that returns false.
                if (!newDir.mkdir())
                {
                    Log.e(TAG, "Could not create directory: " + apkDir + "/" + newDirName);
                }
            }
            Enumeration<? extends  ZipEntry> zipFileEntries = zipFile.entries();
            while (zipFileEntries.hasMoreElements())
            {
                ZipEntry event = zipFileEntries.nextElement();
                
                if (verbose)
                {
                    Log.d(TAG, "XAPK file contains: " + event.getName());
                }
                
                // Other entries, such as "manifest.json" or an icon, are left out of the
                // extraction.
                if (event.getName().endsWith(".apk") || event.getName().endsWith(".obb"))
                {
                    // Skip entries that would be written outside the target directory
                    File outFile = new File(newDir, event.getName());
                    // For example, "../x.apk" resolves to "ApplicationLibrary/x.apk", which lacks
                    // the "ApplicationLibrary/game/" prefix and is skipped.
                    if (!outFile.getCanonicalPath().startsWith(newDir.getCanonicalPath() + File.separator))
                    {
                        Log.e(TAG, "Skipping XAPK entry outside the target directory: " + event.getName());
                        continue;
                    }
                    
                    // Entries inside subfolders, such as "Android/obb/p/main.obb", need their
                    // parent folders created before writing.
                    outFile.getParentFile().mkdirs();
                    out = new FileOutputStream(apkDir + "/" + newDirName + "/" + event.getName());
                    in = zipFile.getInputStream(event);
                    
                    // The entry is copied in chunks of 1024 bytes until read returns -1.
                    byte[] buf = new byte[1024];
                    int len;
                    
                    while ((len = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    
                    if (event.getName().endsWith(".apk"))
                    {
                        if (entry.splitApks == null)
                        {
                            entry.splitApks = new ArrayList<>();
                        }
                        // The recorded path is relative, e.g. "game/base.apk", and is added in
                        // archive order.
                        entry.splitApks.add(newDirName + "/" + event.getName());
                        
                        if (verbose)
                        {
                            Log.i(TAG, "Added split APK file for installation: " + newDirName + "/" + event.getName());
                        }
                    }
                    else if (event.getName().endsWith(".obb"))
                    {
                        if (entry.obbFiles == null)
                        {
                            entry.obbFiles = new ArrayList<>();
                        }
                        entry.obbFiles.add(newDirName + "/" + event.getName());
                        
                        if (verbose)
                        {
                            Log.i(TAG, "Added OBB file for installation: " + newDirName + "/" + event.getName());
                        }
                    }
                }
            }
        }
        catch (IOException e) 
        {
            Log.e(TAG, "IOException at XapkFileHandler.unzipFile(): ", e);
            // Any split or OBB paths added before the error stay on the entry.
            return false;
        }
        finally
        {
            // The finally block closes the archive and the last opened streams, which covers
            // streams left open when a copy fails partway.
            try
            {
                if (zipFile != null)
                {
                    zipFile.close();
                }
                
                if (out != null)
                {
                    out.close();
                }
                
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException when closing the XAPK file streams: ", e);
            }
        }
        
        return true;
    }
}
