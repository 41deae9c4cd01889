/*
 * Decodes and encodes an AMQP timestamp as a type marker followed by a big-endian 64-bit value. An
 * inner AmqpTypeFW reads the marker at the wrapped offset. Only the TIMESTAMP kind is accepted,
 * and the eight value bytes start at the marker's limit. The builder writes the marker lazily
 * through kind() when a value is set and then appends the long, so set must come after wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTimestampFW extends Flyweight
{
    public static final AmqpType KIND_INT64 = AmqpType.TIMESTAMP;

    private static final int FIELD_SIZE_INT64 = Long.BYTES;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsInt64()
    {
        // Reads the eight bytes that follow the type marker, in big-endian order.
        return buffer().getLong(amqpTypeRO.limit(), BIG_ENDIAN);
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
        switch (kind())
        {
        case TIMESTAMP:
            return getAsInt64();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpTimestampFW tryWrap(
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

        // A marker that maps to no AmqpType yields null here, and testing for it first keeps the
        // switch below from throwing on a null enum.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case TIMESTAMP:
            // The value length is fixed, so a marker ending at 11 gives limit 19; a limit past
            // maxLimit means the long is cut off.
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
    public AmqpTimestampFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case TIMESTAMP:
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
        case TIMESTAMP:
            return String.format("AMQP_TIMESTAMP [int64=%d]", getAsInt64());
        default:
            return String.format("AMQP_TIMESTAMP [unknown]");
        }
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case TIMESTAMP:
            return amqpTypeRO.limit() + FIELD_SIZE_INT64;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpTimestampFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpTimestampFW());
        }

        public AmqpTimestampFW.Builder setAsInt64(
            long value)
        {
            kind(KIND_INT64);
            // Here limit() is the end of the marker that kind() just wrote. The bound is checked
            // before putLong, so an eight-byte write past maxLimit fails before the buffer is
            // touched.
            int newLimit = limit() + FIELD_SIZE_INT64;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public AmqpTimestampFW.Builder set(
            long value)
        {
            // number of bytes needed up to the highest set bit
            int highestByteIndex = (Long.numberOfTrailingZeros(Long.highestOneBit(value)) + 1) >> 3;

            // Worked values: 255 has highest bit 7, so (7 + 1) >> 3 = 1. Zero gives highestOneBit
            // 0, 64 trailing zeros and (64 + 1) >> 3 = 8. Any negative value gives (63 + 1) >> 3 =
            // 8. Every listed case writes the full eight-byte form.
            switch (highestByteIndex)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                setAsInt64(value);
                break;
            case 8:
                setAsInt64(value);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public AmqpTimestampFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Leaves the marker unwritten, because kind() wraps the type builder itself when a
            // value is set.
            super.wrap(buffer, offset, maxLimit);

            return this;
        }

        private AmqpTimestampFW.Builder kind(
            AmqpType value)
        {
            // Places the marker at the builder's own offset, so each set call rewrites from the
            // start instead of appending a second value.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            // Moves the builder's limit to just past the marker, which is where setAsInt64 then
            // writes the long.
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
