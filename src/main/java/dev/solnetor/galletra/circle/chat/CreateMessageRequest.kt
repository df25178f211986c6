/*
 * Serializable request holding a message's MLS ciphertext, epoch and wire format; commit, welcome
 * and client message ID default to null.
 */
package dev.solnetor.galletra.circle.chat

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageRequest(
    val mlsCiphertext: String,
    val mlsEpoch: Long,
    val mlsWireFormat: String,
    val mlsCommit: String? = null,
    val mlsWelcome: String? = null,
    val payloadVersion: Int,
    val clientMessageId: String? = null
)
