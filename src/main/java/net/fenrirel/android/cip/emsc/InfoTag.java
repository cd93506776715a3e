/*
 * Empty interface with no methods, usable only as a type marker.
 */
package net.fenrirel.android.cip.emsc;

public interface InfoTag {
}
