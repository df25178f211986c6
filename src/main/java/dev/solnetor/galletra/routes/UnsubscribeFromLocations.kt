package dev.solnetor.galletra.routes

import dev.solnetor.galletra.service.LiveService

/** Ends the live location subscription of [liveService]. */
suspend fun unsubscribeFromLocations(liveService: LiveService) {
    // Suspends until the live service has handled the unsubscribe request.
    liveService.unsubscribeLocation()
}
