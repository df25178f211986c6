package dev.solnetor.galletra.persistence

import app.cash.sqldelight.db.SqlDriver

/** Opens the driver of the MLS state database. */
internal expect fun createMlsSqlDriver(): SqlDriver

internal expect fun currentEpochMillis(): Long
