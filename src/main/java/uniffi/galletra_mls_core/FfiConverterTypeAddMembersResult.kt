/*
 * Serializes an AddMembersResult as a group snapshot followed by the commit and welcome strings,
 * each string as a 4-byte length plus UTF-8 bytes. read, allocationSize and write must keep this
 * one order, because the buffer holds no field tags.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

object FfiConverterTypeAddMembersResult: FfiConverterRustBuffer<AddMembersResult> {
    override fun read(buf: ByteBuffer): AddMembersResult {
        return AddMembersResult(
            FfiConverterTypeGroupSnapshot.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: AddMembersResult) = (
            FfiConverterTypeGroupSnapshot.allocationSize(value.updatedSnapshot) +
            FfiConverterString.allocationSize(value.commit) +
            FfiConverterString.allocationSize(value.welcome)
    )

    override fun write(value: AddMembersResult, buf: ByteBuffer) {
        FfiConverterTypeGroupSnapshot.write(value.updatedSnapshot, buf)
        FfiConverterString.write(value.commit, buf)
        FfiConverterString.write(value.welcome, buf)
    }
}
