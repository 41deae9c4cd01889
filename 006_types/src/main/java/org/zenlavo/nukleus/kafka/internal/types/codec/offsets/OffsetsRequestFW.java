/*
 * Reads and writes the opening fields of an offsets request: a big-endian 4-byte replica id, an
 * isolation level handled by a nested IsolationLevelFW, and a big-endian 4-byte topic count. The
 * isolation level starts at offset+4, but the topic count's position comes from the isolation
 * level's own limit. So wrap positions the nested flyweight first, and topicCount and limit read
 * through it. The Builder writes the three fields in order, defaulting the replica id when the
 * isolation level is written first.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class OffsetsRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_REPLICA_ID = 0;

    private static final int FIELD_SIZE_REPLICA_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ISOLATION_LEVEL = FIELD_OFFSET_REPLICA_ID + FIELD_SIZE_REPLICA_ID;

    // relative to the isolation level's limit
    public static final int FIELD_OFFSET_TOPIC_COUNT = 0;

    private static final int FIELD_SIZE_TOPIC_COUNT = BitUtil.SIZE_OF_INT;

    /**
     * Reused nested view whose limit anchors topicCount and this flyweight's limit, so both are
     * only meaningful after wrap or a successful tryWrap.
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
        return buffer().getInt(isolationLevelRO.limit() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public OffsetsRequestFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Wrapped before checkLimit because limit() depends on where the isolation level ends.
        isolationLevelRO.wrap(buffer, offset + FIELD_OFFSET_ISOLATION_LEVEL, maxLimit);

        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public OffsetsRequestFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Each failure returns null instead of going through checkLimit, checked in turn: the
        // outer bounds, the nested isolation level, then the full size.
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
        // If the isolation level ends at offset+5, the topic count fills offset+5 to offset+8 and
        // the limit is offset+9.
        return isolationLevelRO.limit() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        // Prints the isolation level through the nested flyweight's own toString.
        return String.format("OFFSETS_REQUEST [replicaId=%d, isolationLevel=%s, topicCount=%d]",
                replicaId(), isolationLevel(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<OffsetsRequestFW>
    {
        private static final int INDEX_REPLICA_ID      = 0;
        /**
         * Written when an isolation level setter runs before replicaId.
         */
        public static final int DEFAULT_REPLICA_ID     = -1;

        private static final int INDEX_ISOLATION_LEVEL = INDEX_REPLICA_ID + 1;
        private static final int INDEX_TOPIC_COUNT     = INDEX_ISOLATION_LEVEL + 1;

        private static final int FIELD_COUNT           = INDEX_TOPIC_COUNT + 1;

        private final IsolationLevelFW.Builder isolationLevelRW = new IsolationLevelFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new OffsetsRequestFW());
        }

        public Builder replicaId(
            final int value)
        {
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_REPLICA_ID;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_REPLICA_ID;

            limit(newLimit);
            return this;
        }

        public Builder isolationLevel(
            final Consumer<IsolationLevelFW.Builder> mutator)
        {
            // Lets callers skip replicaId: the default is written first, so the isolation level
            // still lands at offset+4.
            if (lastFieldSet < INDEX_REPLICA_ID)
            {
                replicaId(DEFAULT_REPLICA_ID);
            }

            assert lastFieldSet == INDEX_REPLICA_ID;

            final IsolationLevelFW.Builder isolationLevelRW =
                    this.isolationLevelRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(isolationLevelRW);

            limit(isolationLevelRW.build().limit());

            lastFieldSet = INDEX_ISOLATION_LEVEL;

            return this;
        }

        public Builder isolationLevel(
            final IsolationLevelFW field)
        {
            if (lastFieldSet < INDEX_REPLICA_ID)
            {
                replicaId(DEFAULT_REPLICA_ID);
            }

            assert lastFieldSet == INDEX_REPLICA_ID;

            // Copies the given flyweight's sizeof() bytes unchanged, after a bounds check, instead
            // of rebuilding the value.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_ISOLATION_LEVEL;
            return this;
        }

        public Builder topicCount(
            final int value)
        {
            // Only allowed straight after an isolation level; it is the last field, so build
            // follows.
            assert lastFieldSet == INDEX_ISOLATION_LEVEL;

            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_TOPIC_COUNT;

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

            // Writing starts at offset, so the replica id lands at the first byte.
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
        public OffsetsRequestFW build()
        {
            // All three fields must be present; the reset lets the builder start new fields after
            // its next wrap.
            assert lastFieldSet == FIELD_COUNT - 1;

            lastFieldSet = -1;
            return super.build();
        }
    }
}
