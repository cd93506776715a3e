/*
 * Installs managed app restrictions from XML files. installAppConfigs picks the file list, either
 * from ConfigManager's current "drd.appconfig" element files when a config profile is set or from
 * every file in the appconfigs directory, and pulls each file through one XmlPullParser. Key,
 * value and type texts are collected per restriction element and converted by putTypedRestriction
 * into a per-file Bundle. That Bundle goes to DevicePolicyManager through applyRestrictions, under
 * the package name that baseName derives from the file name.
 */
package net.fenrirel.android.cip.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import net.fenrirel.android.cip.ConfigManager;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.UpdaterService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppConfigInstaller {
    private static final String TAG = "SafeMove";
    private static final String KEY_TAG = "key";
    private static final String VALUE_TAG = "value";
    private static final String TYPE_TAG = "type";
    private static final String RESTRICTION_TAG = "restriction";

    /**
     * Drops the text after the last dot, e.g. "com.example.app.xml" gives "com.example.app"; a
     * name without a dot is returned unchanged.
     */
    private String stripLastDotSegment(String appName) {
        int idx = appName.lastIndexOf('.');
        if (idx == -1) {
            return appName;
        }
        return appName.substring(0, idx);
    }

    /**
     * Converts the raw text by the declared type, matched case-insensitively. A type other than
     * string, int/integer or bool/boolean puts nothing, and a value that fails conversion is
     * skipped, so the key stays absent from the bundle instead of getting a default.
     */
    private void putTypedRestriction(Bundle appConfig, String fieldKey, String fieldValue, String type) {
        if (type.equalsIgnoreCase("string")) {
            appConfig.putString(fieldKey, fieldValue);
        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
            try {
                int value = Integer.parseInt(fieldValue);
                appConfig.putInt(fieldKey, value);
            } catch (NumberFormatException e) {
                if (DebugConfig.loggingEnabled) Log.e(TAG, "failed to parse app restriction key " + fieldKey + ", invalid integer: " + fieldValue);
            }
        } else if (type.equalsIgnoreCase("bool") || type.equalsIgnoreCase("boolean")) {
            boolean value = false;
            // Only "true" or "false" in any letter case are accepted; "1" or "yes" leaves the key
            // out.
            if (fieldValue.equalsIgnoreCase("true")) {
                value = true;
            } else if (fieldValue.equalsIgnoreCase("false")) {
                value = false;
            } else {
                // Field value is not boolean, return early without putting anything to the appConfig bundle
                return;
            }
            appConfig.putBoolean(fieldKey, value);
        }
    }

    /**
     * Sends the finished bundle for one package with this app's DeviceAdmin component as the
     * admin; a SecurityException is only logged, and the caller goes on with the next file.
     */
    private void applyRestrictions(String appName, Bundle appConfig, Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName cn = new ComponentName(context,
                UpdaterService.DeviceAdmin.class);
        try {
            dpm.setApplicationRestrictions(cn, appName, appConfig);
        } catch (SecurityException e) {
            if (DebugConfig.loggingEnabled) Log.e(TAG, "failed to set app restrictions: " + e.getMessage());
        }
    }

    /**
     * Derives the target package from a file name: the text before the first dash wins, so
     * "com.example.app-driver1.xml" gives "com.example.app". Without a dash the extension is
     * stripped, so "com.example.app.xml" gives the same name. Two files for one package are
     * therefore applied in turn, and the later call sets the restrictions.
     */
    private String baseName(String fileName) {
        int idx = fileName.indexOf('-');
        if (idx == -1) {
            return stripLastDotSegment(fileName);
        }
        return fileName.substring(0, idx);
    }

    /**
     * Case-insensitive test for the three child elements whose text is captured; restriction
     * itself and any other element are not fields.
     */
    private boolean isRestrictionField(String fieldName) {
        return fieldName.equalsIgnoreCase(KEY_TAG) || fieldName.equalsIgnoreCase(VALUE_TAG) || fieldName.equalsIgnoreCase(TYPE_TAG);
    }

    public void installAppConfigs(Context context) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            String appConfigPath = context.getFilesDir() + "/appconfigs";

            File appConfigDir = new File(appConfigPath);
            // Without this directory nothing is installed, even when a profile lists files that
            // live directly in the files directory.
            if (!appConfigDir.exists()) {
                return;
            }

            ArrayList<String> items = new ArrayList<>();
            boolean multiDriversConfig = false;
            // A non-empty current_config_profile preference switches to the profile's file list,
            // whose entries are paths relative to the files directory rather than names inside
            // appconfigs.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getString("current_config_profile", "").isEmpty()) {
                items = ConfigManager.getInstance(context).getCurrentElementFiles("drd.appconfig");
                multiDriversConfig = true;
            } else {
                File[] configs = appConfigDir.listFiles();
                for (File fileEntry : configs) {
                    items.add(fileEntry.getName());
                }
            }

            for (String item : items) {
                File appConfigFile = null;
                if (multiDriversConfig == true) {
                    appConfigFile =new File(context.getFilesDir() + "/" + item);
                } else {
                   appConfigFile = new File(appConfigPath + "/" + item);
                }
                // A listed file that is missing is logged and skipped, so the remaining files
                // still install.
                if (!appConfigFile.exists()) {
                    Log.e(TAG, "cannot install appconfig, file does not exist: "+ appConfigFile.getName());
                    continue;
                }

                // Parse XML file
                FileReader reader = new FileReader(appConfigFile);
                try {
                // One parser serves all files; setInput resets it to the new reader, so parse
                // state never carries from one file to the next.
                parser.setInput(reader);
                int eventType = parser.getEventType();
                String elementName = "";
                String restrictionKey = "";
                String restrictionValue = "";
                String restrictionType = "";
                // True only between the start and end of a key, value or type element, so
                // whitespace text between elements cannot overwrite a captured field.
                boolean isRestrictionField = false;
                // A fresh bundle per file, so one package's restrictions never mix with another
                // file's.
                Bundle appConfig = new Bundle();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            elementName = parser.getName();
                            if (isRestrictionField(elementName)) {
                                isRestrictionField = true;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (isRestrictionField) {
                                if (elementName.equalsIgnoreCase(KEY_TAG)) {
                                    // Each text event replaces the field rather than appending, so
                                    // the last text seen inside the element is kept.
                                    restrictionKey = parser.getText();
                                } else if (elementName.equalsIgnoreCase(VALUE_TAG)) {
                                    restrictionValue = parser.getText();
                                } else if (elementName.equalsIgnoreCase(TYPE_TAG)) {
                                    restrictionType = parser.getText();
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            // Closing restriction commits the collected triple. A missing key or
                            // type is logged and dropped. An empty value is stored as "" for type
                            // string, while int and bool types leave the key out.
                            if (name.equalsIgnoreCase(RESTRICTION_TAG)) {
                                if (restrictionKey.isEmpty()) {
                                    if (DebugConfig.loggingEnabled) Log.e(TAG, "app config has missing <key> element: " + appConfigFile.getName());
                                } else if (restrictionType.isEmpty()) {
                                    if (DebugConfig.loggingEnabled) Log.e(TAG, "app config has missing <type> element: " + appConfigFile.getName());
                                } else {
                                    putTypedRestriction(appConfig, restrictionKey, restrictionValue, restrictionType);
                                }
                                // Reset after every restriction, rejected or not, so one
                                // restriction's fields never leak into the next.
                                restrictionKey = "";
                                restrictionValue = "";
                                restrictionType = "";
                            } else if (isRestrictionField(name)) {
                                isRestrictionField = false;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Reached only when the whole document parsed without exception; a file with no
                // valid restriction still applies an empty bundle.
                applyRestrictions(baseName(appConfigFile.getName()), appConfig, context);
                } finally {
                    reader.close();
                }
            }
        } catch (XmlPullParserException | FileNotFoundException e) {
            // An XML error or unopenable file in any one file ends the whole loop, so the files
            // after it are not installed.
            if (DebugConfig.loggingEnabled) Log.e(TAG, "error when parsing app configs: " + e.getMessage());
            return;
        } catch (IOException e) {
            if (DebugConfig.loggingEnabled) Log.e(TAG, "error when parsing app configs: " + e.getMessage());
            return;
        }
    }


}
