/*
 * Carries a picked date as UTC epoch milliseconds, plus hour and minute.
 */
package dev.solnetor.galletra.routes.events

data class EventDateTimeSelection(
    val dateMillisUtc: Long,
    val hour: Int,
    val minute: Int,
)
