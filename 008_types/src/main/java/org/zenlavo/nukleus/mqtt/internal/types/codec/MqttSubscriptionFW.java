/*
 * Reads and writes a subscription entry made of a topic filter followed by one options byte. The
 * topic filter is a nested big-endian String16FW wrapped at the entry's start, and the options
 * byte sits right after wherever that string ends, so neither the options position nor the entry
 * length is fixed. The Builder writes the topic filter through one of three setters and then
 * writes options; lastFieldSet checks this order only when assertions are enabled.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;

public final class MqttSubscriptionFW extends Flyweight
{
    public static final int FIELD_OFFSET_TOPIC_FILTER = 0;

    /**
     * This offset is relative to the end of the topic filter, not to the entry start; options()
     * adds it to topicFilterRO.limit().
     */
    public static final int FIELD_OFFSET_OPTIONS = FIELD_OFFSET_TOPIC_FILTER + 0;

    private static final int FIELD_SIZE_OPTIONS = BitUtil.SIZE_OF_BYTE;

    private final String16FW topicFilterRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public String16FW topicFilter()
    {
        return topicFilterRO;
    }

    public int options()
    {
        // Reads the byte at the absolute position where the wrapped filter ends, masked to 0..255;
        // if the filter ends at 17, the byte at 17 is read.
        return buffer().getByte(topicFilterRO.limit() + FIELD_OFFSET_OPTIONS) & 0xFF;
    }

    @Override
    public MqttSubscriptionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The topic filter has to be wrapped first because limit(), which checkLimit uses just
        // below, is computed from it.
        topicFilterRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC_FILTER, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttSubscriptionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == topicFilterRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC_FILTER, maxLimit))
        {
            return null;
        }

        // Returns null when the options byte would fall past maxLimit, even though the topic
        // filter itself fit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Adds one byte for options after the topic filter; a filter limit of 17 gives an entry
        // limit of 18.
        return topicFilterRO.limit() + FIELD_SIZE_OPTIONS;
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_SUBSCRIPTION [topicFilter=%s, options=%d]",
                topicFilterRO.asString(), options());
    }

    public static final class Builder extends Flyweight.Builder<MqttSubscriptionFW>
    {
        private static final int INDEX_TOPIC_FILTER = 0;
        private static final int INDEX_OPTIONS = INDEX_TOPIC_FILTER + 1;
        private static final int FIELD_COUNT = INDEX_OPTIONS + 1;

        private final String16FW.Builder topicFilterRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttSubscriptionFW());
        }

        /**
         * Shared by the three topicFilter setters: it asserts that nothing has been written yet
         * and places the nested builder at the current limit.
         */
        private String16FW.Builder topicFilter()
        {
            assert lastFieldSet == INDEX_TOPIC_FILTER - 1;
            return topicFilterRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topicFilter(String value)
        {
            final String16FW.Builder topicFilterRW = topicFilter();
            topicFilterRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC_FILTER;
            // The nested builder's built limit becomes this builder's limit, so options is written
            // straight after the filter.
            limit(topicFilterRW.build().limit());
            return this;
        }

        public Builder topicFilter(String16FW value)
        {
            final String16FW.Builder topicFilterRW = topicFilter();
            topicFilterRW.set(value);
            lastFieldSet = INDEX_TOPIC_FILTER;
            limit(topicFilterRW.build().limit());
            return this;
        }

        public Builder topicFilter(DirectBuffer buffer, int offset, int length)
        {
            final String16FW.Builder topicFilterRW = topicFilter();
            topicFilterRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC_FILTER;
            limit(topicFilterRW.build().limit());
            return this;
        }

        public Builder options(
            int value)
        {
            // Out-of-range values throw whether or not assertions are enabled, before the order
            // assertion and before any write.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"options\"", value));
            }
            if (value > 0xff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"options\"", value));
            }
            assert lastFieldSet == INDEX_OPTIONS - 1;

            final int newLimit = limit() + FIELD_SIZE_OPTIONS;
            checkLimit(newLimit, maxLimit());
            // Written at the current limit, which after a topic filter setter is the end of the
            // filter.
            buffer().putByte(limit(), (byte)(value & 0xff));
            lastFieldSet = INDEX_OPTIONS;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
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
        public MqttSubscriptionFW build()
        {
            // Asserts that both fields are present, then resets lastFieldSet so a following
            // topicFilter call passes its assertion.
            assert lastFieldSet == INDEX_OPTIONS;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
