/*
 * Reads and writes an AMQP boolean in one of three forms chosen by a leading type code. The
 * BOOLEAN code is followed by one payload byte, while TRUE and FALSE carry the value in the code
 * alone. kind() reads the code, and get(), toString() and limit() branch on it, so only the
 * payload form ends one byte past the code. The Builder writes the code first and appends the byte
 * only for the payload form. set(int) uses the payload-free forms for 0 and 1.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.String.format;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpBooleanFW extends Flyweight
{
    public static final AmqpType KIND_UINT8 = AmqpType.BOOLEAN;
    /**
     * Size of the payload byte that follows the code in the BOOLEAN form; TRUE and FALSE have
     * none.
     */
    private static final int FIELD_SIZE_UINT8 = 1;

    public static final AmqpType KIND_ONE = AmqpType.TRUE;
    private static final int FIELD_VALUE_ONE = 0x01;

    public static final AmqpType KIND_ZERO = AmqpType.FALSE;
    private static final int FIELD_VALUE_ZERO = 0x00;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsUint8()
    {
        // The payload sits right after the type code; masking with 0xFF returns it unsigned, from
        // 0 to 255.
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

    public int getAsOne()
    {
        // TRUE and FALSE carry no payload byte, so their values come from constants rather than
        // from the buffer.
        return FIELD_VALUE_ONE;
    }

    public int getAsZero()
    {
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch (kind())
        {
        case BOOLEAN:
            return getAsUint8();
        case TRUE:
            return getAsOne();
        case FALSE:
            return getAsZero();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpBooleanFW tryWrap(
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

        // An unknown type code gives a null kind, and rejecting it here keeps the switch below
        // from being reached with null.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case BOOLEAN:
        case TRUE:
        case FALSE:
            break;
        default:
            return null;
        }

        // For the BOOLEAN form limit() includes the payload byte, so this rejects a code whose
        // byte would lie past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpBooleanFW wrap(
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
        case BOOLEAN:
        case TRUE:
        case FALSE:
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
        case BOOLEAN:
            return format("AMQP_BOOLEAN [uint8=%d]", getAsUint8());
        case TRUE:
            return format("AMQP_BOOLEAN [one=%d]", getAsOne());
        case FALSE:
            return format("AMQP_BOOLEAN [zero=%d]", getAsZero());
        default:
            return format("AMQP_BOOLEAN [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // The TRUE, FALSE and fallback branches all end right after the type code.
        switch (kind())
        {
        case BOOLEAN:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
        case TRUE:
            return amqpTypeRO.limit();
        case FALSE:
            return amqpTypeRO.limit();
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpBooleanFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpBooleanFW());
        }

        public Builder setAsUint8(
            int value)
        {
            kind(KIND_UINT8);
            // The payload byte goes at limit(), which kind() has just set to the end of the type
            // code.
            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);
            return this;
        }

        public Builder setAsOne()
        {
            kind(KIND_ONE);
            return this;
        }

        public Builder setAsZero()
        {
            kind(KIND_ZERO);
            return this;
        }

        public Builder set(
            int value)
        {
            // 1 has highestOneBit 1 and 0 trailing zeros, so index 0, and it is written as TRUE
            // with no payload. 0 has highestOneBit 0 and 32 trailing zeros, so index 4, and
            // becomes FALSE. Values 2 to 255 also give index 0 and use the payload byte. 256 gives
            // index 1 and any negative value gives 31 >> 3 = 3, so both throw.
            final int highestByteIndex = Integer.numberOfTrailingZeros(Integer.highestOneBit(value)) >> 3;
            switch (highestByteIndex)
            {
            case 0:
                switch (value)
                {
                case FIELD_VALUE_ONE:
                    setAsOne();
                    break;
                default:
                    setAsUint8(value);
                    break;
                }
                break;
            case 4:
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
            AmqpType value)
        {
            // Always writes at offset(), so the latest setter replaces any earlier value.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
