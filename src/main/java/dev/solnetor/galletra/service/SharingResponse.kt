package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Module-internal, so LocationService can decode it while it stays out of the public API.
 */
@Serializable
internal data class SharingResponse(
    val sharedWith: List<String>,
)
