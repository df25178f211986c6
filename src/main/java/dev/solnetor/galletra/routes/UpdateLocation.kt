package dev.solnetor.galletra.routes

import dev.solnetor.galletra.service.LocationService

/**
 * Failures are only logged, so a failed update never reaches the caller.
 */
suspend fun updateLocation(locationService: LocationService, lat: Double, lng: Double) {
    try {
        locationService.updateLocation(lat, lng)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
