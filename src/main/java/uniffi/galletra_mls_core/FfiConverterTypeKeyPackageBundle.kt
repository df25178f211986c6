/*
 * Serializes a KeyPackageBundle as five length-prefixed UTF-8 strings: key package, ciphersuite,
 * credential fingerprint, join session id and join session state. Since every field is a string, a
 * mismatched order between read and write would not fail; it would silently swap values.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

object FfiConverterTypeKeyPackageBundle: FfiConverterRustBuffer<KeyPackageBundle> {
    override fun read(buf: ByteBuffer): KeyPackageBundle {
        return KeyPackageBundle(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * This can over-estimate; for five empty strings it is 5 × 4 = 20 bytes, exactly what write
     * emits.
     */
    override fun allocationSize(value: KeyPackageBundle) = (
            FfiConverterString.allocationSize(value.keyPackage) +
            FfiConverterString.allocationSize(value.ciphersuite) +
            FfiConverterString.allocationSize(value.credentialFingerprint) +
            FfiConverterString.allocationSize(value.joinSessionId) +
            FfiConverterString.allocationSize(value.joinSessionState)
    )

    override fun write(value: KeyPackageBundle, buf: ByteBuffer) {
        FfiConverterString.write(value.keyPackage, buf)
        FfiConverterString.write(value.ciphersuite, buf)
        FfiConverterString.write(value.credentialFingerprint, buf)
        FfiConverterString.write(value.joinSessionId, buf)
        FfiConverterString.write(value.joinSessionState, buf)
    }
}
