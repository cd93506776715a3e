/*
 * Declares no methods; types can implement it only as a marker.
 */
package net.fenrirel.android.cip.emsc;

public interface InfoMarker{
}
