package dev.solnetor.galletra.routes

import dev.solnetor.galletra.service.LocationService
import kotlinx.coroutines.CancellationException

/**
 * Failures are only logged, so a failed update never reaches the caller; a cancellation still does.
 */
suspend fun updateLocation(locationService: LocationService, lat: Double, lng: Double) {
    try {
        locationService.updateLocation(lat, lng)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
    }
}
