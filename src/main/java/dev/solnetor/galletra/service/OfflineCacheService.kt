/*
 * Keeps a local JSON copy of messages, circles, events and users in a Settings store so they can
 * be shown offline. Each reader decodes one key and falls back to an empty list or map when the
 * key is missing or the JSON does not decode. Each writer encodes its value and swallows any
 * failure. Messages and events are stored under a key per circle, while circles and users each use
 * a single key. Messages are capped at the newest 100, and users are merged into the stored map
 * rather than replacing it.
 */
package dev.solnetor.galletra.service

import com.russhwolf.settings.Settings
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.model.User
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OfflineCacheService(private val settings: Settings) {

    /**
     * Ignoring unknown keys lets stored JSON that carries extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private companion object {
        const val MAX_CACHED_MESSAGES = 100
    }

    fun getCachedMessages(circleId: String): List<ChatMessage> {
        val raw = settings.getStringOrNull("cache_messages_$circleId") ?: return emptyList()
        return try {
            json.decodeFromString<List<ChatMessage>>(raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun cacheMessages(circleId: String, messages: List<ChatMessage>) {
        // takeLast keeps the tail of the list: 130 messages store only the last 100 and drop the
        // first 30.
        val trimmed = messages.takeLast(MAX_CACHED_MESSAGES)
        try {
            settings.putString("cache_messages_$circleId", json.encodeToString(trimmed))
        } catch (_: Exception) {
            // Ignore serialization failures
        }
    }

    fun appendCachedMessage(circleId: String, message: ChatMessage) {
        val existing = getCachedMessages(circleId)
        // Deduplicate by ID
        if (existing.any { it.id == message.id }) return
        // Appending to a full 100-message cache pushes out the oldest entry through the trim in
        // cacheMessages.
        cacheMessages(circleId, existing + message)
    }

    fun getCachedCircles(): List<Circle> {
        val raw = settings.getStringOrNull("cache_circles") ?: return emptyList()
        return try {
            json.decodeFromString<List<Circle>>(raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole stored list, so any circle missing from the argument is dropped.
     */
    fun cacheCircles(circles: List<Circle>) {
        try {
            settings.putString("cache_circles", json.encodeToString(circles))
        } catch (_: Exception) { }
    }

    fun getCachedEvents(circleId: String): List<Event> {
        val raw = settings.getStringOrNull("cache_events_$circleId") ?: return emptyList()
        return try {
            json.decodeFromString<List<Event>>(raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun cacheEvents(circleId: String, events: List<Event>) {
        try {
            settings.putString("cache_events_$circleId", json.encodeToString(events))
        } catch (_: Exception) { }
    }

    fun getCachedUsers(): Map<String, User> {
        val raw = settings.getStringOrNull("cache_users") ?: return emptyMap()
        return try {
            json.decodeFromString<Map<String, User>>(raw)
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun cacheUsers(users: Map<String, User>) {
        if (users.isEmpty()) return
        val existing = getCachedUsers()
        // In Map plus, the new entries win: a stored {a: old} plus {a: new, b} is saved as {a:
        // new, b}.
        val merged = existing + users
        try {
            settings.putString("cache_users", json.encodeToString(merged))
        } catch (_: Exception) { }
    }
}
