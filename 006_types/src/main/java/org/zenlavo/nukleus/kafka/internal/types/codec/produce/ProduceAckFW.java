/*
 * Reads and writes acks as a two-byte signed value in big-endian order, whatever the platform's
 * order. The builder writes the constant's value() and the reader passes the short back to
 * ProduceAck.valueOf, so the wire holds the constant's own code rather than its ordinal. build
 * throws until set has run after the latest wrap.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

/**
 * Kafka's acks, an INT16 in big-endian order.
 */
public final class ProduceAckFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Short.BYTES;

    public ProduceAck get()
    {
        // BIG_ENDIAN is explicit, so the bytes 0xFF 0xFF read as -1 on any host.
        return ProduceAck.valueOf(buffer().getShort(offset(), BIG_ENDIAN));
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public ProduceAckFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProduceAckFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null when the two bytes would end past maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit) || limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<ProduceAckFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new ProduceAckFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // A fresh wrap requires a fresh set before build.
            valueSet = false;
            return this;
        }

        public Builder set(
            ProduceAck value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            // Both bytes must fit before maxLimit, and the check comes before the write.
            checkLimit(newLimit, maxLimit());
            buffer().putShort(offset(), value.value(), BIG_ENDIAN);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public ProduceAckFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("ProduceAck not set");
            }
            return super.build();
        }
    }
}
