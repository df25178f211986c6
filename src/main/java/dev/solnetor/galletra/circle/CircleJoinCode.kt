/*
 * Serializable join code record with its identifier, code text and creation time.
 */
package dev.solnetor.galletra.circle

import kotlinx.serialization.Serializable

@Serializable
data class CircleJoinCode(
    val id: String,
    val code: String,
    val createdAt: String
)
