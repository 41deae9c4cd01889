/*
 * Reads and writes an AMQP short as a type constructor followed by a two-byte big-endian value.
 * The reader wraps an AmqpTypeFW at the offset and accepts only the SHORT kind. It places the
 * value, and the end of the encoding, directly after that constructor. The Builder writes the
 * constructor first through its own AmqpTypeFW.Builder and then appends the value, so its output
 * has the layout the reader expects.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.Integer.highestOneBit;
import static java.lang.Integer.numberOfTrailingZeros;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpShortFW extends Flyweight
{

    public static final AmqpType KIND_INT16 = AmqpType.SHORT;


    // field sizes
    private static final int FIELD_SIZE_INT16 = Short.BYTES;

    // constructor bit masks
    private static final int BIT_MASK_INT16 = -(0x1 << ((FIELD_SIZE_INT16 << 3) - 1));


    /**
     * Used by kind, limit and the getters, so wrap or tryWrap must run before any of them. Every
     * value offset starts at this constructor's limit.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsInt16()
    {
        // The short is sign-extended into the int, so the bytes 0xFFFF read back as -1.
        return buffer().getShort(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN);
    }


    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch (kind())
        {
        case SHORT:
            return getAsInt16();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpShortFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Every failure here returns null instead of throwing, unlike wrap. The constructor is
        // wrapped before kind() is called because kind reads through amqpTypeRO.
        AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if(amqpType == null)
        {
            return null;
        }

        if(kind() == null )
        {
            return null;
        }

        switch (kind())
        {
        case SHORT:
            // limit() covers the constructor plus two bytes, so a buffer that ends inside the
            // value is rejected.
            if (limit() > maxLimit)
            {
                return null;
            }
            break;
        default:
            return null;
        }

        return this;
    }

    @Override
    public AmqpShortFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case SHORT:
            checkLimit(limit(), maxLimit);
            break;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        return this;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        switch (kind())
        {

        case SHORT:
            builder.append(String.format("AMQP_SHORT [int16=%d]", getAsInt16()));
            break;
        default:
            builder.append(String.format("AMQP_SHORT [unknown]"));
            break;
        }

        return builder.toString();
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case SHORT:
            // If the constructor ends at 11, the value occupies bytes 11 and 12 and the limit is
            // 13.
            return amqpTypeRO.limit() + FIELD_SIZE_INT16;

        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpShortFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpShortFW());
        }

        public Builder setAsInt16(
            int value)
        {
            // Writing the kind first moves limit to the end of the constructor, which is where the
            // value bytes go. The cast keeps only the low 16 bits of value.
            kind(KIND_INT16);

            final int newLimit = limit() + FIELD_SIZE_INT16;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) value, ByteOrder.BIG_ENDIAN);

            limit(newLimit);
            return this;
        }

        public Builder set(
                int value)
        {
            // byte index of the highest set bit; negative values land on 4
            final int highestBitIndex = numberOfTrailingZeros(highestOneBit(value)) + 1;

            int highestByteIndex = highestBitIndex >> 3;
            // Positive values up to 32767 give index 0 or 1 and are written. 32768 has a 16-bit
            // top bit, gives index 2 and throws, as does every larger positive value.
            switch (highestByteIndex)
            {
            case 0:
            case 1:
                setAsInt16(value);
                break;
            case 4:
                // Only zero and negatives reach this case. A negative is written only when all
                // bits from 15 up are set, which is the range -32768 to -1. For example, -1 is
                // written, while -40000 throws without writing anything.
                if ((value & BIT_MASK_INT16) != BIT_MASK_INT16 && (value != 0))
                {
                    throw new IllegalArgumentException("Illegal value: " + value);
                }
                setAsInt16(value);
                break;
            default :
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private Builder kind(
            final AmqpType kind)
        {
            // The constructor always goes at the builder's offset. Calling set again therefore
            // rewrites it in place and starts the value at the same position.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(kind);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }

}
