/*
 * Decodes and encodes an unsigned count of seconds in one of three forms: a type code then 4
 * big-endian bytes, a type code then 1 byte, or a type code alone meaning zero. amqpTypeRO reads
 * the type code at the offset, and the value starts at its limit. limit() adds the payload width
 * for the kind it finds. The Builder writes the type code through kind() and then the payload, and
 * set(long) picks the smallest form that fits.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSecondsFW extends Flyweight
{
    /**
     * Shared by every accessor: kind comes from it, and its limit marks where the value bytes
     * start.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public static final AmqpType KIND_UINT32 = AmqpType.UINT4;
    private static final int FIELD_SIZE_UINT32 = 4;
    public long getAsUint32()
    {
        // The mask yields an unsigned result, so bytes FF FF FF FF read as 4294967295 rather than
        // -1.
        return buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public static final AmqpType KIND_UINT8 = AmqpType.UINT1;
    private static final int FIELD_SIZE_UINT8 = 1;
    public int getAsUint8()
    {
        // The mask keeps the byte unsigned, so 0xC8 reads as 200.
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

    public static final AmqpType KIND_ZERO = AmqpType.UINT0;
    private static final int FIELD_VALUE_ZERO = 0;
    public int getAsZero()
    {
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
        // Each form is widened to long, so callers need not check kind.
        switch (kind())
        {
        case UINT4:
            return getAsUint32();
        case UINT1:
            return getAsUint8();
        case UINT0:
            return getAsZero();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpSecondsFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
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
        // A type code with no matching kind makes kind() return null, and the data is rejected.
        if (kind() == null)
        {
            return null;
        }
        switch (kind())
        {
        case UINT4: // fallthru
        case UINT1: // fallthru
        case UINT0:
            // limit() includes the payload width, so a value cut short by maxLimit fails here.
            if (limit() > maxLimit)
            {
                return null;
            }
            else
            {
                return this;
            }
        default:
            return null;
        }
    }

    @Override
    public AmqpSecondsFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        final AmqpTypeFW amqpType =
            amqpTypeRO.wrap(buffer, offset, maxLimit);
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case UINT4: // fallthru
        case UINT1: // fallthru
        case UINT0:
            checkLimit(limit(), maxLimit);
            return this;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case UINT4:
            return String.format("AMQP_SECONDS [uint32=%d]", getAsUint32());
        case UINT1:
            return String.format("AMQP_SECONDS [uint8=%d]", getAsUint8());
        case UINT0:
            return String.format("AMQP_SECONDS [zero=%d]", getAsZero());
        default:
            return String.format("AMQP_SECONDS [unknown]");
        }
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case UINT4:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT32;
        case UINT1:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
        case UINT0:
            // The zero form has no value bytes, so it ends right after the type code.
            return amqpTypeRO.limit();
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpSecondsFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpSecondsFW());
        }

        public AmqpSecondsFW.Builder setAsUint32(
            final long value)
        {
            // kind() writes the type code at the start offset and moves limit just past it, so the
            // value is written at limit().
            kind(KIND_UINT32);
            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            // Only the low 32 bits of value are kept.
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), ByteOrder.BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public AmqpSecondsFW.Builder setAsUint8(
            final int value)
        {
            kind(KIND_UINT8);
            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);
            return this;
        }

        public AmqpSecondsFW.Builder setAsZero()
        {
            kind(KIND_ZERO);
            return this;
        }

        public AmqpSecondsFW.Builder set(
            final long value)
        {
            // Gives the index of the byte that holds the highest set bit. For 200: highestOneBit
            // is 128, with 7 trailing zeros, and 7>>3 is 0, so uint8. For 70000: 65536 gives 16>>3
            // = 2, so uint32. For 0: highestOneBit is 0, with 64 trailing zeros, giving 8, so the
            // zero form. 2^32 gives 4, and negative values give 7; both throw.
            final int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> 3;
            switch (highestByteIndex)
            {
            case 0:
                setAsUint8((int) value);
                break;
            case 8:
                setAsZero();
                break;
            case 1:
            case 2:
            case 3:
                setAsUint32(value);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }
            return this;
        }

        @Override
        public AmqpSecondsFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpSecondsFW.Builder kind(
            final AmqpType value)
        {
            // The type code is always rewritten at the start offset, so calling a second setter
            // replaces the earlier encoding instead of appending.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
