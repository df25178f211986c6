/*
 * Serializes an ApplicationMessage as five consecutive fields: ciphertext, epoch, wire format,
 * then the optional commit and welcome strings. read consumes them in exactly the order write
 * produces them, so reordering or adding a field means changing all three methods together.
 */
package uniffi.galletra_mls_core

import java.nio.ByteBuffer

object FfiConverterTypeApplicationMessage: FfiConverterRustBuffer<ApplicationMessage> {
    override fun read(buf: ByteBuffer): ApplicationMessage {
        return ApplicationMessage(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each string counts 4 bytes plus 3 per UTF-16 char, so a 10-char ASCII ciphertext reserves 34
     * bytes though write emits 14.
     */
    override fun allocationSize(value: ApplicationMessage) = (
            FfiConverterString.allocationSize(value.ciphertext) +
            FfiConverterULong.allocationSize(value.epoch) +
            FfiConverterString.allocationSize(value.wireFormat) +
            FfiConverterOptionalString.allocationSize(value.commit) +
            FfiConverterOptionalString.allocationSize(value.welcome)
    )

    override fun write(value: ApplicationMessage, buf: ByteBuffer) {
        FfiConverterString.write(value.ciphertext, buf)
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterString.write(value.wireFormat, buf)
        FfiConverterOptionalString.write(value.commit, buf)
        FfiConverterOptionalString.write(value.welcome, buf)
    }
}
