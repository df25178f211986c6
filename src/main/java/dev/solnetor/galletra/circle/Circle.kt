/*
 * Serializable immutable value describing a circle and its optional membership, join, display and
 * location-sharing details.
 */
package dev.solnetor.galletra.circle

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; memberCount is kept separately and is not derived from memberIds.
 */
@Serializable
data class Circle(
    val id: String,
    val name: String,
    val joinCode: String? = null,
    val memberCount: Int = 0,
    val memberIds: List<String> = emptyList(),
    val icon: String? = null,
    val description: String? = null,
    val locationSharingEnabled: Boolean = false,
    val creatorId: String? = null,
)
