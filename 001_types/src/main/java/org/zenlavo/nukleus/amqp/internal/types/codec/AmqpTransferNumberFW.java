/*
 * Reads and writes an AMQP unsigned transfer number: a type constructor followed by four, one or
 * no value bytes, depending on which of the three uint encodings the constructor names. Reading
 * wraps the constructor through an inner AmqpTypeFW, and its kind then drives get(), limit() and
 * toString(), so every value read starts right after the constructor. The Builder writes the
 * constructor first and then the value bytes after it, and set(long) picks the narrowest encoding
 * that fits.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTransferNumberFW extends Flyweight
{

    public static final AmqpType KIND_UINT32 = AmqpType.UINT4;

    private static final int FIELD_SIZE_UINT32 = 4;

    public static final AmqpType KIND_UINT8 = AmqpType.UINT1;

    private static final int FIELD_SIZE_UINT8 = 1;

    public static final AmqpType KIND_ZERO = AmqpType.UINT0;

    private static final int FIELD_VALUE_ZERO = 0;

    /**
     * Inner view over the constructor; its limit is where the value bytes begin, so it must be
     * wrapped before any getter or limit() is used.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsUint32()
    {
        // Reads four big-endian bytes and masks them to an unsigned long, so a stored 0xFFFFFFFF
        // comes back as 4294967295 rather than -1.
        return buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN) & 0xffff_ffffL;
    }

    public int getAsUint8()
    {
        return buffer().getByte(amqpTypeRO.limit()) & 0xff;
    }

    public int getAsZero()
    {
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    /**
     * Widens the value to long whatever the encoding; a uint0 encoding yields 0 without reading
     * any byte.
     */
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
    public AmqpTransferNumberFW tryWrap(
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
        // Checked before the switch because switching on a null enum would throw
        // NullPointerException instead of returning null.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case UINT4:
        case UINT1:
        case UINT0:
            break;
        default:
            return null;
        }

        // limit() depends on the kind just read, so the bounds check can only come after it; e.g.
        // with offset 10 and maxLimit 13, a UINT4 constructor ending at 11 gives limit 15 and
        // fails here.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpTransferNumberFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        // Unlike tryWrap, an unmapped constructor throws IllegalStateException here; the null test
        // still has to precede the switch.
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case UINT4:
            break;
        case UINT1:
            break;
        case UINT0:
            break;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        // The value bytes are checked against maxLimit only once the kind fixes their length.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case UINT4:
            return String.format("AMQP_TRANSFER_NUMBER [uint32=%d]", getAsUint32());
        case UINT1:
            return String.format("AMQP_TRANSFER_NUMBER [uint8=%d]", getAsUint8());
        case UINT0:
            return String.format("AMQP_TRANSFER_NUMBER [zero=%d]", getAsZero());
        default:
            return String.format("AMQP_TRANSFER_NUMBER [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // End of the encoding: the constructor end plus 4, plus 1, or plus nothing for uint0.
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

    public static final class Builder extends Flyweight.Builder<AmqpTransferNumberFW>
    {

        /**
         * Writes the constructor at the builder's start offset; every setter begins by rewriting
         * it, so a second setter call replaces the first encoding rather than appending to it.
         */
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpTransferNumberFW());
        }

        public Builder setAsUint32(
            long value)
        {
            kind(KIND_UINT32);
            // The new end is computed from the limit that kind() left just past the constructor,
            // and it is checked against maxLimit before the value is stored.
            int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), (int) (value & 0xffff_ffffL), ByteOrder.BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public Builder setAsUint8(
            int value)
        {
            kind(KIND_UINT8);
            int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xff));
            limit(newLimit);
            return this;
        }

        public Builder setAsZero()
        {
            kind(KIND_ZERO);
            return this;
        }

        public Builder set(
            long value)
        {
            // index of the highest non-zero byte; 8 when value is zero
            final int highestByteIndex =
                    Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> 3;
            // For 300, highestOneBit is 256 with 8 trailing zeros, and shifting right by 3 gives
            // 1, so it is written as uint32; 200 gives 0 and becomes uint8; 2^32 gives 4 and any
            // negative value gives 7, and both are rejected.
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
            // Wraps at offset(), not limit(), so the constructor always sits at the start of the
            // encoding and the limit resets to just after it.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(kind);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
