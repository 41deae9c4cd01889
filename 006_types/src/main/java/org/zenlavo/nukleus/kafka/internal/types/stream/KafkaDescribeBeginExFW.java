/*
 * Reads and writes a describe-begin extension made of a String16FW topic followed directly by an
 * Array32FW of String16FW config names. Wrapping places the topic at the record offset and the
 * configs array at the topic's limit, so the topic's encoded length decides where the array
 * starts. The record's limit is the array's limit. The Builder writes the fields in the same
 * order, topic before configs, and build adds an empty configs array when none was written.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaDescribeBeginExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TOPIC = 0;

    /**
     * This offset is relative to the end of the topic, not to the record start, hence 0.
     */
    public static final int FIELD_OFFSET_CONFIGS = 0;

    private final String16FW topicRO = new String16FW();

    private final Array32FW<String16FW> configsRO =
        new Array32FW<>(new String16FW());

    public String16FW topic()
    {
        return topicRO;
    }

    public Array32FW<String16FW> configs()
    {
        return configsRO;
    }

    @Override
    public KafkaDescribeBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);
        // Must follow the topic wrap because it reads topicRO.limit(); a topic ending at 120
        // places the array at 120.
        configsRO.wrap(buffer, topicRO.limit() + FIELD_OFFSET_CONFIGS, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaDescribeBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first field that cannot be read within maxLimit, so configs are
        // never placed from a topic that failed to wrap.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        else if (null == topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit))
        {
            return null;
        }
        else if (null == configsRO.tryWrap(buffer, topicRO.limit() + FIELD_OFFSET_CONFIGS, maxLimit))
        {
            return null;
        }
        else if (limit() > maxLimit)
        {
            return null;
        }
        else
        {
            return this;
        }
    }

    @Override
    public int limit()
    {
        // The array is the last field, so its end is the record's end.
        return configsRO.limit();
    }

    @Override
    public String toString()
    {
        // The topic is decoded to a Java string for display, while configs uses the array's own
        // text.
        return String.format("KAFKA_DESCRIBE_BEGIN_EX [topic=%s, configs=%s]", topicRO.asString(), configs());
    }

    /**
     * lastFieldSet is -1 before topic, INDEX_TOPIC after topic, and INDEX_CONFIGS once configs or
     * any configsItem has been written; the assertions enforce topic before configs.
     */
    public static final class Builder extends Flyweight.Builder<KafkaDescribeBeginExFW>
    {
        private static final int INDEX_TOPIC = 0;

        private static final int INDEX_CONFIGS = INDEX_TOPIC + 1;

        private static final int FIELD_COUNT = INDEX_CONFIGS + 1;

        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final Array32FW.Builder<String16FW.Builder, String16FW> configsRW =
            new Array32FW.Builder<>(new String16FW.Builder(), new String16FW());
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaDescribeBeginExFW());
        }

        private String16FW.Builder topic()
        {
            // topic must be the first field written; it goes at the current limit, which wrap sets
            // to offset.
            assert lastFieldSet == -1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(
            String value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            // Records the topic as written, then moves the limit to the end of the encoded string
            // so configs follow it directly.
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            String16FW value)
        {
            final String16FW.Builder topicRW = topic();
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
            final String16FW.Builder topicRW = topic();
            topicRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder configs(
            Consumer<Array32FW.Builder<String16FW.Builder, String16FW>> mutator)
        {
            // Requires the topic and allows configs only once, because a second call sees
            // INDEX_CONFIGS.
            assert lastFieldSet == INDEX_TOPIC;
            final Array32FW.Builder<String16FW.Builder, String16FW> configsRW =
                this.configsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(configsRW);
            limit(configsRW.build().limit());
            lastFieldSet = INDEX_CONFIGS;
            return this;
        }

        public Builder configs(
            Array32FW<String16FW> field)
        {
            assert lastFieldSet == INDEX_TOPIC;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies a prebuilt array's bytes unchanged directly after the topic.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CONFIGS;
            return this;
        }

        public Builder configsItem(
            Consumer<String16FW.Builder> mutator)
        {
            assert lastFieldSet >= INDEX_TOPIC;
            // The first item starts a new array at the current limit; later items append to the
            // same array because configsRW is not rewrapped, and the limit is refreshed to the
            // array's end after each item.
            if (lastFieldSet < INDEX_CONFIGS)
            {
                configsRW.wrap(buffer(), limit(), maxLimit());
            }
            configsRW.item(mutator);
            limit(configsRW.build().limit());
            lastFieldSet = INDEX_CONFIGS;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Sets the limit to offset so the topic starts at the record start.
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
        public KafkaDescribeBeginExFW build()
        {
            // If only the topic was written, an empty configs array is added so the record always
            // ends with an array; if the topic is missing, the assertion inside configs fails.
            if (lastFieldSet < INDEX_CONFIGS)
            {
                configs(f -> {});
            }
            assert lastFieldSet == INDEX_CONFIGS;
            // Resets the order state so the next record starts again with topic.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
