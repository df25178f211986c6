/*
 * Database entry point built on SQLDelight's Transacter that exposes the MLS state queries; its
 * companion supplies the schema and builds instances from a SqlDriver through generated extension
 * functions.
 */
package dev.solnetor.galletra.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import dev.solnetor.galletra.db.composeApp.newInstance
import dev.solnetor.galletra.db.composeApp.schema

public interface GalletraDatabase : Transacter {
  public val mlsStateQueries: MlsStateQueries

  public companion object {
    /**
     * The schema type is synchronous: it yields QueryResult.Value, not an asynchronous result.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GalletraDatabase::class.schema

    /**
     * Lets callers write GalletraDatabase(driver); the driver's lifecycle stays with the caller.
     */
    public operator fun invoke(driver: SqlDriver): GalletraDatabase =
      GalletraDatabase::class.newInstance(driver)
  }
}
