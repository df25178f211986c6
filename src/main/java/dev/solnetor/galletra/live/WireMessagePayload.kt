/*
 * Describes one message record as carried over the wire, where kotlinx.serialization fills any
 * field missing from the input with the default declared here.
 */
package dev.solnetor.galletra.live

import kotlinx.serialization.Serializable

/**
 * Only id, senderId, senderUsername and createdAt lack defaults, so decoding throws when any of
 * these four is absent.
 */
@Serializable
internal data class WireMessagePayload(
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
)
