/*
 * Reads and writes a fetch-data extension record: a fixed 16-byte prefix of three scalars (an int
 * deferred, a long timestamp and an int headersSizeMax), followed by four variable-length fields:
 * partition offset, key, delta and a 32-bit-counted header array. The scalars are read directly
 * from the buffer at constant offsets. The variable fields are wrapped one after another, each at
 * the previous field's limit, so the record ends where the headers end. The Builder writes fields
 * in the same order and tracks the last index written. Calling a later setter first back-fills
 * every skipped field with its default or an empty value, and build does the same for anything not
 * yet written.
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

public final class KafkaFetchDataExFW extends Flyweight
{
    /**
     * The prefix layout is deferred at bytes 0..3, timestamp at 4..11 and headersSizeMax at
     * 12..15, so the partition starts at byte 16 after the record's offset.
     */
    public static final int FIELD_OFFSET_DEFERRED = 0;
    private static final int FIELD_SIZE_DEFERRED = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;
    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;
    public static final int FIELD_OFFSET_HEADERS_SIZE_MAX = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;
    private static final int FIELD_SIZE_HEADERS_SIZE_MAX = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_PARTITION = FIELD_OFFSET_HEADERS_SIZE_MAX + FIELD_SIZE_HEADERS_SIZE_MAX;
    /**
     * The key, delta and headers offsets are zero gaps after the previous field's limit, not
     * positions from the record start.
     */
    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_DELTA = 0;

    public static final int FIELD_OFFSET_HEADERS = 0;

    private final KafkaOffsetFW partitionRO = new KafkaOffsetFW();
    private final KafkaKeyFW keyRO = new KafkaKeyFW();
    private final KafkaDeltaFW deltaRO = new KafkaDeltaFW();
    private final Array32FW<KafkaHeaderFW> headersRO = new Array32FW<>(new KafkaHeaderFW());

    public int deferred()
    {
        // The scalar getters read absolute positions from offset(), so they are valid only after
        // the flyweight has been wrapped.
        return buffer().getInt(offset() + FIELD_OFFSET_DEFERRED);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public int headersSizeMax()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_HEADERS_SIZE_MAX);
    }

    public KafkaOffsetFW partition()
    {
        return partitionRO;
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
    public KafkaFetchDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The partition is placed past the fixed 16-byte prefix. The wraps that follow must keep
        // this order because each starts at the prior field's limit.
        partitionRO.wrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit);
        keyRO.wrap(buffer, partitionRO.limit() + FIELD_OFFSET_KEY, maxLimit);
        deltaRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_DELTA, maxLimit);
        headersRO.wrap(buffer, deltaRO.limit() + FIELD_OFFSET_HEADERS, maxLimit);
        // The final check compares the end of the headers array, which is the record's limit, with
        // maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaFetchDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first part that does not fit. Earlier fields stay wrapped, so a null
        // result leaves this flyweight partly positioned.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (partitionRO.tryWrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit) == null)
        {
            return null;
        }

        if (keyRO.tryWrap(buffer, partitionRO.limit() + FIELD_OFFSET_KEY, maxLimit) == null)
        {
            return null;
        }

        if (deltaRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_DELTA, maxLimit) == null)
        {
            return null;
        }

        if (headersRO.tryWrap(buffer, deltaRO.limit() + FIELD_OFFSET_HEADERS, maxLimit) == null)
        {
            return null;
        }

        // Every field may fit individually, but the record as a whole must still end within
        // maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The headers are the last field, so their limit is the record's end.
        return headersRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_FETCH_DATA_EX [deferred=%d, timestamp=%d, headersSizeMax=%d, " +
                "partition=%s, key=%s, delta=%s, headers=%s]",
                deferred(), timestamp(), headersSizeMax(), partition(), key(), delta(), headers());
    }

    public static final class Builder extends Flyweight.Builder<KafkaFetchDataExFW>
    {
        /**
         * Each scalar has a DEFAULT_ constant that is written when a later setter or build finds
         * the field skipped. The variable fields instead fall back to what their builders produce
         * with no changes.
         */
        private static final int INDEX_DEFERRED = 0;
        public static final int DEFAULT_DEFERRED = 0;
        private static final int INDEX_TIMESTAMP = 1;
        public static final long DEFAULT_TIMESTAMP = 0L;
        private static final int INDEX_HEADERS_SIZE_MAX = 2;
        public static final int DEFAULT_HEADERS_SIZE_MAX = 4;
        private static final int INDEX_PARTITION = 3;
        private static final int INDEX_KEY = 4;
        private static final int INDEX_DELTA = 5;
        private static final int INDEX_HEADERS = 6;

        private static final int FIELD_COUNT = 7;

        private final KafkaOffsetFW.Builder partitionRW = new KafkaOffsetFW.Builder();
        private final KafkaKeyFW.Builder keyRW = new KafkaKeyFW.Builder();
        private final KafkaDeltaFW.Builder deltaRW = new KafkaDeltaFW.Builder();
        private final Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
                new Array32FW.Builder<>(new KafkaHeaderFW.Builder(), new KafkaHeaderFW());

        /**
         * -1 means nothing has been written since wrap or build. Assertions require each setter to
         * find the previous index, so fields are written in ascending order, each once.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaFetchDataExFW());
        }

        public Builder deferred(
            int value)
        {
            // Deferred is the first field and cannot be back-filled, so it asserts that nothing
            // has been written yet.
            assert lastFieldSet == -1;
            // Example: a builder wrapped at offset 100 writes deferred to bytes 100..103 and moves
            // the limit to 104. The bounds check runs before the write, so an overflow writes
            // nothing.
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
            // Setting the timestamp first writes deferred as 0, so callers can omit leading
            // scalars.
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

        public Builder headersSizeMax(
            int value)
        {
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            assert lastFieldSet == INDEX_TIMESTAMP;
            // Continuing the example, the timestamp fills 104..111 and headersSizeMax fills
            // 112..115, leaving the limit at 116. That is offset plus FIELD_OFFSET_PARTITION,
            // which is where the reader expects the partition.
            final int newLimit = limit() + FIELD_SIZE_HEADERS_SIZE_MAX;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_HEADERS_SIZE_MAX;
            limit(newLimit);
            return this;
        }

        public Builder partition(
                Consumer<KafkaOffsetFW.Builder> mutator)
        {
            // A skipped headersSizeMax is written as 4, which first back-fills timestamp 0 and
            // deferred 0 if needed.
            if (lastFieldSet < INDEX_HEADERS_SIZE_MAX)
            {
                headersSizeMax(DEFAULT_HEADERS_SIZE_MAX);
            }
            assert lastFieldSet == INDEX_HEADERS_SIZE_MAX;
            KafkaOffsetFW.Builder partitionRW = this.partitionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionRW);
            limit(partitionRW.build().limit());
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder partition(
                KafkaOffsetFW field)
        {
            if (lastFieldSet < INDEX_HEADERS_SIZE_MAX)
            {
                headersSizeMax(DEFAULT_HEADERS_SIZE_MAX);
            }
            assert lastFieldSet == INDEX_HEADERS_SIZE_MAX;
            // Copies the given flyweight's sizeof bytes verbatim. The new limit is checked before
            // any bytes are copied.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder key(
            Consumer<KafkaKeyFW.Builder> mutator)
        {
            // A skipped partition is written through a no-op mutator, cascading back through any
            // missing scalars.
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(b -> {});
            }
            assert lastFieldSet == INDEX_PARTITION;
            KafkaKeyFW.Builder keyRW = this.keyRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(keyRW);
            limit(keyRW.build().limit());
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            KafkaKeyFW field)
        {
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(b -> {});
            }
            assert lastFieldSet == INDEX_PARTITION;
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
            // A skipped key is written empty, which may in turn back-fill the partition and the
            // prefix.
            if (lastFieldSet < INDEX_KEY)
            {
                key(b -> {});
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
                key(b -> {});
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
            // A skipped delta is written empty before the headers array is opened.
            if (lastFieldSet < INDEX_DELTA)
            {
                delta(b -> {});
            }
            assert lastFieldSet == INDEX_DELTA;
            Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
                    this.headersRW.wrap(buffer(), limit(), maxLimit());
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
                delta(b -> {});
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
         * Appends a single header. The first call opens the array builder at the current position
         * and later calls reuse it, so headers accumulate in one array. The builder's limit is
         * updated after every item.
         */
        public Builder headersItem(
            Consumer<KafkaHeaderFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_DELTA)
            {
                delta(b -> {});
            }
            assert lastFieldSet >= INDEX_DELTA;
            // Only when headers have not been started yet is the array wrapped. Re-wrapping after
            // items were added would restart the array at the current limit.
            if (lastFieldSet < INDEX_HEADERS)
            {
                this.headersRW.wrap(buffer(), limit(), maxLimit());
            }
            this.headersRW.item(mutator);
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
            // Rewrapping discards progress and restarts writing at the given offset.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            // Writing into an array element resets the field sequence; the start position comes
            // from the array builder.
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
        public KafkaFetchDataExFW build()
        {
            // If the headers were never set, an empty array is written, cascading back through
            // every skipped field. A builder that was wrapped and built at once holds deferred 0,
            // timestamp 0, headersSizeMax 4, then an empty partition, key, delta and headers
            // array.
            if (lastFieldSet < INDEX_HEADERS)
            {
                headers(b -> {});
            }
            assert lastFieldSet == INDEX_HEADERS;
            // The field state is reset so the builder can start a new record with deferred.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
