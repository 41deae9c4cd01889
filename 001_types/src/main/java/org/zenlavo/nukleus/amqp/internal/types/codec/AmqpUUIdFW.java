/*
 * Reads and writes an AMQP uuid as a constructor byte followed by sixteen bytes holding the most
 * and then the least significant half, each a big-endian long. Reading wraps AmqpTypeFW to
 * validate the kind, and the limit is fixed at the constructor's end plus sixteen. The Builder
 * writes the constructor first and places the two longs at its limit.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.UUID;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The AMQP uuid, the constructor 0x98 and sixteen octets.
 */
public final class AmqpUUIdFW extends Flyweight
{
    public static final AmqpType KIND_UUID = AmqpType.UUID;
    private static final int FIELD_SIZE_UUID = 2 * Long.BYTES;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public UUID get()
    {
        // The halves follow the constructor: at offset 0 the high half is bytes 1 to 8 and the low
        // half bytes 9 to 16, giving a limit of 17.
        final int offset = amqpTypeRO.limit();
        return new UUID(buffer().getLong(offset, BIG_ENDIAN), buffer().getLong(offset + Long.BYTES, BIG_ENDIAN));
    }

    @Override
    public int limit()
    {
        return amqpTypeRO.limit() + FIELD_SIZE_UUID;
    }

    @Override
    public AmqpUUIdFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The kind is checked before the size, and since the size is fixed no length field is
        // read.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.get() != KIND_UUID ||
            limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpUUIdFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpTypeRO.wrap(buffer, offset, maxLimit);
        // A wrong constructor throws here, whereas tryWrap returns null.
        if (amqpTypeRO.get() != KIND_UUID)
        {
            throw new IllegalStateException("Unrecognized kind: " + amqpTypeRO.get());
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_UUID [uuid=%s]", get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpUUIdFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpUUIdFW());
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

        public Builder set(
            UUID value)
        {
            // The constructor is written first; the payload starts at its limit and is bounded
            // before either long is written.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(KIND_UUID);
            final int offset = amqpTypeRW.build().limit();
            final int newLimit = offset + FIELD_SIZE_UUID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(offset, value.getMostSignificantBits(), BIG_ENDIAN);
            buffer().putLong(offset + Long.BYTES, value.getLeastSignificantBits(), BIG_ENDIAN);
            limit(newLimit);
            return this;
        }
    }
}
