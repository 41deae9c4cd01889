/*
 * Reads and writes an AMQP char: a type code followed by a four-byte big-endian unsigned value.
 * Wrapping accepts only the CHAR code with all four bytes before maxLimit. get() returns the value
 * widened to a long from 0 to 0xFFFFFFFF. The Builder writes the code and then the four bytes, and
 * set(long) rejects values outside that range.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.String.format;
import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpCharFW extends Flyweight
{
    public static final AmqpType KIND_UINT32 = AmqpType.CHAR;
    private static final int FIELD_SIZE_UINT32 = 4;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsUint32()
    {
        // The mask undoes the sign extension of getInt, so 0xFFFFFFFF reads as 4294967295 rather
        // than -1.
        return buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
        switch (kind())
        {
        case CHAR:
            return getAsUint32();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpCharFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }

        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case CHAR:
            break;
        default:
            return null;
        }

        // limit() adds the four payload bytes, so input cut short within them is rejected.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpCharFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case CHAR:
            break;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case CHAR:
            return format("AMQP_CHAR [uint32=%d]", getAsUint32());
        default:
            return format("AMQP_CHAR [unknown]");
        }
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case CHAR:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT32;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpCharFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpCharFW());
        }

        public Builder setAsUint32(
            long value)
        {
            kind(KIND_UINT32);
            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            // Only the low 32 bits are written, in big-endian order to match getAsUint32.
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public Builder set(
            long value)
        {
            // Takes the index of the highest set byte of the long. 0xFFFFFFFF gives highestOneBit
            // 2^31 and 31 trailing zeros, so index 3, and is accepted. 2^32 gives index 4 and
            // throws. Zero has no set bit and 64 trailing zeros, so index 8, handled below. A
            // negative value gives 63 >> 3 = 7 and throws.
            final int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> 3;
            switch (highestByteIndex)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setAsUint32(value);
                break;
            case 8:
                // Zero is still written in full, as four zero bytes after the type code.
                setAsUint32(0L);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }
            return this;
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

        private Builder kind(
            AmqpType value)
        {
            // Writes the type code at offset() and sets limit() after it, so setAsUint32 places
            // its four bytes right behind the code.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
