/*
 * Reads and writes a signed 32-bit integer in one of two encodings: a type code followed by four
 * big-endian bytes, or a type code followed by a single byte. The embedded AmqpTypeFW reads or
 * writes the type code, and kind() decides both how get() decodes the value and where limit()
 * ends. The Builder chooses the one-byte form whenever the value fits a signed byte.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpIntFW extends Flyweight
{
    public static final AmqpType KIND_INT32 =  AmqpType.INT4;

    private static final int FIELD_SIZE_INT32 = 4;

    public static final AmqpType KIND_INT8 =  AmqpType.INT1;

    private static final int FIELD_SIZE_INT8 = 1;

    /**
     * Every bit from bit 7 upward is set, and a negative value fits one signed byte exactly when
     * all of these bits are set; -1 and -128 qualify, -129 does not.
     */
    private static final int BIT_MASK_INT8 = -128;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsInt32()
    {
        return buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN);
    }

    public int getAsInt8()
    {
        // The byte is sign-extended, so this form covers -128 to 127.
        return buffer().getByte(amqpTypeRO.limit());
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch(kind())
        {
        case INT4:
            return getAsInt32();
        case INT1:
            return getAsInt8();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpIntFW tryWrap(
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
        case INT4:
        case INT1:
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
    public AmqpIntFW wrap(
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
        case INT4:
        case INT1:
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
        case INT4:
            return String.format("AMQP_INT [int32=%d]", getAsInt32());
        case INT1:
            return String.format("AMQP_INT [int8=%d]", getAsInt8());
        default:
            return String.format("AMQP_INT [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // The end depends on the kind: INT4 ends 4 bytes past the type code and INT1 ends 1 byte
        // past it; any other kind counts only the type code.
        switch(this.kind())
        {
        case INT4:
            return amqpTypeRO.limit() + FIELD_SIZE_INT32;
        case INT1:
            return amqpTypeRO.limit() + FIELD_SIZE_INT8;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpIntFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpIntFW());
        }

        public AmqpIntFW.Builder setAsInt32(
            int val)
        {
            // The type code is written at offset first and the value right after it; since kind
            // always restarts at offset, a second setter call overwrites the first.
            kind(KIND_INT32);

            int newLimit = this.limit() + FIELD_SIZE_INT32;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), val, ByteOrder.BIG_ENDIAN);
            this.limit(newLimit);
            return this;
        }

        public AmqpIntFW.Builder setAsInt8(
            int val)
        {
            kind(KIND_INT8);

            int newLimit = this.limit() + FIELD_SIZE_INT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)val);
            this.limit(newLimit);
            return this;
        }

        public AmqpIntFW.Builder set(
            int val)
        {
            // Computes (trailing zeros of the top set bit + 1) >> 3: 5 gives (2+1)>>3 = 0, 128
            // gives (7+1)>>3 = 1, and 0 gives 33>>3 = 4. Any negative value gives 32>>3 = 4.
            int highestByteIndex = Integer.numberOfTrailingZeros(Integer.highestOneBit(val)) + 1 >> 3;

            switch (highestByteIndex)
            {
            case 0:
                setAsInt8(val);
                break;
            case 1:
            case 2:
            case 3:
                setAsInt32(val);
                break;
            case 4:
                // Zero and negatives down to -128 fit one byte; -129 has a cleared bit inside the
                // mask, so it takes four bytes.
                if ((val & BIT_MASK_INT8) == BIT_MASK_INT8 || val == 0)
                {
                    setAsInt8(val);
                }
                else
                {
                    setAsInt32(val);
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + val);
            }

            return this;
        }

        @Override
        public AmqpIntFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpIntFW.Builder kind(AmqpType kind)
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
