package uniffi.galletra_mls_core

/**
 * Errors of the native core, one subclass per variant of FfiConverterTypeMlsCoreError (1
 * InvalidInput, 2 SnapshotDecode, 3 MlsOperation). The native text is v1; message reads
 * "v1=<text>".
 */
sealed class MlsCoreException: kotlin.Exception() {

    class InvalidInput(
        val `v1`: kotlin.String
        ) : MlsCoreException() {
        override val message
            get() = "v1=${ `v1` }"
    }

    class SnapshotDecode(
        val `v1`: kotlin.String
        ) : MlsCoreException() {
        override val message
            get() = "v1=${ `v1` }"
    }

    class MlsOperation(
        val `v1`: kotlin.String
        ) : MlsCoreException() {
        override val message
            get() = "v1=${ `v1` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MlsCoreException> {
        /**
         * Decodes the error buffer of a call that returned UNIFFI_CALL_ERROR; lifting frees the
         * buffer.
         */
        override fun lift(error_buf: RustBuffer.ByValue): MlsCoreException = FfiConverterTypeMlsCoreError.lift(error_buf)
    }
}
