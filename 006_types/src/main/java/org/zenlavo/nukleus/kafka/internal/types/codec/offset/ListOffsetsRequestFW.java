/*
 * Reads and writes a variable-size big-endian header made of a replica id, a nested isolation
 * level and a topic count. The isolation level flyweight is wrapped just after the 4-byte replica
 * id, and the topic count is located from that flyweight's limit. So topicCount and limit give
 * correct results only after wrap or tryWrap has positioned it. The Builder appends the same
 * fields in order and fills gaps: setting the isolation level first writes a replica id of -1 if
 * none was set, and setting the topic count first writes an isolation level built with no changes
 * if none was set.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ListOffsetsRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_REPLICA_ID = 0;

    private static final int FIELD_SIZE_REPLICA_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_ISOLATION_LEVEL = FIELD_OFFSET_REPLICA_ID + FIELD_SIZE_REPLICA_ID;

    /**
     * Relative to the end of the isolation level, not to the start of the record, because the
     * isolation level's size comes from its own limit.
     */
    public static final int FIELD_OFFSET_TOPIC_COUNT = 0;

    private static final int FIELD_SIZE_TOPIC_COUNT = Integer.BYTES;

    /**
     * Reused on every wrap, so the isolation level returned by isolationLevel() is valid only
     * until this flyweight is wrapped again.
     */
    private final IsolationLevelFW isolationLevelRO = new IsolationLevelFW();

    public int replicaId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_REPLICA_ID, BIG_ENDIAN);
    }

    public IsolationLevelFW isolationLevel()
    {
        return isolationLevelRO;
    }

    public int topicCount()
    {
        // Example: if the isolation level ends at 15, the count is read from bytes 15–18.
        return buffer().getInt(isolationLevelRO.limit() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public ListOffsetsRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Must run before checkLimit, because limit() reads the isolation level's end.
        isolationLevelRO.wrap(buffer, offset + FIELD_OFFSET_ISOLATION_LEVEL, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ListOffsetsRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The isolation level is tried against maxLimit first; a null there makes the whole header
        // null.
        if (null == isolationLevelRO.tryWrap(buffer, offset + FIELD_OFFSET_ISOLATION_LEVEL, maxLimit))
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
        // The end is the isolation level's end plus the 4-byte count, so it moves with the
        // isolation level's size.
        return isolationLevelRO.limit() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("LIST_OFFSETS_REQUEST [replicaId=%d, isolationLevel=%s, topicCount=%d]",
                                replicaId(), isolationLevel(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<ListOffsetsRequestFW>
    {
        private static final int INDEX_REPLICA_ID = 0;

        private static final int DEFAULT_REPLICA_ID = -1;

        private static final int INDEX_ISOLATION_LEVEL = 1;

        private static final int INDEX_TOPIC_COUNT = 2;

        private static final int FIELD_COUNT = INDEX_TOPIC_COUNT + 1;

        private final IsolationLevelFW.Builder isolationLevelRW =
                new IsolationLevelFW.Builder();

        /**
         * Index of the last field written, or -1 when none. Each setter asserts it to keep the
         * fields in layout order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ListOffsetsRequestFW());
        }

        public Builder replicaId(
            int value)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_REPLICA_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_REPLICA_ID;
            limit(newLimit);
            return this;
        }

        public Builder isolationLevel(
            Consumer<IsolationLevelFW.Builder> mutator)
        {
            // replicaId falls back to its default when unset
            if (lastFieldSet < INDEX_REPLICA_ID)
            {
                replicaId(DEFAULT_REPLICA_ID);
            }
            assert lastFieldSet == INDEX_REPLICA_ID;
            // The inner builder writes in place at this builder's current limit and shares its
            // maxLimit, so the mutator fills bytes directly in the target buffer.
            IsolationLevelFW.Builder inner = isolationLevelRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(inner);
            // Taking the inner record's end as this builder's limit lets topicCount append right
            // after it, whatever size it took.
            limit(inner.build().limit());
            lastFieldSet = INDEX_ISOLATION_LEVEL;
            return this;
        }

        public Builder topicCount(
            int value)
        {
            // isolationLevel falls back to its default when unset
            if (lastFieldSet < INDEX_ISOLATION_LEVEL)
            {
                // An empty mutator builds whatever the inner builder writes when nothing is set,
                // and that call also triggers the replica id default. So topicCount(3) on a fresh
                // builder writes replica id -1, the default isolation level, then 3.
                isolationLevel(b -> {});
            }
            assert lastFieldSet == INDEX_ISOLATION_LEVEL;
            int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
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
            // Resets field tracking and moves the limit to offset, so a new header starts there.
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
        public ListOffsetsRequestFW build()
        {
            // The topic count is required; it is the only field with no default.
            assert lastFieldSet == INDEX_TOPIC_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
