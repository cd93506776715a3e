/*
 * Holds the latest status as key/value strings parsed from "key=value" lines and offers typed
 * views: state name, state code, counts, flows and rate. The changed flag is raised by parseLine
 * and by getters that see a value different from their cached copy; CipClient reads and clears it
 * to decide when to broadcast. reset empties the map and clears the stopping flag.
 */
package net.fenrirel.android.cip.vpn.f;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import net.fenrirel.android.cip.vpn.VpnBackend;

public class CipStatus {
    
    public boolean connected = false;
    HashMap<String, String> values = null;
    // Indicate that status changed
    public boolean changed = false;
    /**
     * Cached copies of values last returned by the getters. flows and mbps start empty, so their
     * first getter call with the key present always sets changed.
     */
    private String ikeSas = "0";
    private String ipsecSas = "0";
    private boolean stopping = false;
    private String flows = "";
    private String mbps = "";
    

    public CipStatus(Context context) {
        values = new HashMap<String, String>();

    }
    
    /**
     * A null bundle gives false, and a missing extra reads as 0.
     */
    public static boolean bundleIsNegotiating(Bundle data) {
        return (data != null) && (data.getInt("EXTRA_VPN_STATE") == VpnBackend.STATE_NEGOTIATING);
    }

    /**
     * Null or any unmatched name gives -1.
     */
    public static int stateCode(String state) {
        if (state == null)
            return -1;
        if (state.equals(VpnBackend.DEFAULT_STATUS))
            return VpnBackend.STATE_DISCONNECTED;
        if (state.equals(VpnBackend.NEGOTIATING_STATUS))
            return VpnBackend.STATE_NEGOTIATING;
        if (state.equals(VpnBackend.TUNNELS_STATUS))
            return VpnBackend.STATE_CONNECTED;
        if (state.equals(VpnBackend.STOPPING_STATUS))
            return VpnBackend.STATE_STOPPING;
        return -1;
    }

    public static boolean bundleIsConnected(Bundle data) {
        return (data != null) && (data.getInt("EXTRA_VPN_STATE") == VpnBackend.STATE_CONNECTED);
    }

    /**
     * With no "flows" key it returns "0" and leaves the cache and changed untouched. Getting "3"
     * while the cache holds "" sets changed and caches "3".
     */
    public String getFlows() {
        String res = "0";
        if (values.containsKey("flows")) {
            res = values.get("flows");

            if (!res.contentEquals(flows)) {
                changed = true;
                flows = res;
            }
        }
        return res;
    }

    /**
     * Parse line of status.
     * @param line
     */
    public void parseLine(String line) {
        // "state=tunnels" stores state → tunnels. For "a=b=c" only "b" is kept; "a=" stores "".
        String parts[] = line.split("=", -1);
        // A line without '=' splits into one part and is ignored; the -1 limit keeps the empty
        // value in "a=".
        if (parts.length < 2)
            return;

            String oldval = values.put(parts[0], parts[1]);

            // changed is raised only for a new key or a different value.
            if (oldval == null || !oldval.equals(parts[1]))
                changed = true;
    }

    public String getIkeSas() {
        String res = "0";
        if (values.containsKey("ike_sas")) {
            res = values.get("ike_sas");

            if (!res.contentEquals(ikeSas)) {
                changed = true;
                ikeSas = res;
            }
        }
        return res;
    }

    public String getIpsecSas() {
        String res = "0";
        if (values.containsKey("ipsec_sas")) {
            res = values.get("ipsec_sas");

            if (!res.contentEquals(ipsecSas)) {
                changed = true;
                ipsecSas = res;
            }
        }
        return res;
    }
    
    public String getMbps() {
        String res = "0";
        if (values.containsKey("mbps")) {
            res = values.get("mbps");

            if (!res.contentEquals(mbps)) {
                changed = true;
                mbps = res;
            }
        }
        return res;
    }
    
   
    public int getStateCode() {
        return stateCode(getState());
    }

    /** 
     * Returns state as String, e.g. "default", "negotiating", "tunnels" or "stopping"
     */
    public String getState() {
        // The stopping flag overrides whatever state the map holds.
        if (stopping) {
            return "stopping";
        }
        if (values.containsKey("state")) {
            return values.get("state");
        }
        return "default";
    }

    public boolean isNegotiating() {
        return getStateCode() == 1;
    }

    /**
     * Replaces the map but not the getters' cached copies. After a reset, flows "3" arriving again
     * sets changed through parseLine, because the key is new, but not through getFlows.
     */
    public void reset() {
        stopping = false;
        values = new HashMap<String, String>();
    }
    
    public void clearStopping() {
        stopping = false;
    }

    public boolean isConnected() {
        return getStateCode() == 2;
    }
    
    @Override
    public String toString() {
        return values.toString();
    }
}
