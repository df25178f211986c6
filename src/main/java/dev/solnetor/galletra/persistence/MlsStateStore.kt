/*
 * Keeps per-conversation MLS state and pending join sessions in a SQLDelight database opened on
 * first use. Each conversation row holds a nullable snapshot JSON, a bootstrapped flag and a last
 * artifact sequence. Each setter reads the current row and rewrites all three fields, so changing
 * one keeps the others; a missing row falls back to null, false and 0. Join sessions are capped:
 * each upsert deletes the surplus in the same transaction and returns the deleted ids.
 */
package dev.solnetor.galletra.persistence

import dev.solnetor.galletra.db.GalletraDatabase

internal object MlsStateStore {
    /**
     * Number of join sessions kept after each upsertJoinSession; rows before the last five in
     * query order are deleted.
     */
    private const val MAX_JOIN_SESSIONS = 5

    /**
     * Opening is deferred until the first query, so createMlsSqlDriver's context check runs then;
     * if it throws, lazy retries on the next access.
     */
    private val database by lazy {
        GalletraDatabase(createMlsSqlDriver())
    }

    /**
     * Returns null when no row exists; executeAsOneOrNull throws if more than one row matches.
     */
    fun getConversationState(conversationId: String): StoredConversationState? =
        database.mlsStateQueries.selectConversationState(
            conversation_id = conversationId,
            mapper = ::mapConversationState,
        ).executeAsOneOrNull()

    fun getSnapshot(conversationId: String): String? = getConversationState(conversationId)?.snapshotJson

    fun setSnapshot(
        conversationId: String,
        snapshotJson: String?,
    ) {
        // The row is read first so the bootstrapped flag and sequence survive; a null snapshot
        // clears only that column and keeps the row.
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = snapshotJson,
            bootstrapped = current?.bootstrapped ?: false,
            lastArtifactSequence = current?.lastArtifactSequence ?: 0L,
        )
    }

    /**
     * Removes only the conversation row; join sessions are stored separately and stay.
     */
    fun removeConversationState(conversationId: String) {
        database.mlsStateQueries.deleteConversationState(conversationId)
    }

    fun isBootstrapped(conversationId: String): Boolean = getConversationState(conversationId)?.bootstrapped ?: false

    fun setBootstrapped(
        conversationId: String,
        bootstrapped: Boolean,
    ) {
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = current?.snapshotJson,
            bootstrapped = bootstrapped,
            lastArtifactSequence = current?.lastArtifactSequence ?: 0L,
        )
    }

    fun getLastArtifactSequence(conversationId: String): Long = getConversationState(conversationId)?.lastArtifactSequence ?: 0L

    fun setLastArtifactSequence(
        conversationId: String,
        sequence: Long,
    ) {
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = current?.snapshotJson,
            bootstrapped = current?.bootstrapped ?: false,
            lastArtifactSequence = sequence,
        )
    }

    fun getJoinSessions(): List<StoredJoinSession> =
        database.mlsStateQueries.selectJoinSessions(::mapJoinSession).executeAsList()

    fun getJoinSession(sessionId: String): StoredJoinSession? =
        database.mlsStateQueries.selectJoinSession(
            session_id = sessionId,
            mapper = ::mapJoinSession,
        ).executeAsOneOrNull()

    /**
     * The insert and the pruning run in one transaction, whose result is the list of deleted
     * session ids, empty when five or fewer sessions exist.
     */
    fun upsertJoinSession(
        sessionId: String,
        serializedState: String,
        createdAtEpochMs: Long = currentEpochMillis(),
    ): List<String> =
        database.transactionWithResult {
            database.mlsStateQueries.upsertJoinSession(
                session_id = sessionId,
                serialized_state = serializedState,
                created_at_epoch_ms = createdAtEpochMs,
            )
            // Everything except the last MAX_JOIN_SESSIONS sessions is removed.
            val staleSessions =
                database.mlsStateQueries.selectJoinSessions(::mapJoinSession)
                    .executeAsList()
                    .dropLast(MAX_JOIN_SESSIONS)
            // For example, with seven sessions after the insert, dropLast(5) leaves the first two
            // in query order; those are deleted here and returned.
            staleSessions.forEach { stale ->
                database.mlsStateQueries.deleteJoinSession(stale.sessionId)
            }
            staleSessions.map { it.sessionId }
        }

    fun deleteJoinSession(sessionId: String) {
        database.mlsStateQueries.deleteJoinSession(sessionId)
    }

    /**
     * The flag is written as 1L or 0L; mapConversationState reads any nonzero value as true.
     */
    private fun upsertConversationState(
        conversationId: String,
        snapshotJson: String?,
        bootstrapped: Boolean,
        lastArtifactSequence: Long,
    ) {
        database.mlsStateQueries.upsertConversationState(
            conversation_id = conversationId,
            snapshot_json = snapshotJson,
            bootstrapped = if (bootstrapped) 1L else 0L,
            last_artifact_sequence = lastArtifactSequence,
        )
    }

    private fun mapConversationState(
        conversationId: String,
        snapshotJson: String?,
        bootstrapped: Long,
        lastArtifactSequence: Long,
    ): StoredConversationState =
        StoredConversationState(
            conversationId = conversationId,
            snapshotJson = snapshotJson,
            bootstrapped = bootstrapped != 0L,
            lastArtifactSequence = lastArtifactSequence,
        )

    private fun mapJoinSession(
        sessionId: String,
        serializedState: String,
        createdAtEpochMs: Long,
    ): StoredJoinSession =
        StoredJoinSession(
            sessionId = sessionId,
            serializedState = serializedState,
            createdAtEpochMs = createdAtEpochMs,
        )
}
