/*
 * Reads and writes one unsigned byte field as a reusable view over a buffer, always exactly one
 * byte long starting at the wrapped offset. The reader exposes it as 0 to 255. The Builder checks
 * the range, writes the byte at its current limit and tracks lastFieldSet, so with assertions on,
 * build requires value to be set once after wrap.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;

public final class MqttByteFW extends Flyweight
{
    public static final int FIELD_OFFSET_VALUE = 0;

    private static final int FIELD_SIZE_VALUE = 1;

    public int value()
    {
        // Masking with 0xFF turns a stored signed byte such as -1 back into 255.
        return buffer().getByte(offset() + FIELD_OFFSET_VALUE) & 0xFF;
    }


    @Override
    public MqttByteFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The size is fixed at one byte, so wrapping at offset 10 needs maxLimit of at least 11.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttByteFW tryWrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Reports a buffer too short for the byte by returning null instead of failing.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_OFFSET_VALUE + FIELD_SIZE_VALUE;
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_BYTE [value=%d]", value());
    }

    public static final class Builder extends Flyweight.Builder<MqttByteFW>
    {

        private static final int INDEX_VALUE = 0;

        private static final int FIELD_COUNT = INDEX_VALUE + 1;

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttByteFW());
        }

        public MqttByteFW.Builder value(int value)
        {
            // Accepts only 0 to 255; for example 256 or -1 throws before anything is written.
            if (value < 0x00)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"value\"", value));
            }

            if (value > 0xff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"value\"", value));
            }

            // Only holds if value has not yet been set since wrap, so a second call trips the
            // assertion.
            assert lastFieldSet == INDEX_VALUE - 1;
            int newLimit = limit() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // Writes at the current limit, which wrap set to the start offset.
            buffer().putByte(limit(), (byte)(value & 0xff));
            lastFieldSet = INDEX_VALUE;
            limit(newLimit);
            return this;
        }

        @Override
        public MqttByteFW.Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets tracking so a fresh build must set value again.
            lastFieldSet = INDEX_VALUE - 1;
            limit(offset);
            return this;
        }

        @Override
        public MqttByteFW.Builder wrap(
                ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = INDEX_VALUE - 1;
            return this;
        }

        @Override
        public MqttByteFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public MqttByteFW build()
        {
            assert lastFieldSet == INDEX_VALUE;
            // Clearing the marker means another build without a new wrap and value fails the
            // assertion.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
