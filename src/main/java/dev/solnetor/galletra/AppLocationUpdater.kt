/*
 * Sends a fixed latitude and longitude to LocationService each time it is invoked.
 */
package dev.solnetor.galletra

import dev.solnetor.galletra.service.LocationService

class AppLocationUpdater(
    private val locationService: LocationService,
    private val lat: Double,
    private val lng: Double,
) {
    suspend operator fun invoke() {
        // Failures are only printed, so the caller never sees an error and cannot retry.
        try {
            locationService.updateLocation(lat, lng)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
