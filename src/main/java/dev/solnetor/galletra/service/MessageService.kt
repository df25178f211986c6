package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.ChatMessage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call returns a Result rather than throwing: runCatching catches request, status and decode
 * failures alike, so callers must inspect the Result.
 */
class MessageService(
    private val client: HttpClient,
) {
    suspend fun getCircleMessages(
        circleId: String,
        before: String? = null,
        limit: Int = 40,
    ): Result<List<ChatMessage>> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.get("${Config.baseUrl}/messages/circle/$circleId") {
                contentType(ContentType.Application.Json)
                url {
                    parameters.append("limit", limit.toString())
                    // before is added only when given, so a null fetches the newest page; limit is
                    // always sent, 40 by default.
                    before?.let { parameters.append("before", it) }
                }
            }
            // Status is checked before decoding, so an error body is never parsed as a message
            // list.
            response.requireSuccess("load circle messages")

            // Messages that cannot be shown are dropped.
            response.body<List<WireMessageResponse>>().mapNotNull { it.toChatMessageOrNull("circle:$circleId") }
        }
    }

    suspend fun sendCircleMessage(
        circleId: String,
        content: String,
    ): Result<ChatMessage> = withContext(Dispatchers.Default) {
        runCatching {
            val response = client.post("${Config.baseUrl}/messages/circle/$circleId") {
                contentType(ContentType.Application.Json)
                // The body is built with the same "circle:<id>" key used to read messages back, so
                // sending and loading must keep identical key formats.
                setBody(createOpaqueRequest("circle:$circleId", content))
            }
            response.requireSuccess("send circle message")

            // The sent content is passed along with the key, so the returned message can be built
            // even when the server echoes only an opaque body; a null here is turned into a
            // failure, never an empty success.
            response.body<WireMessageResponse>().toChatMessageOrNull("circle:$circleId", content)
                ?: error("Sent circle message unexpectedly resolved to no visible message")
        }
    }

    suspend fun getDirectMessages(
        userId: String,
        before: String? = null,
        limit: Int = 40,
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
                // Keyed as "direct:<userId>", matching getDirectMessages; changing either side
                // alone breaks reading sent messages.
                setBody(createOpaqueRequest("direct:$userId", content))
            }
            response.requireSuccess("send direct message")

            response.body<WireMessageResponse>().toChatMessageOrNull("direct:$userId", content)
                ?: error("Sent direct message unexpectedly resolved to no visible message")
        }
    }
}
