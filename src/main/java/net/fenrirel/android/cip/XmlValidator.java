/*
 * Checks downloaded data: isValidXml accepts a string only if it starts with an XML declaration or
 * contains an OperatorList element with an xsi namespace, and it then parses without error.
 * areEntriesValid applies that test, or a size test, to each entry of an archive map.
 */
package net.fenrirel.android.cip;

import android.util.Log;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XmlValidator {
    public static boolean isValidXml(String xmlData) {
        if (xmlData != null && (xmlData.startsWith("<?xml version=\"1.0\" encoding=\"") || xmlData.contains("<OperatorList xmlns:xsi="))) {
            boolean valid = true;

            SAXParserFactory spf = SAXParserFactory.newInstance();

            SAXParser sp;

            try {
                // The factory default is a non-validating parser, so this checks well-formedness,
                // not any schema.
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // External entities are never loaded
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Every external entity resolves to empty input, so nothing is read from
                        // outside the string.
                        return new InputSource(new StringReader(""));
                    }
                });
                InputSource inStream = new InputSource(new StringReader(xmlData));
                xr.parse(inStream);
            } catch (Exception e) {
                if (DebugConfig.loggingEnabled) {
                    Log.e("SafeMove", "Xml validation error: " + e.getMessage());
                }
                valid = false;
            }
            return valid;
        } else {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Xml invalid header!");
            }
            return false;
        }
    }

    public static boolean areEntriesValid(Map<String, byte[]> archiveEntries) {
        boolean allValid = true;

        for (Map.Entry<String, byte[]> pair : archiveEntries.entrySet()) {
            if (pair.getValue() == null) {
                allValid = false;
                break;
            }
            // Only keys ending in upper-case ".XML" are parsed, decoded with the platform default
            // charset; other entries must be over 128 bytes, so 128 fails and 129 passes. An empty
            // map returns true.
            if (pair.getKey().endsWith(".XML")) {
                allValid = allValid && isValidXml(new String(pair.getValue()));
            } else {
                allValid = allValid && pair.getValue().length > 128;
            }
        }
        return allValid;
    }
}
