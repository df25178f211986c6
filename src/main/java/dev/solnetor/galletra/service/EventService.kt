/*
 * Wraps a remote events HTTP API through an injected Ktor HttpClient, building every URL from
 * Config.baseUrl. Each method sends one request and treats any status from 200 to 299 as success,
 * decoding the body into an Event, a list of events or a plain true. Non-2xx statuses become null,
 * an empty list or false instead of an exception. No state is kept between calls apart from the
 * shared client, so the methods need no particular call order.
 */
package dev.solnetor.galletra.service

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.Event
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The caller supplies the client and its plugins; body() and setBody() depend on its content
 * negotiation to convert JSON to and from objects.
 */
class EventService(private val client: HttpClient) {

    /**
     * List all events for a circle
     */
    suspend fun listEvents(circleId: String): List<Event> {
        val response = client.get("${Config.baseUrl}/events") {
            contentType(ContentType.Application.Json)
            // The id goes in the query string, e.g. /events?circleId=abc, and is URL-encoded by
            // Ktor.
            parameter("circleId", circleId)
        }
        // A failure such as 404 yields an empty list, which callers cannot tell apart from a
        // circle with no events.
        return if (response.status.value in 200..299) {
            response.body()
        } else {
            emptyList()
        }
    }

    /**
     * Get an event by ID
     */
    suspend fun getEvent(eventId: String): Event? {
        val response = client.get("${Config.baseUrl}/events/$eventId") {
            contentType(ContentType.Application.Json)
        }
        // Null covers every non-2xx status, so not-found and server errors look the same to the
        // caller.
        return if (response.status.value in 200..299) response.body() else null
    }

    /**
     * Create a new event
     */
    suspend fun createEvent(request: CreateEventRequest): Event? {
        val response = client.post("${Config.baseUrl}/events") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.value in 200..299) {
            response.body()
        } else {
            // The error body is read as raw text for the log; no other method here logs failures.
            println("Failed to create event: ${response.status} - ${response.body<String>()}")
            null
        }
    }

    /**
     * Update an existing event
     */
    suspend fun updateEvent(eventId: String, request: UpdateEventRequest): Event? {
        val response = client.put("${Config.baseUrl}/events/$eventId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return if (response.status.value in 200..299) response.body() else null
    }

    /**
     * Delete an event
     */
    suspend fun deleteEvent(eventId: String): Boolean {
        val response = client.delete("${Config.baseUrl}/events/$eventId") {
            contentType(ContentType.Application.Json)
        }
        // The body is never read, so only the status decides the result.
        return response.status.value in 200..299
    }

    /**
     * Join an event
     */
    suspend fun joinEvent(eventId: String): Event? {
        // No request body is sent; a 2xx reply is decoded as an Event, the same as in leave,
        // decline and undecline.
        val response = client.post("${Config.baseUrl}/events/$eventId/join") {
            contentType(ContentType.Application.Json)
        }
        return if (response.status.value in 200..299) response.body() else null
    }

    /**
     * Leave an event
     */
    suspend fun leaveEvent(eventId: String): Event? {
        val response = client.post("${Config.baseUrl}/events/$eventId/leave") {
            contentType(ContentType.Application.Json)
        }
        return if (response.status.value in 200..299) response.body() else null
    }

    /**
     * Decline an event
     */
    suspend fun declineEvent(eventId: String): Event? {
        val response = client.post("${Config.baseUrl}/events/$eventId/decline") {
            contentType(ContentType.Application.Json)
        }
        return if (response.status.value in 200..299) response.body() else null
    }

    /**
     * Undecline an event
     */
    suspend fun undeclineEvent(eventId: String): Event? {
        val response = client.post("${Config.baseUrl}/events/$eventId/undecline") {
            contentType(ContentType.Application.Json)
        }
        return if (response.status.value in 200..299) response.body() else null
    }
}
