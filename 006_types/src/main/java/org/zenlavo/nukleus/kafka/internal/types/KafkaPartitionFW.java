/*
 * Reads and writes a fixed eight-byte record of two ints straight in an Agrona buffer: partitionId
 * at relative offset 0 and leaderId at offset 4. The reader is a flyweight. wrap or tryWrap
 * positions it at an offset, and each accessor then reads the buffer on every call. The nested
 * Builder writes the two ints in that order and then passes control to the base builder's build.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaPartitionFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    /**
     * leaderId follows partitionId directly, so its relative offset is 4.
     */
    public static final int FIELD_OFFSET_LEADER_ID = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_LEADER_ID = BitUtil.SIZE_OF_INT;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID);
    }

    public int leaderId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LEADER_ID);
    }

    @Override
    public KafkaPartitionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The size is fixed, so the only bound to check is offset + 8 against maxLimit. For
        // example, wrapping at offset 100 with maxLimit 104 does not fit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaPartitionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null rather than going through checkLimit when the eight bytes do not fit, for
        // callers probing input that may be partial.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Always eight bytes past the start, whatever the buffer holds.
        return offset() + FIELD_SIZE_PARTITION_ID + FIELD_SIZE_LEADER_ID;
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_PARTITION [partitionId=%d, leaderId=%d]", partitionId(), leaderId());
    }

    public static final class Builder extends Flyweight.Builder<KafkaPartitionFW>
    {
        private static final int INDEX_PARTITION_ID = 0;

        private static final int INDEX_LEADER_ID = 1;

        private static final int FIELD_COUNT = INDEX_LEADER_ID + 1;

        /**
         * Index of the last field written, or -1 when none; the asserts use it to require
         * partitionId and then leaderId, each once.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaPartitionFW());
        }

        public Builder partitionId(
            int value)
        {
            // This only holds with assertions enabled; without them, a field called out of order
            // is still written at the current limit.
            assert lastFieldSet == (INDEX_PARTITION_ID - 1);
            int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());
            // Writes at the old limit first, then advances it, so leaderId lands right after
            // partitionId.
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder leaderId(
            int value)
        {
            assert lastFieldSet == (INDEX_LEADER_ID - 1);
            int newLimit = limit() + FIELD_SIZE_LEADER_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_LEADER_ID;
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
            // Starts the write cursor at offset, so partitionId goes at offset and leaderId at
            // offset + 4.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field order is reset here; the limit is left to super.wrap(array).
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
        public KafkaPartitionFW build()
        {
            // Both fields must have been written. Resetting the index lets the builder be reused
            // after the next wrap.
            assert lastFieldSet == INDEX_LEADER_ID;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
