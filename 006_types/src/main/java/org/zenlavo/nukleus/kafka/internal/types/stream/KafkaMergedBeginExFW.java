/*
 * Reads and writes a Kafka merged-begin extension made of five back-to-back variable-length
 * fields: capabilities, topic, a partitions array, a filters array and a delta type. Reading wraps
 * each field at the limit of the one before it, so the delta type's end is the end of the whole
 * record. The nested Builder writes the fields in the same order and tracks the last one written.
 * When a later field is set or build runs, it fills in skipped fields with defaults: default
 * capabilities, empty arrays and the default delta type. Topic has no default, so it must be
 * written before partitions, filters, delta type or build.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaCapabilities;
import org.zenlavo.nukleus.kafka.internal.types.KafkaCapabilitiesFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaTypeFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaFilterFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaMergedBeginExFW extends Flyweight
{
    /**
     * Every field offset is zero because each field starts exactly at the previous field's limit;
     * the first one is relative to the wrap offset.
     */
    public static final int FIELD_OFFSET_CAPABILITIES = 0;
    public static final int FIELD_OFFSET_TOPIC = 0;
    public static final int FIELD_OFFSET_PARTITIONS = 0;
    public static final int FIELD_OFFSET_FILTERS = 0;
    public static final int FIELD_OFFSET_DELTA_TYPE = 0;

    /**
     * Reusable read-only views. They are re-pointed on every wrap, so values taken from the
     * accessors change when this flyweight is wrapped again.
     */
    private KafkaCapabilitiesFW capabilitiesRO = new KafkaCapabilitiesFW();
    private final String16FW topicRO = new String16FW();
    private final Array32FW<KafkaOffsetFW> partitionsRO =
            new Array32FW<>(new KafkaOffsetFW());
    private final Array32FW<KafkaFilterFW> filtersRO =
            new Array32FW<>(new KafkaFilterFW());
    private KafkaDeltaTypeFW deltaTypeRO = new KafkaDeltaTypeFW();

    public KafkaCapabilitiesFW capabilities()
    {
        return capabilitiesRO;
    }

    public String16FW topic()
    {
        return topicRO;
    }

    public Array32FW<KafkaOffsetFW> partitions()
    {
        return partitionsRO;
    }

    public Array32FW<KafkaFilterFW> filters()
    {
        return filtersRO;
    }

    public KafkaDeltaTypeFW deltaType()
    {
        return deltaTypeRO;
    }

    /**
     * Wraps fields in order, because each start position depends on the previous field's decoded
     * length. Each nested wrap is bounded by maxLimit, and the final check rejects a record whose
     * end passes maxLimit.
     */
    @Override
    public KafkaMergedBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        final int capabilitiesOffset = offset + FIELD_OFFSET_CAPABILITIES;
        capabilitiesRO.wrap(buffer, capabilitiesOffset, maxLimit);

        final int topicOffset = capabilitiesRO.limit() + FIELD_OFFSET_TOPIC;
        topicRO.wrap(buffer, topicOffset, maxLimit);

        final int partitionsOffset = topicRO.limit() + FIELD_OFFSET_PARTITIONS;
        partitionsRO.wrap(buffer, partitionsOffset, maxLimit);

        final int filtersOffset = partitionsRO.limit() + FIELD_OFFSET_FILTERS;
        filtersRO.wrap(buffer, filtersOffset, maxLimit);

        final int deltaTypeOffset = filtersRO.limit() + FIELD_OFFSET_DELTA_TYPE;
        deltaTypeRO.wrap(buffer, deltaTypeOffset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Non-throwing variant of wrap that returns null as soon as any field fails to fit. Fields
     * wrapped before the failing one stay pointed at this buffer.
     */
    @Override
    public KafkaMergedBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        final int capabilitiesOffset = offset + FIELD_OFFSET_CAPABILITIES;
        if (null == capabilitiesRO.tryWrap(buffer, capabilitiesOffset, maxLimit))
        {
            return null;
        }

        final int topicOffset = capabilitiesRO.limit() + FIELD_OFFSET_TOPIC;
        if (null == topicRO.tryWrap(buffer, topicOffset, maxLimit))
        {
            return null;
        }

        final int partitionsOffset = topicRO.limit() + FIELD_OFFSET_PARTITIONS;
        if (null == partitionsRO.tryWrap(buffer, partitionsOffset, maxLimit))
        {
            return null;
        }

        final int filtersOffset = partitionsRO.limit() + FIELD_OFFSET_FILTERS;
        if (null == filtersRO.tryWrap(buffer, filtersOffset, maxLimit))
        {
            return null;
        }

        final int deltaTypeOffset = filtersRO.limit() + FIELD_OFFSET_DELTA_TYPE;
        if (null == deltaTypeRO.tryWrap(buffer, deltaTypeOffset, maxLimit))
        {
            return null;
        }

        // Repeats the overall bound check that wrap does with checkLimit, but returns null instead
        // of throwing.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * The delta type is the last field, so its limit is the end of the whole record.
     */
    @Override
    public int limit()
    {
        return deltaTypeRO.limit();
    }

    @Override
    public String toString()
    {
        // The topic is rendered through asString, so it prints as text rather than through the
        // String16FW's own toString.
        return String.format("KAFKA_MERGED_BEGIN_EX " +
                "[capabilities=%s, topic=%s, partitions=%s, filters=%s, deltaType=%s]",
                capabilities(), topicRO.asString(), partitions(), filters(), deltaType());
    }

    /**
     * Appends fields to the wrapped buffer one after another, moving the builder's limit to the
     * end of each field as it is written.
     */
    public static final class Builder extends Flyweight.Builder<KafkaMergedBeginExFW>
    {
        /**
         * Index constants give each field's position in write order; lastFieldSet is compared
         * against them to enforce and fill that order.
         */
        private static final int INDEX_CAPABILITIES = 0;
        public static final KafkaCapabilities DEFAULT_CAPABILITIES = KafkaCapabilities.PRODUCE_AND_FETCH;

        private static final int INDEX_TOPIC = 1;
        private static final int INDEX_PARTITIONS = 2;
        private static final int INDEX_FILTERS = 3;
        private static final int INDEX_DELTA_TYPE = 4;

        public static final KafkaDeltaType DEFAULT_DELTA_TYPE = KafkaDeltaType.NONE;

        private static final int FIELD_COUNT = 5;

        private final KafkaCapabilitiesFW.Builder capabilitiesRW = new KafkaCapabilitiesFW.Builder();
        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> partitionsRW =
            new Array32FW.Builder<>(new KafkaOffsetFW.Builder(), new KafkaOffsetFW());
        private final Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW =
            new Array32FW.Builder<>(new KafkaFilterFW.Builder(), new KafkaFilterFW());
        private final KafkaDeltaTypeFW.Builder deltaTypeRW = new KafkaDeltaTypeFW.Builder();

        /**
         * Holds the index of the last field written, or -1 when nothing has been written since
         * wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaMergedBeginExFW());
        }

        /**
         * Writes capabilities at the current limit through the callback, then advances the limit
         * to the built field's end. It must be the first field written.
         */
        public Builder capabilities(Consumer<KafkaCapabilitiesFW.Builder> mutator)
        {
            assert lastFieldSet == -1;
            KafkaCapabilitiesFW.Builder capabilitiesRW =
                    this.capabilitiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(capabilitiesRW);
            limit(capabilitiesRW.build().limit());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        /**
         * Copies the given field's raw bytes as they are. The limit is checked before putBytes, so
         * an oversize field throws without writing anything.
         */
        public Builder capabilities(KafkaCapabilitiesFW field)
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        /**
         * Shared setup for the topic setters. If capabilities were never written, it writes
         * DEFAULT_CAPABILITIES first so the topic lands after them.
         */
        private String16FW.Builder topic()
        {
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(
            String value)
        {
            String16FW.Builder topicRW = topic();
            // Encodes the string as UTF-8 into the length-prefixed String16 field.
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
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

        /**
         * Requires the topic to be the last field written. Any items added by the callback are
         * counted into the array written at the current limit.
         */
        public Builder partitions(
            Consumer<Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW>> mutator)
        {
            assert lastFieldSet == INDEX_TOPIC;
            Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> partitionsRW =
                    this.partitionsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionsRW);
            limit(partitionsRW.build().limit());
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        /**
         * Copies a prebuilt partitions array byte for byte in place of building one.
         */
        public Builder partitions(
            Array32FW<KafkaOffsetFW> field)
        {
            assert lastFieldSet == INDEX_TOPIC;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        /**
         * The first call starts a new array at the current limit. Later calls see lastFieldSet
         * already at INDEX_PARTITIONS and append to the same array. The limit is refreshed after
         * every item so it always covers the whole array so far.
         */
        public Builder partitionsItem(
            Consumer<KafkaOffsetFW.Builder> mutator)
        {
            assert lastFieldSet >= INDEX_TOPIC;
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitionsRW.wrap(buffer(), limit(), maxLimit());
            }
            partitionsRW.item(mutator);
            limit(partitionsRW.build().limit());
            lastFieldSet = INDEX_PARTITIONS;
            return this;
        }

        /**
         * Writes an empty partitions array first if none was written. For example, topic("t")
         * followed by filters(...) writes default capabilities, the topic, an empty partitions
         * array and then the filters.
         */
        public Builder filters(
            Consumer<Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW>> mutator)
        {
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitions(b -> {});
            }
            assert lastFieldSet == INDEX_PARTITIONS;
            Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW =
                    this.filtersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(filtersRW);
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        /**
         * Same fill-in of empty partitions as the callback form, then copies the given filters
         * array's bytes.
         */
        public Builder filters(
            Array32FW<KafkaFilterFW> field)
        {
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitions(b -> {});
            }
            assert lastFieldSet == INDEX_PARTITIONS;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        /**
         * Works like partitionsItem. The first item starts the filters array at the current limit,
         * and later items append to it.
         */
        public Builder filtersItem(
            Consumer<KafkaFilterFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_PARTITIONS)
            {
                partitions(b -> {});
            }
            assert lastFieldSet >= INDEX_PARTITIONS;
            if (lastFieldSet < INDEX_FILTERS)
            {
                filtersRW.wrap(buffer(), limit(), maxLimit());
            }
            filtersRW.item(mutator);
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        /**
         * Writes an empty filters array, and partitions too if needed, before the delta type. The
         * delta type is the last field, so after this call the record is complete.
         */
        public Builder deltaType(
            Consumer<KafkaDeltaTypeFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_FILTERS)
            {
                filters(b -> {});
            }
            assert lastFieldSet == INDEX_FILTERS;
            KafkaDeltaTypeFW.Builder deltaTypeRW =
                    this.deltaTypeRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(deltaTypeRW);
            limit(deltaTypeRW.build().limit());
            lastFieldSet = INDEX_DELTA_TYPE;
            return this;
        }

        /**
         * Copies a prebuilt delta type's bytes after filling in any missing arrays.
         */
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

        /**
         * Resets field tracking and puts the limit at offset, so writing starts again from
         * capabilities at the new position.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        /**
         * Clears field tracking for writing as an element inside an array builder. The limit is
         * left to the parent wrap.
         */
        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        /**
         * Only delegates; lastFieldSet is left as it is.
         */
        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        /**
         * Completes the record with DEFAULT_DELTA_TYPE if no delta type was written, which also
         * fills any missing arrays. It then clears lastFieldSet so the next record starts from
         * capabilities.
         */
        @Override
        public KafkaMergedBeginExFW build()
        {
            if (lastFieldSet < INDEX_DELTA_TYPE)
            {
                deltaType(b -> b.set(DEFAULT_DELTA_TYPE));
            }
            assert lastFieldSet == INDEX_DELTA_TYPE;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
