package dev.solnetor.galletra.location

/**
 * Reports each own-location fix to [onLocation] between startTracking and stopTracking; location
 * permission must be granted before startTracking.
 */
expect class LocationTracker(onLocation: (lat: Double, lng: Double) -> Unit) {
    fun startTracking()
    fun stopTracking()
}
