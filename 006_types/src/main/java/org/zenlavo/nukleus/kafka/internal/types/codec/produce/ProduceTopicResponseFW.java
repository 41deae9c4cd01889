/*
 * Reads and writes a record whose layout is a big-endian String16FW topic followed straight away
 * by a 4-byte big-endian partition count. The read side positions a reusable topic view at the
 * wrap offset and finds the count wherever that topic ends, so wrap or tryWrap must run before any
 * accessor. The Builder appends the same two fields in order from its current limit, with
 * lastFieldSet recording progress for the assertions in its setters and build.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class ProduceTopicResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_TOPIC = 0;

    /**
     * Measured from topicRO.limit() rather than from the record start, because the topic's length
     * varies.
     */
    public static final int FIELD_OFFSET_PARTITION_COUNT = 0;

    private static final int FIELD_SIZE_PARTITION_COUNT = Integer.BYTES;

    /**
     * Repositioned by every wrap, so the returned view always describes the most recently wrapped
     * record.
     */
    private final String16FW topicRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public String16FW topic()
    {
        return topicRO;
    }

    public int partitionCount()
    {
        // If the topic ends at byte 20, the count occupies bytes 20 to 23.
        return buffer().getInt(topicRO.limit() + FIELD_OFFSET_PARTITION_COUNT, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public ProduceTopicResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // limit() depends on where the topic ends, so the topic is wrapped first and only then is
        // the full record checked against maxLimit.
        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProduceTopicResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returning null at the first stage that does not fit lets callers test for a complete
        // record without handling a failure.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit))
        {
            return null;
        }

        // Catches the case where the topic fits but its 4-byte count does not.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Topic end plus four bytes; a topic ending at 20 gives a limit of 24.
        return topicRO.limit() + FIELD_OFFSET_PARTITION_COUNT + FIELD_SIZE_PARTITION_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("PRODUCE_TOPIC_RESPONSE [topic=%s, partitionCount=%d]",
            topicRO.asString(), partitionCount());
    }

    public static final class Builder extends Flyweight.Builder<ProduceTopicResponseFW>
    {
        private static final int INDEX_TOPIC = 0;

        private static final int INDEX_PARTITION_COUNT = 1;

        private static final int FIELD_COUNT = 2;

        private final String16FW.Builder topicRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        /**
         * Tracks the last field written: -1 before any, then the topic index, then the count
         * index.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProduceTopicResponseFW());
        }

        /**
         * Common entry for all topic setters; wraps the string builder at the current write
         * position, and the assertion (active only with assertions enabled) allows the topic only
         * as the first field.
         */
        private String16FW.Builder topic()
        {
            assert lastFieldSet == -1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(String value)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            // Moves the write position past the encoded topic so the count lands immediately after
            // it.
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(String16FW value)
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

        public Builder partitionCount(int value)
        {
            assert lastFieldSet == INDEX_TOPIC;
            // Verifies space for the 4-byte count before writing it at the end of the topic.
            final int newLimit = limit() + FIELD_SIZE_PARTITION_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_COUNT;
            limit(newLimit);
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
            // The write position restarts at offset so the record begins there.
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
        public ProduceTopicResponseFW build()
        {
            // Both fields must have been written, topic first, before the record is completed.
            assert lastFieldSet == INDEX_PARTITION_COUNT;

            // Resetting allows a fresh topic to be written after build.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
