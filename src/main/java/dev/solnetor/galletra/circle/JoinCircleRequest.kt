/*
 * Serializable request body carrying the single join code a client submits.
 */
package dev.solnetor.galletra.circle

import kotlinx.serialization.Serializable

@Serializable
data class JoinCircleRequest(
    val joinCode: String
)
