/*
 * Reads and writes a describe data extension made only of an Array32FW of KafkaConfigFW entries
 * starting at the record offset, so the array's limit is the record's limit. The Builder can build
 * the array through a mutator, copy a prebuilt one, or append items one at a time, and build
 * writes an empty array if none of these ran.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaConfigFW;

public final class KafkaDescribeDataExFW extends Flyweight
{
    public static final int FIELD_OFFSET_CONFIGS = 0;

    private final Array32FW<KafkaConfigFW> configsRO =
        new Array32FW<>(new KafkaConfigFW());

    public Array32FW<KafkaConfigFW> configs()
    {
        return configsRO;
    }

    @Override
    public KafkaDescribeDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The array starts at the record offset itself because it is the only field.
        configsRO.wrap(buffer, offset + FIELD_OFFSET_CONFIGS, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaDescribeDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null as soon as the base record or the array does not fit within maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        else if (null == configsRO.tryWrap(buffer, offset + FIELD_OFFSET_CONFIGS, maxLimit))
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
        // The single array's end is the record's end.
        return configsRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_DESCRIBE_DATA_EX [configs=%s]", configs());
    }

    public static final class Builder extends Flyweight.Builder<KafkaDescribeDataExFW>
    {
        private static final int INDEX_CONFIGS = 0;

        private static final int FIELD_COUNT = INDEX_CONFIGS + 1;

        private final Array32FW.Builder<KafkaConfigFW.Builder, KafkaConfigFW> configsRW =
            new Array32FW.Builder<>(new KafkaConfigFW.Builder(), new KafkaConfigFW());
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaDescribeDataExFW());
        }

        public Builder configs(
            Consumer<Array32FW.Builder<KafkaConfigFW.Builder, KafkaConfigFW>> mutator)
        {
            // configs works only on a freshly wrapped builder; after configs or configsItem the
            // state is INDEX_CONFIGS and this assertion fails.
            assert lastFieldSet == -1;
            final Array32FW.Builder<KafkaConfigFW.Builder, KafkaConfigFW> configsRW =
                this.configsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(configsRW);
            limit(configsRW.build().limit());
            lastFieldSet = INDEX_CONFIGS;
            return this;
        }

        public Builder configs(
            Array32FW<KafkaConfigFW> field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the prebuilt array's bytes unchanged at the current limit, after checkLimit
            // confirms they fit.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CONFIGS;
            return this;
        }

        public Builder configsItem(
            Consumer<KafkaConfigFW.Builder> mutator)
        {
            // This assertion holds in every state; the array is started at the current limit only
            // on the first item, and later items append to it.
            assert lastFieldSet >= -1;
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
            // Sets the limit to offset so the array starts at the record start.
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
        public KafkaDescribeDataExFW build()
        {
            // When nothing was written, an empty array is added so the record is still a complete
            // array.
            if (lastFieldSet < INDEX_CONFIGS)
            {
                configs(f -> {});
            }
            assert lastFieldSet == INDEX_CONFIGS;
            // Resets the order state so the builder accepts configs again for the next record.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
