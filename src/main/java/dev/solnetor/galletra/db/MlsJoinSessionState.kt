/*
 * Holds a join session's serialized state string and its creation time in epoch milliseconds.
 */
package dev.solnetor.galletra.db

data class MlsJoinSessionState(
    val sessionId: String,
    val serializedState: String,
    val createdAtEpochMs: Long,
)
