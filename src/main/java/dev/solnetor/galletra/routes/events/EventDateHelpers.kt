package dev.solnetor.galletra.routes.events

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

private val monthNames =
    listOf(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December",
    )

/**
 * Parses an event timestamp into the picker's components: the local date as UTC-midnight millis
 * plus the local hour and minute.
 */
fun parseEventDateTimeSelection(value: String?): EventDateTimeSelection? =
    parseEventInstant(value)?.let { instant ->
        val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        // The date is stored as UTC midnight so the picker shows the same calendar day in any
        // zone. For example, 2024-03-10T23:30Z read in UTC+2 gives 11 March, at 01:30.
        EventDateTimeSelection(
            dateMillisUtc = localDateTime.date.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
            hour = localDateTime.hour,
            minute = localDateTime.minute,
        )
    }

/**
 * Combines a UTC-midnight date millis + local hour/minute into an ISO 8601 instant string.
 */
fun buildUtcDateTimeString(
    dateMillisUtc: Long,
    hour: Int,
    minute: Int,
): String {
    // The millis are read back in UTC to recover the picked day, then paired with the hour and
    // minute as local wall time. This inverts parseEventDateTimeSelection.
    val localDate =
        Instant
            .fromEpochMilliseconds(dateMillisUtc)
            .toLocalDateTime(TimeZone.UTC)
            .date
    // A local time skipped or repeated by a daylight-saving change is resolved by
    // kotlinx-datetime's toInstant rules.
    return LocalDateTime(localDate, LocalTime(hour, minute))
        .toInstant(TimeZone.currentSystemDefault())
        .toString()
}

fun dateMillisToDisplayLabel(dateMillisUtc: Long): String {
    val localDate =
        Instant
            .fromEpochMilliseconds(dateMillisUtc)
            .toLocalDateTime(TimeZone.UTC)
            .date
    val monthNumber = localDate.month.ordinal + 1
    val monthIndex = monthNumber - 1
    val month = monthNames.getOrElse(monthIndex) { "$monthNumber" }
    return "${localDate.day} $month ${localDate.year}"
}

/** Returns today's local date as UTC-midnight millis for the date picker. */
fun todayDateMillisForPicker(): Long {
    val localDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
    return localDate.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
}

/** Returns the current local wall-clock hour and minute. */
fun currentLocalHourMinute(): Pair<Int, Int> {
    val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    return now.hour to now.minute
}

/**
 * Text that cannot be parsed is returned unchanged, so callers always have something to show.
 */
fun dateTimeStringToDisplayLabel(dateTimeStr: String): String {
    val instant = parseEventInstant(dateTimeStr) ?: return dateTimeStr
    // This label uses the UTC calendar day, which can differ from the local label for the same
    // instant.
    val dt = instant.toLocalDateTime(TimeZone.UTC)
    val monthNumber = dt.month.ordinal + 1
    val monthIndex = monthNumber - 1
    val month = monthNames.getOrElse(monthIndex) { "$monthNumber" }
    return "${dt.day} $month ${dt.year}, ${dt.hour.twoDigits()}:${dt.minute.twoDigits()} UTC"
}

/** Formats an ISO 8601 instant string to UTC clock time (e.g. "14:30 UTC"). */
fun timeStringToDisplayLabel(dateTimeStr: String): String {
    val instant = parseEventInstant(dateTimeStr) ?: return dateTimeStr
    val dt = instant.toLocalDateTime(TimeZone.UTC)
    return "${dt.hour.twoDigits()}:${dt.minute.twoDigits()} UTC"
}

fun dateTimeStringToLocalDisplayLabel(dateTimeStr: String): String {
    val instant = parseEventInstant(dateTimeStr) ?: return dateTimeStr
    val dt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    val monthNumber = dt.month.ordinal + 1
    val monthIndex = monthNumber - 1
    val month = monthNames.getOrElse(monthIndex) { "$monthNumber" }
    return "${dt.day} $month ${dt.year}, ${dt.hour.twoDigits()}:${dt.minute.twoDigits()}"
}

fun timeStringToLocalDisplayLabel(dateTimeStr: String): String {
    val instant = parseEventInstant(dateTimeStr) ?: return dateTimeStr
    val dt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return "${dt.hour.twoDigits()}:${dt.minute.twoDigits()}"
}

/**
 * Full instants are tried first. A date-only value such as "2024-05-01" becomes 2024-05-01T00:00Z,
 * and anything else returns null instead of throwing.
 */
internal fun parseEventInstant(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    return try {
        Instant.parse(value)
    } catch (_: Exception) {
        try {
            // Fall back to date-only inputs, taken as midnight UTC.
            LocalDate.parse(value).atStartOfDayIn(TimeZone.UTC)
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * Returns the calendar date (ISO yyyy-MM-dd) of an event timestamp in [timeZone], or null if it can't be parsed.
 */
fun eventLocalDateKey(
    value: String?,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String? = parseEventInstant(value)?.toLocalDateTime(timeZone)?.date?.toString()

/**
 * Pads only to a minimum width, so 7 becomes "07" and 123 stays "123".
 */
private fun Int.twoDigits(): String = toString().padStart(2, '0')
