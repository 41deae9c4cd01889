/*
 * Reads and writes one offset-type byte: get passes the signed byte to KafkaOffsetType.valueOf,
 * and the Builder writes the constant's byte value at its offset, refusing to build until set has
 * been called since the last wrap.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The offset type as one signed byte, its value (-1 live, -2 historical).
 */
public final class KafkaOffsetTypeFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public KafkaOffsetType get()
    {
        // No 0xff mask here, unlike the other one-byte types, so negatives keep their sign: a
        // stored 0xFF reads as -1, not 255.
        return KafkaOffsetType.valueOf(buffer().getByte(offset()));
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public KafkaOffsetTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Ensures offset + 1 fits within maxLimit, which super.wrap does not check.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaOffsetTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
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

    public static final class Builder extends Flyweight.Builder<KafkaOffsetTypeFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new KafkaOffsetTypeFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        public Builder set(
            KafkaOffsetType value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // value() goes into putByte without a cast, so it is already a byte; writing at offset
            // makes a second set overwrite the first.
            buffer().putByte(offset(), value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public KafkaOffsetTypeFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("KafkaOffsetType not set");
            }
            return super.build();
        }
    }
}
