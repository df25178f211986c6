/*
 * Renders a clickable floating bar that previews upcoming events. The first event is always shown,
 * and the rest appear only when the bar is expanded. ChatEventsPreviewBar walks the list and draws
 * each shown event with EventPreviewRow. Only the first row gets the expand/collapse toggle, and
 * only when there is more than one event. The caller owns the expanded state and flips it through
 * onToggleExpanded. Each row's date label comes from formatEventPreviewDate, which reads an
 * ISO-8601 instant string through parseEventMillis.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.model.Event
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

@Composable
fun ChatEventsPreviewBar(
    events: List<Event>,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onOpenEvents: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no events, nothing is composed at all, not even an empty bar.
    if (events.isEmpty()) return

    ChatFloatingBar(
        onClick = onOpenEvents,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .animateContentSize(tween(300))
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With three events and expanded false, only index 0 is drawn. With expanded true, all
            // three are drawn, and only index 0 still carries the toggle.
            events.forEachIndexed { index, event ->
                if (index == 0 || expanded) {
                    EventPreviewRow(
                        event = event,
                        expanded = expanded,
                        showToggle = index == 0 && events.size > 1,
                        onToggleExpanded = onToggleExpanded,
                    )
                }
            }
        }
    }
}

@Composable
private fun EventPreviewRow(
    event: Event,
    expanded: Boolean,
    showToggle: Boolean,
    onToggleExpanded: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = formatEventPreviewDate(event.date),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        Text(
            text = event.title,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (showToggle) {
            IconButton(
                onClick = onToggleExpanded,
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = if (expanded) {
                        Icons.Default.ExpandLess
                    } else {
                        Icons.Default.ExpandMore
                    },
                    contentDescription = if (expanded) "Collapse" else "Expand",
                )
            }
        } else {
            // Matches the 24 dp IconButton, so titles in rows without a toggle end at the same
            // edge as the first row's title.
            Spacer(Modifier.width(24.dp))
        }
    }
}

/**
 * Returns null for a null, blank or unparseable string, swallowing any parse exception.
 */
private fun parseEventMillis(date: String?): Long? {
    if (date.isNullOrBlank()) return null
    return try {
        Instant.parse(date).toEpochMilliseconds()
    } catch (_: Exception) {
        null
    }
}

private fun formatEventPreviewDate(date: String?): String {
    // A missing or invalid date falls back to the "Upcoming" label.
    val millis = parseEventMillis(date) ?: return "Upcoming"
    return try {
        val timeZone = TimeZone.currentSystemDefault()
        val eventDate = Instant.fromEpochMilliseconds(millis).toLocalDateTime(timeZone).date
        val todayDate = Clock.System.todayIn(timeZone)
        // Counts calendar days in the system time zone. An event at 00:30 local time tomorrow
        // gives 1, so "Tomorrow". Past events (negative values) and anything 2 or more days away
        // fall through to the day.month format.
        val daysUntil = todayDate.daysUntil(eventDate)
        when (daysUntil) {
            0 -> "Today"
            1 -> "Tomorrow"
            else -> {
                val day = eventDate.day
                // Month ordinal is zero-based, hence +1. March 5 becomes "5.03.": the month is
                // padded to two digits but the day is not.
                val month = eventDate.month.ordinal + 1
                "$day.${
                    month.toString().padStart(2, '0')
                }."
            }
        }
    } catch (_: Exception) {
        "Upcoming"
    }
}
