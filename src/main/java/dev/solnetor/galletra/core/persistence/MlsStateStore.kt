/*
 * Persists MLS conversation state, join sessions and cached decrypted message text in one
 * SQLDelight database, opened on first use. Conversation state is one row per conversation with
 * three fields. Each setter reads the row and upserts all fields, carrying over the ones it does
 * not change. For a missing row it defaults to a null snapshot, false and 0. Join sessions are
 * pruned to five in the same transaction as each upsert. Decrypted messages are pruned by age once
 * their count passes a limit.
 */
package dev.solnetor.galletra.core.persistence

import dev.solnetor.galletra.db.GalletraDatabase

object MlsStateStore {
    /**
     * Number of join sessions left after each upsertJoinSession. Any others are deleted.
     */
    private const val MAX_JOIN_SESSIONS = 5
    /**
     * Row count above which persistDecryptedMessage runs the age-based cleanup. It triggers a
     * cleanup and is not a hard cap on rows.
     */
    private const val MAX_PERSISTED_DECRYPTED = 2_000

    /**
     * Lazy, so the driver, which needs the application context, is not created until the first
     * query.
     */
    private val database: GalletraDatabase by lazy {
        GalletraDatabase(createMlsSqlDriver())
    }

    // ---------- Conversation state ----------

    fun getConversationState(conversationId: String): StoredConversationState? =
        database.mlsStateQueries
            .selectConversationState(conversationId, ::mapConversationState)
            .executeAsOneOrNull()

    fun getSnapshot(conversationId: String): String? =
        getConversationState(conversationId)?.snapshotJson

    /**
     * Keeps bootstrapped and lastArtifactSequence as they are. With no row yet, it creates one
     * with false and 0.
     */
    fun setSnapshot(conversationId: String, snapshotJson: String?) {
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = snapshotJson,
            bootstrapped = current?.bootstrapped ?: false,
            lastArtifactSequence = current?.lastArtifactSequence ?: 0L,
        )
    }

    /**
     * Deletes the whole row, so later reads give null, false and 0.
     */
    fun removeConversationState(conversationId: String) {
        database.mlsStateQueries.deleteConversationState(conversationId)
    }

    fun isBootstrapped(conversationId: String): Boolean =
        getConversationState(conversationId)?.bootstrapped ?: false

    fun setBootstrapped(conversationId: String, bootstrapped: Boolean) {
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = current?.snapshotJson,
            bootstrapped = bootstrapped,
            lastArtifactSequence = current?.lastArtifactSequence ?: 0L,
        )
    }

    fun getLastArtifactSequence(conversationId: String): Long =
        getConversationState(conversationId)?.lastArtifactSequence ?: 0L

    /**
     * Overwrites the sequence with the given value and keeps the snapshot and bootstrapped flag.
     */
    fun setLastArtifactSequence(conversationId: String, sequence: Long) {
        val current = getConversationState(conversationId)
        upsertConversationState(
            conversationId = conversationId,
            snapshotJson = current?.snapshotJson,
            bootstrapped = current?.bootstrapped ?: false,
            lastArtifactSequence = sequence,
        )
    }

    // ---------- Join sessions ----------

    fun getJoinSessions(): List<StoredJoinSession> =
        database.mlsStateQueries.selectJoinSessions(::mapJoinSession).executeAsList()

    fun getJoinSession(sessionId: String): StoredJoinSession? =
        database.mlsStateQueries
            .selectJoinSession(sessionId, ::mapJoinSession)
            .executeAsOneOrNull()

    /**
     * Inserts and prunes inside one transaction and returns the ids it deleted. The list is empty
     * when five or fewer sessions remain.
     */
    fun upsertJoinSession(
        sessionId: String,
        serializedState: String,
        createdAtEpochMs: Long = currentEpochMillis(),
    ): List<String> =
        database.transactionWithResult {
            database.mlsStateQueries.upsertJoinSession(
                sessionId = sessionId,
                serializedState = serializedState,
                createdAtEpochMs = createdAtEpochMs,
            )
            // dropLast keeps the last five rows in the query's order and marks the rest stale.
            // With seven sessions, the first two returned are deleted.
            val staleSessions = database.mlsStateQueries
                .selectJoinSessions(::mapJoinSession)
                .executeAsList()
                .dropLast(MAX_JOIN_SESSIONS)
            staleSessions.forEach { stale ->
                database.mlsStateQueries.deleteJoinSession(stale.sessionId)
            }
            staleSessions.map { it.sessionId }
        }

    fun deleteJoinSession(sessionId: String) {
        database.mlsStateQueries.deleteJoinSession(sessionId)
    }

    // ---------- Decrypted messages ----------

    fun lookupDecryptedMessage(conversationId: String, messageId: String): String? =
        database.mlsStateQueries
            .selectDecryptedMessage(conversationId, messageId)
            .executeAsOneOrNull()

    /**
     * Upserts by conversation and message id, then checks the table size after every write.
     */
    fun persistDecryptedMessage(conversationId: String, messageId: String, plaintext: String) {
        database.mlsStateQueries.upsertDecryptedMessage(
            conversationId = conversationId,
            messageId = messageId,
            plaintext = plaintext,
            createdAtEpochMs = currentEpochMillis(),
        )
        evictStaleDecryptedMessagesIfNeeded()
    }

    /**
     * Removes only rows older than thirty days, so the count can stay above the limit. For
     * example, with 2,001 rows all from the past week, nothing is deleted.
     */
    private fun evictStaleDecryptedMessagesIfNeeded() {
        val count = database.mlsStateQueries
            .countDecryptedMessages()
            .executeAsOne()
        if (count > MAX_PERSISTED_DECRYPTED) {
            // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The Long
            // literal keeps the product from overflowing Int.
            val thirtyDaysAgo = currentEpochMillis() - 30L * 24 * 60 * 60 * 1000
            database.mlsStateQueries.deleteOldDecryptedMessages(thirtyDaysAgo)
        }
    }

    // ---------- Helpers ----------

    private fun upsertConversationState(
        conversationId: String,
        snapshotJson: String?,
        bootstrapped: Boolean,
        lastArtifactSequence: Long,
    ) {
        // Stores the flag as 1 or 0 in an integer column. mapConversationState reads any non-zero
        // value as true.
        database.mlsStateQueries.upsertConversationState(
            conversationId = conversationId,
            snapshotJson = snapshotJson,
            bootstrapped = if (bootstrapped) 1L else 0L,
            lastArtifactSequence = lastArtifactSequence,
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
