/*
 * An error handler that frees the unexpected error buffer and always returns a generic
 * InternalException.
 */
package uniffi.galletra_mls_core

@Suppress("ClassName")
internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
