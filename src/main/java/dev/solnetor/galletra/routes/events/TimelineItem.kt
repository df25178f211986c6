/*
 * Each timeline row is either a date header label or an event card with flags.
 */
package dev.solnetor.galletra.routes.events

import dev.solnetor.galletra.model.Event

sealed class TimelineItem {
    data class DateHeader(val label: String) : TimelineItem()
    data class EventCard(val event: Event, val isLast: Boolean, val isPast: Boolean) : TimelineItem()
}
