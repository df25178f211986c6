/*
 * Serializable record of a nearby user's id, name and optional avatar URL.
 */
package dev.solnetor.galletra.proximity

import kotlinx.serialization.Serializable

@Serializable
data class NearbyUser(
    val userId: String,
    val username: String,
    val avatarUrl: String? = null
)
