package uniffi.galletra_mls_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by the JVM side and lent to the library for one call: `{ int32 len; uint8* data }`.
 * The library copies them (rustbuffer_from_bytes) and keeps no reference.
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
