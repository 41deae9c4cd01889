/*
 * Reads and writes a ProxyInfoType as one byte at a fixed offset. Unlike the ordinal-based
 * flyweights, the builder stores the constant's value() and the reader hands the unsigned byte to
 * ProxyInfoType.valueOf(int), so the byte carries the type's own code. sizeof() on the builder
 * reports the fixed one-byte size before anything is written.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The info type as one byte, its value.
 */
public final class ProxyInfoTypeFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public ProxyInfoType get()
    {
        // Masking with 0xff keeps codes above 127 positive for the lookup.
        return ProxyInfoType.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public ProxyInfoTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyInfoTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Gives null instead of an exception when offset plus one exceeds maxLimit.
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

    public static final class Builder extends Flyweight.Builder<ProxyInfoTypeFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new ProxyInfoTypeFW());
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

        public int sizeof()
        {
            return FIELD_SIZE_VALUE;
        }

        public Builder set(
            ProxyInfoType value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // The cast keeps only the low eight bits of value(), so that value must fit in 0..255
            // to read back unchanged.
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public ProxyInfoTypeFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("ProxyInfoType not set");
            }
            return super.build();
        }
    }
}
