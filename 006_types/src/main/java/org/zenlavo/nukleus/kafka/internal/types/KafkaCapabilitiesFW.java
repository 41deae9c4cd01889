/*
 * Reads and writes one capabilities byte: get maps the unsigned byte through
 * KafkaCapabilities.valueOf, which yields null for anything but 0x03, and the Builder writes the
 * chosen constant's value at its offset and refuses to build until set has been called since the
 * last wrap.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The capabilities as one byte, their value.
 */
public final class KafkaCapabilitiesFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public KafkaCapabilities get()
    {
        return KafkaCapabilities.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public KafkaCapabilitiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // super.wrap only compares offset with maxLimit; this also checks that the byte itself
        // fits, so offset 9 with maxLimit 9 passes there but throws here.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaCapabilitiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) || limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<KafkaCapabilitiesFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new KafkaCapabilitiesFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // A fresh wrap forgets an earlier set, so build needs a new set.
            valueSet = false;
            return this;
        }

        public Builder set(
            KafkaCapabilities value)
        {
            // The value always sits at offset, so a second set overwrites the first rather than
            // appending.
            int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public KafkaCapabilitiesFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("KafkaCapabilities not set");
            }
            return super.build();
        }
    }
}
