package dev.solnetor.galletra.circle.chat

import dev.solnetor.galletra.core.crypto.MlsCryptoBridge

/**
 * Maps a [WireMessage] to a UI [ChatMessage].
 * Uses the sent-message cache first, then the decrypted-message cache, then MLS decryption,
 * and falls back to [fallbackContent] if decryption fails.
 * Returns null when an undecryptable message should be hidden.
 *
 * Bridge calls are wrapped in runCatching so their failures don't propagate.
 */
fun WireMessage.toChatMessageOrNull(
    conversationId: String,
    fallbackContent: String? = null,
    canHideUndecryptable: Boolean = true,
    skipDecryptedCache: Boolean = false,
): ChatMessage? {
    // A payload with no ciphertext, no content, epoch zero, no commit, welcome or client ID is
    // treated as a tombstone and skips every cache and decryption step.
    if (isDeletedPayload()) {
        return ChatMessage(
            id = id,
            senderId = senderId,
            senderUsername = senderUsername,
            content = DELETED_MESSAGE_GHOST_TEXT,
            isDeleted = true,
            createdAt = createdAt,
            mlsCiphertext = null,
            mlsEpoch = 0L,
            mlsWireFormat = mlsWireFormat,
            mlsCommit = null,
            mlsWelcome = null,
            payloadVersion = payloadVersion,
            clientMessageId = null,
            conversationSeq = conversationSeq,
            updatedAt = updatedAt,
        )
    }

    // For our own messages, clientMessageId is the key for the plaintext we sent.
    val sentCacheHit = clientMessageId?.takeIf { it.isNotBlank() }
        ?.let { runCatching { MlsCryptoBridge.lookupSentMessage(conversationId, it) }.getOrNull() }

    // decryptedCacheHit: plaintext from a previous decryption of this message ID.
    // Set when skipDecryptedCache is false and a prior attempt cached the result.
    val decryptedCacheHit = if (skipDecryptedCache) null else {
        // With skipDecryptedCache set, a hit here is ignored and the message is decrypted again,
        // unless the sent cache already matched.
        runCatching { MlsCryptoBridge.lookupDecryptedMessage(conversationId, id) }.getOrNull()
    }

    // The sent cache wins over the decrypted cache, so our own messages never go through MLS
    // decryption, which could not decrypt them anyway.
    val decryptedContent = when {
        // Our own message — the sent-message cache holds the plaintext; copy it into the
        // decrypted-message cache for this message ID.
        sentCacheHit != null -> {
            runCatching { MlsCryptoBridge.cacheDecryptedMessage(conversationId, id, sentCacheHit) }
            sentCacheHit
        }
        // Not previously decrypted — attempt MLS decryption and cache the plaintext on success.
        decryptedCacheHit == null -> {
            // A blank ciphertext skips decryption entirely, so the result falls straight to
            // fallbackContent.
            val ciphertext = mlsCiphertext.takeIf { it.isNotBlank() }
            val decrypted = ciphertext?.let {
                runCatching { MlsCryptoBridge.decryptApplicationMessage(conversationId, it) }.getOrNull()
            }
            if (decrypted != null) {
                // Only a successful decryption is cached; a fallback value is never written, so a
                // later call retries decryption.
                runCatching { MlsCryptoBridge.cacheDecryptedMessage(conversationId, id, decrypted) }
            }
            decrypted ?: fallbackContent
        }
        // Previously decrypted — reuse the cached plaintext.
        else -> decryptedCacheHit
    }

    // Only hides when ciphertext exists, so plaintext-only or empty payloads still render; a
    // failing bridge call defaults to showing the placeholder.
    if (canHideUndecryptable && decryptedContent == null && mlsCiphertext.isNotBlank()) {
        val hide = runCatching {
            MlsCryptoBridge.shouldHideUndecryptableMessage(conversationId, createdAt)
        }.getOrDefault(false)
        if (hide) return null
    }

    return ChatMessage(
        id = id,
        senderId = senderId,
        senderUsername = senderUsername,
        content = decryptedContent ?: ENCRYPTED_MESSAGE_PLACEHOLDER,
        createdAt = createdAt,
        mlsCiphertext = mlsCiphertext.takeIf { it.isNotBlank() },
        mlsEpoch = mlsEpoch,
        mlsWireFormat = mlsWireFormat,
        mlsCommit = mlsCommit,
        mlsWelcome = mlsWelcome,
        payloadVersion = payloadVersion,
        clientMessageId = clientMessageId,
        conversationSeq = conversationSeq,
        updatedAt = updatedAt,
    )
}

/**
 * content may be null or empty; any non-empty content means the message is not treated as deleted.
 */
private fun WireMessage.isDeletedPayload(): Boolean =
    mlsCiphertext.isBlank() &&
        content?.isEmpty() != false &&
        mlsEpoch == 0L &&
        mlsCommit == null &&
        mlsWelcome == null &&
        clientMessageId == null
