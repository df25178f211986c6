/*
 * Stores messages, circles, events and user profiles as JSON strings in a key-value Settings
 * store, under one key per kind (plus the circle ID for messages and events). Each getter returns
 * an empty list or map when the key is absent or the JSON fails to decode. Each writer silently
 * ignores storage and serialization errors. Appending a message and caching users read the stored
 * value first and write back the combined result.
 */
package dev.solnetor.galletra.core.cache

import com.russhwolf.settings.Settings
import com.russhwolf.settings.set
import dev.solnetor.galletra.circle.Circle
import dev.solnetor.galletra.circle.chat.ChatMessage
import dev.solnetor.galletra.events.Event
import dev.solnetor.galletra.profile.User
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OfflineCacheService(private val settings: Settings) {

    /**
     * Ignoring unknown keys lets JSON with extra fields still decode; without it such entries
     * would fail and the getter would return an empty result.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Messages
    fun getCachedMessages(circleId: String): List<ChatMessage> {
        val raw = settings.getStringOrNull("cache_messages_$circleId") ?: return emptyList()
        return try { json.decodeFromString(raw) } catch (_: Exception) { emptyList() }
    }

    fun cacheMessages(circleId: String, messages: List<ChatMessage>) {
        // Keep only the most recent MAX_CACHED_MESSAGES per circle
        val trimmed = messages.takeLast(MAX_CACHED_MESSAGES)
        try {
            settings["cache_messages_$circleId"] = json.encodeToString(trimmed)
        } catch (_: Exception) { /* Storage or serialization error — fail silently */ }
    }

    fun appendCachedMessage(circleId: String, message: ChatMessage) {
        // Skip if this message ID is already in the cache
        val existing = getCachedMessages(circleId)
        // A duplicate ID leaves storage untouched; otherwise the combined list goes through
        // cacheMessages, so once 100 are stored the first entry is dropped.
        if (existing.any { it.id == message.id }) return
        cacheMessages(circleId, existing + message)
    }

    // Circles
    fun getCachedCircles(): List<Circle> {
        val raw = settings.getStringOrNull("cache_circles") ?: return emptyList()
        return try { json.decodeFromString(raw) } catch (_: Exception) { emptyList() }
    }

    fun cacheCircles(circles: List<Circle>) {
        try {
            settings["cache_circles"] = json.encodeToString(circles)
        } catch (_: Exception) { /* Storage or serialization error — fail silently */ }
    }

    // Events
    fun getCachedEvents(circleId: String): List<Event> {
        val raw = settings.getStringOrNull("cache_events_$circleId") ?: return emptyList()
        return try { json.decodeFromString(raw) } catch (_: Exception) { emptyList() }
    }

    fun cacheEvents(circleId: String, events: List<Event>) {
        try {
            settings["cache_events_$circleId"] = json.encodeToString(events)
        } catch (_: Exception) { /* Storage or serialization error — fail silently */ }
    }

    // Users (merged profile cache keyed by user ID)
    fun getCachedUsers(): Map<String, User> {
        val raw = settings.getStringOrNull("cache_users") ?: return emptyMap()
        return try { json.decodeFromString<Map<String, User>>(raw) } catch (_: Exception) { emptyMap() }
    }

    fun cacheUsers(users: Map<String, User>) {
        // An empty map skips the read-merge-write cycle entirely.
        if (users.isEmpty()) return
        // Map plus lets incoming entries replace cached ones with the same ID, e.g. cached {a:
        // old} plus {a: new, b} gives {a: new, b}.
        val merged = getCachedUsers() + users
        try {
            settings["cache_users"] = json.encodeToString(merged)
        } catch (_: Exception) {}
    }

    private companion object {
        const val MAX_CACHED_MESSAGES = 100
    }
}
