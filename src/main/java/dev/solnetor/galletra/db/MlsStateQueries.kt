/*
 * Reads and writes two SQLite tables of MLS state through a SqlDriver: one row per conversation
 * and one row per join session. Select methods build lazy Query objects whose SQL runs only when
 * executed. Each overload without a mapper wraps the generic one to return the row data class.
 * Every write runs its statement, then calls notifyQueries with that table's name so that
 * listeners registered by queries on the same table are told to re-run.
 */
package dev.solnetor.galletra.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MlsStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up a single row by key and reads columns by position in SELECT order; only snapshot_json
   * may be null, so a null in any other column fails the !! assertion.
   */
  public fun <T : Any> selectConversationState(conversation_id: String, mapper: (
    conversation_id: String,
    snapshot_json: String?,
    bootstrapped: Long,
    last_artifact_sequence: Long,
  ) -> T): Query<T> = SelectConversationStateQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectConversationState(conversation_id: String): Query<Mls_conversation_state> =
      selectConversationState(conversation_id) { conversation_id_, snapshot_json, bootstrapped,
      last_artifact_sequence ->
    Mls_conversation_state(
      conversation_id_,
      snapshot_json,
      bootstrapped,
      last_artifact_sequence
    )
  }

  /**
   * Lists every join session oldest first, and equal timestamps fall back to session_id, so rows
   * (b, 1000) and (a, 1000) come back as a then b, giving a stable order. The query listens on
   * mls_join_session_state, so upsertJoinSession and deleteJoinSession notify it.
   */
  public fun <T : Any> selectJoinSessions(mapper: (
    session_id: String,
    serialized_state: String,
    created_at_epoch_ms: Long,
  ) -> T): Query<T> = Query(35473187, arrayOf("mls_join_session_state"), driver, "MlsState.sq",
      "selectJoinSessions",
      "SELECT session_id, serialized_state, created_at_epoch_ms\nFROM mls_join_session_state\nORDER BY created_at_epoch_ms ASC, session_id ASC") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectJoinSessions(): Query<Mls_join_session_state> = selectJoinSessions { session_id,
      serialized_state, created_at_epoch_ms ->
    Mls_join_session_state(
      session_id,
      serialized_state,
      created_at_epoch_ms
    )
  }

  public fun <T : Any> selectJoinSession(session_id: String, mapper: (
    session_id: String,
    serialized_state: String,
    created_at_epoch_ms: Long,
  ) -> T): Query<T> = SelectJoinSessionQuery(session_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectJoinSession(session_id: String): Query<Mls_join_session_state> =
      selectJoinSession(session_id) { session_id_, serialized_state, created_at_epoch_ms ->
    Mls_join_session_state(
      session_id_,
      serialized_state,
      created_at_epoch_ms
    )
  }

  public fun upsertConversationState(
    conversation_id: String,
    snapshot_json: String?,
    bootstrapped: Long,
    last_artifact_sequence: Long,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, a new row that conflicts with a uniqueness constraint replaces the
    // old row instead of failing, so one call serves for both insert and update.
    val result = driver.execute(-1517215681, """
        |INSERT OR REPLACE INTO mls_conversation_state(
        |  conversation_id,
        |  snapshot_json,
        |  bootstrapped,
        |  last_artifact_sequence
        |)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, conversation_id)
          // A null snapshot_json is bound as SQL NULL, matching the nullable column read back by
          // selectConversationState.
          bindString(1, snapshot_json)
          bindLong(2, bootstrapped)
          bindLong(3, last_artifact_sequence)
        }
    // Notification happens only after the statement returns and names the table, so
    // conversation-state queries listening on it re-run and see the new row.
    notifyQueries(-1517215681) { emit ->
      emit("mls_conversation_state")
    }
    return result
  }

  public fun deleteConversationState(conversation_id: String): QueryResult<Long> {
    val result = driver.execute(-1356809405, """
        |DELETE FROM mls_conversation_state
        |WHERE conversation_id = ?
        """.trimMargin(), 1) {
          bindString(0, conversation_id)
        }
    // Notifies even when no row matched the id, so listeners may re-run without any data having
    // changed.
    notifyQueries(-1356809405) { emit ->
      emit("mls_conversation_state")
    }
    return result
  }

  public fun upsertJoinSession(
    session_id: String,
    serialized_state: String,
    created_at_epoch_ms: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1743998659, """
        |INSERT OR REPLACE INTO mls_join_session_state(session_id, serialized_state, created_at_epoch_ms)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, session_id)
          bindString(1, serialized_state)
          bindLong(2, created_at_epoch_ms)
        }
    notifyQueries(-1743998659) { emit ->
      emit("mls_join_session_state")
    }
    return result
  }

  public fun deleteJoinSession(session_id: String): QueryResult<Long> {
    val result = driver.execute(-2145525951, """
        |DELETE FROM mls_join_session_state
        |WHERE session_id = ?
        """.trimMargin(), 1) {
          bindString(0, session_id)
        }
    notifyQueries(-2145525951) { emit ->
      emit("mls_join_session_state")
    }
    return result
  }

  /**
   * Keeps the key and binds it on every execute, so each re-run after a notification looks up the
   * same conversation. Listeners attach to the driver by table name, which matches the name the
   * writes emit.
   */
  private inner class SelectConversationStateQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mls_conversation_state", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mls_conversation_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-465274862, """
    |SELECT conversation_id, snapshot_json, bootstrapped, last_artifact_sequence
    |FROM mls_conversation_state
    |WHERE conversation_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, conversation_id)
    }

    override fun toString(): String = "MlsState.sq:selectConversationState"
  }

  /**
   * Follows the same pattern as SelectConversationStateQuery, keyed by session_id against
   * mls_join_session_state.
   */
  private inner class SelectJoinSessionQuery<out T : Any>(
    public val session_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mls_join_session_state", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mls_join_session_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-691592368, """
    |SELECT session_id, serialized_state, created_at_epoch_ms
    |FROM mls_join_session_state
    |WHERE session_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, session_id)
    }

    override fun toString(): String = "MlsState.sq:selectJoinSession"
  }
}
