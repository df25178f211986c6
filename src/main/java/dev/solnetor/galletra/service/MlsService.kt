/*
 * Wraps the server's MLS endpoints for key packages and conversation artifacts behind suspend
 * calls that return Result. Each call builds its URL from Config.baseUrl, sends JSON, checks the
 * status through requireSuccess and only then decodes the body. Because each body runs inside
 * runCatching, a network failure, non-2xx status or decoding error comes back as a failed Result
 * rather than a thrown exception.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Throws when the response status is outside the 2xx range.
internal fun HttpResponse.requireSuccess(action: String) {
    // The upper bound is exclusive, so 200 to 299 pass while a 3xx such as 304 fails; the
    // IllegalStateException message carries the action and status.
    check(status.value in 200 until 300) { "Failed to $action: $status" }
}

class MlsService(private val client: HttpClient) {
    suspend fun registerKeyPackage(request: RegisterMlsKeyPackageRequest): Result<MlsKeyPackageResponse> = runCatching {
        val response = client.post("${Config.baseUrl}/mls/key-packages") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The status is checked before decoding so an error body is never parsed as the response
        // type.
        response.requireSuccess("register MLS key package")
        response.body<MlsKeyPackageResponse>()
    }

    suspend fun listKeyPackages(
        userId: String,
        deviceId: String? = null,
        limit: Int? = null
    ): Result<List<MlsKeyPackageResponse>> = runCatching {
        val response = client.get("${Config.baseUrl}/mls/key-packages/$userId") {
            contentType(ContentType.Application.Json)
            // Query parameters are added only for non-null arguments, so leaving out deviceId or
            // limit omits them from the URL entirely.
            deviceId?.let { parameter("deviceId", it) }
            limit?.let { parameter("limit", it) }
        }
        response.requireSuccess("list MLS key packages")
        response.body<List<MlsKeyPackageResponse>>()
    }

    suspend fun publishArtifact(
        conversationType: String,
        conversationId: String,
        request: PublishMlsArtifactRequest
    ): Result<MlsArtifactResponse> = runCatching {
        // Publishing and listing share one path built from conversationType and conversationId;
        // only the HTTP method differs.
        val response = client.post("${Config.baseUrl}/mls/conversations/$conversationType/$conversationId/artifacts") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        response.requireSuccess("publish MLS artifact")
        response.body<MlsArtifactResponse>()
    }

    suspend fun listArtifacts(
        conversationType: String,
        conversationId: String,
        afterSequence: Long? = null,
        limit: Int? = null
    ): Result<List<MlsArtifactResponse>> = runCatching {
        val response = client.get("${Config.baseUrl}/mls/conversations/$conversationType/$conversationId/artifacts") {
            contentType(ContentType.Application.Json)
            // afterSequence and limit follow the same rule: each is sent only when non-null.
            afterSequence?.let { parameter("afterSequence", it) }
            limit?.let { parameter("limit", it) }
        }
        response.requireSuccess("list MLS artifacts")
        response.body<List<MlsArtifactResponse>>()
    }
}
