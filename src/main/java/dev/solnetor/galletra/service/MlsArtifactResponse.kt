/*
 * Holds one serializable MLS artifact record with its conversation, sender, group, epoch, wire
 * format, sequence and creation time.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without senderClientMessageId, which then becomes null; every other
 * property must be present.
 */
@Serializable
data class MlsArtifactResponse(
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
    val createdAt: String,
)
