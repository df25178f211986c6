package uniffi.galletra_mls_core

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    /**
     * Like FfiConverterUInt, the 8 bytes are reinterpreted as unsigned without a range check.
     */
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
