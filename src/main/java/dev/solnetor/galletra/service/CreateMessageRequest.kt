package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Request body to upload an MLS ciphertext.
 */
@Serializable
internal data class CreateMessageRequest(
    val mlsCiphertext: String,
    val mlsEpoch: Long,
    val mlsWireFormat: String,
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int,
    val clientMessageId: String? = null,
)
