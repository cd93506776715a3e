/*
 * Maps each element id constant to the query parameter name that getRequestUrl writes before that
 * element's value; every collector builds one in its field initialiser.
 */
package net.fenrirel.android.cip.emsc;

import java.util.HashMap;

/**
 * Keys are the int constants boxed to Integer, so lookups must use an Integer, as
 * elementNames.get(id) with an int does; a Long key would find nothing.
 */
public class ElementNameMap extends HashMap<Object, Object> {
    public ElementNameMap() {
        // There is no entry for ELEMENT_URL, because getRequestUrl writes the URL itself without a
        // name, and none for ELEMENT_RESERVED_32.
        this.put(EmsInfoElement.ELEMENT_XPI, new String("xpi"));
        this.put(EmsInfoElement.ELEMENT_XCG, new String("xcg"));
        this.put(EmsInfoElement.ELEMENT_XSO, new String("xso"));
        this.put(EmsInfoElement.ELEMENT_XCV, new String("xcv"));
        this.put(EmsInfoElement.ELEMENT_XOS, new String("xos"));
        this.put(EmsInfoElement.ELEMENT_XLG, new String("xlg"));
        this.put(EmsInfoElement.ELEMENT_OSID, new String("osid"));

        this.put(EmsInfoElement.ELEMENT_IMEI, new String("imei"));
        this.put(EmsInfoElement.ELEMENT_IMSI, new String("imsi"));
        this.put(EmsInfoElement.ELEMENT_CGMI, new String("cgmi"));
        this.put(EmsInfoElement.ELEMENT_CGMM, new String("cgmm"));
        this.put(EmsInfoElement.ELEMENT_CGMR, new String("cgmr"));
        this.put(EmsInfoElement.ELEMENT_BEARER, new String("bearer"));
        this.put(EmsInfoElement.ELEMENT_MAC_ADDRESS, new String("mac_address"));
        this.put(EmsInfoElement.ELEMENT_CURRENT_NETWORK, new String("current_network"));
        this.put(EmsInfoElement.ELEMENT_HOME_NETWORK, new String("home_network"));
        this.put(EmsInfoElement.ELEMENT_SSID, new String("ssid"));
        // Shares the name mac_address with ELEMENT_MAC_ADDRESS, so two ids can produce the same
        // parameter name; EmsDefaultInfoCollector fills only this Wi-Fi one.
        this.put(EmsInfoElement.ELEMENT_WIFI_MAC_ADDRESS, new String("mac_address"));
        this.put(EmsInfoElement.ELEMENT_LOCAL_ADMIN_RIGHTS, new String("local_admin_rights"));
        this.put(EmsInfoElement.ELEMENT_GUID, new String("guid"));
        this.put(EmsInfoElement.ELEMENT_LOC_LATITUDE, new String("loc_latitude"));
        this.put(EmsInfoElement.ELEMENT_LOC_LONGITUDE, new String("loc_longitude"));
        this.put(EmsInfoElement.ELEMENT_LOC_ACCURACY, new String("loc_accuracy"));
        this.put(EmsInfoElement.ELEMENT_ANDROID_ID, new String("android_id"));
        this.put(EmsInfoElement.ELEMENT_PUSH_CLIENT_ID, new String("push_client_id"));
        // Ids from 1002 up lie outside the 1 to 31 range that getRequestUrl walks, so it never
        // reads these names; the plain IMSI and IMEI entries reuse the names imsi and imei.
        this.put(EmsInfoElement.ELEMENT_CID, new String("cid"));
        this.put(EmsInfoElement.ELEMENT_PID, new String("pid"));
        this.put(EmsInfoElement.ELEMENT_IMSI_PLAIN, new String("imsi"));
        this.put(EmsInfoElement.ELEMENT_IMEI_PLAIN, new String("imei"));
        this.put(EmsInfoElement.ELEMENT_MEID, new String("meid"));
        this.put(EmsInfoElement.ELEMENT_MAC, new String("mac"));
        this.put(EmsInfoElement.ELEMENT_DRDID, new String("drdid"));
        this.put(EmsInfoElement.ELEMENT_DEVICE_ADMIN, new String("device_admin"));
        this.put(EmsInfoElement.ELEMENT_DEVICE_NAME, new String("devicename"));
        this.put(EmsInfoElement.ELEMENT_DEVICE_SERIAL, new String("deviceserial"));
        this.put(EmsInfoElement.ELEMENT_SECURITY_PATCH, new String("security_patch"));
        this.put(EmsInfoElement.ELEMENT_USER_ID, new String("user_id"));

    }
}
