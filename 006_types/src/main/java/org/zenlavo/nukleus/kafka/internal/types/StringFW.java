/*
 * Holds the shared logic of length-prefixed strings; subclasses supply only the prefix width and
 * how the prefix is read and written. Readers compute limit from the prefix, and builders check
 * room, write the prefix through length(int), then copy the payload and move the limit. A prefix
 * of -1 means null and takes no payload bytes.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A length-prefixed UTF-8 string; a length of -1 stands for null.
 */
public abstract class StringFW extends Flyweight
{
    public abstract int length();

    protected abstract int fieldSizeLength();

    public String asString()
    {
        int length = length();
        // The payload is decoded as UTF-8 starting just past the prefix.
        return length == -1 ? null : buffer().getStringWithoutLengthUtf8(offset() + fieldSizeLength(), length);
    }

    @Override
    public int limit()
    {
        // Math.max keeps a null string from shrinking the limit: a null String16 spans only its
        // two prefix bytes.
        return offset() + fieldSizeLength() + Math.max(length(), 0);
    }

    @Override
    public StringFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The prefix itself is checked first, so limit(), which reads it, never reads past
        // maxLimit.
        checkLimit(offset + fieldSizeLength(), maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public StringFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + fieldSizeLength() > maxLimit ||
            limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(asString());
    }

    public abstract static class Builder<T extends StringFW> extends Flyweight.Builder<T>
    {
        protected Builder(
            T flyweight)
        {
            super(flyweight);
        }

        protected abstract int fieldSizeLength();

        protected abstract void length(
            int length);

        public Builder<T> set(
            StringFW value)
        {
            if (value == null || value.length() == -1)
            {
                return setNull();
            }
            // Copies only the payload past the source's own prefix, so a String8 can be set into a
            // String16 and gets a new prefix.
            return set(value.buffer(), value.offset() + value.fieldSizeLength(), value.length());
        }

        public Builder<T> set(
            DirectBuffer value,
            int offset,
            int length)
        {
            // Room for prefix and payload is checked before anything is written.
            int newLimit = offset() + fieldSizeLength() + length;
            checkLimit(newLimit, maxLimit());
            length(length);
            buffer().putBytes(offset() + fieldSizeLength(), value, offset, length);
            limit(newLimit);
            return this;
        }

        public Builder<T> set(
            String value,
            Charset charset)
        {
            if (value == null)
            {
                return setNull();
            }
            byte[] bytes = value.getBytes(charset);
            // The prefix holds the encoded byte count, not the character count.
            int newLimit = offset() + fieldSizeLength() + bytes.length;
            checkLimit(newLimit, maxLimit());
            length(bytes.length);
            buffer().putBytes(offset() + fieldSizeLength(), bytes);
            limit(newLimit);
            return this;
        }

        private Builder<T> setNull()
        {
            int newLimit = offset() + fieldSizeLength();
            checkLimit(newLimit, maxLimit());
            length(-1);
            limit(newLimit);
            return this;
        }
    }
}
