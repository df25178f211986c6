package uniffi.galletra_mls_core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the native library: `{ uint64 capacity; uint64 len; uint8* data }`.
 * Buffers from alloc or returned by a call must go back through free exactly once; a buffer passed
 * as an argument is handed over to the callee.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // capacity and len are unsigned on the native side; the JVM only has signed Long, so convert
    // with toULong() where the sign matters.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * By-value variant: every native call passes and returns the struct itself, not a pointer.
     */
    class ByValue: RustBuffer(), Structure.ByValue
    class ByReference: RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        /**
         * The library sets capacity and len to size; a null data pointer (even for size 0) is
         * treated as an allocation failure.
         */
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            // The size is passed as a Long because the JVM has no unsigned 64-bit type.
            UniffiLib.ffi_galletra_mls_core_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            var buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.ffi_galletra_mls_core_rustbuffer_free(buf, status)
        }
    }

    /**
     * A big-endian view of the first len bytes, or null when data is null. The view aliases native
     * memory, so it must not be used after the buffer is freed.
     */
    @Suppress("TooGenericExceptionThrown")
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
