/*
 * Binds StringFW to a two-byte length prefix whose byte order is fixed at construction, for both
 * the reader and its builder. The prefix is read and written as a signed short, so -1 marks null
 * and payloads may run to 32767 bytes.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A string with a two-byte signed length (-1 for null) in the given byte order (native unless
 * told; the Kafka codecs use big-endian).
 */
public final class String16FW extends StringFW
{
    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

    /**
     * Used for every prefix read; a reader must use the same order the bytes were written with.
     */
    private final ByteOrder byteOrder;

    public String16FW()
    {
        this(ByteOrder.nativeOrder());
    }

    public String16FW(
        ByteOrder byteOrder)
    {
        this.byteOrder = byteOrder;
    }

    @Override
    public int length()
    {
        // Read signed, so 0xFFFF comes back as -1 and StringFW treats it as null.
        return buffer().getShort(offset(), byteOrder);
    }

    @Override
    protected int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public String16FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        return this;
    }

    @Override
    public String16FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The cast holds because StringFW.tryWrap returns either null or this object.
        return (String16FW) super.tryWrap(buffer, offset, maxLimit);
    }

    public static final class Builder extends StringFW.Builder<String16FW>
    {
        private final ByteOrder byteOrder;

        public Builder()
        {
            this(ByteOrder.nativeOrder());
        }

        public Builder(
            ByteOrder byteOrder)
        {
            // The built flyweight shares the builder's byte order, so what build returns reads the
            // prefix back the way it was written.
            super(new String16FW(byteOrder));
            this.byteOrder = byteOrder;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public Builder set(
            StringFW value)
        {
            super.set(value);
            return this;
        }

        @Override
        public Builder set(
            DirectBuffer value,
            int offset,
            int length)
        {
            super.set(value, offset, length);
            return this;
        }

        @Override
        public Builder set(
            String value,
            Charset charset)
        {
            super.set(value, charset);
            return this;
        }

        @Override
        protected int fieldSizeLength()
        {
            return FIELD_SIZE_LENGTH;
        }

        @Override
        protected void length(
            int length)
        {
            // Only the upper bound is checked: the -1 from a null set passes and is stored as
            // 0xFFFF. The check runs after the room check but before any payload bytes are copied.
            if (length > Short.MAX_VALUE)
            {
                throw new IllegalArgumentException(String.format("length %d too long for a string16", length));
            }
            buffer().putShort(offset(), (short) length, byteOrder);
        }
    }
}
