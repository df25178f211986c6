/*
 * Serializes a GroupSnapshot as seven fields back to back: schema version, group id, epoch, user
 * id, device id, encrypted state and integrity tag. The AddMembersResult converter nests this one,
 * so any change here changes that layout too.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

object FfiConverterTypeGroupSnapshot: FfiConverterRustBuffer<GroupSnapshot> {
    /**
     * Arguments are read positionally, so their order must match both the constructor's parameter
     * order and the order used in write.
     */
    override fun read(buf: ByteBuffer): GroupSnapshot {
        return GroupSnapshot(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GroupSnapshot) = (
            FfiConverterUInt.allocationSize(value.schemaVersion) +
            FfiConverterString.allocationSize(value.groupId) +
            FfiConverterULong.allocationSize(value.epoch) +
            FfiConverterString.allocationSize(value.userId) +
            FfiConverterString.allocationSize(value.deviceId) +
            FfiConverterString.allocationSize(value.encryptedState) +
            FfiConverterString.allocationSize(value.integrityTag)
    )

    /**
     * No separators are written; a reader finds where each string ends only from its 4-byte length
     * prefix.
     */
    override fun write(value: GroupSnapshot, buf: ByteBuffer) {
        FfiConverterUInt.write(value.schemaVersion, buf)
        FfiConverterString.write(value.groupId, buf)
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterString.write(value.userId, buf)
        FfiConverterString.write(value.deviceId, buf)
        FfiConverterString.write(value.encryptedState, buf)
        FfiConverterString.write(value.integrityTag, buf)
    }
}
