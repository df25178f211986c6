/*
 * Serializable live update carrying one chat message together with the type and id of its
 * conversation.
 */
package dev.solnetor.galletra.live

import dev.solnetor.galletra.model.ChatMessage
import kotlinx.serialization.Serializable

/**
 * Kind and action satisfy the LiveUpdate interface and are serialized like the other constructor
 * properties.
 */
@Serializable
internal data class MessageLiveUpdate(
    override val kind: LiveUpdateKind,
    override val action: String,
    val conversationType: String,
    val conversationId: String,
    val message: ChatMessage,
) : LiveUpdate
