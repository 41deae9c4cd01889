/*
 * Reads and writes an AMQP sequence number: a type code followed by zero, one or four big-endian
 * value bytes. The type code decides the width. limit() and get() read the value bytes right after
 * the type flyweight, and the UINT0 kind carries no bytes and means zero. The Builder writes the
 * type code first and then appends the value bytes. set(long) picks the narrowest of the three
 * encodings.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSequenceNoFW extends Flyweight
{
    /**
     * Three accepted encodings; each kind is paired with the number of value bytes that follow the
     * type code.
     */
    public static final AmqpType KIND_UINT32 = AmqpType.UINT4;
    private static final int FIELD_SIZE_UINT32 = 4;

    public static final AmqpType KIND_UINT8 = AmqpType.UINT1;
    private static final int FIELD_SIZE_UINT8 = 1;

    public static final AmqpType KIND_ZERO = AmqpType.UINT0;
    private static final int FIELD_VALUE_ZERO = 0;

    /**
     * Marks where the type code ends, which is where the value bytes begin.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    // uint32
    public long getAsUint32()
    {
        // Masks the signed int into an unsigned long, so the bytes FF FF FF FF read as 4294967295
        // and not -1.
        return (long) buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN) & 0xFF_FF_FF_FFL;
    }

    // uint8
    public int getAsUint8()
    {
        // The mask turns a stored 0xFF into 255 rather than -1.
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

    // zero
    public int getAsZero()
    {
        // The zero kind has no value bytes; the value is fixed by the kind itself.
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    /**
     * Chooses the reader that fits the kind. A kind other than the three throws, so call get()
     * only after a successful wrap.
     */
    public long get()
    {
        long result;

        switch (kind())
        {
        case UINT4:
            result = getAsUint32();
            break;
        case UINT1:
            result = getAsUint8();
            break;
        case UINT0:
            result = getAsZero();
            break;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        return result;
    }

    @Override
    public AmqpSequenceNoFW tryWrap(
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

        // A type code the type flyweight cannot map gives a null kind, and that is rejected here
        // instead of reaching the switch.
        if (kind() == null)
        {
            return null;
        }

        // Only the three sequence-number kinds are accepted; any other valid AMQP type returns
        // null, even if it fits.
        switch (kind())
        {
        case UINT4:
        case UINT1:
        case UINT0:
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
    public AmqpSequenceNoFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        // Any kind outside the three throws IllegalStateException.
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case UINT4:
        case UINT1:
        case UINT0:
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
        final String result;

        switch (kind())
        {
        case UINT4:
            result = String.format("AMQP_SEQUENCE_NO [uint32=%d]", getAsUint32());
            break;
        case UINT1:
            result = String.format("AMQP_SEQUENCE_NO [uint8=%d]", getAsUint8());
            break;
        case UINT0:
            result = String.format("AMQP_SEQUENCE_NO [zero=%d]", getAsZero());
            break;
        default:
            result = String.format("AMQP_SEQUENCE_NO [unknown]");
            break;
        }

        return result;
    }

    /**
     * The end is the type's limit plus the value width: 4 bytes for UINT4, 1 for UINT1, and 0 for
     * UINT0 or any other kind.
     */
    @Override
    public int limit()
    {
        int result;

        switch (kind())
        {
        case UINT4:
            result = amqpTypeRO.limit() + FIELD_SIZE_UINT32;
            break;
        case UINT1:
            result = amqpTypeRO.limit() + FIELD_SIZE_UINT8;
            break;
        case UINT0:
            result = amqpTypeRO.limit();
            break;
        default:
            result = amqpTypeRO.limit();
            break;
        }

        return result;
    }

    /**
     * Each setter first writes the type code at the offset and then appends the value bytes after
     * it, checking space before any byte is written.
     */
    public static final class Builder extends Flyweight.Builder<AmqpSequenceNoFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpSequenceNoFW());
        }

        public Builder setAsUint32(long value)
        {
            kind(KIND_UINT32);

            // The check runs before putInt, so a value that does not fit leaves nothing written
            // past maxLimit.
            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), (int) (value & 0xFF_FF_FF_FFL), ByteOrder.BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public Builder setAsUint8(int value)
        {
            kind(KIND_UINT8);

            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);
            return this;
        }

        /**
         * Writes only the type code; no value bytes follow.
         */
        public Builder setAsZero()
        {
            kind(KIND_ZERO);

            return this;
        }

        /**
         * Works out the index of the highest set byte. Values 1 to 255 have index 0 and take one
         * byte, and 256 up to 4294967295 take four. Zero has no set bit, so the index is 64 >> 3 =
         * 8, which selects the zero kind.
         */
        public Builder set(long value)
        {
            final int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> 3;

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
            // Long.BYTES is 8, the index that only a value of zero produces.
            case Long.BYTES:
                setAsZero();
                break;
            // Values of 2^32 or more give an index of 4 to 7, and so do negatives, whose top bit
            // gives 7; both are rejected.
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

        /**
         * Wraps the type builder at the builder's offset and sets the limit past the type code, so
         * the value bytes that follow start there.
         */
        private Builder kind(
                AmqpType value)
        {
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);

            limit(amqpTypeRW.build().limit());
            return this;
        }

    }

}
