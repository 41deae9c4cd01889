/*
 * Reads and writes an AMQP unsigned long as a type code, handled by AmqpTypeFW, followed by a
 * big-endian payload of eight, one or zero bytes chosen by that code. Wrapping positions
 * amqpTypeRO at the offset, and getters, get() and limit() all read the kind from it to find where
 * the payload starts and how long it is. The Builder first writes the type code with an
 * AmqpTypeFW.Builder, then appends the payload at the new limit. set() chooses the one-byte form
 * for values up to 255, the zero form for 0 and the eight-byte form for anything else.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.Long.highestOneBit;
import static java.lang.Long.numberOfTrailingZeros;
import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpULongFW extends Flyweight
{
    public static final AmqpType KIND_UINT64 = AmqpType.ULONG8;
    private static final int FIELD_SIZE_UINT64 = Long.BYTES;

    public static final AmqpType KIND_UINT8 = AmqpType.ULONG1;
    private static final int FIELD_SIZE_UINT8 = Byte.BYTES;

    public static final AmqpType KIND_ZERO = AmqpType.ULONG0;
    private static final int FIELD_VALUE_ZERO = 0;

    /**
     * Holds the type code; the payload always begins at its limit, so it has to be wrapped before
     * any read.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsUint64()
    {
        // No mask is applied, so an unsigned value of 2^63 or more comes back as a negative long
        // with the same 64 bits.
        return buffer().getLong(amqpTypeRO.limit(), BIG_ENDIAN);
    }

    public int getAsUint8()
    {
        // The single payload byte is masked so 0xFF reads as 255, not -1.
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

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
        switch (kind())
        {
        case ULONG8:
            return getAsUint64();
        case ULONG1:
            return getAsUint8();
        case ULONG0:
            return getAsZero();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpULongFW tryWrap(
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

        // A null kind marks an unrecognised type code; it is checked here because the switch below
        // would throw on null.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case ULONG8:
        case ULONG1:
        case ULONG0:
            // limit() counts the payload bytes of the kind, so a type code inside the bound with a
            // payload that overruns maxLimit is still rejected.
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
    public AmqpULongFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Mirrors tryWrap, but throws IllegalStateException where tryWrap returns null.
        super.wrap(buffer, offset, maxLimit);
        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case ULONG8:
        case ULONG1:
        case ULONG0:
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
        case ULONG8:
            return String.format("AMQP_ULONG [uint64=%d]", getAsUint64());
        case ULONG1:
            return String.format("AMQP_ULONG [uint8=%d]", getAsUint8());
        case ULONG0:
            return String.format("AMQP_ULONG [zero=%d]", getAsZero());
        default:
            return String.format("AMQP_ULONG [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // Eight payload bytes for ULONG8, one for ULONG1, none for ULONG0 or any other kind.
        switch (kind())
        {
        case ULONG8:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT64;
        case ULONG1:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
        case ULONG0:
            return amqpTypeRO.limit();
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpULongFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpULongFW());
        }

        public AmqpULongFW.Builder setAsUint64(
            long value)
        {

            // Writing the kind resets the limit to just past the type code at offset(), so the
            // eight bytes follow it directly.
            kind(KIND_UINT64);
            final int newLimit = limit() + FIELD_SIZE_UINT64;
            // The bound is checked before the eight bytes are written.
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            limit(newLimit);

            return this;
        }

        public AmqpULongFW.Builder setAsUint8(
            int value)
        {

            kind(KIND_UINT8);
            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            // Values above 255 keep only their low byte; for example 511 is written as 255.
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);

            return this;
        }

        public AmqpULongFW.Builder setAsZero()
        {
            // The encoding ends after the type code, since zero needs no payload bytes.
            kind(KIND_ZERO);
            return this;
        }

        public AmqpULongFW.Builder set(
            long value)
        {

            // index of the highest set byte; 8 when value is zero
            final int highestByteIndex = numberOfTrailingZeros(highestOneBit(value)) >> 3;
            // Worked cases: 255 gives index 0 and one byte; 256 gives 1 and, as there is no
            // four-byte form, eight bytes; 0 gives 8 and the zero form; a negative long gives 7
            // and is written as eight bytes holding the unsigned value.
            switch (highestByteIndex)
            {
            case 0:
                setAsUint8((int) value);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                setAsUint64(value);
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
        public AmqpULongFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpULongFW.Builder kind(
            AmqpType value)
        {
            // Wrapping at offset() each call means any setter restarts the encoding from the start
            // of the value.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
