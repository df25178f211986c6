/*
 * Serializable record of one user's map position, with an optional avatar and an update-time
 * string.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

@Serializable
data class UserLocation(
    val userId: String,
    val username: String,
    val avatarUrl: String? = null,
    val lat: Double,
    val lng: Double,
    val updatedAt: String,
)
