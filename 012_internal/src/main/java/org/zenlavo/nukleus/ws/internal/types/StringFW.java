/*
 * A string of at most 255 octets after a one-octet length; read back as UTF-8.
 */
package org.zenlavo.nukleus.ws.internal.types;

import java.nio.charset.Charset;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

public final class StringFW extends Flyweight
{
    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_BYTE;

    /**
     * One length octet caps the payload at 255 octets.
     */
    private static final int MAX_LENGTH = 0xFF;

    private int length()
    {
        // Masking reads the length octet unsigned, so a stored byte of -1 gives 255 rather than
        // -1.
        return buffer().getByte(offset()) & 0xFF;
    }

    public String asString()
    {
        // The length counts octets, not characters; they are decoded as UTF-8 starting after the
        // length octet.
        return buffer().getStringWithoutLengthUtf8(offset() + FIELD_SIZE_LENGTH, length());
    }

    @Override
    public int limit()
    {
        // For example, offset 0 and a length octet of 4 give limit 5.
        return offset() + FIELD_SIZE_LENGTH + length();
    }

    @Override
    public StringFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // This check must come before limit(), because limit() reads the length octet and the
        // octet has to lie inside the window; if either check throws, the fields have already been
        // set by super.wrap.
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        // For example, a window [0, 3) whose length octet says 4 gives limit 5 > 3 and throws.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public StringFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The same two checks as in wrap, in the same order, so the length octet is only read once
        // it is known to lie inside the window.
        if (offset + FIELD_SIZE_LENGTH > maxLimit)
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public String toString()
    {
        return String.format("\"%s\"", asString());
    }

    public static final class Builder extends Flyweight.Builder<StringFW>
    {
        public Builder()
        {
            super(new StringFW());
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
            StringFW value)
        {
            // Skips the source's length octet and copies only its payload, so the length is
            // written again by the target.
            return set(value.buffer(), value.offset() + FIELD_SIZE_LENGTH, value.length());
        }

        public Builder set(
            String value,
            Charset charset)
        {
            // The 255 cap applies to the encoded octets, not to characters: "café" in UTF-8 is 5
            // octets.
            byte[] octets = value.getBytes(charset);
            return set(new UnsafeBuffer(octets), 0, octets.length);
        }

        public Builder set(
            DirectBuffer value,
            int offset,
            int length)
        {
            // 255 octets are accepted and 256 throw, before anything is written.
            if (length > MAX_LENGTH)
            {
                throw new IllegalArgumentException(String.format("Length %d too high for a string of at most %d octets",
                                                                 length, MAX_LENGTH));
            }
            // For example, offset 0 and length 10 give newLimit 11: one length octet plus ten
            // octets.
            int newLimit = offset() + FIELD_SIZE_LENGTH + length;
            checkLimit(newLimit, maxLimit());
            // The cast stores lengths 128 to 255 as negative bytes; length() masks them back, so
            // 200 is stored as -56 and read back as 200.
            buffer().putByte(offset(), (byte) length);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, value, offset, length);
            limit(newLimit);
            return this;
        }
    }
}
