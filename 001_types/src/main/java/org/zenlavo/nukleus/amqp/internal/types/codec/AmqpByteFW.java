/*
 * Reads and writes an AMQP byte: a type code followed by one signed payload byte. Wrapping checks
 * that the code is BYTE and that the byte lies before maxLimit, and get() returns the byte
 * sign-extended. The Builder writes the code and then the byte. set(int) accepts only values from
 * -128 to 127.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.String.format;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpByteFW extends Flyweight
{
    public static final AmqpType KIND_INT8 = AmqpType.BYTE;
    private static final int FIELD_SIZE_INT8 = 1;

    /**
     * Covers bits 7 through 31. A negative int fits in a signed byte exactly when all of these
     * bits are set, as for -128 = 0xFFFFFF80.
     */
    private static final int BIT_MASK_INT8 = 0xFFFFFF80;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsInt8()
    {
        // getByte returns a signed byte, so a stored 0xFF reads back as -1.
        return buffer().getByte(amqpTypeRO.limit());
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch (kind())
        {
        case BYTE:
            return getAsInt8();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpByteFW tryWrap(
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
        case BYTE:
            break;
        default:
            return null;
        }

        // limit() adds the payload byte, so this rejects input whose byte lies past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpByteFW wrap(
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
        case BYTE:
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
        case BYTE:
            return format("AMQP_BYTE [int8=%d]", getAsInt8());
        default:
            return format("AMQP_BYTE [unknown]");
        }
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case BYTE:
            return amqpTypeRO.limit() + FIELD_SIZE_INT8;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpByteFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpByteFW());
        }

        public Builder setAsInt8(
            int value)
        {
            kind(KIND_INT8);
            final int newLimit = limit() + FIELD_SIZE_INT8;
            checkLimit(newLimit, maxLimit());
            // The cast keeps only the low eight bits; set(int) is the path that rejects
            // out-of-range values before this.
            buffer().putByte(limit(), (byte) value);
            limit(newLimit);
            return this;
        }

        public Builder set(
            int value)
        {
            // The + 1 binds before >>, so the index is (trailing zeros + 1) >> 3. 127 gives
            // highestOneBit 64, then 6 + 1 = 7, so index 0. 128 gives 7 + 1 = 8, so index 1, and
            // throws. Zero (32 + 1 = 33) and every negative value (31 + 1 = 32) give index 4 and
            // are checked below.
            final int highestByteIndex = Integer.numberOfTrailingZeros(Integer.highestOneBit(value)) + 1 >> 3;
            switch (highestByteIndex)
            {
            case 0:
                setAsInt8(value);
                break;
            case 4:
                // zero or a negative value
                if ((value & BIT_MASK_INT8) == BIT_MASK_INT8 || value == 0)
                {
                    // -128 is 0xFFFFFF80 and passes the mask test; -129 is 0xFFFFFF7F, masks to
                    // 0xFFFFFF00, and throws.
                    setAsInt8(value);
                }
                else
                {
                    throw new IllegalArgumentException("Illegal value: " + value);
                }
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
            // Writes the type code at offset() and sets limit() just past it, where setAsInt8 then
            // puts the payload byte.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
