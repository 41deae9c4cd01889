/*
 * Reads and writes strings as a one-byte length followed by the encoded bytes, keeping length byte
 * 0xff as a null marker, so real strings hold at most 254 bytes. Readers decode the text as UTF-8
 * on request. The builder copies bytes from another string or buffer, or encodes a Java String
 * with a given charset, and writes the null marker for null input.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A string with a one-byte length prefix; length 255 (-1) stands for null.
 */
public final class String8FW extends StringFW
{
    private static final int FIELD_SIZE_LENGTH = Byte.BYTES;

    @Override
    public int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public int limit()
    {
        // A null string still takes its length byte: max(-1, 0) is 0, so limit is offset + 1.
        return offset() + FIELD_SIZE_LENGTH + Math.max(length(), 0);
    }

    @Override
    public int length()
    {
        final int length = buffer().getByte(offset()) & 0xff;
        // Only 0xff maps to -1; every other byte is read unsigned, 0 to 254.
        return length == 0xff ? -1 : length;
    }

    @Override
    public String asString()
    {
        final int length = length();
        // Decoded as UTF-8 regardless of the charset the builder was given.
        return length == -1 ? null : buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length);
    }

    @Override
    public String8FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The length byte must fit before it is read; the content must then end by maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_SIZE_LENGTH > maxLimit ||
            limit() > maxLimit)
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
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("\"%s\"", asString());
    }

    public static final class Builder extends StringFW.Builder<String8FW>
    {
        public Builder()
        {
            super(new String8FW());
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
            // A null argument and a null string both write the marker instead of copying.
            if (value == null || value.length() == -1)
            {
                return setNull();
            }
            // Skips the source's own length prefix and copies only its content.
            return set(value.buffer(), value.offset() + value.fieldSizeLength(), value.length());
        }

        @Override
        public Builder set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int length)
        {
            // Checked first so that a length of 255 cannot be written and then read back as null.
            checkLength(length);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + length;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, srcBuffer, srcOffset, length);
            limit(newLimit);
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
            // The limit applies to encoded bytes: a 200-character string of two-byte UTF-8
            // characters is 400 bytes and throws.
            final byte[] bytes = value.getBytes(charset);
            checkLength(bytes.length);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + bytes.length;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) bytes.length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, bytes);
            limit(newLimit);
            return this;
        }

        private Builder setNull()
        {
            final int newLimit = offset() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            // (byte) -1 is 0xff, the value length() reads as null.
            buffer().putByte(offset(), (byte) -1);
            limit(newLimit);
            return this;
        }

        private static void checkLength(
            int length)
        {
            // 0xfe is 254, the largest length that is not the null marker.
            if (length > 0xfe)
            {
                throw new IllegalArgumentException(String.format("length=%d is beyond maximum length=254", length));
            }
        }
    }
}
