package dev.solnetor.galletra.routes

import dev.solnetor.galletra.model.Event

/**
 * Orders events by parsed date, oldest first; events whose date fails to parse sort last.
 */
private class CircleChatSortedByComparator1<T>() : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val l = parseEventMillis((a as Event).date)
        val comparable: Long = l ?: Long.MAX_VALUE
        val l1 = parseEventMillis((b as Event).date)
        return compareValues(comparable, l1 ?: Long.MAX_VALUE)
    }
}
