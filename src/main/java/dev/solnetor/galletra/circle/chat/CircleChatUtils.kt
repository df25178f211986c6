/*
 * Small chat helpers: one turns an event date string into epoch milliseconds, and one adds extra
 * top space to existing padding.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.time.Instant

/**
 * Null, blank or unparsable text gives null instead of throwing.
 */
internal fun parseEventMillis(date: String?): Long? {
    if (date.isNullOrBlank()) return null
    return try {
        Instant.parse(date).toEpochMilliseconds()
    } catch (e: Exception) {
        null
    }
}

/**
 * Start and end are read as left and right under left-to-right layout.
 */
internal fun PaddingValues.withExtraTop(extraTop: Dp): PaddingValues =
    PaddingValues(
        start = calculateLeftPadding(LayoutDirection.Ltr),
        top = calculateTopPadding() + extraTop,
        end = calculateRightPadding(LayoutDirection.Ltr),
        bottom = calculateBottomPadding()
    )
