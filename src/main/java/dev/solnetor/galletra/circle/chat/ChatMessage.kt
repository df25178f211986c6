/*
 * Holds one chat message with its sender details, the MLS-encrypted envelope and its ordering
 * fields, while sendStatus stays on the client only.
 */
package dev.solnetor.galletra.circle.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Fields with defaults may be absent from the input, so a message lacking them still decodes; for
 * example, a missing mlsEpoch becomes 0 and a missing payloadVersion becomes 2.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val senderId: String,
    val senderUsername: String,
    val senderAvatarUrl: String? = null,
    val content: String,
    val isDeleted: Boolean = false,
    val createdAt: String,
    // Client-only state; never serialized, so decoded messages arrive as SENT.
    @Transient val sendStatus: SendStatus = SendStatus.SENT,
    // The MLS-encrypted envelope.
    val mlsCiphertext: String? = null,
    val mlsEpoch: Long = 0,
    val mlsWireFormat: String = "mls-private-message-v1",
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int = 2,
    val clientMessageId: String? = null,
    val conversationSeq: Long = 0,
    val updatedAt: String? = null
)
