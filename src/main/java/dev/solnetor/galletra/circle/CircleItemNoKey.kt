/*
 * A single shared function object that ignores its argument and always returns null.
 */
package dev.solnetor.galletra.circle

object CircleItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
