package dev.solnetor.galletra.routes

import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.solnetor.galletra.model.UserLocation
import dev.solnetor.galletra.service.LocationService

/**
 * Fetches the current visible locations and seeds [userLocations] with them,
 * keyed by user id. Exceptions are printed rather than propagated.
 */
suspend fun loadVisibleLocations(
    locationService: LocationService,
    userLocations: SnapshotStateMap<String, UserLocation>,
) {
    try {
        // Entries are upserted by user id, so a later duplicate id replaces the earlier one;
        // existing keys not returned stay.
        locationService.getVisibleLocations()
            .forEach { loc -> userLocations[loc.userId] = loc }
    } catch (e: Exception) {
        // Only Exception is caught, so any map entries added before the failure remain.
        e.printStackTrace()
    }
}
