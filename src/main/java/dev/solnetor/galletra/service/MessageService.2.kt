package dev.solnetor.galletra.service

import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.model.ChatMessage
import io.ktor.client.statement.HttpResponse

internal const val DEFAULT_MESSAGES_PAGE_SIZE = 40
private const val OPAQUE_PAYLOAD_VERSION = 2

internal fun createOpaqueRequest(
    conversationId: String,
    content: String,
): CreateMessageRequest {
    val encrypted = MlsCryptoBridge.encryptApplicationMessage(conversationId, content)
    return CreateMessageRequest(
        mlsCiphertext = encrypted.ciphertext,
        mlsEpoch = encrypted.epoch,
        mlsWireFormat = encrypted.wireFormat,
        mlsCommit = encrypted.commit,
        mlsWelcome = encrypted.welcome,
        payloadVersion = OPAQUE_PAYLOAD_VERSION,
        clientMessageId = encrypted.clientMessageId,
    )
}

internal fun WireMessageResponse.toChatMessageOrNull(
    conversationId: String,
    fallbackContent: String? = null,
): ChatMessage? {
    // The sender can't decrypt its own MLS ciphertext, so messages it sent are matched back to
    // their plaintext through clientMessageId; a blank ID skips this lookup.
    val senderPlaintext =
        clientMessageId?.takeIf { it.isNotBlank() }?.let {
            MlsCryptoBridge.lookupSentMessage(conversationId, it)
        }
    val cached = MlsCryptoBridge.lookupDecryptedMessage(conversationId, id)
    // Order is sender copy, then cache, then live decryption, then caller fallback; a successful
    // decryption is cached under the message id so it isn't attempted again.
    val decrypted =
        senderPlaintext
            ?: cached
            ?: mlsCiphertext.takeIf { it.isNotBlank() }?.let {
                MlsCryptoBridge.decryptApplicationMessage(conversationId, it)?.also { plaintext ->
                    MlsCryptoBridge.cacheDecryptedMessage(conversationId, id, plaintext)
                }
            }
            ?: fallbackContent
    // null means the local MLS state can't decrypt this message. If the bridge
    // says to hide it, it is dropped instead of being shown as a placeholder.
    if (decrypted == null &&
        fallbackContent == null &&
        mlsCiphertext.isNotBlank() &&
        MlsCryptoBridge.shouldHideUndecryptableMessage(conversationId, createdAt)
    ) {
        return null
    }
    return ChatMessage(
        id = id,
        senderId = senderId,
        senderUsername = senderUsername,
        content = decrypted ?: "Encrypted message",
        createdAt = createdAt,
        mlsCiphertext = mlsCiphertext.takeIf { it.isNotBlank() },
        mlsEpoch = mlsEpoch,
        mlsWireFormat = mlsWireFormat,
        mlsCommit = mlsCommit,
        mlsWelcome = mlsWelcome,
        payloadVersion = payloadVersion,
        clientMessageId = clientMessageId,
        conversationSeq = conversationSeq,
    )
}

internal fun HttpResponse.requireSuccess(action: String) {
    // Any status outside 2xx throws IllegalStateException naming the action.
    check(status.value in 200..299) { "Failed to $action: $status" }
}
