/*
 * Reads and writes a Kafka merged-stream data extension in a buffer. It holds a fixed int and
 * long, then five variable-length parts: a partition offset, a progress array of offsets, a key, a
 * delta and a header array, each starting where the previous one ends. Reading wraps every part in
 * turn at the previous part's limit, so the whole extension ends where the header array ends. The
 * Builder writes the same parts strictly in that order and records the last one written in
 * lastFieldSet. Calling a later setter first writes defaults for each skipped part, and build()
 * fills in whatever is still missing.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaHeaderFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaKeyFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;

public final class KafkaMergedDataExFW extends Flyweight
{
    /**
     * The fixed header uses bytes 0-3 for deferred and bytes 4-11 for timestamp. That puts the
     * partition at byte 12 past offset(), so wrapping at offset 100 places it at 112.
     */
    public static final int FIELD_OFFSET_DEFERRED = 0;

    private static final int FIELD_SIZE_DEFERRED = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;

    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_PARTITION = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    /**
     * A zero here means the part starts exactly at the limit of the part before it, not at a fixed
     * position in the extension.
     */
    public static final int FIELD_OFFSET_PROGRESS = 0;

    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_DELTA = 0;

    public static final int FIELD_OFFSET_HEADERS = 0;

    /**
     * These reader flyweights are reused, and wrap or tryWrap re-points them. The accessors return
     * them as they are, so their contents are only meaningful after a wrap and change on the next
     * one.
     */
    private final KafkaOffsetFW partitionRO = new KafkaOffsetFW();

    private final Array32FW<KafkaOffsetFW> progressRO = new Array32FW<>(new KafkaOffsetFW());

    private final KafkaKeyFW keyRO = new KafkaKeyFW();

    private final KafkaDeltaFW deltaRO = new KafkaDeltaFW();

    private final Array32FW<KafkaHeaderFW> headersRO = new Array32FW<>(new KafkaHeaderFW());

    /**
     * Reads the int stored at the start of the wrapped region.
     */
    public int deferred()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_DEFERRED);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public KafkaOffsetFW partition()
    {
        return partitionRO;
    }

    public Array32FW<KafkaOffsetFW> progress()
    {
        return progressRO;
    }

    public KafkaKeyFW key()
    {
        return keyRO;
    }

    public KafkaDeltaFW delta()
    {
        return deltaRO;
    }

    public Array32FW<KafkaHeaderFW> headers()
    {
        return headersRO;
    }

    @Override
    public KafkaMergedDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each part is wrapped at the limit of the part before it, so these calls must stay in
        // this order. A later part cannot be located until every earlier variable-length part has
        // been measured.
        super.wrap(buffer, offset, maxLimit);
        partitionRO.wrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit);
        progressRO.wrap(buffer, partitionRO.limit() + FIELD_OFFSET_PROGRESS, maxLimit);
        keyRO.wrap(buffer, progressRO.limit() + FIELD_OFFSET_KEY, maxLimit);
        deltaRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_DELTA, maxLimit);
        headersRO.wrap(buffer, deltaRO.limit() + FIELD_OFFSET_HEADERS, maxLimit);
        // The total size is only known once the last part has been placed. Only then can it be
        // checked against maxLimit.
        checkLimit(this.limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaMergedDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Follows the same chain as wrap but returns null at the first part that cannot be
        // wrapped. Parts wrapped before that point stay re-pointed at the new buffer.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == partitionRO.tryWrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit))
        {
            return null;
        }

        if (null == progressRO.tryWrap(buffer, partitionRO.limit() + FIELD_OFFSET_PROGRESS, maxLimit))
        {
            return null;
        }

        if (null == keyRO.tryWrap(buffer, progressRO.limit() + FIELD_OFFSET_KEY, maxLimit))
        {
            return null;
        }

        if (null == deltaRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_DELTA, maxLimit))
        {
            return null;
        }

        if (null == headersRO.tryWrap(buffer, deltaRO.limit() + FIELD_OFFSET_HEADERS, maxLimit))
        {
            return null;
        }

        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The header array is the last part, so its limit is the end of the whole extension.
        return headersRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_MERGED_DATA_EX [deferred=%d, timestamp=%d, partition=%s, progress=%s, key=%s, delta=%s, headers=%s]",
                deferred(), timestamp(), partition(), progress(), key(), delta(), headers());
    }

    public static final class Builder extends Flyweight.Builder<KafkaMergedDataExFW>
    {
        /**
         * These indexes fix the write order, and lastFieldSet is compared against them to decide
         * which earlier parts still need defaults.
         */
        private static final int INDEX_DEFERRED = 0;

        public static final int DEFAULT_DEFERRED = 0;

        private static final int INDEX_TIMESTAMP = INDEX_DEFERRED + 1;

        public static final long DEFAULT_TIMESTAMP = 0L;

        private static final int INDEX_PARTITION = INDEX_TIMESTAMP + 1;

        private static final int INDEX_PROGRESS = INDEX_PARTITION + 1;

        private static final int INDEX_KEY = INDEX_PROGRESS + 1;

        private static final int INDEX_DELTA = INDEX_KEY + 1;

        private static final int INDEX_HEADERS = INDEX_DELTA + 1;

        private static final int FIELD_COUNT = INDEX_HEADERS + 1;

        /**
         * The nested builders are reused and are re-wrapped at the current limit each time their
         * part is written.
         */
        private final KafkaOffsetFW.Builder partitionRW = new KafkaOffsetFW.Builder();

        private final Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> progressRW =
            new Array32FW.Builder<>(new KafkaOffsetFW.Builder(), new KafkaOffsetFW());

        private final KafkaKeyFW.Builder keyRW = new KafkaKeyFW.Builder();

        private final KafkaDeltaFW.Builder deltaRW = new KafkaDeltaFW.Builder();

        private final Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
            new Array32FW.Builder<>(new KafkaHeaderFW.Builder(), new KafkaHeaderFW());

        /**
         * A value of -1 means nothing has been written since the last wrap or build. Otherwise it
         * holds the index of the last part written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaMergedDataExFW());
        }

        public Builder deferred(
            int value)
        {
            // deferred must be the first write after wrap. Every later setter calls it with
            // DEFAULT_DEFERRED when it was skipped.
            assert lastFieldSet == -1;
            // Writes 4 bytes at the current limit and then advances the limit; for example, a
            // limit of 100 becomes 104.
            final int newLimit = limit() + FIELD_SIZE_DEFERRED;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_DEFERRED;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            long value)
        {
            // When deferred has not been written yet, it is written as 0 first so that the
            // timestamp lands at byte 4.
            if (lastFieldSet < INDEX_DEFERRED)
            {
                deferred(DEFAULT_DEFERRED);
            }
            assert lastFieldSet == INDEX_DEFERRED;
            final int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public Builder partition(
            Consumer<KafkaOffsetFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            assert lastFieldSet == INDEX_TIMESTAMP;
            // The partition builder starts at the current limit. Whatever the mutator writes ends
            // at the built limit, which becomes this builder's new limit.
            KafkaOffsetFW.Builder partitionRW = this.partitionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionRW);
            limit(partitionRW.build().limit());
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder partition(
            KafkaOffsetFW field)
        {
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            assert lastFieldSet == INDEX_TIMESTAMP;
            // Copies the given flyweight's sizeof() bytes from its own buffer. The new end is
            // checked against maxLimit before anything is written.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder progress(
            Consumer<Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW>> mutator)
        {
            if (lastFieldSet < INDEX_PARTITION)
            {
                // A skipped partition is written by running its builder with a mutator that sets
                // nothing.
                partition(p -> { });
            }
            assert lastFieldSet == INDEX_PARTITION;
            // progress(...) is meant to be called once, right after the partition. It cannot
            // follow progressItem, because the assert requires lastFieldSet to still be PARTITION.
            Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> progressRW = this.progressRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(progressRW);
            limit(progressRW.build().limit());
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        public Builder progress(
            Array32FW<KafkaOffsetFW> field)
        {
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(p -> { });
            }
            assert lastFieldSet == INDEX_PARTITION;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        /**
         * Adds one offset to the progress array. Only the first item wraps the array builder at
         * the current limit; later items append to the same array. The limit is refreshed from
         * build() after each item, so two calls leave it at the end of a two-item array.
         */
        public Builder progressItem(
            Consumer<KafkaOffsetFW.Builder> builder)
        {
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(p -> { });
            }

            // Using >= lets this be called repeatedly once the array has been started.
            assert lastFieldSet >= INDEX_PARTITION;

            if (lastFieldSet < INDEX_PROGRESS)
            {
                progressRW.wrap(buffer(), limit(), maxLimit());
            }
            progressRW.item(builder);
            limit(progressRW.build().limit());
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        public Builder key(
            Consumer<KafkaKeyFW.Builder> mutator)
        {
            // A skipped progress array is written with a mutator that adds no items.
            if (lastFieldSet < INDEX_PROGRESS)
            {
                progress(p -> { });
            }
            assert lastFieldSet == INDEX_PROGRESS;
            KafkaKeyFW.Builder keyRW = this.keyRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(keyRW);
            limit(keyRW.build().limit());
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            KafkaKeyFW field)
        {
            if (lastFieldSet < INDEX_PROGRESS)
            {
                progress(p -> { });
            }
            assert lastFieldSet == INDEX_PROGRESS;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder delta(
            Consumer<KafkaDeltaFW.Builder> mutator)
        {
            // A skipped key is written by running its builder with a mutator that sets nothing.
            if (lastFieldSet < INDEX_KEY)
            {
                key(k -> { });
            }
            assert lastFieldSet == INDEX_KEY;
            KafkaDeltaFW.Builder deltaRW = this.deltaRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(deltaRW);
            limit(deltaRW.build().limit());
            lastFieldSet = INDEX_DELTA;
            return this;
        }

        public Builder delta(
            KafkaDeltaFW field)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                key(k -> { });
            }
            assert lastFieldSet == INDEX_KEY;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DELTA;
            return this;
        }

        public Builder headers(
            Consumer<Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW>> mutator)
        {
            // A skipped delta is written by running its builder with a mutator that sets nothing.
            if (lastFieldSet < INDEX_DELTA)
            {
                delta(d -> { });
            }
            assert lastFieldSet == INDEX_DELTA;
            Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW = this.headersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(headersRW);
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        public Builder headers(
            Array32FW<KafkaHeaderFW> field)
        {
            if (lastFieldSet < INDEX_DELTA)
            {
                delta(d -> { });
            }
            assert lastFieldSet == INDEX_DELTA;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        /**
         * Works like progressItem: the first call starts the header array at the current limit,
         * and later calls append items and move the limit to the array's new end.
         */
        public Builder headersItem(
            Consumer<KafkaHeaderFW.Builder> builder)
        {
            if (lastFieldSet < INDEX_DELTA)
            {
                delta(d -> { });
            }

            assert lastFieldSet >= INDEX_DELTA;

            if (lastFieldSet < INDEX_HEADERS)
            {
                headersRW.wrap(buffer(), limit(), maxLimit());
            }
            headersRW.item(builder);
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Starts a fresh extension at offset by clearing the part tracking and setting the
            // write position to that offset.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the part tracking is reset here. The write position comes from the array
            // builder through super.wrap.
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
        public KafkaMergedDataExFW build()
        {
            // Any part still missing is completed, up to an empty header array, before the base
            // build runs. Resetting lastFieldSet lets the builder be used again after a new wrap.
            if (lastFieldSet < INDEX_HEADERS)
            {
                headers(d -> { });
            }
            assert lastFieldSet == INDEX_HEADERS;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
