package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of an audit event another app sends through ApiService.hasValueFor.
 */
public class EventJsonFormatter {
    /**
     * The sender is named by the package of its uid. A null group is left out. Returns "" if the
     * JSON cannot be built.
     */
    public static String buildAuditEvent(Context context, int uid, String type, String group, String message) {
        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", String.valueOf(System.currentTimeMillis()));
            event.put("origin", context.getPackageManager().getNameForUid(uid));
            event.put("uid", uid);
            event.put("type", type);
            event.put("group", group);
            event.put("message", message);
        } catch (JSONException e) {
            Log.e("SafeMove", "Could not build audit event: " + e.getMessage());
            return "";
        }
        return event.toString();
    }
}
