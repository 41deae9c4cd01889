/*
 * Reads and writes one partition entry of an offsets request: a big-endian 4-byte partition id
 * followed by a big-endian 8-byte timestamp, twelve bytes with no variable part. Accessors read
 * straight from the wrapped buffer at fixed positions. The nested Builder writes the id, then the
 * timestamp, and fills in a default timestamp at build time if none was given.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class OffsetsPartitionRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP, BIG_ENDIAN);
    }

    @Override
    public OffsetsPartitionRequestFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The size is fixed, so the only check is that offset+12 fits within maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public OffsetsPartitionRequestFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null rather than going through checkLimit when the twelve bytes do not fit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // An entry at offset 100 has a limit of 112: 4 bytes of id plus 8 of timestamp.
        return offset() + FIELD_SIZE_PARTITION_ID + FIELD_SIZE_TIMESTAMP;
    }

    @Override
    public String toString()
    {
        return String.format("OFFSETS_PARTITION_REQUEST [partitionId=%d, timestamp=%d]",
                partitionId(), timestamp());
    }

    public static final class Builder extends Flyweight.Builder<OffsetsPartitionRequestFW>
    {
        private static final int INDEX_PARTITION_ID      = 0;
        private static final int INDEX_TIMESTAMP         = INDEX_PARTITION_ID + 1;

        /**
         * Written by build when no timestamp was set.
         */
        public static final long DEFAULT_TIMESTAMP = -2L;

        private static final int FIELD_COUNT             = INDEX_TIMESTAMP + 1;

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new OffsetsPartitionRequestFW());
        }

        public Builder partitionId(
            final int value)
        {
            // The id must be the first field written after wrap or build.
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_PARTITION_ID;

            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            final long value)
        {
            // The timestamp may only follow the id; calling it first, or twice, trips the
            // assertion when assertions are enabled.
            assert lastFieldSet == INDEX_PARTITION_ID;

            final int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());

            buffer().putLong(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_TIMESTAMP;

            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;

            // Writing starts at offset, so the id lands at the entry's first byte.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
                ArrayFW.Builder<?, ?, ?> array)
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
        public OffsetsPartitionRequestFW build()
        {
            // Covers a builder where only the id was set; if the id is missing too, the
            // timestamp's own assertion fails instead.
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }

            assert lastFieldSet == FIELD_COUNT - 1;

            // Reset so the builder can be reused after its next wrap.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
