package uniffi.galletra_mls_core

import com.sun.jna.Structure

/**
 * Outcome of a call into the Rust library: a status code and, on error,
 * a buffer holding the serialized error.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * 0 means success, 1 a typed error in error_buf, 2 a panic; other values match none of the
     * checks below.
     */
    @JvmField var code: Byte = 0
    /**
     * Starts as an empty buffer so a success status never refers to memory that must be freed.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        return code == 0.toByte()
    }

    fun isError(): Boolean {
        return code == 1.toByte()
    }

    fun isPanic(): Boolean {
        return code == 2.toByte()
    }

    companion object {
        /**
         * Builds a by-value status for passing back across the boundary; the status takes over
         * errorBuf.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    /**
     * By-value variant, for native signatures that pass the struct itself rather than a pointer.
     */
    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
