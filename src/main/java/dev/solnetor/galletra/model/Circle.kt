/*
 * Serializable circle record; fields other than id and name default to null, zero or empty.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable

@Serializable
data class Circle(
    val id: String,
    val name: String,
    val joinCode: String? = null,
    val memberCount: Int = 0,
    val memberIds: List<String> = emptyList(),
    val icon: String? = null,
)
