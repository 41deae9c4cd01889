/*
 * Reads and writes one subscription entry: a String16 topic filter, built with big-endian order,
 * followed at once by a single options byte. The reader wraps only the filter view. It derives
 * both the options position and its own limit from the filter's limit. The nested Builder requires
 * the filter first and the options byte second, and build() expects both to be written.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;

public final class MqttSubscribePayloadFW extends Flyweight {
    
    public static final int FIELD_OFFSET_FILTER = 0;

    /**
     * Relative to the end of the filter, whose length varies, not to the start of the entry.
     */
    public static final int FIELD_OFFSET_OPTIONS = 0;

    private static final int FIELD_SIZE_OPTIONS = Byte.BYTES;

    /**
     * The only nested view; everything after it is located from its limit.
     */
    private final String16FW filterRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public String16FW filter()
    {
        return filterRO;
    }

    public int options()
    {
        // One byte past the filter, masked into 0..255 so that values above 127 do not read as
        // negative.
        return buffer().getByte(filterRO.limit() + FIELD_OFFSET_OPTIONS) & 0xff;
    }

    @Override
    public MqttSubscribePayloadFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Only the filter gets a view; checkLimit still covers the options byte because limit()
        // includes it.
        filterRO.wrap(buffer, offset + FIELD_OFFSET_FILTER, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttSubscribePayloadFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // A filter that does not fit yields null; the later limit check then rejects an entry
        // whose options byte lies past maxLimit.
        if (null == filterRO.tryWrap(buffer, offset + FIELD_OFFSET_FILTER, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // For example, a filter whose limit is 20 puts options at byte 20 and the entry's limit at
        // 21.
        return filterRO.limit() +  FIELD_OFFSET_OPTIONS + FIELD_SIZE_OPTIONS;
    }

    @Override
    public String toString()
    {
         return String.format("MQTT_SUBSCRIBE_PAYLOAD [filter=%s, options=%d]", filterRO.asString(), options());
    }

    public static final class Builder extends Flyweight.Builder<MqttSubscribePayloadFW>
    {

        /**
         * Wire-order indexes; lastFieldSet stays -1 until the filter is written.
         */
        private static final int INDEX_FILTER = 0;

        private static final int INDEX_OPTIONS = INDEX_FILTER + 1;

        private static final int FIELD_COUNT = INDEX_OPTIONS + 1;

        private final String16FW.Builder filterRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttSubscribePayloadFW());
        }


        private String16FW.Builder filter()
        {
            // The filter must be the first field written after wrap.
            assert lastFieldSet == INDEX_FILTER - 1;
            return filterRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttSubscribePayloadFW.Builder filter(
            String value)
        {
            String16FW.Builder filterRW = this.filter();
            // The string is encoded as UTF-8 at the current limit, and the limit then moves to the
            // end of the written filter.
            filterRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_FILTER;
            limit(filterRW.build().limit());
            return this;
        }

        public MqttSubscribePayloadFW.Builder filter(
            String16FW value)
        {
            String16FW.Builder filterRW = this.filter();
            filterRW.set(value);
            lastFieldSet = INDEX_FILTER;
            limit(filterRW.build().limit());
            return this;
        }

        public MqttSubscribePayloadFW.Builder filter(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder filterRW = this.filter();
            // Takes length bytes from the given buffer as the filter's content.
            filterRW.set(buffer, offset, length);
            lastFieldSet = INDEX_FILTER;
            limit(filterRW.build().limit());
            return this;
        }

        public MqttSubscribePayloadFW.Builder options(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"%s\"",
                        value, "options"));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"%s\"",
                        value, "options"));
            }
            // The options byte must follow the filter directly, since the reader looks for it at
            // the filter's limit.
            assert lastFieldSet == INDEX_FILTER;
            int newLimit = limit() + FIELD_SIZE_OPTIONS;
            MqttSubscribePayloadFW.checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            lastFieldSet = INDEX_OPTIONS;
            limit(newLimit);
            return this;
        }

        @Override
        public MqttSubscribePayloadFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public MqttSubscribePayloadFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public MqttSubscribePayloadFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public MqttSubscribePayloadFW build()
        {
            // Unlike the packet builders, nothing is filled in here: both fields must already be
            // written.
            assert lastFieldSet == INDEX_OPTIONS;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
