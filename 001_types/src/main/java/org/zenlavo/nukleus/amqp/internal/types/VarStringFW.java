/*
 * Reads and writes a string stored as a Varint32FW length followed by that many bytes, where a
 * length of -1 means a null string. Wrapping reads the varint first and then points valueRO at the
 * bytes after it, so limit() is the varint's end plus the length. The Builder writes the length
 * through its own Varint32FW.Builder and copies the content right after it, and build() writes a
 * null string if no set call came first. The String constructor builds into a fresh array, then
 * wraps the result for reading.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Represents a string whose length is stored in a varint32 prefix.
 */
public final class VarStringFW extends StringFW
{
    /**
     * Upper bound on the prefix size, used when sizing the constructor's buffer.
     */
    private static final int FIELD_MAX_SIZE_LENGTH = 5;

    private final Varint32FW lengthRO = new Varint32FW();

    /**
     * Starts as an empty view and is re-pointed at the content bytes on each wrap that has a
     * non-null length.
     */
    private final DirectBuffer valueRO = new UnsafeBuffer(0L, 0);

    public VarStringFW()
    {
    }

    public VarStringFW(
        String string)
    {
        this(string, StandardCharsets.UTF_8);
    }

    public VarStringFW(
        String string,
        Charset charset)
    {
        byte[] encoded = string != null ? string.getBytes(charset) : null;
        // A null string reserves one byte of content, so the array holds the prefix bound plus the
        // content. The reading wrap uses the built limit as maxLimit, so the flyweight ends
        // exactly at its last byte.
        int encodedSize = encoded != null ? encoded.length : 1;

        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[FIELD_MAX_SIZE_LENGTH + encodedSize]);
        wrap(buffer, 0, new VarStringFW.Builder().wrap(buffer, 0, buffer.capacity()).set(string, charset).build().limit());
    }

    @Override
    public int fieldSizeLength()
    {
        return lengthRO.sizeof();
    }

    @Override
    public int limit()
    {
        // Negative lengths count as zero bytes, so a null string ends right after its prefix. For
        // example, a three-byte string whose prefix ends at 1 has limit 4.
        return lengthRO.limit() + Math.max(length(), 0);
    }

    public DirectBuffer value()
    {
        // Returns null for a null string; otherwise it returns valueRO as set by the last wrap.
        return length() == -1 ? null : valueRO;
    }

    @Override
    public String asString()
    {
        // A wrap whose maxLimit equals offset reads as null, as does a stored length of -1.
        // Decoding is always UTF-8, whatever charset was used to build.
        if (maxLimit() != offset() && length() != -1)
        {
            return buffer().getStringWithoutLengthUtf8(lengthRO.limit(), length());
        }
        else
        {
            return null;
        }
    }

    @Override
    public int length()
    {
        int length = lengthRO.value();
        // Every negative decoded value collapses to -1, so callers only need to test for -1.
        return length < 0 ? -1 : length;
    }

    @Override
    public VarStringFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The limit test comes after the varint wrap because limit() depends on it.
        // Short-circuiting stops at the first failure and leaves valueRO untouched.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            null == lengthRO.tryWrap(buffer, offset, maxLimit) ||
            limit() > maxLimit)
        {
            return null;
        }

        final int length = length();
        if (length != -1)
        {
            valueRO.wrap(buffer, lengthRO.limit(), length);
        }

        return this;
    }

    @Override
    public VarStringFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        lengthRO.wrap(buffer, offset, maxLimit);

        // Checked before valueRO is wrapped, so a declared length past maxLimit fails before a
        // view over it is made.
        checkLimit(limit(), maxLimit);

        final int length = length();
        if (length != -1)
        {
            valueRO.wrap(buffer, lengthRO.limit(), length);
        }

        return this;
    }

    @Override
    public String toString()
    {
        return maxLimit() == offset() ? "null" : String.format("\"%s\"", asString());
    }

    public static final class Builder extends StringFW.Builder<VarStringFW>
    {
        private Varint32FW.Builder lengthRW = new Varint32FW.Builder();

        private boolean valueSet;

        public Builder()
        {
            super(new VarStringFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Requires room for at least one byte, the smallest possible prefix, before anything
            // is wrapped.
            checkLimit(offset + 1, maxLimit);

            super.wrap(buffer, offset, maxLimit);
            lengthRW.wrap(buffer, offset, maxLimit);

            // Cleared on every wrap so build() knows whether this round set a value.
            this.valueSet = false;

            return this;
        }

        @Override
        public Builder set(
            StringFW value)
        {
            // The copy skips the source's own prefix through fieldSizeLength(), so the source can
            // be any StringFW subtype, even one whose length is encoded differently.
            int len = value.length();
            if (len == -1)
            {
                Varint32FW length = lengthRW.set(-1).build();
                limit(length.limit());
            }
            else
            {
                Varint32FW length = lengthRW.set(len).build();
                // length.value() is the len just written, so the end is the prefix end plus the
                // content. The check comes before the copy, so an oversized value throws without
                // its bytes being copied.
                final int newLimit = length.limit() + length.value();
                checkLimit(newLimit, maxLimit());
                buffer().putBytes(length.limit(), value.buffer(), value.offset() + value.fieldSizeLength(), len);
                limit(newLimit);
            }
            this.valueSet = true;

            return this;
        }

        @Override
        public Builder set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int srcLength)
        {
            checkLength(srcLength);

            Varint32FW length = lengthRW.set(srcLength).build();

            final int newLimit = length.limit() + length.value();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(length.limit(), srcBuffer, srcOffset, srcLength);
            limit(newLimit);

            this.valueSet = true;

            return this;
        }

        @Override
        public Builder set(
            String value,
            Charset charset)
        {
            if (value == null)
            {
                Varint32FW length = lengthRW.set(-1).build();
                limit(length.limit());
            }
            else
            {
                // Encodes with the given charset, so the length counts bytes, not characters; for
                // example, "é" in UTF-8 gives a length of 2.
                final byte[] charBytes = value.getBytes(charset);

                checkLength(charBytes.length);

                Varint32FW length = lengthRW.set(charBytes.length).build();
                final int newLimit = length.limit() + length.value();
                checkLimit(newLimit, maxLimit());
                buffer().putBytes(length.limit(), charBytes);
                limit(newLimit);
            }

            this.valueSet = true;

            return this;
        }

        private static void checkLength(
            int length)
        {
            // Lengths above Integer.MAX_VALUE - 1 throw before any prefix is written.
            int maxLength = Integer.MAX_VALUE - 1;
            if (length > maxLength)
            {
                final String msg = String.format("length=%d is beyond maximum length=%d", length, maxLength);
                throw new IllegalArgumentException(msg);
            }
        }

        @Override
        public VarStringFW build()
        {
            // An unset builder still produces a valid encoding: a -1 length, meaning null.
            if (!valueSet)
            {
                set(null, StandardCharsets.UTF_8);
            }
            return super.build();
        }
    }
}
