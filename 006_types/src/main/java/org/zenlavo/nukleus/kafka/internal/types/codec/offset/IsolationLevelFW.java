/*
 * Reads and writes an isolation level as one byte at a fixed offset. The builder stores the
 * constant's ordinal, and unlike the other one-byte flyweights, build does not fail when no level
 * was set. The reader passes the byte to IsolationLevel.valueOf without masking, so values above
 * 127 arrive negative.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

/**
 * Kafka's isolation level, an INT8; READ_UNCOMMITTED when the builder is not set.
 */
public final class IsolationLevelFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public IsolationLevel get()
    {
        return IsolationLevel.valueOf(buffer().getByte(offset()));
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public IsolationLevelFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public IsolationLevelFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null when the byte would lie past maxLimit, where wrap throws instead.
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

    public static final class Builder extends Flyweight.Builder<IsolationLevelFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new IsolationLevelFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Clearing the flag makes each wrap fall back to the default unless set is called
            // again.
            valueSet = false;
            return this;
        }

        public Builder set(
            IsolationLevel value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) value.ordinal());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public IsolationLevelFW build()
        {
            // The default goes through set, so build still checks there is room for the byte and
            // writes it at the current offset.
            if (!valueSet)
            {
                set(IsolationLevel.READ_UNCOMMITTED);
            }
            return super.build();
        }
    }
}
