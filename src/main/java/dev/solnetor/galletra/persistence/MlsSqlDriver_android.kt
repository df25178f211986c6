/*
 * Builds the Android SQLite driver for the MLS state database, throwing IllegalStateException if
 * the application context is not ready yet, and supplies wall-clock time in epoch milliseconds.
 */
package dev.solnetor.galletra.persistence

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.solnetor.galletra.GalletraApp
import dev.solnetor.galletra.db.GalletraDatabase

internal actual fun createMlsSqlDriver(): SqlDriver {
    check(GalletraApp.hasAppContext()) { "Application context is not ready" }
    return AndroidSqliteDriver(
        schema = GalletraDatabase.Schema,
        context = GalletraApp.appContext,
        name = "galletra_mls.db",
    )
}

internal actual fun currentEpochMillis(): Long = System.currentTimeMillis()
