/*
 * One id and value pair for a request, with the id constants that pick the parameter name and
 * decide whether the value is URL-encoded.
 */
package net.fenrirel.android.cip.emsc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.fenrirel.android.cip.DebugConfig;

public class EmsInfoElement {

    /**
     * Ids 1 to 31 are the ones getRequestUrl puts in the URL; 32 and the range from 1001 up fall
     * outside that loop.
     */
    static final int ELEMENT_LOC_LATITUDE = 25;
    static final int ELEMENT_LOC_LONGITUDE = 26;
    static final int ELEMENT_LOC_ACCURACY = 27;
    static final int ELEMENT_DEVICE_NAME = 28;
    static final int ELEMENT_DEVICE_SERIAL = 29;
    static final int ELEMENT_SECURITY_PATCH = 30;
    static final int ELEMENT_USER_ID = 31;
    static final int ELEMENT_RESERVED_32 = 32;


    /**
     * Its value, like ELEMENT_URL's, is returned unencoded by getEncodedValue.
     */
    private static final int RAW_VALUE = 1001;
    static final int ELEMENT_CID = 1002;
    static final int ELEMENT_PID = 1003;
    static final int ELEMENT_IMSI_PLAIN = 1004;
    static final int ELEMENT_IMEI_PLAIN = 1005;
    static final int ELEMENT_MEID = 1006;
    static final int ELEMENT_MAC = 1007;
    static final int ELEMENT_DRDID = 1008;
    /**
     * getRequestUrl writes this value as the start of the URL rather than as a named parameter.
     */
    static final int ELEMENT_URL = 1;
    static final int ELEMENT_XPI = 2;
    static final int ELEMENT_XCG = 3;
    static final int ELEMENT_XSO = 4;
    static final int ELEMENT_XCV = 5;
    static final int ELEMENT_XOS = 6;
    static final int ELEMENT_XLG = 7;
    static final int ELEMENT_OSID = 8;
    static final int ELEMENT_IMEI = 9;
    static final int ELEMENT_IMSI = 10;
    static final int ELEMENT_CGMI = 11;
    static final int ELEMENT_CGMM = 12;
    static final int ELEMENT_CGMR = 13;
    static final int ELEMENT_BEARER = 14;
    static final int ELEMENT_MAC_ADDRESS = 15;
    static final int ELEMENT_HOME_NETWORK = 16;
    static final int ELEMENT_CURRENT_NETWORK = 17;
    static final int ELEMENT_SSID = 18;
    static final int ELEMENT_WIFI_MAC_ADDRESS = 19;
    static final int ELEMENT_LOCAL_ADMIN_RIGHTS = 20;
    static final int ELEMENT_GUID = 21;
    static final int ELEMENT_ANDROID_ID = 22;
    static final int ELEMENT_PUSH_CLIENT_ID = 23;     // Push notifications
    static final int ELEMENT_DEVICE_ADMIN = 24;

    private int elementId = 0;
    private String value;


    EmsInfoElement(int id, String v) {
        if (DebugConfig.loggingEnabled) AppLogger.logInfo("EMSClientInfoElement.init " + id + ": " + v);
        this.elementId = id;
        this.value = v;
    }

    int getId() {
        return elementId;
    }


    /**
     * URL and raw values pass through as they are; every other value is URL-encoded as UTF-8, so
     * "a b&c" becomes "a+b%26c". A null value would throw here, which putElement prevents by
     * dropping nulls.
     */
    String getEncodedValue() {
        String returnValue;

        switch (this.elementId){
            case RAW_VALUE:
            case ELEMENT_URL:
                returnValue = this.value;
                break;
            default:
                try {
                    returnValue = URLEncoder.encode(this.value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    returnValue = this.value;
                    if (DebugConfig.loggingEnabled) AppLogger.logInfo("encodeUrl: " + this.value + e.getMessage());
                }
        }
        return returnValue;
    }

    @Override
    public String toString() {
        // Produces id:value with the unencoded value, for example "5:abc".
        return Integer.toString(this.elementId) + ":" + this.value;
    }
}
