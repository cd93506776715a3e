/*
 * Robolectric tests that the EMS check-in, started through UpdaterService with ACTION_EMS_SOLICIT,
 * adds the device location only when the config's ems_add_location and the "location_allowed"
 * preference both permit it, and that it picks one fix among the providers' last known locations.
 * Each test points ems_url at a local test server and seeds the LocationManager shadow. It then
 * triggers a solicit, takes the posted body with ems.next() and waits for the EMSThread to end
 * before asserting, so the next solicit starts with no check-in still running.
 */
package net.fenrirel.android.cip;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import net.fenrirel.android.cip.testing.EmsTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: the location that goes with the EMS check-in when the config asks for it
 * ("ems_add_location"), from the phone's location providers.
 */
@RunWith(RobolectricTestRunner.class)
public class EmsLocationTest {
    private Application app;
    private EmsTestEnv.Server ems;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        EmsTestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        // Answers /ems with status 200 and an empty Releases document; tearDown closes it after
        // every test.
        ems = new EmsTestEnv.Server().serve("/ems", 200, "<Releases/>".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        ems.close();
    }

    /**
     * The fix carries the current wall time and elapsed realtime, so it counts as fresh unless a
     * test later moves its elapsed realtime back.
     */
    private Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void checkInCarriesTheBestFix() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?", "ems_add_location", "1");
        // GPS at 12.6 m is the more accurate of the two fixes; the post carries its coordinates
        // with accuracy 13.0, so the accuracy is rounded to a whole number before it is sent.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 60.17, 24.94, 12.6f));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 60.2, 24.9, 800f));

        EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        String post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        // The surrounding '&' characters make the match check whole parameters, in this order.
        assertTrue(post, post.contains("&loc_latitude=60.17&loc_longitude=24.94&loc_accuracy=13.0&"));
    }

    @Test
    public void mockStaleOrDisallowedFixesAreNotSent() throws Exception {
        EmsTestEnv.writeConfig(app, "ems_url", ems.base + "/ems?", "ems_add_location", "1");
        Location mock = fix(LocationManager.GPS_PROVIDER, 10.0, 20.0, 5f);
        mock.setMock(true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, mock);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 60.2, 24.9, 800f));

        // A fix from a mock provider loses to a real one, however accurate it is.
        UpdaterService service = EmsTestEnv.startUpdaterService("ACTION_EMS_SOLICIT");
        String post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        assertTrue(post, post.contains("&loc_latitude=60.2&loc_longitude=24.9&loc_accuracy=800.0&"));

        // The user has turned location off in the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location_allowed", false).commit();
        // The same service instance gets a new start id, so the preference change is the only
        // difference from the previous check-in.
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("ACTION_EMS_SOLICIT"), 0, 2);
        post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        // No location parameter of any kind is expected, not only no coordinates.
        assertFalse(post, post.contains("loc_"));

        // A fix older than "location_discard_old_time_s" (300 s) is not sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location_allowed", true).commit();
        Location old = fix(LocationManager.NETWORK_PROVIDER, 61.0, 25.0, 50f);
        // 301_000_000_000 ns is 301 s, one second past the 300 s limit; the GPS entry is still the
        // mock fix, so no usable fix is left.
        old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 301_000_000_000L);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        service.onStartCommand(new Intent(app, UpdaterService.class).setAction("ACTION_EMS_SOLICIT"), 0, 3);
        post = ems.next();
        EmsTestEnv.awaitThreadsEnd("EMSThread");
        assertFalse(post, post.contains("loc_"));
    }
}
