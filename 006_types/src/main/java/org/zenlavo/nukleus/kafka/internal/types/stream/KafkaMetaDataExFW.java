/*
 * Reads and writes an encoded record holding a single array of partition entries at the start of
 * the wrapped region. The reader wraps the array view at the offset and takes the record's limit
 * from the array's limit. The Builder can fill the array in three ways: a mutator applied to the
 * array builder, a byte copy of an already-encoded array, or items appended one call at a time
 * through partitionsItem. If nothing was written, build encodes an empty array so the record still
 * contains its one field.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaPartitionFW;

public final class KafkaMetaDataExFW extends Flyweight
{
    /**
     * The array starts at the wrapped offset itself.
     */
    public static final int FIELD_OFFSET_PARTITIONS = 0;

    /**
     * A reusable array view whose element flyweight is the single KafkaPartitionFW instance
     * supplied here.
     */
    private final Array32FW<KafkaPartitionFW> partitionsRO =
        new Array32FW<>(new KafkaPartitionFW());

    public Array32FW<KafkaPartitionFW> partitions()
    {
        return partitionsRO;
    }

    @Override
    public KafkaMetaDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The base wrap runs first so the buffer is recorded before the array view that defines
        // this record's limit is positioned.
        partitionsRO.wrap(buffer, offset + FIELD_OFFSET_PARTITIONS, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaMetaDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // The first field that does not fit makes the whole record unreadable, which is signalled
        // by null.
        if (partitionsRO.tryWrap(buffer, offset + FIELD_OFFSET_PARTITIONS, maxLimit) == null)
        {
            return null;
        }
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    public int limit()
    {
        return partitionsRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_META_DATA_EX [partitions=%s]", partitions());
    }

    public static final class Builder extends Flyweight.Builder<KafkaMetaDataExFW>
    {
        private static final int INDEX_PARTITIONS = 0;
        private static final int FIELD_COUNT = 1;

        /**
         * The array builder is kept across calls because partitionsItem appends to whatever this
         * builder last wrapped.
         */
        private final Array32FW.Builder<KafkaPartitionFW.Builder, KafkaPartitionFW> partitionsRW =
            new Array32FW.Builder<>(new KafkaPartitionFW.Builder(), new KafkaPartitionFW());

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaMetaDataExFW());
        }

        /**
         * Writes the whole array in one step: the mutator adds items to a builder wrapped at the
         * current limit, and the built array's limit becomes this builder's limit.
         */
        public Builder partitions(
            Consumer<Array32FW.Builder<KafkaPartitionFW.Builder, KafkaPartitionFW>> mutator)
        {
            assert lastFieldSet == -1;
            Array32FW.Builder<KafkaPartitionFW.Builder, KafkaPartitionFW> partitionsRW =
                this.partitionsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionsRW);
            limit(partitionsRW.build().limit());
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        /**
         * Copies an already-encoded array byte for byte; for example, a 20-byte array written at
         * limit 8 moves the limit to 28, provided 28 is within maxLimit.
         */
        public Builder partitions(Array32FW<KafkaPartitionFW> field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        public Builder partitionsItem(Consumer<KafkaPartitionFW.Builder> mutator)
        {
            assert lastFieldSet >= -1;
            // Only the first item wraps the array builder at the current limit; later calls see
            // INDEX_PARTITIONS and append to the same array.
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitionsRW.wrap(buffer(), limit(), maxLimit());
            }
            partitionsRW.item(mutator);
            // Rebuilding after every item keeps this builder's limit at the array's current end,
            // so build is valid after any number of items.
            limit(partitionsRW.build().limit());
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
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
        public KafkaMetaDataExFW build()
        {
            // With no partitions written, an empty array is encoded so the built record still
            // holds its array.
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitions(kkk -> {});
            }
            assert lastFieldSet == INDEX_PARTITIONS;
            // Resetting the state lets the builder be wrapped and reused.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
