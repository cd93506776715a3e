/*
 * Singleton that gathers fixes from the GPS and network providers and, when Play Services is
 * available, from the fused provider. It keeps the latest fix per source, picks one with
 * chooseBestLocation, rejects mock or mock-adjacent fixes, and posts the result to each listener
 * on that listener's Handler. Updates start when the first listener is added or resumeUpdates
 * runs; each start arms a timeout alarm. They stop when the alarm fires, the last listener is
 * removed or pauseUpdates runs. Caches are shared by the background thread, the alarm receiver and
 * callers; only listener-map changes and iteration are synchronized.
 */
package net.fenrirel.android.cip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import net.fenrirel.android.cip.config.ConfigStore;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneLocator implements LocationListener
{
    /**
     * Broadcast action of the timeout alarm; the receiver registered in the constructor filters on
     * it.
     */
    private static final String ACTION_LOCATION_TIMEOUT="net.fenrirel.android.cip.intent.locationtimeout";

    /**
     * Smallest movement between updates, passed to both providers and the fused request;
     * overridden from ConfigStore in the constructor.
     */
    private float minDistanceMeters = 50;
    /**
     * Age gap above which isBetterLocation prefers the newer fix regardless of accuracy.
     */
    private int discardOldTimeSeconds = 300;
    private int updateIntervalMs = 30000;
    /**
     * Elapsed-realtime nanoseconds set by pauseUpdates; 0 means moving. Read by locationRunnable's
     * guard and by isBetterLocation.
     */
    long stationarySinceNanos = 0;

    private LocationManager locationManager;
    private ConfigStore settings;
    private static PhoneLocator instance = null;
    /**
     * Stays null when Play Services is unavailable; every fused call checks for null first.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedClient = null;
    // last location reported by the fused provider
    private Location lastFusedLocation = null;

    private Location gpsLocation = null;
    private Location networkLocation = null;
    /**
     * Last mock fix seen by isValidLocation; later real fixes near it are rejected.
     */
    private Location latestMockLocation = null;
    /**
     * Maps each callback to the Handler its updates are posted on.
     */
    private HashMap<LocationCallback,Handler> listeners;
    private LocationRequest locationRequest = null;
    /**
     * Overwritten on every getInstance call; used to build and schedule the timeout alarm.
     */
    private static Context appContext;
    /**
     * Runs on a dedicated HandlerThread. It executes locationRunnable, and fused results arrive on
     * its looper.
     */
    private Handler backgroundHandler;

    /**
     * Each fix in a batch becomes lastFusedLocation and is routed through onLocationChanged.
     * Unless its provider string is GPS or network, only lastFusedLocation has changed before
     * re-evaluation.
     */
    private com.google.android.gms.location.LocationCallback fusedCallback = new com.google.android.gms.location.LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            if (locationResult == null)
            {
                return;
            }

            List<Location> locations = locationResult.getLocations();
            for (Location location : locations) {
                lastFusedLocation = location;
                onLocationChanged(location);
            }
        }
    };
    /**
     * The fused fix competes only with the network fix. It replaces the local networkLocation
     * parameter when there is no network fix or isBetterLocation prefers it; the fields stay
     * unchanged. GPS then wins only if it is strictly more accurate and also better by
     * isBetterLocation. Example: GPS at 8 m and network at 30 m, both within 300 s of each other,
     * gives GPS.
     */
    private Location chooseBestLocation(Location gpsLocation, Location networkLocation, Location fusedLocation)
    {
        if (fusedLocation != null && (networkLocation == null || isBetterLocation(fusedLocation, networkLocation)))
        {
            networkLocation = fusedLocation;
        }

        Location returnLocation = null;
        if (gpsLocation != null && networkLocation != null)
        {
            if (gpsLocation.getAccuracy() < networkLocation.getAccuracy() && isBetterLocation(gpsLocation, networkLocation))
            {
                // If the preferred candidate fails the mock check, the other one is taken instead;
                // it still faces the final check.
                if (!isValidLocation(gpsLocation))
                {
                    returnLocation = networkLocation;
                }
                else
                {
                    returnLocation = gpsLocation;
                }
            }
            else
            {
                if (isValidLocation(networkLocation))
                {
                    returnLocation = networkLocation;
                }
                else
                {
                    returnLocation = gpsLocation;
                }
            }
        }
        else if (gpsLocation != null)
        {
            if (DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator GPS location found");
            returnLocation = gpsLocation;
        }
        else if (networkLocation != null)
        {
            if (DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator network location found");
            returnLocation = networkLocation;
        }

        // the chosen location must still pass the mock location check
        return isValidLocation(returnLocation) ? returnLocation : null;
    }

    /**
     * Runs on the background thread. It seeds the cached fixes from last-known locations and
     * registers updates for each of the two providers present. It then starts fused updates and
     * arms the timeout. The LocationManager call has no looper argument, so callbacks come on this
     * thread's looper.
     */
    Runnable locationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Returns early only when no listener is registered and updates are paused. Listeners
            // present, or stationarySinceNanos reset to 0, lets it proceed.
            if (listeners.isEmpty() && stationarySinceNanos != 0)
            {
                return;
            }
            if (DebugConfig.loggingEnabled)
            {
                Log.i("SafeMove", "PhoneLocator.mGetLocation(): getLastKnownLocation");
            }
            // Overwrites the caches, with null where a provider has no last-known fix.
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator.mGetLocation(): requestLocationUpdates");

            // Only providers the device reports are requested; requesting a provider that doesn't
            // exist throws IllegalArgumentException.
            List<String> mProviders = locationManager.getAllProviders();
            for (String provider : mProviders)
            {
                if (provider.contentEquals(LocationManager.GPS_PROVIDER))
                {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, minDistanceMeters, PhoneLocator.this);
                }
                else if (provider.contentEquals(LocationManager.NETWORK_PROVIDER))
                {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs, minDistanceMeters, PhoneLocator.this);
                }
            }
            if (fusedClient != null)
            {

                // locationRequest is created only together with fusedClient, so it is non-null
                // here. Interval and displacement are taken from the current fields on each run.
                locationRequest.setInterval(updateIntervalMs);
                locationRequest.setSmallestDisplacement(minDistanceMeters);
                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, backgroundHandler.getLooper());

                if (DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator added fused location updates");
            }

            // Each run arms a timeout location_timeout_s from now.
            setTimeOutAlarm();
        }
    };

    /**
     * On timeout, stops LocationManager and fused updates and drops any queued run, then
     * re-evaluates the cached fixes. The empty provider string matches neither branch, so no cache
     * changes and listeners get one more best fix if any is valid. Listeners stay registered.
     * addListener restarts updates only when the map was empty, so with listeners present only
     * resumeUpdates starts them again.
     */
    private class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(DebugConfig.loggingEnabled)
                Log.d("SafeMove", "PhoneLocator.AlarmReceiver.onReceive()");

            backgroundHandler.removeCallbacks(locationRunnable);
            locationManager.removeUpdates(PhoneLocator.instance);
            if (fusedClient != null)
            {
                fusedClient.removeLocationUpdates(fusedCallback);
            }

            PhoneLocator.this.updateProviderLocation("", null);
        }
    }
    private AlarmReceiver alarmReceiver = new AlarmReceiver();

    // make the constructor private so that singleton is used
    private PhoneLocator(android.content.Context context)
    {
        context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_LOCATION_TIMEOUT));
        settings = ConfigStore.getInstance(context);

        discardOldTimeSeconds = settings.getInt("location_discard_old_time_s", discardOldTimeSeconds);
        minDistanceMeters = settings.getInt("report_event_location_changes", (int)minDistanceMeters);
        updateIntervalMs = settings.getInt("report_location_interval_milliseconds", updateIntervalMs);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        listeners = new HashMap<LocationCallback,Handler>();
        HandlerThread handlerThread = new HandlerThread("PhoneLocator");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        // 0 means Google Play Services are available
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0)
        {
            if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator Google Play Services available"); }
            fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);

            // A request object exists only when the fused client does; locationRunnable fills in
            // its interval and displacement.
            locationRequest = LocationRequest.create();
        }
        else
        {
            if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator Google Play Services not available"); }
        }
    }

    /**
     * Stores newContext in appContext on every call, but only the first call constructs the
     * singleton and registers the receiver.
     */
    public static final PhoneLocator getInstance(android.content.Context newContext)
    {
        appContext = newContext;

        if(null == instance)
        {
            instance = new PhoneLocator(appContext);
        }
        return instance;
    }

    /**
     * Posts to the callback's own thread; a callback no longer in the map gets nothing. A post
     * already queued still runs after removeListener.
     */
    private void deliverLocation(final Location newLocation, final LocationCallback callback)
    {
        Handler handler = listeners.get(callback);
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
           @Override
            public void run()
            {
                callback.onLocationUpdate(newLocation);
            }
        });
    }

    /**
     * A null location keeps the old cached fix, so a disabled provider's fix still competes. The
     * call only re-evaluates. Listeners hear nothing when no valid best fix exists.
     */
    private void updateProviderLocation(String provider, Location newLocation)
    {
        if (provider.equals(LocationManager.GPS_PROVIDER))
        {
            if (newLocation != null)
            {
                gpsLocation = newLocation;
            }
        }
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
        {
            if (newLocation != null)
            {
                networkLocation = newLocation;
            }
        }

        // check what provider is best
        Location bestLocation = chooseBestLocation(gpsLocation, networkLocation, lastFusedLocation);
        if (bestLocation != null)
        {
            notifyAllListeners(bestLocation);
        }
    }

    /**
     * Rejects a mock fix and remembers it. Then rejects any real fix within 1000 m of the
     * remembered mock. Example: a real fix 400 m from it is rejected, one 1500 m away is accepted.
     * The remembered mock is only replaced by a newer mock, never cleared.
     */
    private boolean isValidLocation(Location newLocation)
    {
        if (newLocation == null)
        {
            return false;
        }

        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator.checkIfRealLocation()");

        // Locations from a mock provider are always rejected.
        if (newLocation.isFromMockProvider())
        {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Location is from a mock provider: " + newLocation.isFromMockProvider() + " - rejecting it.");

            // cache the latest mock location.
            latestMockLocation = newLocation;

            return false;
        }
        else
        {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Location is from a mock provider: " + newLocation.isFromMockProvider() + " - trying to compare it...");
        }

        // check if there is a latest known mock location to compare against.
        if (latestMockLocation == null)
        {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "No latest mock location to compare with, accepting this received location.");
            return true;
        }

        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Comparing with the latest mock location...");

        // There is a latest known mock location.
        final float ONE_THOUSAND_METERS = 1000;
        float latestToNew = newLocation.distanceTo(latestMockLocation);

        // If the new location is too close to the latest mock location, reject it.
        if (latestToNew < ONE_THOUSAND_METERS)
        {
            if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Location is within 1000m of the latest mock location, rejecting it.");
            return false;
        }

        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "Location is more than 1000m of the latest mock location, accepting it.");
        return true;
    }

    /**
     * Smaller accuracy means a smaller error radius, so it is better. While stationary, and both
     * fixes are newer than the pause, only accuracy counts. Otherwise, with the default 300 s: a
     * fix 400 s newer wins whatever its accuracy. A fix 100 s newer at 20 m loses to one at 10 m.
     * Equal accuracy returns false.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean takeFirst = false;

        long timeDelta = location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos();
        if (stationarySinceNanos != 0 && location.getElapsedRealtimeNanos() > stationarySinceNanos && currentBestLocation.getElapsedRealtimeNanos() > stationarySinceNanos)
        {
            takeFirst = location.getAccuracy() < currentBestLocation.getAccuracy();
            Log.i("SafeMove", "PhoneLocator takeFirst not moved loc:" + takeFirst);
        }
        else
        {
            if (Math.abs(timeDelta) > TimeUnit.SECONDS.toNanos(discardOldTimeSeconds))
            {
                takeFirst = timeDelta > 0;
                Log.i("SafeMove", "takeFirst another is older than "+ discardOldTimeSeconds +" sec:" + takeFirst);
            }
            else
            {
                takeFirst = location.getAccuracy() < currentBestLocation.getAccuracy();
                Log.i("SafeMove", "takeFirst accuracy:" + takeFirst);
            }
        }
        return takeFirst;
    }

    /**
     * Iterates under the lock so addListener and removeListener can't change the map mid-loop,
     * which would throw ConcurrentModificationException. deliverLocation only posts, so the lock
     * is held briefly.
     */
    private void notifyAllListeners(Location newLocation)
    {
        synchronized(this)
        {
            for(LocationCallback callback: listeners.keySet())
            {
                deliverLocation(newLocation, callback);
            }
        }
    }

    private void setTimeOutAlarm()
    {
        if(DebugConfig.loggingEnabled) Log.d("SafeMove", "PhoneLocator.setTimeOutAlarm()");
        PendingIntent pendingIntent;
        Intent timeoutIntent = new Intent(ACTION_LOCATION_TIMEOUT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent identity on every
        // call.
        pendingIntent = PendingIntent.getBroadcast(appContext, 0, timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int locTimeOutInSeconds = settings.getInt("location_timeout_s", 90);
        // Wall-clock deadline; with the default 90 s it is now plus 90000 ms.
        long locTimeOutTimeMillis = System.currentTimeMillis() + (1000*locTimeOutInSeconds);

        SafeMoveUtils.scheduleExactAlarm(PhoneLocator.appContext, locTimeOutTimeMillis, pendingIntent);

        if(DebugConfig.loggingEnabled) Log.d("SafeMove", "Location request timeout set to " + locTimeOutInSeconds + "s");
    }

    /**
     * Never returns null. When no valid fix exists it returns a Location with provider "dummy" and
     * zero coordinates, which callers can detect by provider name.
     */
    public Location getLastLocation()
    {
        Location bestLocation = chooseBestLocation(gpsLocation, networkLocation, lastFusedLocation);
        if (bestLocation == null)
            bestLocation = new Location("dummy");
        return bestLocation;
    }

    /**
     * Unknown callbacks are ignored. Removing the last one stops LocationManager and fused updates
     * and drops any queued run.
     */
    public void removeListener(LocationCallback callback)
    {
        // the listeners may get added or removed at any time, synchronize
        // on this whole operation
        synchronized(this)
        {
            if(!listeners.containsKey(callback))
            {
                return;
            }
            listeners.remove(callback);
            if(0 == listeners.size())
            {
                if(DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator.removeUpdates()"); }

                backgroundHandler.removeCallbacks(locationRunnable);
                locationManager.removeUpdates(this);
                if (fusedClient != null)
                {
                    fusedClient.removeLocationUpdates(fusedCallback);
                }
            }
        }
    }

    /**
     * A duplicate callback is ignored and keeps its original handler. The new listener gets an
     * immediate best fix from last-known data if one is valid.
     */
    public void addListener(LocationCallback callback, Handler handler)
    {
        boolean firstCallback = false;
        synchronized(this)
        {
            if(listeners.containsKey(callback))
            {
                return;
            }

            // first client is registering, try to start location
            // updates
            firstCallback = listeners.size() == 0 ? true : false;
            listeners.put(callback, handler);
        }

        if (fusedClient != null)
        {
            // Asynchronous, so the choice below normally uses the lastFusedLocation held before
            // this call; the result serves later evaluations.
            fusedClient.getLastLocation().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    if (location != null)
                    {
                        lastFusedLocation = location;
                    }
                }
            });
        }

        if(DebugConfig.loggingEnabled) Log.i("SafeMove", "PhoneLocator getLastKnownLocation");
        // Fresh last-known fixes are passed in directly without being stored in the cache fields.
        final Location bestLocation = chooseBestLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER), locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), lastFusedLocation);
        if (bestLocation != null)   
        {
            deliverLocation(bestLocation, callback);
        }

        // Only the first listener starts updates; later ones share them. Removing before posting
        // keeps at most one run queued.
        if (firstCallback)
        {
            backgroundHandler.removeCallbacks(locationRunnable);
            backgroundHandler.post(locationRunnable);

        }
    }

    /**
     * Clears the stationary mark and reruns locationRunnable. This re-registers providers and
     * re-arms the timeout even without listeners, since the guard then passes.
     */
    public void resumeUpdates()
    {
        if(DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator: moving, set listeners"); }
        stationarySinceNanos = 0;
        backgroundHandler.removeCallbacks(locationRunnable);
        backgroundHandler.post(locationRunnable);
    }

    /**
     * Records when the device stopped moving. Later fixes are compared by accuracy only, and the
     * runnable's guard can skip when no listener remains.
     */
    public void pauseUpdates()
    {
        if(DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator: not moving, removing listeners"); }
        stationarySinceNanos = SystemClock.elapsedRealtimeNanos();
        locationManager.removeUpdates(this);
        backgroundHandler.removeCallbacks(locationRunnable);
    }

    /**
     * Entry point for both LocationManager and fused callbacks; the provider string decides which
     * cache is updated.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if(DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator.onLocationChanged()"); }
        String provider = location.getProvider();
        updateProviderLocation(provider, location);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator.onProviderDisabled(): " + provider); }
        updateProviderLocation(provider, null);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator.onProviderEnabled(): " + provider); }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (DebugConfig.loggingEnabled) { Log.i("SafeMove", "PhoneLocator.onStatusChanged(): " + provider + " status: " + status); }
    }
}
