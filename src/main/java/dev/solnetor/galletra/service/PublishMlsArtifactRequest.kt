/*
 * Holds a kotlinx-serializable request payload: group id, artifact type and body, an epoch number,
 * and two optional strings.
 */
package dev.solnetor.galletra.service

import kotlinx.serialization.Serializable

/**
 * Because wireFormat and senderClientMessageId default to null, decoding accepts input that omits
 * them.
 */
@Serializable
data class PublishMlsArtifactRequest(
    val mlsGroupId: String,
    val artifactType: String,
    val artifact: String,
    val mlsEpoch: Long,
    val wireFormat: String? = null,
    val senderClientMessageId: String? = null,
)
