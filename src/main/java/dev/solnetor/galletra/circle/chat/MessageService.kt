/*
 * Wraps the server's message endpoints for circle and direct chats and returns Result values.
 * Outgoing text is encrypted by createOpaqueRequest under a conversation id such as "circle:<id>"
 * or "direct:<id>". Replies are turned back into ChatMessage values by toChatMessageOrNull with
 * the same id, so both places must build that id the same way. Each call runs on
 * Dispatchers.Default and checks the status with requireSuccess. Any thrown error, including a
 * non-2xx status, comes back as a failure instead of being thrown.
 */
package dev.solnetor.galletra.circle.chat

import dev.solnetor.galletra.Config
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

class MessageService(
    private val client: HttpClient,
) {
    /**
     * Fetches one page of circle history; before is a paging cursor, and when it is null the query
     * parameter is left out entirely.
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
            // A non-2xx status throws here, so the body is never parsed for a failed request.
            response.requireSuccess("load circle messages")
            val wireMessages = response.body<List<WireMessage>>()

            // rawPageSize is the size before filtering. With 40 fetched and 3 dropped, messages
            // holds 37 and rawPageSize is 40, so a short page can still mean older messages remain.
            MessagePage(
                messages = wireMessages.mapNotNull { it.toChatMessageOrNull("circle:$circleId") },
                rawPageSize = wireMessages.size,
            )
        }
    }

    suspend fun sendCircleMessage(circleId: String, content: String): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.post("${Config.baseUrl}/messages/circle/$circleId") {
                contentType(ContentType.Application.Json)
                // The plaintext goes only to createOpaqueRequest, so just its encrypted output
                // goes into the request body.
                setBody(createOpaqueRequest(conversationId = "circle:$circleId", content = content))
            }
            response.requireSuccess("send circle message")
            // When loading, messages that resolve to null are dropped. Here a null becomes a
            // failure because the caller expects exactly one message back, and the plaintext just
            // sent is passed along with the server's reply.
            response.body<WireMessage>().toChatMessageOrNull("circle:$circleId", content)
                ?: error("Sent circle message unexpectedly resolved to no visible message")
        }
    }
    suspend fun updateCircleMessage(
        circleId: String,
        messageId: String,
        content: String,
    ): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            // The message is addressed by id alone, yet it is re-encrypted under
            // "circle:$circleId", so circleId decides which conversation's encryption is used.
            val response = client.put("${Config.baseUrl}/messages/$messageId") {
                contentType(ContentType.Application.Json)
                setBody(createOpaqueRequest(conversationId = "circle:$circleId", content = content))
            }
            response.requireSuccess("update circle message")
            response.body<WireMessage>().toChatMessageOrNull("circle:$circleId", content)
                ?: error("Updated circle message unexpectedly resolved to no visible message")
        }
    }
    suspend fun deleteCircleMessage(messageId: String): Result<Unit> =
        withContext(Dispatchers.Default) {
            runCatching {
                // Delete sends no body and decrypts nothing; success carries only Unit.
                val response = client.delete("${Config.baseUrl}/messages/$messageId")
                response.requireSuccess("delete circle message")
            }
        }

    suspend fun getDirectMessages(
        userId: String,
        before: String? = null,
        limit: Int = DEFAULT_MESSAGES_PAGE_SIZE,
    ): Result<MessagePage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.get("${Config.baseUrl}/messages/direct/$userId") {
                contentType(ContentType.Application.Json)
                url {
                    parameters.append("limit", limit.toString())
                    before?.let { parameters.append("before", it) }
                }
            }
            response.requireSuccess("load direct messages")
            val wireMessages = response.body<List<WireMessage>>()

            // This filters the same way as circle history but decrypts with the "direct:" id, so
            // rawPageSize can again exceed messages.size.
            MessagePage(
                messages = wireMessages.mapNotNull { it.toChatMessageOrNull("direct:$userId") },
                rawPageSize = wireMessages.size,
            )
        }
    }

    suspend fun sendDirectMessage(userId: String, content: String): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.post("${Config.baseUrl}/messages/direct/$userId") {
                contentType(ContentType.Application.Json)
                // This encrypts under "direct:$userId", the same id used below to read the
                // server's reply.
                setBody(createOpaqueRequest(conversationId = "direct:$userId", content = content))
            }
            response.requireSuccess("send direct message")
            response.body<WireMessage>().toChatMessageOrNull("direct:$userId", content)
                ?: error("Sent direct message unexpectedly resolved to no visible message")
        }
    }
}
