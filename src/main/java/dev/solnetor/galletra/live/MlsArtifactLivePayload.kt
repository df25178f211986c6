/*
 * Holds one MLS artifact record, serialized with kotlinx, with its conversation, sender, group,
 * epoch, wire format and sequence.
 */
package dev.solnetor.galletra.live

import kotlinx.serialization.Serializable

/**
 * Only senderClientMessageId has a default, so it decodes as null when absent; kotlinx decoding
 * fails if any other field is missing.
 */
@Serializable
data class MlsArtifactLivePayload(
    val id: String,
    val conversationType: String,
    val conversationId: String,
    val senderId: String,
    val mlsGroupId: String,
    val artifactType: String,
    val artifact: String,
    val mlsEpoch: Long,
    val wireFormat: String,
    val senderClientMessageId: String? = null,
    val sequence: Long,
    val createdAt: String
)
