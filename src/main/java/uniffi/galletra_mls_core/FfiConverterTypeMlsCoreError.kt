/*
 * Converts MlsCoreException to and from a buffer as a 4-byte variant tag followed by the variant's
 * single message string. Tags 1, 2 and 3 stand for InvalidInput, SnapshotDecode and MlsOperation;
 * read and write must map them identically, and a new variant needs a case in all three methods.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

public object FfiConverterTypeMlsCoreError : FfiConverterRustBuffer<MlsCoreException> {
    override fun read(buf: ByteBuffer): MlsCoreException {
        
            // The tag is consumed first; any value outside 1 to 3 throws RuntimeException instead
            // of returning an exception object.
            return when(buf.getInt()) {
            1 -> MlsCoreException.InvalidInput(
                FfiConverterString.read(buf),
                )
            2 -> MlsCoreException.SnapshotDecode(
                FfiConverterString.read(buf),
                )
            3 -> MlsCoreException.MlsOperation(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Each case is 4 tag bytes plus the string estimate, e.g. a 20-char message gives 4 + 4 + 60 =
     * 68 bytes.
     */
    override fun allocationSize(value: MlsCoreException): ULong {
        return when(value) {
            is MlsCoreException.InvalidInput -> {
                (
                    FfiConverterString.allocationSize(value.v1) +
                    4UL
                )
            }
            is MlsCoreException.SnapshotDecode -> {
                (
                    FfiConverterString.allocationSize(value.v1) +
                    4UL
                )
            }
            is MlsCoreException.MlsOperation -> {
                (
                    FfiConverterString.allocationSize(value.v1) +
                    4UL
                )
            }
        }
    }

    /**
     * The tag goes before the message so read can pick the variant before reading the string.
     */
    override fun write(value: MlsCoreException, buf: ByteBuffer) {
        when(value) {
            is MlsCoreException.InvalidInput -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is MlsCoreException.SnapshotDecode -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is MlsCoreException.MlsOperation -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
