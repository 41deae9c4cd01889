/*
 * Reads and writes a topic entry whose only content is a big-endian String16FW filter starting at
 * the entry offset. Because there is one field, the entry's limit is exactly the filter's limit.
 * The Builder takes the filter as a Java String, an existing String16FW or a buffer range; when
 * assertions are enabled, lastFieldSet checks that the filter is written once before build.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;

public final class MqttTopicFW extends Flyweight
{
    public static final int FIELD_OFFSET_FILTER = 0;

    private final String16FW filterRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public String16FW filter()
    {
        return filterRO;
    }

    @Override
    public MqttTopicFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The filter is wrapped before checkLimit because limit() reads it.
        filterRO.wrap(buffer, offset + FIELD_OFFSET_FILTER, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttTopicFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == filterRO.tryWrap(buffer, offset + FIELD_OFFSET_FILTER, maxLimit))
        {
            return null;
        }

        // Returns null when the filter's end lies beyond maxLimit, instead of passing that end to
        // checkLimit as wrap does.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        return filterRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_TOPIC [filter=%s]", filterRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<MqttTopicFW>
    {
        private static final int INDEX_FILTER = 0;
        private static final int FIELD_COUNT = INDEX_FILTER + 1;

        private final String16FW.Builder filterRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttTopicFW());
        }

        /**
         * Common to all three filter setters: it asserts that nothing has been written since wrap
         * and places the nested builder at the current limit, which wrap set to the start offset.
         */
        private String16FW.Builder filter()
        {
            assert lastFieldSet == INDEX_FILTER - 1;
            return filterRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder filter(String value)
        {
            final String16FW.Builder filterRW = filter();
            // A Java String is encoded as UTF-8 before it is stored.
            filterRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_FILTER;
            // The nested builder's built limit becomes this builder's limit, so the written length
            // follows the encoded size of the filter.
            limit(filterRW.build().limit());
            return this;
        }

        public Builder filter(String16FW value)
        {
            final String16FW.Builder filterRW = filter();
            filterRW.set(value);
            lastFieldSet = INDEX_FILTER;
            limit(filterRW.build().limit());
            return this;
        }

        public Builder filter(DirectBuffer buffer, int offset, int length)
        {
            final String16FW.Builder filterRW = filter();
            filterRW.set(buffer, offset, length);
            lastFieldSet = INDEX_FILTER;
            limit(filterRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Setting the limit to offset makes the first setter write at the start of the wrapped
            // region.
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
        public MqttTopicFW build()
        {
            // The assertion requires the filter to have been written; resetting lastFieldSet lets
            // a later filter call pass its own assertion.
            assert lastFieldSet == INDEX_FILTER;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
