/*
 * Reads and writes a string stored as a Varint32FW length prefix followed by that many bytes,
 * where a negative prefix marks a null string. The reader wraps the prefix at the start offset,
 * then points valueRO at the bytes just after it, so the prefix must be wrapped before any value
 * is read. The Builder writes the prefix and then the bytes, and build() encodes null when no
 * value was set since the last wrap.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

public final class VarStringFW extends StringFW
{
    /**
     * Five bytes are reserved ahead of the string bytes for the length prefix when the convenience
     * constructor sizes its own buffer.
     */
    private static final int FIELD_MAX_SIZE_LENGTH = Integer.BYTES + 1;

    private final Varint32FW lengthRO = new Varint32FW();

    /**
     * Read-only view over the string bytes; it is rewrapped on each wrap, but only for non-null
     * strings.
     */
    private final DirectBuffer valueRO = new UnsafeBuffer(0L, 0);

    public VarStringFW()
    {
        super();
    }

    public VarStringFW(
            String value)
    {
        this(value, StandardCharsets.UTF_8);
    }

    public VarStringFW(
            String value,
            Charset charset)
    {
        // Encodes the string into a private buffer sized for prefix plus bytes, then wraps that
        // buffer only up to the built limit. A null value is written as the null marker, and one
        // spare byte is added for it. Example: "abc" gives a buffer of 5 + 3 = 8 bytes, but the
        // wrap ends where the builder stopped.
        byte[] bytes = value != null ? value.getBytes(charset) : null;
        int length = bytes != null ? bytes.length : 1;
        MutableDirectBuffer payload = new UnsafeBuffer(new byte[FIELD_MAX_SIZE_LENGTH + length]);
        VarStringFW built = new VarStringFW.Builder().wrap(payload, 0, payload.capacity()).set(value, charset).build();
        wrap(payload, 0, built.limit());
    }

    @Override
    public int fieldSizeLength()
    {
        return lengthRO.sizeof();
    }

    @Override
    public int limit()
    {
        // A null string adds no bytes, so its limit is the end of the prefix alone.
        return lengthRO.limit() + Math.max(length(), 0);
    }

    public DirectBuffer value()
    {
        // Null strings return null here because valueRO is not rewrapped for them and still points
        // at its earlier view.
        return length() == -1 ? null : valueRO;
    }

    @Override
    public String asString()
    {
        // Yields null both for an empty wrap (maxLimit equal to offset) and for a null string;
        // otherwise it decodes length() bytes as UTF-8 starting just after the prefix.
        return maxLimit() == offset() || length() == -1 ? null : buffer().getStringWithoutLengthUtf8(lengthRO.limit(), length());
    }

    @Override
    public VarStringFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Each check needs the one before it: the prefix can only be read once the base wrap
        // succeeded, and limit() reads the prefix to find where the bytes end.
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
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The prefix is wrapped before the limit check because limit() and length() both read it.
        lengthRO.wrap(buffer, offset, maxLimit);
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

    @Override
    public final int length()
    {
        int length = lengthRO.value();
        // Every negative prefix value is folded to -1, so callers only need to test that one value
        // for null.
        return length < 0 ? -1 : length;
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
        public VarStringFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Requires room for at least one prefix byte before any field is written.
            checkLimit(offset + 1 , maxLimit);
            super.wrap(buffer, offset, maxLimit);
            lengthRW.wrap(buffer, offset, maxLimit);
            // Reset so build() can tell whether a value was given since this wrap.
            valueSet = false;
            return this;
        }

        @Override
        public VarStringFW.Builder set(
            StringFW value)
        {
            // Copies the raw bytes of another StringFW, skipping its own length field by
            // fieldSizeLength(), so sources with a different prefix width work too. Example: a
            // 3-byte source whose prefix here takes one byte at offset 0 puts the bytes at 1..3
            // and sets the limit to 4.
            int len = value.length();
            if (len == -1)
            {
                // A null source is written as a -1 prefix with no bytes.
                limit(lengthRW.set(-1).build().limit());
            }
            else
            {
                final Varint32FW length = lengthRW.set(len).build();
                final int newLimit = length.limit() + length.value();
                checkLimit(newLimit, maxLimit());
                buffer().putBytes(length.limit(), value.buffer(), value.offset() + value.fieldSizeLength(), len);
                limit(newLimit);
            }
            valueSet = true;
            return this;
        }

        @Override
        public VarStringFW.Builder set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int srcLength)
        {
            checkLength(srcLength);
            final Varint32FW length = lengthRW.set(srcLength).build();
            final int newLimit = length.limit() + length.value();
            checkLimit(newLimit, maxLimit());
            // The srcLength bytes go right after the encoded prefix; the limit becomes the prefix
            // end plus srcLength.
            buffer().putBytes(length.limit(), srcBuffer, srcOffset, srcLength);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public VarStringFW.Builder set(
            String value,
            Charset charset)
        {
            if (value == null)
            {
                limit(lengthRW.set(-1).build().limit());
            }
            else
            {
                // The string is converted with the given charset before the prefix is written, so
                // the prefix counts bytes, not characters.
                byte[] bytes = value.getBytes(charset);
                checkLength(bytes.length);
                final Varint32FW length = lengthRW.set(bytes.length).build();
                final int newLimit = length.limit() + length.value();
                checkLimit(newLimit, maxLimit());
                buffer().putBytes(length.limit(), bytes);
                limit(newLimit);
            }

            valueSet = true;
            return this;
        }

        private static void checkLength(int length)
        {
            // Lengths above Integer.MAX_VALUE - 1 are refused with IllegalArgumentException.
            int maxLength = Integer.MAX_VALUE - 1;
            if (length > maxLength)
            {
                String msg = String.format("length=%d is beyond maximum length=%d", length, maxLength);
                throw new IllegalArgumentException(msg);
            }
        }

        @Override
        public VarStringFW build()
        {
            // With no set call since wrap, the string is encoded as null rather than left
            // unwritten.
            if (!valueSet)
            {
                set(null, StandardCharsets.UTF_8);
            }
            return super.build();
        }
    }
}
