/*
 * Sets up a SQLDelight database for MLS state. Extension members on the GalletraDatabase class
 * expose the schema and build the implementation over a given driver. The implementation hands the
 * same driver to both its transaction support and the MLS state queries. The version 1 schema
 * creates the conversation-state and join-session tables. Migration runs nothing, whatever the
 * versions.
 */
package dev.solnetor.galletra.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import dev.solnetor.galletra.db.GalletraDatabase
import dev.solnetor.galletra.db.MlsStateQueries

import kotlin.reflect.KClass

public val KClass<GalletraDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GalletraDatabaseImpl.Schema

public fun KClass<GalletraDatabase>.newInstance(driver: SqlDriver): GalletraDatabase =
    GalletraDatabaseImpl(driver)

private class GalletraDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    GalletraDatabase {
  override val mlsStateQueries: MlsStateQueries = MlsStateQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A new conversation row starts with bootstrapped 0 and last_artifact_sequence 0, and its
      // snapshot_json may stay null.
      driver.execute(null, """
          |CREATE TABLE mls_conversation_state (
          |  conversation_id TEXT NOT NULL PRIMARY KEY,
          |  snapshot_json TEXT,
          |  bootstrapped INTEGER NOT NULL DEFAULT 0,
          |  last_artifact_sequence INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE mls_join_session_state (
          |  session_id TEXT NOT NULL PRIMARY KEY,
          |  serialized_state TEXT NOT NULL,
          |  created_at_epoch_ms INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns at once without running any statement, so the callbacks are never invoked.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
