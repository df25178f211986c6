/*
 * Calls the circle endpoints under Config.baseUrl through the injected Ktor client, one suspend
 * request per method, each sending a JSON content type. Failures are reported in several styles.
 * listMyCircles returns an empty list. createCircle and joinCircle return null. leaveCircle and
 * deleteCircle return false. The remaining calls return a Result: requireSuccess throws on a
 * non-2xx status, and runCatching also captures network and decoding errors.
 */
package dev.solnetor.galletra.circle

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

class CircleService(
    private val client: HttpClient,
) {
    suspend fun listMyCircles(): List<Circle> {
        val response = client.get("${Config.baseUrl}/circles") {
            contentType(ContentType.Application.Json)
        }
        // Any non-2xx status, such as 404, yields an empty list, so callers cannot tell a failed
        // call from having no circles; request or decoding exceptions still propagate.
        return if (response.status.value in 200..299) {
            response.body<List<Circle>>()
        } else {
            emptyList()
        }
    }

    suspend fun createCircle(name: String, icon: String? = null): Circle? {
        val response = client.post("${Config.baseUrl}/circles") {
            contentType(ContentType.Application.Json)
            setBody(CreateCircleRequest(name = name, icon = icon))
        }
        // Null stands for any non-2xx status; exceptions from the request or decoding are not
        // caught here.
        return if (response.status.value in 200..299) {
            response.body<Circle?>()
        } else {
            null
        }
    }

    suspend fun joinCircle(joinCode: String): Circle? {
        val response = client.post("${Config.baseUrl}/circles/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinCircleRequest(joinCode = joinCode))
        }
        return if (response.status.value in 200..299) {
            response.body<Circle?>()
        } else {
            null
        }
    }

    /**
     * runCatching wraps the whole call, so transport errors, the requireSuccess error and decoding
     * errors all come back as Result.failure.
     */
    suspend fun listJoinCodes(circleId: String): Result<List<CircleJoinCode>> = runCatching {
        val response = client.get("${Config.baseUrl}/circles/$circleId/join-codes") {
            contentType(ContentType.Application.Json)
        }
        // Checked before decoding so an error response becomes a failure instead of being parsed
        // as a list.
        response.requireSuccess("load circle join codes")
        response.body<List<CircleJoinCode>>()
    }

    suspend fun createJoinCode(circleId: String): Result<CircleJoinCode> = runCatching {
        val response = client.post("${Config.baseUrl}/circles/$circleId/join-codes") {
            contentType(ContentType.Application.Json)
        }
        response.requireSuccess("create join code")
        response.body<CircleJoinCode>()
    }

    suspend fun leaveCircle(circleId: String): Boolean {
        val response = client.post("${Config.baseUrl}/circles/$circleId/leave") {
            contentType(ContentType.Application.Json)
        }
        // Only the status is checked; any response body is ignored.
        return response.status.value in 200..299
    }

    suspend fun deleteCircle(circleId: String): Boolean {
        val response = client.delete("${Config.baseUrl}/circles/$circleId") {
            contentType(ContentType.Application.Json)
        }
        return response.status.value in 200..299
    }

    suspend fun updateCircle(circleId: String, update: UpdateCircleRequest): Result<Circle> = runCatching {
        val response = client.put("${Config.baseUrl}/circles/$circleId") {
            contentType(ContentType.Application.Json)
            setBody(update)
        }
        response.requireSuccess("update circle")
        response.body<Circle>()
    }

    suspend fun getCircleMembers(circleId: String): Result<List<CircleMember>> = runCatching {
        val response = client.get("${Config.baseUrl}/circles/$circleId/members") {
            contentType(ContentType.Application.Json)
        }
        response.requireSuccess("load circle members")
        response.body<List<CircleMember>>()
    }
}
