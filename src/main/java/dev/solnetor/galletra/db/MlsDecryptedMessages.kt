/*
 * Holds a message's plaintext by conversation and message ID, with its cache time in epoch
 * milliseconds.
 */
package dev.solnetor.galletra.db

data class MlsDecryptedMessages(
    val conversationId: String,
    val messageId: String,
    val plaintext: String,
    val cachedAtEpochMs: Long,
)
