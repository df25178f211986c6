package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body to create a circle; the icon is optional.
 */
@Serializable
data class CreateCircleRequest(
    val name: String,
    val icon: String? = null,
)
