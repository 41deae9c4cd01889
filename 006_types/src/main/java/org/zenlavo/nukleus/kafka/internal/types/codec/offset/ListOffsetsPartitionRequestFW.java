/*
 * Reads and writes a fixed 12-byte big-endian record of a partition id followed by a timestamp,
 * directly in an Agrona buffer. The flyweight is positioned with wrap or tryWrap, and each getter
 * reads at a constant offset from that position. The nested Builder writes the same layout field
 * by field, in order, and build writes a default timestamp if only the partition id was written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ListOffsetsPartitionRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_TIMESTAMP = Long.BYTES;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP, BIG_ENDIAN);
    }

    @Override
    public ListOffsetsPartitionRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The record has a fixed size, so its end is known before any field is read; wrapping at
        // offset 100 gives limit 112, which checkLimit compares with maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ListOffsetsPartitionRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null rather than calling checkLimit when the 12 bytes would run past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // 4 bytes of partition id plus 8 bytes of timestamp: offset + 4 + 8.
        return offset() + FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;
    }

    @Override
    public String toString()
    {
        return String.format("LIST_OFFSETS_PARTITION_REQUEST [partitionId=%d, timestamp=%d]",
                partitionId(), timestamp());
    }

    public static final class Builder extends Flyweight.Builder<ListOffsetsPartitionRequestFW>
    {
        private static final int INDEX_PARTITION_ID = 0;

        private static final int INDEX_TIMESTAMP = 1;

        // -2 = the earliest
        // -1 = the latest
        private static final long DEFAULT_TIMESTAMP = -2L;

        private static final int FIELD_COUNT = INDEX_TIMESTAMP + 1;

        /**
         * Index of the last field written, or -1 when none. Each setter asserts the index of the
         * field before it, so fields go in layout order; this check runs only when assertions are
         * enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ListOffsetsPartitionRequestFW());
        }

        public Builder partitionId(
            int value)
        {
            assert lastFieldSet == -1;
            // Writes at the current limit and only then advances it, so each field lands directly
            // after the one before.
            int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            long value)
        {
            // Needs partitionId written first, because the timestamp is appended at the current
            // limit.
            assert lastFieldSet == INDEX_PARTITION_ID;
            int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_TIMESTAMP;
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
            // Resetting the field index and moving the limit to offset starts a new record at that
            // position and drops any partly built one.
            lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            limit(offset);
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public ListOffsetsPartitionRequestFW build()
        {
            // timestamp falls back to its default when unset
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            // Clearing the index after the last field lets the builder be wrapped again.
            assert lastFieldSet == INDEX_TIMESTAMP;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
