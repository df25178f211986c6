/*
 * Serializable member record; fields with defaults may be absent from decoded input.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

@Serializable
data class CircleMember(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val isCreator: Boolean = false
)
