package dev.solnetor.galletra.routes

import dev.solnetor.galletra.model.Event

/**
 * Orders the fetched events by parsed date, oldest first; unparseable dates fall back to Long.MAX_VALUE,
 * sorting last.
 */
private class CircleChatFetchedEventsComparator : Comparator<Event> {
    override fun compare(a: Event, b: Event): Int {
        val aMillis = parseEventMillis(a.date) ?: Long.MAX_VALUE
        val bMillis = parseEventMillis(b.date) ?: Long.MAX_VALUE
        return compareValues(aMillis, bMillis)
    }
}
