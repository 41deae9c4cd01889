/*
 * Reads and writes AMQP strings as a constructor byte, then a length field whose width that
 * constructor selects (one byte for STRING1, four big-endian bytes for STRING4), then that many
 * bytes decoded as UTF-8. The header size, length and limit are recomputed from the buffer on
 * every call rather than cached, so they follow the bytes currently at the offset. The Builder
 * picks the narrow form when the byte length is at most 255, writes the constructor and length
 * through header(), and then appends the payload.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/**
 * An AMQP string: str8-utf8 (0xa1, one-byte length) or str32-utf8 (0xb1, four-byte length).
 */
public final class AmqpStringFW extends StringFW
{
    public static final AmqpType KIND_STRING8 = AmqpType.STRING1;
    private static final int FIELD_SIZE_LENGTH8 = Byte.BYTES;

    public static final AmqpType KIND_STRING32 = AmqpType.STRING4;
    private static final int FIELD_SIZE_LENGTH32 = Integer.BYTES;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public StringFW get()
    {
        return this;
    }

    @Override
    public int fieldSizeLength()
    {
        // Counts the constructor plus the length field: with a one-byte constructor that is 2 for
        // STRING1 and 5 otherwise. Any kind other than STRING1 is treated as four-byte here, which
        // is why wrap checks the kind before using this.
        return amqpTypeRO.sizeof() + (kind() == KIND_STRING8 ? FIELD_SIZE_LENGTH8 : FIELD_SIZE_LENGTH32);
    }

    @Override
    public int length()
    {
        // The length sits right after the constructor; the one-byte form is masked, so a stored
        // 200 reads as 200 rather than -56, while the four-byte form is signed and can come back
        // negative.
        return kind() == KIND_STRING8
            ? buffer().getByte(amqpTypeRO.limit()) & 0xff
            : buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN);
    }

    @Override
    public String asString()
    {
        // The payload starts after the header: a one-byte-length string at offset 0 with length 5
        // occupies bytes 2 to 6, and its limit is 7.
        return buffer().getStringWithoutLengthUtf8(offset() + fieldSizeLength(), length());
    }

    @Override
    public int limit()
    {
        return offset() + fieldSizeLength() + length();
    }

    @Override
    public AmqpStringFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // The kind is checked first so that the header width and length are read correctly, the
        // header is checked to fit before the length is read, and the payload bound is written as
        // a subtraction so that a huge length does not overflow a sum.
        final AmqpType kind = kind();
        if (kind != KIND_STRING8 && kind != KIND_STRING32 ||
            offset + fieldSizeLength() > maxLimit ||
            length() < 0 ||
            length() > maxLimit - offset - fieldSizeLength())
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpStringFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpTypeRO.wrap(buffer, offset, maxLimit);
        final AmqpType kind = kind();
        if (kind != KIND_STRING8 && kind != KIND_STRING32)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind);
        }
        // The header bound is checked before limit(), because limit() reads the length field.
        checkLimit(offset + fieldSizeLength(), maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_STRING [kind=%s, value=%s]", kind(), asString());
    }

    public static final class Builder extends StringFW.Builder<AmqpStringFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpStringFW());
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
            // Copies only the source's payload, skipping its header, and writes a fresh header
            // sized for this length, so the source may use either width.
            return set(value.buffer(), value.offset() + value.fieldSizeLength(), value.length());
        }

        @Override
        public Builder set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int length)
        {
            // header() writes the constructor and length and returns where the payload begins; the
            // payload's end is checked before any byte is copied.
            final int offset = header(length);
            final int newLimit = offset + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(offset, srcBuffer, srcOffset, length);
            limit(newLimit);
            return this;
        }

        @Override
        public Builder set(
            String value,
            Charset charset)
        {
            // The width is chosen by encoded byte count, not character count; "é" in UTF-8 is 2
            // bytes.
            final byte[] bytes = value.getBytes(charset);
            final int offset = header(bytes.length);
            final int newLimit = offset + bytes.length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(offset, bytes);
            limit(newLimit);
            return this;
        }

        private int header(
            int length)
        {
            // The boundary is 255 bytes: a length of 255 uses the one-byte form, and 256 uses the
            // four-byte form.
            final boolean small = length <= 0xff;
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(small ? KIND_STRING8 : KIND_STRING32);
            // The length field goes right after the constructor, at the type builder's limit.
            final int offset = amqpTypeRW.build().limit();
            final int newLimit = offset + (small ? FIELD_SIZE_LENGTH8 : FIELD_SIZE_LENGTH32);
            // Checks that the length field fits before writing it; the payload is checked
            // separately by the caller.
            checkLimit(newLimit, maxLimit());
            if (small)
            {
                buffer().putByte(offset, (byte) length);
            }
            else
            {
                buffer().putInt(offset, length, BIG_ENDIAN);
            }
            return newLimit;
        }
    }
}
