/*
 * Converts a native error buffer into an error value of type E.
 */
package uniffi.galletra_mls_core

internal interface UniffiRustCallStatusErrorHandler<E> {
    @Throws(InternalException::class)
    fun lift(error_buf: RustBuffer.ByValue): E;
}
