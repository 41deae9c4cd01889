/*
 * Views a string as an unsigned 16-bit length, in the byte order given to the constructor,
 * followed by that many bytes of content. The Builder writes the length and the content from a
 * String in a given charset or by copying another StringFW.
 */
package org.zenlavo.nukleus.tls.internal.types;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class String16FW extends StringFW
{
    /**
     * The length prefix is two bytes, so content starts at offset + 2.
     */
    private static final int FIELD_SIZE_LENGTH = 2;

    /**
     * Applies to the length prefix only; the content bytes are read as they are.
     */
    private final ByteOrder byteOrder;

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
        // Masking makes the short unsigned: the bytes FF FF give 65535, not -1.
        return buffer().getShort(offset(), byteOrder) & 0xFFFF;
    }

    public String asString()
    {
        // The content after the prefix is decoded as UTF-8.
        return buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length());
    }

    @Override
    public String16FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The prefix is checked first, so limit() never reads a length that lies past maxLimit.
        // Next, the whole string is checked: offset 0 with length 9 gives limit 11, which throws
        // when maxLimit is 10.
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String16FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The short-circuit || keeps limit(), and so the length read, from running when the prefix
        // itself does not fit.
        if (offset + FIELD_SIZE_LENGTH > maxLimit || limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // For example, offset 4 with a length of 9 gives 4 + 2 + 9 = 15.
        return offset() + FIELD_SIZE_LENGTH + length();
    }

    @Override
    public String toString()
    {
        return String.format("\"%s\"", asString());
    }

    public static final class Builder extends Flyweight.Builder<String16FW>
    {
        private final ByteOrder byteOrder;

        public Builder(
            ByteOrder byteOrder)
        {
            super(new String16FW(byteOrder));
            // Kept so that the length is written in the same byte order the reader uses.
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

        public Builder set(
            String value,
            Charset charset)
        {
            final byte[] bytes = value.getBytes(charset);
            // length() checks the space and writes the prefix before any content is written; the
            // limit moves only after the content is in.
            final int newLimit = length(bytes.length);
            buffer().putBytes(limit() + FIELD_SIZE_LENGTH, bytes);
            limit(newLimit);
            return this;
        }

        public Builder set(
            StringFW value)
        {
            final int length = value.length();
            final int newLimit = length(length);
            // Copies only the content, skipping the source's own prefix of fieldSizeLength()
            // bytes, so a source with a different prefix size works too.
            buffer().putBytes(limit() + FIELD_SIZE_LENGTH, value.buffer(), value.offset() + value.fieldSizeLength(), length);
            limit(newLimit);
            return this;
        }

        /**
         * Writes the length at the limit and gives the limit after the content that follows it.
         */
        private int length(
            int length)
        {
            // 65535 is the largest value 16 bits hold; 65536 throws before anything is written.
            if (length > 0xFFFF)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", length));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH + length;
            checkLimit(newLimit, maxLimit());
            // 65535 cast to short is -1, which the reader masks back to 65535.
            buffer().putShort(limit(), (short) length, byteOrder);
            return newLimit;
        }
    }
}
