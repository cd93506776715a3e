/*
 * Loads key/value configuration from XML into one flat string map and serves typed reads from it.
 * For each configured name the constructor parses the bundled asset and then the same-named
 * private file through ConfigXmlHandler. Private values therefore overwrite asset values, and
 * later files overwrite earlier ones key by key. Element names become keys regardless of nesting,
 * and their trimmed text becomes the value. getInstance builds a shared instance from
 * ConfigManager's current element files with fixed fallback names, and reload replaces it. The
 * typed getters parse on each call; unparsable values are reported through ErrorReporter and a
 * default is returned.
 */
package net.fenrirel.android.cip.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.ErrorReporter;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigStore {
    private static final String TAG = "SafeMove";
    /**
     * Shared instance; reload swaps it, so callers still holding an old reference keep reading the
     * old values.
     */
    private static ConfigStore instance;
	/**
	 * When set from debug_log_all_configs, getInt, getStringList and getBoolean log each key they
	 * read.
	 */
	private boolean debugLogging = false;
	private Context context;
	private String[] configFiles;

	// Configuration of app is maintained as a collection of key value string pairs.
	// Integer and Lists of data are encoded in strings.
    protected Map<String, String> values = new HashMap<String, String>();

    /**
     * Writes straight into the outer values map, so every file parsed by this instance feeds the
     * same map.
     */
    private class ConfigXmlHandler extends DefaultHandler {
	    /**
	     * Name of the open element. It becomes "" after any end tag, so text following a nested
	     * child's end is not attached to the parent.
	     */
	    private String mapKey = null;


	    @Override
	    public void characters(char[] ch, int start, int length) {
		    String value = new String(ch, start, length).trim();
		    // Don't process if character data just contains white space
		    if (value.length() == 0) {
			    return;
		    }
		    // Text arriving in several calls is appended, each piece trimmed first, so whitespace
		    // at a piece's edge is lost: pieces "a, " and " b" join as "a,b".
		    if (mapKey != null && mapKey.length() > 0) {
			    // The XML values might be a multi-line string, so this value might be comming in
				// multiple looping calls.
			    String old = values.get(mapKey);
			    if (old == null) {
				    old = "";
			    }
			    values.put(mapKey, old + value);
		    }
	    }


	    @Override
	    public void endElement(String uri, String name, String qName) {
		    mapKey = "";
	    }


	    @Override
	    public void startElement(
			String uri,
			String localName,
			String qName,
			Attributes attributes
	    ) {
		    // Resetting to "" also means a repeated element name, in this file or a later one,
		    // replaces the earlier value instead of appending to it.
		    mapKey = qName;
		    // Register the element with an empty value, so elements without text
		    // still exist as keys.
		    values.put(mapKey, "");
	    }
    }

	public ConfigStore (Context context, String[] configFiles){
    	this.context = context;
    	this.configFiles = configFiles;
    	AssetManager assetMan = context.getAssets();
    	InputStream istr = null;
    	// Each name is tried as an asset, then as a private file. Either may be missing, which is
    	// only logged, so a name with neither source adds no keys.
    	for (String configFile : this.configFiles) {
    		try {
	    		istr = assetMan.open(configFile);
	    		ConfigXmlHandler handler = new ConfigXmlHandler();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
	
				// Parse the xml
				XMLReader xr = parser.getXMLReader();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(istr));   // Parse the xml
	        } catch (Exception e) {
	        	if(DebugConfig.loggingEnabled)Log.i(TAG, "Asset file " + configFile + " cannot be opened or parsed." );

	        } finally {
				try {
					if (istr != null)
						istr.close();
				} catch (IOException e) {
					if(DebugConfig.loggingEnabled)Log.e(TAG,"" + e.getMessage());
				}
			}
    		readPrivateFile(configFile);
		}
       	debugLogging = false; // Debug logging stays off while the flag itself is read
       	// Read after all files are parsed, so a private file can switch it on.
       	debugLogging = getBoolean("debug_log_all_configs");
	} 

    /**
     * The context is used only when no instance exists yet and later calls ignore it; a null
     * context before first creation returns null.
     */
    public static ConfigStore getInstance(Context context) {
        if (instance == null && context != null) {
			ConfigManager configManager = ConfigManager.getInstance(context);
			String currentEMSConfig = configManager.getCurrentElementFile("drd.ems");
			String currentAnalyticsConfig = configManager.getCurrentElementFile("drd.analytics");
            String currentZoneConfig = configManager.getCurrentElementFile("drd.zone");

            // Order matters because later entries overwrite earlier keys, so device.xml wins for
            // any key it shares with another file. An empty element file name falls back to the
            // bundled default name.
            String configFileName[] = new String[] {
					(currentEMSConfig.isEmpty() == true) ? "config.xml" : currentEMSConfig,
					"app_whitelist.xml",
					(currentAnalyticsConfig.isEmpty() == true) ? "analytics.xml" : currentAnalyticsConfig,
					(currentZoneConfig.isEmpty() == true) ? "zone.xml" : currentZoneConfig,
					"device.xml"
					};
        	
	        instance = new ConfigStore(context, configFileName);
	 	}
        	
        return instance;
    }

	/**
	 * Always builds a new instance from the current element files, even if one exists, re-reading
	 * all assets and private files.
	 */
	public static void reload(Context context) {
		if (DebugConfig.loggingEnabled) Log.i(TAG, "reloadConfigXmlParser");
		ConfigManager configManager = ConfigManager.getInstance(context);
		String currentEMSConfig = configManager.getCurrentElementFile("drd.ems");
		String currentAnalyticsConfig = configManager.getCurrentElementFile("drd.analytics");
		String currentZoneConfig = configManager.getCurrentElementFile("drd.zone");
		String configFileName[] = new String[] {
				(currentEMSConfig.isEmpty() == true) ? "config.xml" : currentEMSConfig,
				"app_whitelist.xml",
				(currentAnalyticsConfig.isEmpty() == true) ? "analytics.xml" : currentAnalyticsConfig,
				(currentZoneConfig.isEmpty() == true) ? "zone.xml" : currentZoneConfig,
				"device.xml"
		};
		instance = new ConfigStore(context, configFileName);
	}

	/**
	 * Reads the whole private file into memory before parsing. A file that does not exist raises
	 * an exception that is caught and logged at info level, the usual case for names shipped only
	 * as assets.
	 */
	private void readPrivateFile(String configFile) {
		FileInputStream istr = null;
		try {
			istr = context.openFileInput(configFile);
			String configData = SafeMoveUtils.readStream(istr);
			InputSource inputSource = new InputSource(new StringReader(configData));
			ConfigXmlHandler handler = new ConfigXmlHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			// Parse the xml
			XMLReader xr = parser.getXMLReader();
			xr.setContentHandler(handler);
			xr.parse(inputSource);
		} catch (Exception e) {
			if(DebugConfig.loggingEnabled)Log.i(TAG, "Private file " + configFile + " cannot be opened or parsed." );

		} finally {
			try {
				if (istr != null)
					istr.close();
			} catch (IOException e) {
				if(DebugConfig.loggingEnabled)Log.e(TAG,"" + e.getMessage());
			}
		}

	}

    /**
     * A missing key returns the default, with a warning only for keys not containing "debug". A
     * present but unparsable value, including an empty element stored as "", is reported with code
     * 150 and also returns the default.
     */
    public double getDouble(String key, double defaultValue) {
    	String value = values.get(key);
    	if (value == null) {
			if(DebugConfig.loggingEnabled) {
				if (!key.contains("debug"))
					Log.w(TAG, "Config.xml int parameter " + key + " was missing. Using default value " + defaultValue);
			}
    		return defaultValue;
    	}
    	
    	try {
    		// Parse double
    		return Double.parseDouble(value);
		} catch (RuntimeException e) {
			ErrorReporter.putErrorItem(context, "ongoingEmsReport",
					150, "double: " + key);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Configuration error: " + 150);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Runtime exception in itemDouble: ", e);
			return defaultValue;
		}
    }

    public double getDouble(String key) {
    	return getDouble(key, 0);
    }

    /**
     * Same scheme as getDouble: an absent element returns the default quietly, while "" or "1.5"
     * fails Integer.parseInt and is reported before the default is returned.
     */
    public int getInt(String key, int defaultValue) {
    	if (DebugConfig.loggingEnabled && debugLogging)
			Log.w(TAG, "Debug Config itemInt: " + key);
    	String value = values.get(key);
    	if (value == null) {
			if(DebugConfig.loggingEnabled) {
				if (!key.contains("debug"))
					Log.w(TAG, "Config int parameter " + key + " was missing. Using default value " + defaultValue);
			}
    		return defaultValue;
    	}
    	
    	try {
    		// Parse int
    		return Integer.parseInt(value);
		} catch (RuntimeException e) {
			ErrorReporter.putErrorItem(context, "ongoingEmsReport",
					150, "int: " + key);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Configuration error: " + 150);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Runtime exception in itemInt: ", e);
			return defaultValue;
		}
    }
    
    public int getInt(String key) {
    	return getInt(key, 0);
    }

    /**
     * Returns null both for a missing key and for text that is not a JSON object; only the second
     * case is reported.
     */
    public JSONObject getJson(String key) {
    	JSONObject retval = null;
    	try {
	        String jsonString = values.get(key);
	        if (jsonString != null) {
	        	retval = new JSONObject(jsonString);
	        }
		} catch (JSONException e) {
			ErrorReporter.putErrorItem(context, "ongoingEmsReport",
					150, "json: " + key);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Configuration error: " + 150);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"JSON exception in itemJSON: ", e);
		}
    	return retval;
    }
    

    /**
     * StringUtils.split never yields empty tokens, so "a,,b" gives [a, b] and "" gives an empty
     * list; the returned list is fixed-size. Null means the key is absent.
     */
    public List<String> getStringList(String key) {
    	if(DebugConfig.loggingEnabled && debugLogging)
			Log.w(TAG, "Debug Config itemListString: " + key);
    	
    	String value = values.get(key);
    	if (value == null) {
    		return null;
    	}
    	
    	try {
    		return Arrays.asList(StringUtils.split(value, ","));
		} catch (RuntimeException e) {
			ErrorReporter.putErrorItem(context, "ongoingEmsReport",
					150, "list: " + key);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Configuration error: " + 150);
			if(DebugConfig.loggingEnabled)Log.e(TAG,"Runtime exception in itemListString: ", e);
			return null;
		}
    }

    /**
     * An element present without text yields "", not the default.
     */
    public String getString(String key, String defaultValue) {
    	String retval = values.get(key);
    	if (retval == null) {
			if(DebugConfig.loggingEnabled) {
				if (!key.contains("debug"))
					Log.w(TAG, "Config String parameter " + key + " was missing. Using default value " + defaultValue);
			}
    		retval = defaultValue;
    	}
    	return retval;
    }
    
    public String getString(String key){
    	return getString(key, "");
    }

	/**
	 * Only the text "1" counts as true. "true" or "yes" read as false, and an empty element reads
	 * as false rather than the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		if (value == null) {
			if(DebugConfig.loggingEnabled) {
				if (!key.contains("debug"))
					Log.w(TAG, "Config boolean parameter " + key + " was missing. Using default value " + defaultValue);
			}
			return defaultValue;
		}
		if(DebugConfig.loggingEnabled && debugLogging)
			Log.w(TAG, "Debug Config itemBoolean: " + key + ":" + value.equalsIgnoreCase("1"));
		return value.equalsIgnoreCase("1");
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}


	@Override
    public String toString() {
    	return values.toString();
    }
    

    /**
     * One single-entry object per key, in the map's unspecified iteration order; returns null if
     * building an object throws.
     */
    public JSONArray toJson() {
        try {
            JSONArray arr = new JSONArray();
            
            for (Map.Entry<String, String> entry : values.entrySet()) {
                JSONObject o = new JSONObject();
                o.put(entry.getKey(), entry.getValue());
                arr.put(o);
            }
            
            return arr;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Checks raw file text, not parsed values: the private config.xml by default, replaced by the
     * current drd.ems element file when one is set. Returns false when readFileContent gives null.
     */
    public boolean configFileContains(Context context, String containedString) {
        
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so the result is
        // always "config.xml".
        String configFileName = "CONFIG.XML".toLowerCase(Locale.ENGLISH);
        String content = SafeMoveUtils.readFileContent(context.getFilesDir() + "/"
                + configFileName);

		String emsConfig = ConfigManager.getInstance(context).getCurrentElementFile("drd.ems");
		if (emsConfig.isEmpty() == false) {
			content = SafeMoveUtils.readFileContent(context.getFilesDir() + "/"	+ emsConfig);
		}

        if (content != null) {
            return content.contains(containedString);
        }
        return false;
    }

    /**
     * Return the state of whether or not the key was defined in the config XML,
	 * even if defined with an empty value.
     */
    public boolean hasKey(String key) {
        String value = values.get(key);
	    return value != null;
    }

}
