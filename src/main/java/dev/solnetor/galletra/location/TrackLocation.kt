package dev.solnetor.galletra.location

import dev.solnetor.galletra.routes.updateLocation
import dev.solnetor.galletra.service.LocationService

/** Sends one own-location fix to the server; failures are only logged, so they never reach the tracker. */
suspend fun trackLocation(locationService: LocationService, lat: Double, lng: Double) =
    updateLocation(locationService, lat, lng)
