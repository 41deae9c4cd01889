/*
 * Reads and writes an AMQP ubyte as a type constructor followed by a single unsigned byte,
 * accepting only the UBYTE constructor. Wrapping reads the constructor through an inner
 * AmqpTypeFW, and the value byte then sits at that view's limit; the Builder writes the
 * constructor at its start offset and then the byte.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpUByteFW extends Flyweight
{

    public static final AmqpType KIND_UINT8 = AmqpType.UBYTE;

    private static final int FIELD_SIZE_UINT8 = 1;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsUint8()
    {
        // Masks with 0xff so a stored 0xFF reads back as 255 rather than -1.
        return buffer().getByte(amqpTypeRO.limit()) & 0xff;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch (kind())
        {
        case UBYTE:
            return getAsUint8();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpUByteFW tryWrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }
        // The null check must precede the switch, which would otherwise throw NullPointerException
        // on an unmapped constructor.
        if (kind() == null)
        {
            return null;
        }

        // Any other recognised constructor, such as UINT1, is rejected here even though it also
        // carries one byte.
        switch (kind())
        {
        case UBYTE:
            break;
        default:
            return null;
        }

        // A constructor ending exactly at maxLimit gives limit maxLimit + 1 and fails, since the
        // value byte has no room.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpUByteFW wrap(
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

        // Applies the same acceptance rule as tryWrap, but a failure throws IllegalStateException.
        switch (amqpType.get())
        {
        case UBYTE:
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
        case UBYTE:
            return String.format("AMQP_UBYTE [uint8=%d]", getAsUint8());
        default:
            return String.format("AMQP_UBYTE [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // After a successful wrap the kind is UBYTE, so the end is the constructor end plus one
        // byte.
        switch (kind())
        {
        case UBYTE:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpUByteFW>
    {

        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpUByteFW());
        }

        public Builder setAsUint8(
            int value)
        {
            kind(KIND_UINT8);
            // The value is masked to its low eight bits when stored, so a direct call with 300
            // stores 44; set(int) rejects such values before they reach here.
            int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xff));
            limit(newLimit);
            return this;
        }

        public Builder set(
            int value)
        {
            // index of the highest non-zero byte; 4 when value is zero
            final int highestByteIndex =
                    Integer.numberOfTrailingZeros(Integer.highestOneBit(value)) >> 3;
            // For 255, highestOneBit is 128 with 7 trailing zeros, giving index 0, so it is stored
            // as one byte; 256 gives index 1 and a negative value gives 3, and both are rejected;
            // 0 lands in case 4 and is written as a zero byte.
            switch (highestByteIndex)
            {
            case 0:
                setAsUint8(value);
                break;
            case 4:
                setAsUint8(0);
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
            AmqpType kind)
        {
            // Wraps at offset(), so each setAsUint8 call rewrites the constructor at the start and
            // the limit resets to just after it.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(kind);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
