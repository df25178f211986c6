package dev.solnetor.galletra.location

import dev.solnetor.galletra.service.LocationService

/**
 * Sends one own-location fix to the server; failures are only logged, so a failed upload never
 * reaches the tracker.
 */
suspend fun trackLocation(locationService: LocationService, lat: Double, lng: Double) {
    try {
        locationService.updateLocation(lat, lng)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
