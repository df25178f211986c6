/*
 * One stored join session: its id, serialized state and creation time in epoch milliseconds.
 */
package dev.solnetor.galletra.persistence

internal data class StoredJoinSession(
    val sessionId: String,
    val serializedState: String,
    val createdAtEpochMs: Long,
)
