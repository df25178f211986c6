/*
 * Serializable partial-update body; every field defaults to null, so fields absent from the input
 * decode as null.
 */
package dev.solnetor.galletra.circle

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCircleRequest(
    val name: String? = null,
    val icon: String? = null,
    val description: String? = null,
    val locationSharingEnabled: Boolean? = null
)
