/*
 * Reads and writes a fetch-begin extension record made of four variable-length fields in a fixed
 * order: a topic string, a partition offset, a 32-bit-counted array of filters, and a delta type.
 * The reader wraps each nested flyweight at the limit of the one before it. A field's position
 * therefore depends on the sizes of all earlier fields, and the record ends where the delta type
 * ends. The Builder writes the same fields in the same order and tracks the last field written.
 * Skipped later fields are back-filled with empty or default values, but the topic has no fallback
 * and must be written first.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaTypeFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaFilterFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaFetchBeginExFW extends Flyweight
{
    /**
     * All four field offsets are zero because they are gaps after the previous field's limit, not
     * absolute positions; only the topic is placed relative to the wrap offset itself.
     */
    public static final int FIELD_OFFSET_TOPIC = 0;

    public static final int FIELD_OFFSET_PARTITION = 0;

    public static final int FIELD_OFFSET_FILTERS = 0;

    public static final int FIELD_OFFSET_DELTA_TYPE = 0;

    private final String16FW topicRO = new String16FW();
    private final KafkaOffsetFW partitionRO = new KafkaOffsetFW();
    private final Array32FW<KafkaFilterFW> filtersRO = new Array32FW<>(new KafkaFilterFW());
    private KafkaDeltaTypeFW deltaTypeRO = new KafkaDeltaTypeFW();

    public String16FW topic()
    {
        return topicRO;
    }

    public KafkaOffsetFW partition()
    {
        return partitionRO;
    }

    public Array32FW<KafkaFilterFW> filters()
    {
        return filtersRO;
    }

    public KafkaDeltaTypeFW deltaType()
    {
        return deltaTypeRO;
    }

    @Override
    public KafkaFetchBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The order of these wraps is required, since each one starts at the limit of the field
        // wrapped just before it. The final check compares the end of the delta type, which is the
        // record's limit, with maxLimit.
        super.wrap(buffer, offset, maxLimit);
        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);
        partitionRO.wrap(buffer, topicRO.limit() + FIELD_OFFSET_PARTITION, maxLimit);
        filtersRO.wrap(buffer, partitionRO.limit() + FIELD_OFFSET_FILTERS, maxLimit);
        deltaTypeRO.wrap(buffer, filtersRO.limit() + FIELD_OFFSET_DELTA_TYPE, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaFetchBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Non-throwing variant: it returns null at the first nested field that does not fit.
        // Fields wrapped before that point stay wrapped, so a null result leaves this flyweight
        // only partly positioned and it should not be read.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit) == null)
        {
            return null;
        }

        if (partitionRO.tryWrap(buffer, topicRO.limit() + FIELD_OFFSET_PARTITION, maxLimit) == null)
        {
            return null;
        }

        if (filtersRO.tryWrap(buffer, partitionRO.limit() + FIELD_OFFSET_FILTERS, maxLimit) == null)
        {
            return null;
        }

        if (deltaTypeRO.tryWrap(buffer, filtersRO.limit() + FIELD_OFFSET_DELTA_TYPE, maxLimit) == null)
        {
            return null;
        }

        // Even if each field fit on its own, the whole record must still end within maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The delta type is the last field, so its limit is the end of the whole record; this is
        // meaningful only after a successful wrap.
        return deltaTypeRO.limit();
    }

    @Override
    public String toString()
    {
        // The topic is printed as a decoded Java string, while the other fields use their own
        // toString output.
        return String.format("KAFKA_FETCH_BEGIN_EX [topic=%s, partition=%s, filters=%s, deltaType=%s]",
                topicRO.asString(), partition(), filters(), deltaType());
    }

    public static final class Builder extends Flyweight.Builder<KafkaFetchBeginExFW>
    {
        /**
         * These indexes give the write order, and lastFieldSet is compared against them to enforce
         * it.
         */
        private static final int INDEX_TOPIC = 0;
        private static final int INDEX_PARTITION = 1;
        private static final int INDEX_FILTERS = 2;
        private static final int INDEX_DELTA_TYPE = 3;

        public static final KafkaDeltaType DEFAULT_DELTA_TYPE = KafkaDeltaType.NONE;

        private static final int FIELD_COUNT = 4;

        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final KafkaOffsetFW.Builder partitionRW = new KafkaOffsetFW.Builder();
        private final Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW =
                new Array32FW.Builder<>(new KafkaFilterFW.Builder(), new KafkaFilterFW());
        private final KafkaDeltaTypeFW.Builder deltaTypeRW = new KafkaDeltaTypeFW.Builder();

        /**
         * -1 means no field has been written since the last wrap or build. Each setter asserts the
         * expected previous index and then advances it, so fields go in ascending order, each
         * once. These checks are assertions only, so out-of-order calls are not caught when
         * assertions are disabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaFetchBeginExFW());
        }

        /**
         * Shared by the three topic setters: it asserts the topic is the first field and opens the
         * string builder at the current write position.
         */
        private String16FW.Builder topic()
        {
            assert lastFieldSet == -1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(
            String value)
        {
            String16FW.Builder topicRW = topic();
            // The Java string is stored as UTF-8 bytes.
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            // The write position moves to the end of the built string, so the partition is
            // appended directly after it.
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            String16FW value)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(value);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder partition(
                Consumer<KafkaOffsetFW.Builder> mutator)
        {
            // Unlike the later setters, partition does not back-fill the topic; the topic must
            // already be written.
            assert lastFieldSet == INDEX_TOPIC;
            KafkaOffsetFW.Builder partitionRW = this.partitionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionRW);
            limit(partitionRW.build().limit());
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder partition(
                KafkaOffsetFW field)
        {
            assert lastFieldSet == INDEX_TOPIC;
            // Copies the given flyweight's sizeof bytes verbatim. The new limit is checked before
            // any bytes are written, so an overflow leaves the buffer untouched. For example, at
            // limit 40 a 12-byte partition occupies bytes 40..51 and the limit becomes 52.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        public Builder filters(
            Consumer<Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW>> mutator)
        {
            // If the partition was skipped, an empty partition is written through a no-op mutator.
            // Whatever the offset builder produces with no changes becomes the partition.
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(b -> {});
            }
            assert lastFieldSet == INDEX_PARTITION;
            Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW =
                    this.filtersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(filtersRW);
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        public Builder filters(
            Array32FW<KafkaFilterFW> field)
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
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        /**
         * Appends a single filter. The first call opens the array builder at the current position;
         * later calls reuse the same open array, so items accumulate in one array.
         */
        public Builder filtersItem(
            Consumer<KafkaFilterFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(b -> {});
            }
            assert lastFieldSet >= INDEX_PARTITION;
            // Only when filters have not been started yet is the array wrapped. Re-wrapping after
            // items were added would restart the array at the current limit.
            if (lastFieldSet < INDEX_FILTERS)
            {
                this.filtersRW.wrap(buffer(), limit(), maxLimit());
            }
            this.filtersRW.item(mutator);
            // The array is rebuilt after every item so the builder's limit always covers the items
            // added so far.
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        public Builder deltaType(
            Consumer<KafkaDeltaTypeFW.Builder> mutator)
        {
            // Skipping filters writes an empty array, which in turn back-fills an empty partition
            // if that was skipped as well.
            if (lastFieldSet < INDEX_FILTERS)
            {
                filters(b -> {});
            }
            assert lastFieldSet == INDEX_FILTERS;
            KafkaDeltaTypeFW.Builder deltaTypeRW = this.deltaTypeRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(deltaTypeRW);
            limit(deltaTypeRW.build().limit());
            lastFieldSet = INDEX_DELTA_TYPE;
            return this;
        }

        public Builder deltaType(
            KafkaDeltaTypeFW field)
        {
            if (lastFieldSet < INDEX_FILTERS)
            {
                filters(b -> {});
            }
            assert lastFieldSet == INDEX_FILTERS;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DELTA_TYPE;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Rewrapping discards any progress and starts writing again at the given offset.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            // Writing into an array element also restarts the field sequence; the start position
            // comes from the array builder via super.wrap.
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
        public KafkaFetchBeginExFW build()
        {
            // If the delta type was never set, DEFAULT_DELTA_TYPE is written. That cascades
            // through empty filters and partition, so a builder given only a topic still produces
            // a complete record.
            if (lastFieldSet < INDEX_DELTA_TYPE)
            {
                deltaType(b -> b.set(DEFAULT_DELTA_TYPE));
            }
            assert lastFieldSet == INDEX_DELTA_TYPE;
            // The field state is reset so the next record can start again with a topic.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
