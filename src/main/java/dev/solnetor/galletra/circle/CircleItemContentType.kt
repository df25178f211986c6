/*
 * Maps a list index to the content type of the circle at that index.
 */
package dev.solnetor.galletra.circle

class CircleItemContentType(
    private val contentType: (Circle) -> Any?,
    private val items: List<Circle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
