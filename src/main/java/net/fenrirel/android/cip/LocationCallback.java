/*
 * Contract for receiving each Location update as a single call.
 */
package net.fenrirel.android.cip;

import android.location.Location;

/**
 * Handle receiving locations
 */
public interface LocationCallback {
  void onLocationUpdate(Location location);
}
