/*
 * Reads and writes a string behind a two-byte signed length; the byte order is fixed per instance
 * and passed from a Builder to the reader it builds. Any negative stored length reads as null, and
 * a null string takes only the two length bytes. The Builder accepts another StringFW, raw bytes,
 * or a Java String with a charset. If nothing is set before build, it writes null.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A string with a 16-bit length in the given byte order (native by default), then its bytes;
 * a length of -1 stands for null.
 */
public final class String16FW extends StringFW
{
    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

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
    public int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public int length()
    {
        // getShort is signed, so lengths 0 to 32767 are usable and every stored value from 0x8000
        // to 0xFFFF reads as -1.
        final int length = buffer().getShort(offset(), byteOrder);
        return length < 0 ? -1 : length;
    }

    @Override
    public String asString()
    {
        // The content bytes are always decoded as UTF-8.
        return length() == -1 ? null : buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length());
    }

    @Override
    public int limit()
    {
        // Example: a length of 3 gives offset + 5, while null gives offset + 2.
        return offset() + FIELD_SIZE_LENGTH + Math.max(length(), 0);
    }

    @Override
    public String16FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The header check comes before limit() so that the length read stays below maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_SIZE_LENGTH > maxLimit ||
            limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public String16FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return length() == -1 ? "null" : String.format("\"%s\"", asString());
    }

    public static final class Builder extends StringFW.Builder<String16FW>
    {
        private final ByteOrder byteOrder;

        private boolean valueSet;

        public Builder()
        {
            this(ByteOrder.nativeOrder());
        }

        public Builder(
            ByteOrder byteOrder)
        {
            super(new String16FW(byteOrder));
            this.byteOrder = byteOrder;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Checked before super.wrap, so a space too small for the length field throws before
            // the builder's state changes.
            checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            StringFW value)
        {
            // A null source is copied as null rather than as an empty string.
            final int length = value.length();
            if (length == -1)
            {
                return setNull();
            }
            // Skips the source's length field so that only its content bytes are copied.
            return set(value.buffer(), value.offset() + value.fieldSizeLength(), length);
        }

        @Override
        public Builder set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int srcLength)
        {
            // Lengths above Short.MAX_VALUE are rejected because the cast to short would make them
            // negative, and they would read back as null.
            checkLength(srcLength);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + srcLength;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(offset(), (short) srcLength, byteOrder);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, srcBuffer, srcOffset, srcLength);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public Builder set(
            String value,
            Charset charset)
        {
            if (value == null)
            {
                return setNull();
            }

            // The stored length is the encoded byte count, not value.length(), so a character of
            // several bytes adds each of its bytes.
            final byte[] bytes = value.getBytes(charset);
            checkLength(bytes.length);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + bytes.length;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(offset(), (short) bytes.length, byteOrder);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, bytes);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public String16FW build()
        {
            // Writes a null string when nothing was set, so an unset builder still produces a
            // readable value.
            if (!valueSet)
            {
                set(null, StandardCharsets.UTF_8);
            }
            return super.build();
        }

        private Builder setNull()
        {
            // -1 marks null, and limit covers only the length field.
            buffer().putShort(offset(), (short) -1, byteOrder);
            limit(offset() + FIELD_SIZE_LENGTH);
            valueSet = true;
            return this;
        }

        private static void checkLength(
            int length)
        {
            if (length > Short.MAX_VALUE)
            {
                throw new IllegalArgumentException(
                    String.format("length=%d is beyond maximum length=%d", length, Short.MAX_VALUE));
            }
        }
    }
}
