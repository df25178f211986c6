/*
 * Serializable circle member; avatarUrl and isCreator take their defaults when absent from decoded
 * input.
 */
package dev.solnetor.galletra.circle

import kotlinx.serialization.Serializable

@Serializable
data class CircleMember(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val isCreator: Boolean = false
)
