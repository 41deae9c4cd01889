/*
 * Reads and writes a record made of four consecutive fields: a transaction string, an 8-byte
 * producer id, a topic string and a partition offset structure. Because both strings vary in
 * length, each later field is found from the limit of the field before it, and the producer id is
 * read straight from the buffer rather than through a view. The Builder enforces the same order
 * through lastFieldSet: transaction, producer id, topic, partition. The producer id and the
 * partition may be skipped, because topic() writes the default id and build() writes a partition
 * from an empty mutator.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;
import org.zenlavo.nukleus.kafka.internal.types.String8FW;

public final class KafkaProduceBeginExFW extends Flyweight
{
    /**
     * The transaction starts at the wrapped offset, and the producer id starts right at the
     * transaction's limit.
     */
    public static final int FIELD_OFFSET_TRANSACTION = 0;
    public static final int FIELD_OFFSET_PRODUCER_ID = 0;

    private static final int FIELD_SIZE_PRODUCER_ID = 8;

    /**
     * Relative to the transaction's limit, the topic skips the 8-byte producer id; for example, if
     * the transaction ends at 105, the id occupies 105 through 112 and the topic begins at 113.
     */
    public static final int FIELD_OFFSET_TOPIC = 8;

    /**
     * The partition starts exactly where the topic ends.
     */
    public static final int FIELD_OFFSET_PARTITION = 0;

    private final String8FW transactionRO = new String8FW();
    private final String16FW topicRO = new String16FW();
    private final KafkaOffsetFW partitionRO = new KafkaOffsetFW();

    public String8FW transaction()
    {
        return transactionRO;
    }

    /**
     * Read from the buffer on every call at the transaction's end, so it reflects whatever record
     * is currently wrapped.
     */
    public long producerId()
    {
        return buffer().getLong(transactionRO.limit() + FIELD_OFFSET_PRODUCER_ID);
    }

    public String16FW topic()
    {
        return topicRO;
    }

    public KafkaOffsetFW partition()
    {
        return partitionRO;
    }

    @Override
    public KafkaProduceBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        transactionRO.wrap(buffer, offset + FIELD_OFFSET_TRANSACTION, maxLimit);
        // The order of these wraps matters: the topic's position depends on transactionRO's limit
        // and the partition's on topicRO's, so each view must be positioned before the next.
        topicRO.wrap(buffer, transactionRO.limit() + FIELD_OFFSET_TOPIC, maxLimit);
        partitionRO.wrap(buffer, topicRO.limit() + FIELD_OFFSET_PARTITION, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaProduceBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // Follows the same chained layout as wrap and returns null at the first field that does
        // not fit within maxLimit.
        if (transactionRO.tryWrap(buffer, offset + FIELD_OFFSET_TRANSACTION, maxLimit) == null)
        {
            return null;
        }
        if (topicRO.tryWrap(buffer, transactionRO.limit() + FIELD_OFFSET_TOPIC, maxLimit) == null)
        {
            return null;
        }
        if (partitionRO.tryWrap(buffer, topicRO.limit() + FIELD_OFFSET_PARTITION, maxLimit) == null)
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
     * The partition is the last field, so its limit is the end of the whole record.
     */
    public int limit()
    {
        return partitionRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_PRODUCE_BEGIN_EX [transaction=%s, producerId=%d, topic=%s, partition=%s]",
                transactionRO.asString(), producerId(), topicRO.asString(), partition());
    }

    public static final class Builder extends Flyweight.Builder<KafkaProduceBeginExFW>
    {
        private static final int INDEX_TRANSACTION = 0;
        private static final int INDEX_PRODUCER_ID = 1;
        /**
         * The value written when a topic is set without an explicit producerId call.
         */
        public static final long DEFAULT_PRODUCER_ID = 0L;
        private static final int INDEX_TOPIC = 2;
        private static final int INDEX_PARTITION = 3;
        private static final int FIELD_COUNT = 4;

        private final String8FW.Builder transactionRW = new String8FW.Builder();
        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final KafkaOffsetFW.Builder partitionRW = new KafkaOffsetFW.Builder();

        /**
         * The index of the last field written, or -1 after wrap or build; each setter asserts the
         * value that its required predecessor leaves behind.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaProduceBeginExFW());
        }

        /**
         * The assertion makes the transaction the first field after wrap, and it can be written
         * only once.
         */
        private String8FW.Builder transaction()
        {
            assert lastFieldSet == -1;
            return transactionRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder transaction(String value)
        {
            final String8FW.Builder transactionRW = transaction();
            transactionRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TRANSACTION;
            limit(transactionRW.build().limit());
            return this;
        }

        public Builder transaction(String8FW value)
        {
            final String8FW.Builder transactionRW = transaction();
            transactionRW.set(value);
            lastFieldSet = INDEX_TRANSACTION;
            limit(transactionRW.build().limit());
            return this;
        }

        public Builder transaction(DirectBuffer buffer, int offset, int length)
        {
            final String8FW.Builder transactionRW = transaction();
            transactionRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TRANSACTION;
            limit(transactionRW.build().limit());
            return this;
        }

        public Builder producerId(long value)
        {
            // Requires the transaction to have just been written, so a second producerId call
            // trips the assertion.
            assert lastFieldSet == INDEX_TRANSACTION;
            int newLimit = limit() + FIELD_SIZE_PRODUCER_ID;
            // The bounds check comes before putLong so that an id crossing maxLimit is never
            // written.
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_PRODUCER_ID;
            limit(newLimit);
            return this;
        }

        /**
         * Shared positioning for the three topic setters, which lets a topic follow the
         * transaction directly while still filling the 8 bytes the reader skips.
         */
        private String16FW.Builder topic()
        {
            // producer id falls back to its default when not set explicitly
            if (lastFieldSet < INDEX_PRODUCER_ID)
            {
                producerId(DEFAULT_PRODUCER_ID);
            }
            assert lastFieldSet == INDEX_PRODUCER_ID;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(String value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(String16FW value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(DirectBuffer buffer, int offset, int length)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        /**
         * The mutator fills a partition builder wrapped at the current limit, and the built
         * partition's limit becomes the record's end.
         */
        public Builder partition(Consumer<KafkaOffsetFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_TOPIC;
            final KafkaOffsetFW.Builder partitionRW = this.partitionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(partitionRW);
            limit(partitionRW.build().limit());
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        /**
         * Copies an already-encoded partition as raw bytes, sizeof bytes long, after checking the
         * new end against maxLimit.
         */
        public Builder partition(KafkaOffsetFW field)
        {
            assert lastFieldSet == INDEX_TOPIC;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PARTITION;
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing restarts at offset with no fields set.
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
        public KafkaProduceBeginExFW build()
        {
            // With no partition written, build supplies one from an empty mutator; that call
            // asserts the topic was set, so the transaction and topic are the fields a caller must
            // always provide.
            if (lastFieldSet < INDEX_PARTITION)
            {
                partition(kkk -> {});
            }
            assert lastFieldSet == INDEX_PARTITION;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
