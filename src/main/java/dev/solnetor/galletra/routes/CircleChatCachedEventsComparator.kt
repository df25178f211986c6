package dev.solnetor.galletra.routes

import dev.solnetor.galletra.model.Event

/**
 * Orders the cached events by parsed date, oldest first; events whose date fails to parse sort last.
 */
private class CircleChatCachedEventsComparator : Comparator<Event> {
    override fun compare(a: Event, b: Event): Int {
        val aMillis = parseEventMillis(a.date) ?: Long.MAX_VALUE
        val bMillis = parseEventMillis(b.date) ?: Long.MAX_VALUE
        return compareValues(aMillis, bMillis)
    }
}
