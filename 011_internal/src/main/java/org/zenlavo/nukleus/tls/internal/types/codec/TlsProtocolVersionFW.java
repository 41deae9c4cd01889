/*
 * Views a TLS ProtocolVersion: two unsigned bytes, major then minor, so { 3, 3 } is TLS 1.2 and
 * { 3, 1 } is TLS 1.0. The Builder writes major, then minor; build() writes 3.3, the version a
 * ClientHello carries for TLS 1.2 and later, for a field left unset.
 *
 *     struct {
 *         uint8 major;
 *         uint8 minor;
 *     } ProtocolVersion;
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;

public final class TlsProtocolVersionFW extends Flyweight
{
    /**
     * major sits at byte 0 and minor at byte 1, one byte each, so the whole value is 2 bytes.
     */
    public static final int FIELD_OFFSET_MAJOR = 0;

    private static final int FIELD_SIZE_MAJOR = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_MINOR = FIELD_OFFSET_MAJOR + FIELD_SIZE_MAJOR;

    private static final int FIELD_SIZE_MINOR = BitUtil.SIZE_OF_BYTE;

    public int major()
    {
        // Masking gives 0 to 255 instead of a signed byte.
        return buffer().getByte(offset() + FIELD_OFFSET_MAJOR) & 0xFF;
    }

    public int minor()
    {
        return buffer().getByte(offset() + FIELD_OFFSET_MINOR) & 0xFF;
    }

    @Override
    public TlsProtocolVersionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Both bytes must fit: wrap(buf, 5, 6) throws because limit() is 7.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsProtocolVersionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The same test as wrap, reported as null instead of an exception.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // offset + 1 + 1, so the value always ends 2 bytes after offset.
        return offset() + FIELD_OFFSET_MINOR + FIELD_SIZE_MINOR;
    }

    @Override
    public String toString()
    {
        return String.format("TLS_PROTOCOL_VERSION [major=%d, minor=%d]", major(), minor());
    }

    public static final class Builder extends Flyweight.Builder<TlsProtocolVersionFW>
    {
        public static final int DEFAULT_MAJOR = 3;

        public static final int DEFAULT_MINOR = 3;

        private static final int INDEX_MAJOR = 0;

        private static final int INDEX_MINOR = 1;

        /**
         * -1 means no field is written yet, INDEX_MAJOR means major is written, INDEX_MINOR means
         * both are. It makes the fields go in order, one after another from the offset.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsProtocolVersionFW());
        }

        public Builder major(
            int value)
        {
            // The range is checked before anything is written, so a bad value leaves the buffer
            // and the limit unchanged.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"major\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"major\"", value));
            }
            // major must be the first field written since the last wrap or build; with assertions
            // enabled, a second call to major fails here.
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_MAJOR;
            checkLimit(newLimit, maxLimit());
            // For example, 255 is stored as byte -1 and major() reads it back as 255.
            buffer().putByte(limit(), (byte) (value & 0xFF));
            lastFieldSet = INDEX_MAJOR;
            limit(newLimit);
            return this;
        }

        public Builder minor(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"minor\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"minor\"", value));
            }
            // If minor is set without major, the default major 3 is written first, so that minor
            // lands at offset + 1.
            if (lastFieldSet < INDEX_MAJOR)
            {
                major(DEFAULT_MAJOR);
            }
            assert lastFieldSet == INDEX_MAJOR;
            final int newLimit = limit() + FIELD_SIZE_MINOR;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            lastFieldSet = INDEX_MINOR;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Reset so a reused builder can start again with major.
            this.lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public TlsProtocolVersionFW build()
        {
            // Fills in whatever is unset. With no field set, minor(3) first writes major 3 and
            // gives 3.3; with only major set, it writes minor 3.
            if (lastFieldSet < INDEX_MINOR)
            {
                minor(DEFAULT_MINOR);
            }
            assert lastFieldSet == INDEX_MINOR;
            // rewrap() resets only the limit, so clearing this here lets major be written again
            // afterwards.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
