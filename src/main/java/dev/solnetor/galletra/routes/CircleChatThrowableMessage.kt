/*
 * Indexing with a throwable returns its message, which may be null.
 */
package dev.solnetor.galletra.routes

private object CircleChatThrowableMessage {
    operator fun get(throwable: Throwable): String? = throwable.message
}
