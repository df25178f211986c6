/*
 * Wraps the server's message endpoints for circle and direct conversations: outgoing text is
 * encrypted through MlsCryptoBridge before any request is sent, and every response is turned into
 * ChatMessage by toChatMessageOrNull. Each conversation is keyed in the bridge as "circle:<id>" or
 * "direct:<id>", so requests and responses for one conversation must use the same string. Every
 * public call runs on Dispatchers.Default inside runCatching, so network, status, parsing and
 * crypto failures all come back as a failed Result rather than thrown.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.DELETED_MESSAGE_GHOST_TEXT
import dev.solnetor.galletra.model.ENCRYPTED_MESSAGE_PLACEHOLDER
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One page of decrypted messages plus the number of messages the server returned for it, so a page
 * whose undecryptable messages were hidden still tells whether older pages may exist.
 */
data class MessagePage(
    val messages: List<ChatMessage>,
    val rawPageSize: Int,
)

class MessageService(
    private val client: HttpClient,
) {
    /**
     * before is an optional cursor sent only when non-null; limit defaults to
     * DEFAULT_MESSAGES_PAGE_SIZE.
     */
    suspend fun getCircleMessages(
        circleId: String,
        before: String? = null,
        limit: Int = DEFAULT_MESSAGES_PAGE_SIZE,
    ): Result<MessagePage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.get("${Config.baseUrl}/messages/circle/$circleId") {
                contentType(ContentType.Application.Json)
                url {
                    parameters.append("limit", limit.toString())
                    before?.let { parameters.append("before", it) }
                }
            }
            response.requireSuccess("load circle messages")

            // Messages that cannot be shown are dropped; rawPageSize still counts them.
            val wireMessages = response.body<List<WireMessageResponse>>()
            // Example: the server returns 40 messages and the bridge hides 3, giving 37 messages
            // but rawPageSize 40, which still equals the requested limit.
            MessagePage(wireMessages.mapNotNull { it.toChatMessageOrNull("circle:$circleId") }, wireMessages.size)
        }
    }

    suspend fun sendCircleMessage(
        circleId: String,
        content: String,
    ): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.post("${Config.baseUrl}/messages/circle/$circleId") {
                contentType(ContentType.Application.Json)
                // Encryption runs while the request is being built, so a bridge failure ends the
                // call before anything is sent.
                setBody(createOpaqueRequest("circle:$circleId", content))
            }
            response.requireSuccess("send circle message")

            // content is passed as the fallback, so the author's own typed text is shown when no
            // cache entry or decryption gives plaintext.
            response.body<WireMessageResponse>().toChatMessageOrNull("circle:$circleId", content)
                ?: error("Sent circle message unexpectedly resolved to no visible message")
        }
    }

    suspend fun updateCircleMessage(
        circleId: String,
        messageId: String,
        content: String,
    ): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            // The path names the message alone, but the new text is encrypted under the circle's
            // key, so circleId must be the circle the message belongs to.
            val response = client.put("${Config.baseUrl}/messages/$messageId") {
                contentType(ContentType.Application.Json)
                setBody(createOpaqueRequest("circle:$circleId", content))
            }
            response.requireSuccess("update circle message")
            response.body<WireMessageResponse>().toChatMessageOrNull("circle:$circleId", content)
                ?: error("Updated circle message unexpectedly resolved to no visible message")
        }
    }

    /**
     * Only the message id is sent; no conversation id is needed and no local bridge cache is
     * touched here.
     */
    suspend fun deleteCircleMessage(messageId: String): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            // No body is read; a success status is the whole result.
            client.delete("${Config.baseUrl}/messages/$messageId").requireSuccess("delete circle message")
        }
    }

    /**
     * Unlike getCircleMessages this returns a bare list, so hidden messages make the page shorter
     * with no raw count to compare against limit.
     */
    suspend fun getDirectMessages(
        userId: String,
        before: String? = null,
        limit: Int = DEFAULT_MESSAGES_PAGE_SIZE,
    ): Result<List<ChatMessage>> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.get("${Config.baseUrl}/messages/direct/$userId") {
                contentType(ContentType.Application.Json)
                url {
                    parameters.append("limit", limit.toString())
                    before?.let { parameters.append("before", it) }
                }
            }
            response.requireSuccess("load direct messages")

            // Messages that cannot be shown are dropped.
            response.body<List<WireMessageResponse>>().mapNotNull { it.toChatMessageOrNull("direct:$userId") }
        }
    }

    suspend fun sendDirectMessage(
        userId: String,
        content: String,
    ): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.post("${Config.baseUrl}/messages/direct/$userId") {
                contentType(ContentType.Application.Json)
                setBody(createOpaqueRequest("direct:$userId", content))
            }
            response.requireSuccess("send direct message")

            response.body<WireMessageResponse>().toChatMessageOrNull("direct:$userId", content)
                ?: error("Sent direct message unexpectedly resolved to no visible message")
        }
    }
}

