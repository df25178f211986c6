package dev.solnetor.galletra.push

import java.time.Instant

/**
 * Parses an ISO-8601 instant; any parse failure yields null rather than throwing.
 */
internal fun String.toEpochMillisOrNull(): Long? {
    return try {
        Instant.parse(this).toEpochMilli()
    } catch (_: Exception) {
        null
    }
}
