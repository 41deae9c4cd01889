/*
 * Reads and writes one fixed-size, big-endian per-partition fetch entry of 24 bytes. It holds a
 * 4-byte partition id, an 8-byte fetch offset, an 8-byte log start offset and a 4-byte max byte
 * count. Readers take each field at a constant offset from the wrapped position, once wrap has
 * checked that the whole entry fits within maxLimit. The nested Builder appends the fields in that
 * order and writes a default log start offset when maxBytes comes straight after the fetch offset.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.nio.ByteOrder;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class PartitionRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;
    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    /**
     * Offsets run 0, 4, 12 and 20, because both offsets are 8-byte longs.
     */
    public static final int FIELD_OFFSET_FETCH_OFFSET = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;
    private static final int FIELD_SIZE_FETCH_OFFSET = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_LOG_START_OFFSET = FIELD_OFFSET_FETCH_OFFSET + FIELD_SIZE_FETCH_OFFSET;
    private static final int FIELD_SIZE_LOG_START_OFFSET = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_MAX_BYTES = FIELD_OFFSET_LOG_START_OFFSET + FIELD_SIZE_LOG_START_OFFSET;
    private static final int FIELD_SIZE_MAX_BYTES = BitUtil.SIZE_OF_INT;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, ByteOrder.BIG_ENDIAN);
    }

    public long fetchOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_FETCH_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    public long logStartOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_LOG_START_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    public int maxBytes()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_MAX_BYTES, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public PartitionRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The length is fixed, so one check against maxLimit covers every field; wrapping at 0
        // requires a maxLimit of at least 24.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public PartitionRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null instead of throwing when the entry would not fit.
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
        // 20 plus 4 gives the fixed 24-byte entry.
        return offset() + FIELD_OFFSET_MAX_BYTES + FIELD_SIZE_MAX_BYTES;
    }

    @Override
    public String toString()
    {
        return String.format("PARTITION_REQUEST [partitionId=%d, fetchOffset=%d, logStartOffset=%d, maxBytes=%d]",
                partitionId(), fetchOffset(), logStartOffset(), maxBytes());
    }

    /**
     * Writes fields at the current limit in layout order, using lastFieldSet and assertions to
     * reject out-of-order calls when assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<PartitionRequestFW>
    {
        private static final int INDEX_PARTITION_ID = 0;
        private static final int INDEX_FETCH_OFFSET = INDEX_PARTITION_ID + 1;
        private static final int INDEX_LOG_START_OFFSET = INDEX_FETCH_OFFSET + 1;
        /**
         * Written when maxBytes is called without an explicit log start offset.
         */
        public static final long DEFAULT_LOG_START_OFFSET = -1L;
        private static final int INDEX_MAX_BYTES = INDEX_LOG_START_OFFSET + 1;
        private static final int FIELD_COUNT = INDEX_MAX_BYTES + 1;

        /**
         * Holds -1 before any field is written; after that, the index of the last field written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new PartitionRequestFW());
        }

        public Builder partitionId(
            int partitionId)
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), partitionId, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder fetchOffset(
            long fetchOffset)
        {
            assert lastFieldSet == INDEX_PARTITION_ID;
            // Checked before the write, so the 8-byte value never lands past maxLimit.
            final int newLimit = limit() + FIELD_SIZE_FETCH_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), fetchOffset, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_FETCH_OFFSET;
            limit(newLimit);
            return this;
        }

        public Builder logStartOffset(
            long logStartOffset)
        {
            assert lastFieldSet == INDEX_FETCH_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_LOG_START_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), logStartOffset, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_LOG_START_OFFSET;
            limit(newLimit);
            return this;
        }


        public Builder maxBytes(
            int maxBytes)
        {
            // Fills a skipped log start offset with -1 so that maxBytes stays at offset 20; this
            // path still passes through logStartOffset's assertion, so the fetch offset must
            // already be written.
            if (lastFieldSet < INDEX_LOG_START_OFFSET)
            {
                logStartOffset(DEFAULT_LOG_START_OFFSET);
            }
            assert lastFieldSet == INDEX_LOG_START_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_MAX_BYTES;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), maxBytes, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_MAX_BYTES;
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

            // Starts a new entry at offset, so partitionId is the first value written.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Clears the ordering state when the builder is wrapped through an array builder.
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
        public PartitionRequestFW build()
        {
            // maxBytes, the final field, must be written before the entry is returned.
            assert lastFieldSet == INDEX_MAX_BYTES;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
