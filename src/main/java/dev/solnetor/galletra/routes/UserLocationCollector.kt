package dev.solnetor.galletra.routes

import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.LocationLiveUpdate
import dev.solnetor.galletra.model.UserLocation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wires live location updates into the shared [userLocations] map.
 * Each [LocationLiveUpdate] is applied as an upsert, keeping the known
 * username and avatar of the user if there is one.
 */
class UserLocationCollector(
    private val userLocations: SnapshotStateMap<String, UserLocation>,
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(value: LiveUpdate) {
        // Other update types are ignored, leaving the map unchanged.
        when (value) {
            is LocationLiveUpdate -> {
                // Read before the write so username and avatar survive each position update.
                val existing = userLocations[value.userId]
                // Unknown users get their id as username and no avatar until a fuller record
                // arrives.
                userLocations[value.userId] = UserLocation(
                    userId = value.userId,
                    username = existing?.username ?: value.userId,
                    avatarUrl = existing?.avatarUrl,
                    lat = value.lat,
                    lng = value.lng,
                    updatedAt = value.updatedAt,
                )
            }
            else -> {}
        }
    }
}
