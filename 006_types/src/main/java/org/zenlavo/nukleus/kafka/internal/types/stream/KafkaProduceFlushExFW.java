/*
 * Reads and writes a produce flush extension consisting of a single KafkaOffsetFW partition at
 * offset 0, so the message's extent is exactly that of the partition flyweight. The reader wraps
 * one reusable partition view over the buffer. The Builder writes the partition either through a
 * mutator or by copying encoded bytes, and writes an empty one if build() is called without it.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;

public final class KafkaProduceFlushExFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION = 0;

    /**
     * This view is reused: every wrap call re-points the object returned by partition().
     */
    private final KafkaOffsetFW partitionRO = new KafkaOffsetFW();

    public KafkaOffsetFW partition()
    {
        return partitionRO;
    }

    @Override
    public KafkaProduceFlushExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The partition is the only part, so its limit decides the whole message's limit checked
        // just below.
        partitionRO.wrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaProduceFlushExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == partitionRO.tryWrap(buffer, offset + FIELD_OFFSET_PARTITION, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * There are no fixed fields, so the message ends wherever the partition ends.
     */
    @Override
    public int limit()
    {
        return partitionRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_PRODUCE_FLUSH_EX [partition=%s]", partition());
    }

    public static final class Builder extends Flyweight.Builder<KafkaProduceFlushExFW>
    {
        private static final int INDEX_PARTITION = 0;

        private static final int FIELD_COUNT = INDEX_PARTITION + 1;

        private final KafkaOffsetFW.Builder partitionRW = new KafkaOffsetFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaProduceFlushExFW());
        }

        public Builder partition(
            Consumer<KafkaOffsetFW.Builder> mutator)
        {
            // The partition is the only field, so it may be written once per wrap; a second call
            // fails this assertion when assertions are enabled.
            assert lastFieldSet == -1;

            // The offset builder writes at the current limit; after the mutator runs, its built
            // limit becomes this builder's limit.
            KafkaOffsetFW.Builder partitionRW = this.partitionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionRW);
            limit(partitionRW.build().limit());
            lastFieldSet = INDEX_PARTITION;

            return this;
        }

        public Builder partition(
            KafkaOffsetFW field)
        {
            assert lastFieldSet == -1;

            // This copies sizeof() already-encoded bytes from the given flyweight's buffer.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITION;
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

            // The partition is written starting at offset.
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
        public KafkaProduceFlushExFW build()
        {
            // An unset partition is written through an empty mutator, producing whatever the
            // offset builder builds with nothing set.
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition((b) -> {});
            }

            assert lastFieldSet == INDEX_PARTITION;

            // Resetting lets the builder write the partition again for the next message.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
