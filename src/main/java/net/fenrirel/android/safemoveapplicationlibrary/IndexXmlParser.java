/*
 * Reads the application repository index.xml in a single forward pass of an XmlPullParser and
 * turns it into a list of ApplicationEntry objects, each holding one PackageEntry per package
 * element. Start tags mark which element is current and create entries, text events copy values
 * into local variables, and end tags add a package to the open application and an application to
 * the result list. parseIndex returns that list, or null when the file can't be read or the XML is
 * malformed; isKnownTag decides which element names switch text capture on and off.
 */
package net.fenrirel.android.safemoveapplicationlibrary;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class IndexXmlParser
{
    private static final String TAG = "SafeMoveAppLib.XmlPrsr";
    
    private static final String ELEM_APPLICATION  = "application"; // The application itself
    private static final String ELEM_PACKAGE      = "package";     // A package of the application
    private static final String ELEM_APKNAME      = "apkname";     // The name of the APK file
    private static final String ELEM_HASH         = "hash";        // The hash of the package
    private static final String ELEM_ID           = "id";          // The id of the application or package
    private static final String ELEM_SIG          = "sig";         // The signature of the package
    private static final String ELEM_VERSIONCODE  = "versioncode"; // The versionCode of the package
    
    
    /**
     * Parse the application repository index.xml file.
     * @return - a List of application entries if the parsing was successfull, null otherwise
     */
    public static List<ApplicationEntry> parseIndex(boolean verbose, File indexFile)
    {
        if (verbose)
        {
            Log.i(TAG, "Parsing the application repository index.xml file...");
        }
        // Try-with-resources closes the reader on every path, including the error paths that
        // return null.
        try (FileReader reader = new FileReader(indexFile))
        {
            // If the file has no application elements, the returned list is empty rather than
            // null.
            List<ApplicationEntry> entries = new ArrayList<>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            int event = parser.getEventType();
            // acceptedTag keeps the last start tag name even after that element closes, so accept
            // is what stops later text from being taken. For example, in
            // "<apkname>a.apk</apkname>\n<hash>" the newline text arrives while acceptedTag is
            // still "apkname", but accept is false by then, so apkName stays "a.apk".
            boolean accept = false;
            String acceptedTag = "";
            ApplicationEntry applicationEntry = null;
            // The hash and signature are reset when a package opens. The other values are never
            // reset between packages, so a package without an element keeps the previous value.
            String id = null;
            String apkName = null;
            String hash = null;
            String signature = null;
            // Stays 0 until the first versioncode element is read.
            int versionCode = 0;
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    acceptedTag = parser.getName();
                    // The switch in isKnownTag compares exactly, so only lowercase element names
                    // turn accept on, while the checks below ignore case.
                    if (isKnownTag(acceptedTag))
                    {
                        accept = true;
                    }
                    if (acceptedTag.equalsIgnoreCase(ELEM_APPLICATION))
                    {
                        // A new application replaces the previous reference, so packages are
                        // always added to the most recently opened application.
                        applicationEntry = new ApplicationEntry();
                    }
                    if (acceptedTag.equalsIgnoreCase(ELEM_PACKAGE))
                    {
                        hash = null;
                        signature = null;
                    }
                }
                else if (event == XmlPullParser.TEXT)
                {
                    if (accept)
                    {
                        if (acceptedTag.equalsIgnoreCase(ELEM_APKNAME))
                        {
                            apkName = parser.getText();
                        }
                        else if (acceptedTag.equalsIgnoreCase(ELEM_HASH))
                        {
                            hash = parser.getText();
                        }
                        else if (acceptedTag.equalsIgnoreCase(ELEM_ID))
                        {
                            id = parser.getText();
                        }
                        else if (acceptedTag.equalsIgnoreCase(ELEM_SIG))
                        {
                            signature = parser.getText();
                        }
                        else if (acceptedTag.equalsIgnoreCase(ELEM_VERSIONCODE))
                        {
                            // The text is parsed as a decimal integer; "42" becomes 42.
                            versionCode = Integer.valueOf(parser.getText());
                        }
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    if (isKnownTag(parser.getName()))
                    {
                        accept = false;
                    }
                    if (parser.getName().equalsIgnoreCase(ELEM_APPLICATION))
                    {
                        // The name is whatever id text was read last. With an application id
                        // "maps" followed by a package id "com.x", the application ends up named
                        // "com.x".
                        applicationEntry.name = id;
                        entries.add(applicationEntry);
                    }
                    if (parser.getName().equalsIgnoreCase(ELEM_PACKAGE))
                    {
                        // Each package end creates a new entry from the current variables, so its
                        // packageId is the last id seen.
                        PackageEntry packageEntry = new PackageEntry();
                        packageEntry.apkName = apkName;
                        packageEntry.hash = new FileHash(hash); // sha256 by default
                        packageEntry.packageId = id;
                        packageEntry.signature = signature;
                        packageEntry.versionCode = versionCode;
                        applicationEntry.packages.add(packageEntry);
                    }
                }
                // Advances to the next event; the loop ends only at END_DOCUMENT.
                event = parser.next();
            }
            if (verbose)
            {
                Log.i(TAG, "The application repository index.xml file parsed successfully");
            }
            return entries;
        }
        catch (IOException | XmlPullParserException e)
        {
            // Both read and parse errors are logged and fall through to the null return.
            Log.e(TAG, "Error when parsing the index.xml file: ", e);
        }
        return null;
    }
    
    
    /**
     * Matches exact, case-sensitive names against the seven element constants.
     */
    private static boolean isKnownTag(String tagName)
    {
        switch (tagName)
        {
            case ELEM_APPLICATION:
                return true;
                
            case ELEM_PACKAGE:
                return true;
                
            case ELEM_APKNAME:
                return true;
                
            case ELEM_HASH:
                return true;
                
            case ELEM_ID:
                return true;
                
            case ELEM_SIG:
                return true;
                
            case ELEM_VERSIONCODE:
                return true;
                
            default:
                return false;
        }
    }
    
}
