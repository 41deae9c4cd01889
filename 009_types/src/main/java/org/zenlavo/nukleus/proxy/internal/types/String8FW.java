/*
 * Reads and writes a string whose length sits in a single unsigned byte ahead of the text. limit()
 * is the offset plus one plus that length, so any reader that walks past a String8FW depends on
 * the length byte being right. The Builder can copy text from a Java String, from another StringFW
 * of any prefix width, or through the private range overload. Every path checks length and room
 * before it writes.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * String with an unsigned 8-bit byte length, so at most 255 bytes of text.
 */
public final class String8FW extends StringFW
{
    private static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = Byte.BYTES;

    /**
     * 255 is the largest value one length byte can hold.
     */
    private static final int MAX_LENGTH = 0xFF;

    public int length()
    {
        // The mask reads the length byte as unsigned, so a 200-byte text stored as (byte) -56
        // reads back as 200.
        return buffer().getByte(offset() + FIELD_OFFSET_LENGTH) & 0xFF;
    }

    @Override
    public int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public String asString()
    {
        return buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length());
    }

    @Override
    public int limit()
    {
        // For example, "h2" at offset 50 ends at 50 + 1 + 2 = 53.
        return offset() + FIELD_SIZE_LENGTH + length();
    }

    @Override
    public String8FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The length byte must lie within maxLimit before it is read.
        if (offset + FIELD_SIZE_LENGTH > maxLimit || limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public String8FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Checking the length byte before limit() keeps limit() from reading beyond maxLimit when
        // the region ends at offset.
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return asString();
    }

    public static final class Builder extends Flyweight.Builder<String8FW>
    {
        public Builder()
        {
            super(new String8FW());
        }

        @Override
        public String8FW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public String8FW.Builder set(
            StringFW value)
        {
            final int fieldSize = value.fieldSizeLength();
            // The source's prefix width comes from fieldSizeLength(), so copying from a String16FW
            // drops its two-byte prefix and keeps the text. That text must still be at most 255
            // bytes or checkLength throws.
            return set(value.buffer(), value.offset() + fieldSize, value.sizeof() - fieldSize);
        }

        public String8FW.Builder set(
            String value,
            Charset charset)
        {
            final byte[] bytes = value.getBytes(charset);
            // The length is checked in bytes after encoding, not in characters. A 128-character
            // string can exceed 255 bytes in a multibyte charset and be refused. ProxyTypesTest
            // expects IllegalArgumentException for 256 repeated characters.
            checkLength(bytes.length);

            final int newLimit = offset() + FIELD_SIZE_LENGTH + bytes.length;
            checkLimit(newLimit, maxLimit());
            // For 255 the cast stores -1, which length() masks back to 255.
            buffer().putByte(offset() + FIELD_OFFSET_LENGTH, (byte) bytes.length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, bytes);
            limit(newLimit);
            return this;
        }

        private String8FW.Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            checkLength(length);

            final int newLimit = offset() + FIELD_SIZE_LENGTH + length;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset() + FIELD_OFFSET_LENGTH, (byte) length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, buffer, offset, length);
            // The limit ends at the text's end and can be short of maxLimit.
            limit(newLimit);
            return this;
        }

        private static void checkLength(
            int length)
        {
            // A length of 256 is the first value refused, one more than a single byte can record.
            if (length > MAX_LENGTH)
            {
                throw new IllegalArgumentException(
                    String.format("Length %d too high for a string of at most %d bytes", length, MAX_LENGTH));
            }
        }
    }
}
