package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * File-private, so only code in this file can construct or decode it.
 */
@Serializable
private data class SharingResponse(
    val sharedWith: List<String>,
)
