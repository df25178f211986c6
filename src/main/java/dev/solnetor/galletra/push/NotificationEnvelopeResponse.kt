package dev.solnetor.galletra.push

import kotlinx.serialization.Serializable

/**
 * A single notification envelope.
 */
@Serializable
data class NotificationEnvelopeResponse(
    val messageId: String,
    val encryptedBlob: String,
    val encryptionHint: String,
    val payloadVersion: Int = 2,
    val mlsEpoch: Long = 0,
    val mlsWireFormat: String = "mls-private-message-v1",
    val createdAt: String,
    val senderUsername: String? = null,
    val senderAvatarUrl: String? = null,
    val conversationType: String,
    val conversationId: String,
    val conversationTitle: String? = null,
)
