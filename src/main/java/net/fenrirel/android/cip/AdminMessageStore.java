package net.fenrirel.android.cip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the admin messages in the default preferences under "admin_messages_json", as a JSON
 * array of {"value": text, "timestamp": millis} objects.
 */
public class AdminMessageStore {
    private SharedPreferences prefs;

    public AdminMessageStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new list of the stored messages, in stored order. Unreadable JSON gives the
     * messages read before the error.
     */
    public ArrayList<TimedValue> getMessages() {
        ArrayList<TimedValue> messages = new ArrayList<TimedValue>();
        try {
            JSONArray array = new JSONArray(prefs.getString("admin_messages_json", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject message = array.getJSONObject(i);
                messages.add(new TimedValue(message.getString("value"), message.getLong("timestamp")));
            }
        } catch (JSONException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Stored admin messages are not valid JSON: ", e);
            }
        }
        return messages;
    }

    /**
     * Appends a message and commits the list, which notifies the preference listeners.
     */
    public void addMessage(TimedValue message) {
        JSONArray array = new JSONArray();
        try {
            for (TimedValue stored : getMessages()) {
                array.put(new JSONObject().put("value", stored.getValue()).put("timestamp", stored.getTimestamp()));
            }
            array.put(new JSONObject().put("value", message.getValue()).put("timestamp", message.getTimestamp()));
        } catch (JSONException e) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "Admin message could not be stored: ", e);
            }
            return;
        }
        prefs.edit().putString("admin_messages_json", array.toString()).commit();
    }
}
