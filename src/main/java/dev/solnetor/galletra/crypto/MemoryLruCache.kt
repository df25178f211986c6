/*
 * In-memory LRU cache of string pairs that drops the least recently used entry once the size limit
 * is passed.
 */
package dev.solnetor.galletra.crypto

/** Bounded, thread-safe LRU cache of string values. */
class MemoryLruCache(private val maxEntries: Int) {
  private val entries =
    object : LinkedHashMap<String, String>(maxEntries, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean =
        size > maxEntries
    }

  /**
   * Locked even for reads, because a get reorders the map.
   */
  operator fun get(key: String): String? = synchronized(entries) { entries[key] }

  fun put(key: String, value: String) {
    synchronized(entries) { entries[key] = value }
  }
}
