/*
 * Supplies the Android SQLite driver and the wall clock that the persistence layer uses.
 */
package dev.solnetor.galletra.core.persistence

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.solnetor.galletra.GalletraApp
import dev.solnetor.galletra.db.GalletraDatabase

internal actual fun createMlsSqlDriver(): SqlDriver {
    // Throws IllegalStateException when the application context is not yet set, instead of opening
    // a database without one.
    check(GalletraApp.hasAppContext()) {
        "Application context is not ready"
    }
    return AndroidSqliteDriver(
        schema = GalletraDatabase.Schema,
        context = GalletraApp.appContext,
        name = "galletra_mls.db",
    )
}

internal actual fun currentEpochMillis(): Long = System.currentTimeMillis()
