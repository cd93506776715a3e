package net.fenrirel.android.safemoveapplicationlibrary;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiApkJsonParser
{
    // This class parse the multiapks.json file that tells which applications have multi-APK files
    
    private static final String TAG = "SafeMoveAppLib.JsonPrsr";
    
    private static final String MULTIAPKS_KEY = "multiapks";
    private static final String PACKAGENAME_KEY = "packagename";
    private static final String FILENAME_KEY = "filename";
    
    
    /**
     * Parse the multiapks.json file.
     * @param verbose - should extra information be shows in the log
     * @param multiApksFile - the multiapks.json file
     * @return - a JSONArray with all the multiapks objects, null in case of failures
     */
    public static JSONArray parseMultiApks(boolean verbose, File multiApksFile)
    {
        if (verbose)
        {
            Log.i(TAG, "Parsing the application repository multiapks.json file...");
        }
        // After a read error the builder holds partial or no text. Empty text fails JSON parsing,
        // so the method returns null.
        StringBuilder sb = new StringBuilder();
        
        InputStream stream = null;
        InputStreamReader streamr = null;
        BufferedReader reader = null;
        
        try
        {
            stream = new FileInputStream(multiApksFile);
            streamr = new InputStreamReader(stream);
            reader = new BufferedReader(streamr);
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Line breaks are put back as "\n", which the JSON parser treats as whitespace.
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException when reading the multiapks.json file: ", e);
        }
        finally
        {
            // Closing the reader also closes the streams it wraps. Closing those streams again has
            // no further effect.
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
                if (streamr != null)
                {
                    streamr.close();
                }
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException when closing the multiapks.json file streams: ", e);
            }
        }
        
        try
        {
            JSONObject jStruct = new JSONObject(sb.toString());
            if (verbose)
            {
                Log.i(TAG, "The application repository multiapks.json file parsed successfully");
            }
            // A missing "multiapks" key, or a value that is not an array, throws JSONException and
            // leads to null.
            return jStruct.getJSONArray(MULTIAPKS_KEY);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException when parsing the multiapks.json file: ", e);
        }
        return null;
    }
    
    
    /**
     * Find the multi-APK file name of a package by checking the jMultiApks array object parsed from the multiapks.json file.
     * @param verbose - should extra information be shows in the log
     * @param jMultiApks - a JSONArray object of the file containing all the multi-APK files information as internal objects
     * @param packageName - the package name to look for
     * @return - a filename string if found, null if not found
     */
    public static String findMultiApkFile(boolean verbose, JSONArray jMultiApks, String packageName)
    {
        // Both arguments must be non-null. This is a quick text check: a substring hit such as
        // "com.a" inside "com.ab" still goes through the exact comparison below.
        if (jMultiApks.toString().contains(packageName))
        {
            // The jObj contains the package id string as a value
            for (int i = 0; i < jMultiApks.length(); i++)
            {
                try
                {
                    // A malformed element is logged and skipped, and the search goes on; the first
                    // exact match wins.
                    JSONObject jObj = jMultiApks.getJSONObject(i);
                    if (packageName.equals(jObj.getString(PACKAGENAME_KEY)))
                    {
                        // Indeed, the package in question has multiple APK files
                        if (verbose)
                        {
                            Log.i(TAG, "Package " + packageName + " has a multi-APK file defined: " + jObj.getString(FILENAME_KEY));
                        }
                        return jObj.getString(FILENAME_KEY);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "JSONException when checking if the multiapks.json file contains package " + packageName + ": ", e);
                }
            }
        }
        return null;
    }
    
}
