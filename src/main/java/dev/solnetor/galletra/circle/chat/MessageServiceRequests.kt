package dev.solnetor.galletra.circle.chat

import dev.solnetor.galletra.core.crypto.MlsCryptoBridge
import io.ktor.client.statement.HttpResponse

/**
 * Number of messages requested per page.
 */
const val DEFAULT_MESSAGES_PAGE_SIZE = 40

/**
 * Sent as payloadVersion on every request built by createOpaqueRequest.
 */
private const val OPAQUE_PAYLOAD_VERSION = 2

internal fun createOpaqueRequest(conversationId: String, content: String): CreateMessageRequest {
    // Encryption runs here, so each call yields a fresh ciphertext and clientMessageId.
    val prepared = MlsCryptoBridge.encryptApplicationMessage(conversationId, content)
    return CreateMessageRequest(
        mlsCiphertext = prepared.ciphertext,
        mlsEpoch = prepared.epoch,
        mlsWireFormat = prepared.wireFormat,
        mlsCommit = prepared.commit,
        mlsWelcome = prepared.welcome,
        payloadVersion = OPAQUE_PAYLOAD_VERSION,
        clientMessageId = prepared.clientMessageId,
    )
}

/**
 * Throws if the response status is not 2xx, naming the attempted action.
 */
internal fun HttpResponse.requireSuccess(action: String) {
    // Only 200..299 pass; check throws IllegalStateException for redirects and errors alike.
    check(status.value in 200..299) { "Failed to $action: $status" }
}
