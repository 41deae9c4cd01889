/*
 * Reads and writes an MQTT user property: a key string followed directly by a value string, both
 * held as String16FW in big-endian order. On reading, the value is wrapped at the key's limit, so
 * the key must be wrapped and valid before the value can be found, and the pair ends where the
 * value ends. The Builder enforces the same order by assertion: one key, then one value, then
 * build. Each setter takes a Java string in UTF-8, another String16FW or a buffer range.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;

public final class MqttUserPropertyFW extends Flyweight
{
    public static final int FIELD_OFFSET_KEY = 0;
    /**
     * The value offset is relative to the end of the key, not to the start of the property.
     */
    public static final int FIELD_OFFSET_VALUE = 0;

    /**
     * Both flyweights are reused across wraps, so the returned key and value follow the last
     * wrapped buffer.
     */
    private final String16FW keyRO = new String16FW(BIG_ENDIAN);
    private final String16FW valueRO = new String16FW(BIG_ENDIAN);

    public String16FW key()
    {
        return keyRO;
    }

    public String16FW value()
    {
        return valueRO;
    }

    @Override
    public MqttUserPropertyFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        keyRO.wrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit);
        // The value is placed at the key's limit, so its position depends on the key's encoded
        // length.
        valueRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttUserPropertyFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == keyRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit))
        {
            return null;
        }

        // Null is returned as soon as either string overruns maxLimit, and the value is never
        // tried when the key fails.
        if (null == valueRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE, maxLimit))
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
        // The value is the last field, so its limit is the end of the whole property.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        // Both strings are decoded from the wrapped buffer, so this only works after a wrap.
        return String.format("MQTT_USER_PROPERTY [key=%s, value=%s]",
                keyRO.asString(),
                valueRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<MqttUserPropertyFW>
    {
        private static final int INDEX_KEY = 0;
        private static final int INDEX_VALUE = INDEX_KEY + 1;
        private static final int FIELD_COUNT = INDEX_VALUE + 1;

        private final String16FW.Builder keyRW = new String16FW.Builder(BIG_ENDIAN);
        private final String16FW.Builder valueRW = new String16FW.Builder(BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttUserPropertyFW());
        }

        private String16FW.Builder key()
        {
            // The key must be the first thing written after a wrap or build; a second key trips
            // this assert.
            assert lastFieldSet == INDEX_KEY - 1;
            return keyRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder key(
            String value)
        {
            final String16FW.Builder keyRW = key();
            // The key is encoded as UTF-8, and the limit then moves past its length prefix and
            // bytes.
            keyRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_KEY;
            limit(keyRW.build().limit());
            return this;
        }

        public Builder key(
            String16FW value)
        {
            final String16FW.Builder keyRW = key();
            keyRW.set(value);

            lastFieldSet = INDEX_KEY;
            limit(keyRW.build().limit());
            return this;
        }

        public Builder key(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder keyRW = key();
            keyRW.set(value, offset, length);

            lastFieldSet = INDEX_KEY;
            limit(keyRW.build().limit());
            return this;
        }

        private String16FW.Builder value()
        {
            // The value can only follow a key; calling it first, or twice, trips this assert when
            // assertions are enabled.
            assert lastFieldSet == INDEX_KEY;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder value(
            String value)
        {
            final String16FW.Builder valueRW = value();
            valueRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_VALUE;
            // The limit now marks the end of the pair, and build uses it as the property's limit.
            limit(valueRW.build().limit());
            return this;
        }

        public Builder value(
            String16FW value)
        {
            final String16FW.Builder valueRW = value();
            valueRW.set(value);

            lastFieldSet = INDEX_VALUE;
            limit(valueRW.build().limit());
            return this;
        }

        public Builder value(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder valueRW = value();
            valueRW.set(value, offset, length);

            lastFieldSet = INDEX_VALUE;
            limit(valueRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // The order is reset and the limit moved to the new offset, so the next key is written
            // there.
            lastFieldSet = INDEX_KEY - 1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            lastFieldSet = INDEX_KEY - 1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public MqttUserPropertyFW build()
        {
            // A property without a value fails this assert; the reset after it lets the builder be
            // wrapped and used again.
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = INDEX_KEY - 1;

            return super.build();
        }
    }
}
