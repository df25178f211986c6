package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body to join an existing circle using a join code.
 */
@Serializable
data class JoinCircleRequest(
    val joinCode: String,
)