internal const val DEFAULT_MESSAGES_PAGE_SIZE = 40
/**
 * Stamped unchanged on every request built by createOpaqueRequest.
 */
private const val OPAQUE_PAYLOAD_VERSION = 2

/**
 * The request carries only what the bridge returns (ciphertext, epoch, wire format, optional
 * commit and welcome, client message id); the plaintext itself is never placed in the body.
 */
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

/**
 * Resolves plaintext from the first source that yields one: the sender's own record by
 * clientMessageId, the decrypted-message cache by message id, a fresh decryption of mlsCiphertext,
 * then fallbackContent. Returns null only when the message is undecryptable and the bridge asks to
 * hide it; otherwise unreadable messages get ENCRYPTED_MESSAGE_PLACEHOLDER.
 */
internal fun WireMessageResponse.toChatMessageOrNull(
    conversationId: String,
    fallbackContent: String? = null,
): ChatMessage? {
    // A deleted message comes back as a tombstone (no ciphertext, no content, epoch 0, no commit,
    // welcome or client id); it skips every cache and decryption step.
    if (mlsCiphertext.isBlank() && content.isNullOrEmpty() && mlsEpoch == 0L &&
        mlsCommit == null && mlsWelcome == null && clientMessageId == null
    ) {
        // The tombstone keeps identity, ordering and timestamps but carries none of the MLS
        // fields, and isDeleted marks it for the UI.
        return ChatMessage(
            id = id,
            senderId = senderId,
            senderUsername = senderUsername,
            content = DELETED_MESSAGE_GHOST_TEXT,
            createdAt = createdAt,
            mlsWireFormat = mlsWireFormat,
            payloadVersion = payloadVersion,
            conversationSeq = conversationSeq,
            isDeleted = true,
            updatedAt = updatedAt,
        )
    }
    val senderPlaintext =
        clientMessageId?.takeIf { it.isNotBlank() }?.let {
            // A blank client id skips this lookup entirely.
            MlsCryptoBridge.lookupSentMessage(conversationId, it)
        }
    // This lookup runs even when senderPlaintext was found, though its result is then unused.
    val cached = MlsCryptoBridge.lookupDecryptedMessage(conversationId, id)
    val decrypted =
        senderPlaintext
            ?: cached
            ?: mlsCiphertext.takeIf { it.isNotBlank() }?.let {
                // A successful decryption is cached under the message id, so later loads of the
                // same message hit the cache instead of decrypting again.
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
        // Reached only with no fallback, a non-blank ciphertext and a bridge decision to hide; a
        // blank ciphertext with a nonzero epoch is never hidden and falls through to the
        // placeholder.
        return null
    }
    // A blank ciphertext is stored as null so the message carries no empty ciphertext string.
    return ChatMessage(
        id = id,
        senderId = senderId,
        senderUsername = senderUsername,
        content = decrypted ?: ENCRYPTED_MESSAGE_PLACEHOLDER,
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
