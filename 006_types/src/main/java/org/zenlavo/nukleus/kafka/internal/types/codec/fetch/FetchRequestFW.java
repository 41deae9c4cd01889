/*
 * Reads and writes a fixed-size, big-endian fetch request header of 21 bytes. It holds a replica
 * id, a maximum wait time, minimum and maximum byte counts, a one-byte isolation level and a topic
 * count. Every field sits at a constant offset from the record start, so wrap needs only one check
 * that the whole header fits within maxLimit. The nested Builder writes the fields strictly in
 * that order, asserting on the last field written, and writes a default replica id if a caller
 * starts with the wait time.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.nio.ByteOrder;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class FetchRequestFW extends Flyweight
{
    /**
     * Each offset chains from the size of the field before it: 0, 4, 8 and 12, then 16 for
     * isolation level and 17 for topic count.
     */
    public static final int FIELD_OFFSET_REPLICA_ID = 0;
    private static final int FIELD_SIZE_REPLICA_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_MAX_WAIT_TIME_MILLIS = FIELD_OFFSET_REPLICA_ID + FIELD_SIZE_REPLICA_ID;
    private static final int FIELD_SIZE_MAX_WAIT_TIME_MILLIS = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_MIN_BYTES = FIELD_OFFSET_MAX_WAIT_TIME_MILLIS + FIELD_SIZE_MAX_WAIT_TIME_MILLIS;
    private static final int FIELD_SIZE_MIN_BYTES = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_MAX_BYTES = FIELD_OFFSET_MIN_BYTES + FIELD_SIZE_MIN_BYTES;
    private static final int FIELD_SIZE_MAX_BYTES = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ISOLATION_LEVEL = FIELD_OFFSET_MAX_BYTES + FIELD_SIZE_MAX_BYTES;
    private static final int FIELD_SIZE_ISOLATION_LEVEL = BitUtil.SIZE_OF_BYTE;

    /**
     * The 1-byte isolation level leaves the topic count at an odd offset, 17.
     */
    public static final int FIELD_OFFSET_TOPIC_COUNT = FIELD_OFFSET_ISOLATION_LEVEL + FIELD_SIZE_ISOLATION_LEVEL;
    private static final int FIELD_SIZE_TOPIC_COUNT = BitUtil.SIZE_OF_INT;

    public int replicaId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_REPLICA_ID, ByteOrder.BIG_ENDIAN);
    }

    public int maxWaitTimeMillis()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_MAX_WAIT_TIME_MILLIS, ByteOrder.BIG_ENDIAN);
    }

    public int minBytes()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_MIN_BYTES, ByteOrder.BIG_ENDIAN);
    }

    public int maxBytes()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_MAX_BYTES, ByteOrder.BIG_ENDIAN);
    }

    public byte isolationLevel()
    {
        return buffer().getByte(offset() + FIELD_OFFSET_ISOLATION_LEVEL);
    }

    public int topicCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TOPIC_COUNT, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public FetchRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The header length never changes, so one bounds check covers every field; wrapping at 100
        // needs a maxLimit of at least 121.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public FetchRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null instead of throwing when the header would extend past maxLimit.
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
        // 17 plus 4 gives the fixed 21-byte header.
        return offset() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("FETCH_REQUEST [replicaId=%d, maxWaitTimeMillis=%d, minBytes=%d, maxBytes=%d, isolationLevel=%d, topicCount=%d]",
                replicaId(), maxWaitTimeMillis(), minBytes(), maxBytes(), isolationLevel(), topicCount());
    }

    /**
     * Each setter writes at the current limit and then advances it; assertions on lastFieldSet
     * enforce the layout order, but only when assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<FetchRequestFW>
    {
        private static final int INDEX_REPLICA_ID = 0;
        /**
         * Written in place of a replica id when maxWaitTimeMillis is called first.
         */
        public static final int DEFAULT_REPLICA_ID = -1;
        private static final int INDEX_MAX_WAIT_TIME_MILLIS = INDEX_REPLICA_ID + 1;
        private static final int INDEX_MIN_BYTES = INDEX_MAX_WAIT_TIME_MILLIS + 1;
        private static final int INDEX_MAX_BYTES = INDEX_MIN_BYTES + 1;
        private static final int INDEX_ISOLATION_LEVEL = INDEX_MAX_BYTES + 1;
        private static final int INDEX_TOPIC_COUNT = INDEX_ISOLATION_LEVEL + 1;
        private static final int FIELD_COUNT = INDEX_TOPIC_COUNT + 1;

        /**
         * Holds -1 before any field is written; after that, the index of the last field written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new FetchRequestFW());
        }

        public Builder replicaId(
            int replicaId)
        {
            assert lastFieldSet == -1;
            // Checked before the write, so an overrun is rejected without touching the buffer.
            final int newLimit = limit() + FIELD_SIZE_REPLICA_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), replicaId, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_REPLICA_ID;
            limit(newLimit);
            return this;
        }

        public Builder maxWaitTimeMillis(
            int maxWaitTimeMillis)
        {
            // Lets callers skip replicaId: if nothing has been written yet, the default -1 goes in
            // first, which keeps the wait time at offset 4.
            if (lastFieldSet < INDEX_REPLICA_ID)
            {
                replicaId(DEFAULT_REPLICA_ID);
            }
            assert lastFieldSet == INDEX_REPLICA_ID;
            final int newLimit = limit() + FIELD_SIZE_MAX_WAIT_TIME_MILLIS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), maxWaitTimeMillis, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_MAX_WAIT_TIME_MILLIS;
            limit(newLimit);
            return this;
        }

        public Builder minBytes(
            int minBytes)
        {
            assert lastFieldSet == INDEX_MAX_WAIT_TIME_MILLIS;
            final int newLimit = limit() + FIELD_SIZE_MIN_BYTES;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), minBytes, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_MIN_BYTES;
            limit(newLimit);
            return this;
        }

        public Builder maxBytes(
            int maxBytes)
        {
            assert lastFieldSet == INDEX_MIN_BYTES;
            final int newLimit = limit() + FIELD_SIZE_MAX_BYTES;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), maxBytes, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_MAX_BYTES;
            limit(newLimit);
            return this;
        }

        public Builder isolationLevel(
            byte isolationLevel)
        {
            assert lastFieldSet == INDEX_MAX_BYTES;
            final int newLimit = limit() + FIELD_SIZE_ISOLATION_LEVEL;
            checkLimit(newLimit, maxLimit());
            // A single byte, so byte order does not apply.
            buffer().putByte(limit(), isolationLevel);
            lastFieldSet = INDEX_ISOLATION_LEVEL;
            limit(newLimit);
            return this;
        }

        public Builder topicCount(
            int topicCount)
        {
            assert lastFieldSet == INDEX_ISOLATION_LEVEL;
            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), topicCount, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_TOPIC_COUNT;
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

            // Starts a fresh record at offset; without this reset the first field would be written
            // at a stale position.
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
        public FetchRequestFW build()
        {
            // All six fields must have been written; the reset then lets the builder be wrapped
            // again for another record.
            assert lastFieldSet == INDEX_TOPIC_COUNT;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
