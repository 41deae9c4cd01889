/*
 * Reads and writes an encoded record whose only field is a topic string, placed at the start of
 * the wrapped region. The reader positions its topic view at the wrapped offset and takes its own
 * limit from the topic's limit, so the record's size is exactly the topic's encoded size. The
 * nested Builder writes the topic at the offset given to wrap, advances its limit past it, and
 * expects the topic to be written exactly once before build.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaMetaBeginExFW extends Flyweight
{
    /**
     * Offsets are relative to the wrapped offset, so wrapping at 40 places the topic at 40.
     */
    public static final int FIELD_OFFSET_TOPIC = 0;

    /**
     * A single reusable view that each wrap repositions, so the object returned by topic() follows
     * this flyweight's current position.
     */
    private final String16FW topicRO = new String16FW();

    public String16FW topic()
    {
        return topicRO;
    }

    @Override
    public KafkaMetaBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The base wrap runs first so the buffer and offset are recorded before the topic view,
        // whose limit defines this record's limit, is positioned.
        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);
        // Checks the computed end against maxLimit; tryWrap makes the same test but returns null
        // instead.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaMetaBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each step returns null rather than failing, so a caller can probe a buffer whose record
        // may not fully fit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        if (topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit) == null)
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
     * The record ends where its single field ends.
     */
    public int limit()
    {
        return topicRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_META_BEGIN_EX [topic=%s]", topicRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<KafkaMetaBeginExFW>
    {
        private static final int INDEX_TOPIC = 0;
        private static final int FIELD_COUNT = 1;

        private final String16FW.Builder topicRW = new String16FW.Builder();

        /**
         * -1 means nothing has been written since the last wrap or build, and INDEX_TOPIC means
         * the topic has been written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaMetaBeginExFW());
        }

        /**
         * Positions the reusable topic builder at the current write limit; the assertion allows
         * only one topic per wrap.
         */
        private String16FW.Builder topic()
        {
            assert lastFieldSet == -1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(String value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            // The built topic's limit becomes this builder's limit, so build covers exactly the
            // bytes written.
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

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts at offset, so the limit is reset to it along with the field state.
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
        public KafkaMetaBeginExFW build()
        {
            // The topic is required: building without it trips the assertion when assertions are
            // enabled, and resetting the state lets the builder be wrapped again.
            assert lastFieldSet == INDEX_TOPIC;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
