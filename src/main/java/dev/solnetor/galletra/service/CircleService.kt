/*
 * Wraps the backend's circle endpoints; each call builds its URL from Config.baseUrl and sends
 * JSON. Methods report failure in different ways: an empty list, null, a Result, or a Boolean.
 * Transport exceptions in methods without runCatching propagate to the caller.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.CircleJoinCode
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class CircleService(private val client: HttpClient) {
    suspend fun listMyCircles(): List<Circle> {
        val response = client.get("${Config.baseUrl}/circles") {
            contentType(ContentType.Application.Json)
        }
        // A 404 or 500 yields the same empty list as having no circles, so callers cannot tell the
        // two apart.
        if (response.status.value !in 200..299) return emptyList()
        return response.body<List<Circle>>()
    }

    suspend fun createCircle(name: String, icon: String? = null): Circle? {
        val response = client.post("${Config.baseUrl}/circles") {
            contentType(ContentType.Application.Json)
            setBody(CreateCircleRequest(name, icon))
        }
        // Non-2xx returns null, and a 2xx body that decodes to JSON null also returns null.
        if (response.status.value !in 200..299) return null
        return response.body<Circle?>()
    }

    suspend fun joinCircle(joinCode: String): Circle? {
        val response = client.post("${Config.baseUrl}/circles/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinCircleRequest(joinCode))
        }
        if (response.status.value !in 200..299) return null
        return response.body<Circle?>()
    }

    /**
     * runCatching turns any exception from the request, the status check or decoding into a failed
     * Result instead of throwing.
     */
    suspend fun listJoinCodes(circleId: String): Result<List<CircleJoinCode>> = runCatching {
        val response = client.get("${Config.baseUrl}/circles/$circleId/join-codes") {
            contentType(ContentType.Application.Json)
        }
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
        // Only the status is used and no body is read; 200 through 299 counts as success, and
        // anything else, including 300, counts as failure.
        return response.status.value in 200..299
    }

    suspend fun deleteCircle(circleId: String): Boolean {
        val response = client.delete("${Config.baseUrl}/circles/$circleId") {
            contentType(ContentType.Application.Json)
        }
        return response.status.value in 200..299
    }
}
