/*
 * Binds StringFW to a one-byte length prefix. The byte is read unsigned, with 0xff reserved for
 * null, so a payload holds at most 254 bytes and the builder refuses anything longer.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A string with a one-byte length (0..255, or -1 for null).
 */
public final class String8FW extends StringFW
{
    private static final int FIELD_SIZE_LENGTH = Byte.BYTES;

    @Override
    public int length()
    {
        // Example: a prefix byte 0x03 reads as 3, while 0xff reads as -1, which asString turns
        // into null and limit counts as no payload.
        int length = buffer().getByte(offset()) & 0xff;
        return length == 0xff ? -1 : length;
    }

    @Override
    protected int fieldSizeLength()
    {
        return FIELD_SIZE_LENGTH;
    }

    @Override
    public String8FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        return this;
    }

    @Override
    public String8FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The cast holds because StringFW.tryWrap returns null or this.
        return (String8FW) super.tryWrap(buffer, offset, maxLimit);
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
            // 254 is the largest length, since 255 would be written as 0xff and read back as null;
            // a null set passes -1 here, which the cast stores as 0xff.
            if (length > 254)
            {
                throw new IllegalArgumentException(String.format("length %d too long for a string8", length));
            }
            // Casting truncates to the low byte, so -1 becomes 0xff and 254 becomes 0xfe.
            buffer().putByte(offset(), (byte) length);
        }
    }
}
