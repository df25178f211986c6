/*
 * Serializable live update with one user's latitude, longitude and update time, decoded for kind
 * location.
 */
package dev.solnetor.galletra.live

import kotlinx.serialization.Serializable

@Serializable
data class LocationLiveUpdate(
    override val kind: LiveUpdateKind,
    override val action: String,
    val userId: String,
    val lat: Double,
    val lng: Double,
    val updatedAt: String,
) : LiveUpdate
