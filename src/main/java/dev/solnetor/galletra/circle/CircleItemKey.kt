/*
 * Maps a list index to the key of the circle at that index.
 */
package dev.solnetor.galletra.circle

class CircleItemKey(
    private val key: (Circle) -> Any?,
    private val items: List<Circle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
