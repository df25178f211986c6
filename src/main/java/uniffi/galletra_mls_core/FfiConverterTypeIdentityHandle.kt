/*
 * Serializes an IdentityHandle as three length-prefixed UTF-8 strings: user id, device id and
 * credential fingerprint. Read and write must agree on the order, since swapping two same-typed
 * fields would still decode without error but mix up the values.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

object FfiConverterTypeIdentityHandle: FfiConverterRustBuffer<IdentityHandle> {
    override fun read(buf: ByteBuffer): IdentityHandle {
        return IdentityHandle(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: IdentityHandle) = (
            FfiConverterString.allocationSize(value.userId) +
            FfiConverterString.allocationSize(value.deviceId) +
            FfiConverterString.allocationSize(value.credentialFingerprint)
    )

    override fun write(value: IdentityHandle, buf: ByteBuffer) {
        FfiConverterString.write(value.userId, buf)
        FfiConverterString.write(value.deviceId, buf)
        FfiConverterString.write(value.credentialFingerprint, buf)
    }
}
