/*
 * Reads and writes the capabilities as one unsigned byte holding its code; the Builder will not build
 * until a value has been set.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class MqttCapabilitiesFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Byte.BYTES;

    /**
     * Returns null when the stored byte is no known code.
     */
    public MqttCapabilities get()
    {
        // Masking with 0xFF reads the byte as unsigned, so a stored 0xFF becomes 255 and maps to
        // null instead of to a negative code.
        return MqttCapabilities.valueOf(buffer().getByte(offset()) & 0xFF);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public MqttCapabilitiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // super.tryWrap must succeed first, because limit() uses the offset it stores; the value
        // then needs one byte below maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public MqttCapabilitiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // Prints "null" when the stored code is unknown.
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<MqttCapabilitiesFW>
    {
        /**
         * Cleared on each wrap, so build rejects a builder that was wrapped again but not set.
         */
        private boolean valueSet;

        public Builder()
        {
            super(new MqttCapabilitiesFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        public Builder set(
            MqttCapabilities value)
        {
            final int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // Codes 1 to 3 fit in one byte and are stored as they are.
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public MqttCapabilitiesFW build()
        {
            if (!valueSet)
            {
                // Unlike the string and binary builders, there is no default value here, so
                // building without set fails.
                throw new IllegalStateException("MqttCapabilities not set");
            }
            return super.build();
        }
    }
}
