/*
 * Reads and writes an AMQP unsigned int laid out as a type code, handled by AmqpTypeFW, followed
 * by a big-endian payload of four, one or zero bytes depending on that code. Reading wraps
 * amqpTypeRO at the offset first. The getters, get() and limit() then take the payload position
 * and width from the kind it reports. The Builder writes the type code through its own
 * AmqpTypeFW.Builder and appends the payload right after it. Its set() picks the shortest of the
 * three encodings that holds the value.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.Long.highestOneBit;
import static java.lang.Long.numberOfTrailingZeros;
import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpUIntFW extends Flyweight
{
    public static final AmqpType KIND_UINT32 = AmqpType.UINT4;
    private static final int FIELD_SIZE_UINT32 = Integer.BYTES;

    public static final AmqpType KIND_UINT8 = AmqpType.UINT1;
    private static final int FIELD_SIZE_UINT8 = Byte.BYTES;

    public static final AmqpType KIND_ZERO = AmqpType.UINT0;
    private static final int FIELD_VALUE_ZERO = 0;

    /**
     * Must be wrapped by wrap or tryWrap before any getter or limit() is used, because the payload
     * starts at its limit.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsUint32()
    {
        // Masking widens the signed int to its unsigned value, so payload bytes FF FF FF FF read
        // as 4294967295 rather than -1.
        return buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public int getAsUint8()
    {
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

    public int getAsZero()
    {
        // The zero kind carries no payload, so nothing is read from the buffer.
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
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
    public AmqpUIntFW tryWrap(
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

        // An unrecognised type code yields a null kind, and switching on null would throw, so it
        // is turned away before the switch.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case UINT4:
        case UINT1:
        case UINT0:
            // limit() already adds the payload width for the kind, so this rejects a type code
            // that fits but whose payload would run past maxLimit.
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
    public AmqpUIntFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Runs the same checks as tryWrap, but a bad kind throws instead of returning null.
        super.wrap(buffer, offset, maxLimit);
        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case UINT4:
        case UINT1:
        case UINT0:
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
        switch (kind())
        {
        case UINT4:
            return String.format("AMQP_UINT [uint32=%d]", getAsUint32());
        case UINT1:
            return String.format("AMQP_UINT [uint8=%d]", getAsUint8());
        case UINT0:
            return String.format("AMQP_UINT [zero=%d]", getAsZero());
        default:
            return String.format("AMQP_UINT [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // UINT4 ends four bytes after the type code, UINT1 one byte after, and UINT0 and any other
        // kind right at its end.
        switch (kind())
        {
        case UINT4:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT32;
        case UINT1:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
        case UINT0:
            return amqpTypeRO.limit();
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpUIntFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpUIntFW());
        }

        public AmqpUIntFW.Builder setAsUint32(
            long value)
        {

            // kind() rewrites the type code at the builder's offset and moves the limit to its
            // end, so the payload lands right after it, and calling another setter overwrites the
            // earlier encoding.
            kind(KIND_UINT32);
            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            // Masking then casting keeps the low 32 bits, so 4294967295 is stored as the int -1,
            // that is FF FF FF FF.
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), BIG_ENDIAN);
            limit(newLimit);

            return this;
        }

        public AmqpUIntFW.Builder setAsUint8(
            int value)
        {

            kind(KIND_UINT8);
            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            // Only the low byte is kept, so 300 would be written as 44.
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);

            return this;
        }

        public AmqpUIntFW.Builder setAsZero()
        {
            // Only the type code is written; the value zero is implied by it.
            kind(KIND_ZERO);
            return this;
        }

        public AmqpUIntFW.Builder set(
            long value)
        {

            // index of the highest set byte; 8 when value is zero
            final int highestByteIndex = numberOfTrailingZeros(highestOneBit(value)) >> 3;
            // Worked cases: 200 has its top bit at 7, index 0, so UINT1; 300 has its top bit at 8,
            // index 1, so UINT4; 0 gives 8, so UINT0; 2^32 gives 4 and any negative value gives 7,
            // and both throw.
            switch (highestByteIndex)
            {
            case 0:
                setAsUint8((int) value);
                break;
            case 1:
            case 2:
            case 3:
                setAsUint32(value);
                break;
            case 8:
                setAsZero();
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public AmqpUIntFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpUIntFW.Builder kind(
            AmqpType value)
        {
            // Rewrapping at offset() on every call puts the type code at the start of this value
            // whichever setter ran before.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
