/*
 * Holds one chat message as decoded from a serialized payload, carrying sender details, optional
 * plaintext, MLS encrypted-message fields and ordering metadata.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be absent and take those defaults; id, senderId,
 * senderUsername and createdAt have none, so they must be present.
 */
@Serializable
internal data class WireMessageResponse(
    val id: String,
    val senderId: String,
    val senderUsername: String,
    val content: String? = null,
    val mlsCiphertext: String = "",
    val mlsEpoch: Long = 0,
    val mlsWireFormat: String = "mls-private-message-v1",
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int = 2,
    val clientMessageId: String? = null,
    val conversationSeq: Long = 0,
    val createdAt: String,
    val updatedAt: String? = null,
)
