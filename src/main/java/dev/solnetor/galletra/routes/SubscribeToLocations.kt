package dev.solnetor.galletra.routes

import dev.solnetor.galletra.service.LiveService

/** Subscribes [liveService] to live location updates. */
suspend fun subscribeToLocations(liveService: LiveService) {
    // Suspends until the live service has handled the subscribe request.
    liveService.subscribeLocation()
}
