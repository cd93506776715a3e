/*
 * Converts an Android Location into a small JSON object and stores it under the "location" key of
 * a JSONObject the caller passes in. Both public methods build that object through toJson and
 * leave the target unchanged when the location is null. The timestamped variant also adds an
 * "@locationTimestamp" entry produced by DeviceInfo.formatTimestamp.
 */
package net.fenrirel.android.cip.location;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsonWriter {
    private static JSONObject toJson(Location location) throws JSONException {
        // Coordinates are written as [longitude, latitude] with the accuracy as radius
        JSONObject orgLocation = new JSONObject();
        JSONArray locationArray = new JSONArray();
        locationArray.put(location.getLongitude());
        locationArray.put(location.getLatitude());
        orgLocation.put("loc", locationArray);
        // Math.round of the float accuracy gives an int, so an accuracy of 12.6 metres is written
        // as 13.
        orgLocation.put("rad", Math.round(location.getAccuracy()));

        return orgLocation;
    }

    public static void putLocation(JSONObject target, Location location) throws JSONException {
        if (location != null) {
            target.put("location", toJson(location));
        }
    }

    public static void putLocationWithTimestamp(JSONObject target, Location location, long time) throws JSONException {
        if (location != null) {
            JSONObject orgLocation = toJson(location);
            target.put("@locationTimestamp", DeviceInfo.formatTimestamp(time));
            target.put("location", orgLocation);
        }
    }
}
