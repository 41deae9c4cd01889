/*
 * Reads and writes a string stored as a two-byte unsigned length followed by that many bytes of
 * text. length() reads the prefix, and limit() and asString() both build on it. tryWrap and wrap
 * confirm the prefix lies inside maxLimit before trusting it. The Builder writes prefix and text
 * in one set() call, from a Java String in a chosen charset, from another StringFW, or from a raw
 * buffer range. Each set() moves the limit just past the text.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * String with an unsigned 16-bit byte length, in the buffer's byte order like the other fields of
 * this package, so at most 65535 bytes of text.
 */
public final class String16FW extends StringFW
{
    private static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

    /**
     * 65535 is the largest count a 16-bit prefix can carry once it is read back unsigned.
     */
    private static final int MAX_LENGTH = 0xFFFF;

    public int length()
    {
        // The prefix bytes 0xFFFF come back from getShort as -1; masking gives 65535.
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH) & 0xFFFF;
    }

    @Override
    public int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public String asString()
    {
        // Exactly length() bytes after the prefix are decoded as UTF-8.
        return buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length());
    }

    @Override
    public int limit()
    {
        // For example, "h2" at offset 100 gives 100 + 2 + 2 = 104, where the next field begins.
        return offset() + FIELD_SIZE_LENGTH + length();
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

        // The length field must lie within maxLimit before it is read.
        if (offset + FIELD_SIZE_LENGTH > maxLimit || limit() > maxLimit)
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

        // The prefix is checked first because limit() reads it. Calling limit() alone on a region
        // ending inside the prefix would read past maxLimit.
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return asString();
    }

    public static final class Builder extends Flyweight.Builder<String16FW>
    {
        public Builder()
        {
            super(new String16FW());
        }

        @Override
        public String16FW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public String16FW.Builder set(
            StringFW value)
        {
            final int fieldSize = value.fieldSizeLength();
            // Only the text is copied: it starts after the source's own prefix of one or two
            // bytes, and this builder writes a fresh two-byte prefix. A String8FW holding "h2"
            // therefore copies 2 bytes and grows by one byte of prefix.
            return set(value.buffer(), value.offset() + fieldSize, value.sizeof() - fieldSize);
        }

        public String16FW.Builder set(
            String value,
            Charset charset)
        {
            final byte[] bytes = value.getBytes(charset);
            // The length and the room are both checked before any byte is written. A rejected
            // string leaves the buffer and the limit unchanged.
            checkLength(bytes.length);

            final int newLimit = offset() + FIELD_SIZE_LENGTH + bytes.length;
            checkLimit(newLimit, maxLimit());
            // A 65535-byte text is stored as (short) -1 and read back by length() as 65535.
            buffer().putShort(offset() + FIELD_OFFSET_LENGTH, (short) bytes.length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, bytes);
            // The limit ends after the text, which can fall short of maxLimit, so callers chain
            // the next field at limit().
            limit(newLimit);
            return this;
        }

        public String16FW.Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            checkLength(length);

            final int newLimit = offset() + FIELD_SIZE_LENGTH + length;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(offset() + FIELD_OFFSET_LENGTH, (short) length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, buffer, offset, length);
            limit(newLimit);
            return this;
        }

        private static void checkLength(
            int length)
        {
            // Only the upper bound is checked here; the room left in the buffer is checked
            // separately by checkLimit.
            if (length > MAX_LENGTH)
            {
                throw new IllegalArgumentException(
                    String.format("Length %d too high for a string of at most %d bytes", length, MAX_LENGTH));
            }
        }
    }
}
