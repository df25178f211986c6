/*
 * Helpers for the chat screen that parse event dates into epoch milliseconds and add extra top
 * padding.
 */
package dev.solnetor.galletra.routes

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.time.Instant

fun parseEventMillis(date: String?): Long? {
    // Null, blank or unparsable dates all give null rather than an exception.
    if (date.isNullOrBlank()) return null
    return try {
        Instant.parse(date).toEpochMilliseconds()
    } catch (_: Exception) {
        null
    }
}

/**
 * The sides are resolved as left-to-right, so start takes the left padding and end takes the
 * right.
 */
fun PaddingValues.withExtraTop(extraTop: Dp): PaddingValues = PaddingValues(
    start = calculateLeftPadding(LayoutDirection.Ltr),
    top = calculateTopPadding() + extraTop,
    end = calculateRightPadding(LayoutDirection.Ltr),
    bottom = calculateBottomPadding()
)
