/*
 * Models one chat message as a kotlinx-serialization data class with sender details, content, MLS
 * fields (ciphertext, epoch, wire format, commit, welcome), a client message id, a conversation
 * sequence number and deletion and update markers.
 */
package dev.solnetor.galletra.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ChatMessage(
    val id: String,
    val senderId: String,
    val senderUsername: String,
    val senderAvatarUrl: String? = null,
    val content: String,
    val createdAt: String,
    @Transient
    val sendStatus: SendStatus = SendStatus.SENT,
    val mlsCiphertext: String? = null,
    val mlsEpoch: Long = 0L,
    val mlsWireFormat: String = "mls-private-message-v1",
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int = 2,
    val clientMessageId: String? = null,
    val conversationSeq: Long = 0L,
    val isDeleted: Boolean = false,
    val updatedAt: String? = null,
)
