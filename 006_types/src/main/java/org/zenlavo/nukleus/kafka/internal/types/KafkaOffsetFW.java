/*
 * Reads and writes a fixed-size record: an int partitionId at byte 0, a long partitionOffset at
 * byte 4, and a long latestOffset at byte 12, which puts the end 20 bytes past the start. The
 * reader has no child flyweights and reads each field straight from the wrapped buffer at offset()
 * plus its field offset. The Builder writes the three fields in order, and build sets latestOffset
 * to -1 if it was not written.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaOffsetFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    /**
     * 0 + 4 = 4, the start of the first long.
     */
    public static final int FIELD_OFFSET_PARTITION_OFFSET = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_PARTITION_OFFSET = BitUtil.SIZE_OF_LONG;

    /**
     * 4 + 8 = 12, the start of the second long.
     */
    public static final int FIELD_OFFSET_LATEST_OFFSET = FIELD_OFFSET_PARTITION_OFFSET + FIELD_SIZE_PARTITION_OFFSET;

    private static final int FIELD_SIZE_LATEST_OFFSET = BitUtil.SIZE_OF_LONG;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID);
    }

    public long partitionOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_PARTITION_OFFSET);
    }

    public long latestOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_LATEST_OFFSET);
    }

    @Override
    public KafkaOffsetFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Wrapping does not decode anything; it only checks that 20 bytes fit before maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaOffsetFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // offset + 12 + 8, which is always offset + 20.
        return offset() + FIELD_OFFSET_LATEST_OFFSET + FIELD_SIZE_LATEST_OFFSET;
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_OFFSET [partitionId=%d, partitionOffset=%d, latestOffset=%d]",
                partitionId(), partitionOffset(), latestOffset());
    }

    public static final class Builder extends Flyweight.Builder<KafkaOffsetFW>
    {
        private static final int INDEX_PARTITION_ID = 0;

        private static final int INDEX_PARTITION_OFFSET = 1;

        private static final int INDEX_LATEST_OFFSET = 2;
        /**
         * The value build writes for latestOffset when the caller did not set it.
         */
        public static final long DEFAULT_LATEST_OFFSET = -1L;

        private static final int FIELD_COUNT = INDEX_LATEST_OFFSET + 1;

        /**
         * Index of the last field written, or -1; the asserts enforce the partitionId,
         * partitionOffset, latestOffset order when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaOffsetFW());
        }

        public Builder partitionId(int value)
        {
            assert lastFieldSet == INDEX_PARTITION_ID - 1;
            // Each setter checks the fixed field size against maxLimit before it writes, so a
            // write that does not fit changes nothing.
            int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder partitionOffset(long value)
        {
            assert lastFieldSet == INDEX_PARTITION_OFFSET - 1;
            int newLimit = limit() + FIELD_SIZE_PARTITION_OFFSET;
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_PARTITION_OFFSET;
            limit(newLimit);
            return this;
        }

        public Builder latestOffset(long value)
        {
            assert lastFieldSet == INDEX_LATEST_OFFSET - 1;
            int newLimit = limit() + FIELD_SIZE_LATEST_OFFSET;
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_LATEST_OFFSET;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public KafkaOffsetFW build()
        {
            // Only latestOffset is defaulted; for example,
            // partitionId(3).partitionOffset(100).build() yields latestOffset -1 and a limit 20
            // bytes past the start. A missing partitionOffset trips the assert in latestOffset
            // instead.
            if (lastFieldSet < INDEX_LATEST_OFFSET)
            {
                latestOffset(DEFAULT_LATEST_OFFSET);
            }
            assert lastFieldSet == FIELD_COUNT - 1;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
