/*
 * Reads and writes a signed 64-bit integer in one of two encodings: a type code followed by eight
 * big-endian bytes, or a type code followed by a single byte. The embedded AmqpTypeFW reads or
 * writes the type code, and kind() decides both how get() decodes the value and where limit()
 * ends. The Builder chooses the one-byte form whenever the value fits a signed byte.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpLongFW extends Flyweight
{
    public static final AmqpType KIND_INT64 =  AmqpType.LONG8;

    private static final int FIELD_SIZE_INT64 = 8;

    public static final AmqpType KIND_INT8 =  AmqpType.LONG1;

    private static final int FIELD_SIZE_INT8 = 1;

    /**
     * Every bit from bit 7 upward is set, and a negative value fits one signed byte exactly when
     * all of these bits are set; -1L and -128L qualify, -129L does not.
     */
    private static final long BIT_MASK_INT8 = -128L;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsInt64()
    {
        return buffer().getLong(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN);
    }

    public int getAsInt8()
    {
        // The byte is sign-extended, so the one-byte form covers -128 to 127, and get() widens it
        // to long.
        return buffer().getByte(amqpTypeRO.limit());
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
        switch(kind())
        {
        case LONG8:
            return getAsInt64();
        case LONG1:
            return getAsInt8();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpLongFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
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

        // tryWrap reports an unreadable type code, an unrecognized kind or a truncated value as
        // null, whereas wrap throws for an unrecognized kind.
        if (this.kind() == null)
        {
            return null;
        }

        switch(this.kind())
        {
        case LONG8:
        case LONG1:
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
    public AmqpLongFW wrap(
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

        switch(amqpType.get())
        {
        case LONG8:
        case LONG1:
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
        switch(this.kind())
        {
        case LONG8:
            return String.format("AMQP_LONG [int64=%d]", getAsInt64());
        case LONG1:
            return String.format("AMQP_LONG [int8=%d]", getAsInt8());
        default:
            return String.format("AMQP_LONG [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // The end depends on the kind: LONG8 ends 8 bytes past the type code and LONG1 ends 1 byte
        // past it; any other kind counts only the type code.
        switch(this.kind())
        {
        case LONG8:
            return amqpTypeRO.limit() + FIELD_SIZE_INT64;
        case LONG1:
            return amqpTypeRO.limit() + FIELD_SIZE_INT8;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpLongFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpLongFW());
        }

        public AmqpLongFW.Builder setAsInt64(
            long val)
        {
            // The type code is written at offset first and the value right after it; since kind
            // always restarts at offset, a second setter call overwrites the first.
            kind(KIND_INT64);

            int newLimit = this.limit() + FIELD_SIZE_INT64;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), val, ByteOrder.BIG_ENDIAN);
            this.limit(newLimit);
            return this;
        }

        public AmqpLongFW.Builder setAsInt8(
            int val)
        {
            kind(KIND_INT8);

            int newLimit = this.limit() + FIELD_SIZE_INT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)val);
            this.limit(newLimit);
            return this;
        }

        public AmqpLongFW.Builder set(
            long val)
        {
            // Computes (trailing zeros of the top set bit + 1) >> 3 over 64 bits: 5 gives 0, 128
            // gives (7+1)>>3 = 1, and 0 gives 65>>3 = 8. Any negative value gives 64>>3 = 8.
            int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(val)) + 1 >> 3;

            switch (highestByteIndex)
            {
            case 0:
                // Case 0 means the value lies between 1 and 127, so narrowing it to int and then
                // to a byte keeps it intact.
                setAsInt8((int) val);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                setAsInt64(val);
                break;
            case 8:
                // Zero and negatives down to -128 fit one byte; -129 has a cleared bit inside the
                // mask, so it takes eight bytes.
                if ((val & BIT_MASK_INT8) == BIT_MASK_INT8 || val == 0)
                {
                    setAsInt8((int) val);
                }
                else
                {
                    setAsInt64(val);
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + val);
            }

            return this;
        }

        @Override
        public AmqpLongFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpLongFW.Builder kind(AmqpType kind)
        {
            // Writes the type code at this builder's start offset and moves the limit past it,
            // which is where the setters place the value.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(kind);
            this.limit(amqpTypeRW.build().limit());
            return this;
        }

    }
}
