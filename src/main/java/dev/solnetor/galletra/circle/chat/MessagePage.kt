package dev.solnetor.galletra.circle.chat

/**
 * One page of decrypted messages plus the raw number of messages the
 * server returned for it.
 */
data class MessagePage(
    val messages: List<ChatMessage>,
    val rawPageSize: Int,
)
