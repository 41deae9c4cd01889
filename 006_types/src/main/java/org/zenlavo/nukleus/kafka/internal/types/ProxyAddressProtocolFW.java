/*
 * Reads and writes a ProxyAddressProtocol as one byte at a fixed offset. The builder stores the
 * constant's ordinal and the reader passes the unsigned byte to ProxyAddressProtocol.valueOf(int),
 * so the two agree only as far as that method maps each ordinal to its own constant. build fails
 * until set has run since the last wrap.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The address protocol as one byte, its ordinal.
 */
public final class ProxyAddressProtocolFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public ProxyAddressProtocol get()
    {
        // The 0xff mask turns the signed byte into 0..255 before the lookup.
        return ProxyAddressProtocol.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public ProxyAddressProtocolFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddressProtocolFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null rather than throwing when the byte would end past maxLimit.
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

    public static final class Builder extends Flyweight.Builder<ProxyAddressProtocolFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new ProxyAddressProtocolFW());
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
            ProxyAddressProtocol value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            // Room for the byte is checked first, so with no room the call throws before writing
            // and valueSet stays false.
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) value.ordinal());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public ProxyAddressProtocolFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("ProxyAddressProtocol not set");
            }
            return super.build();
        }
    }
}
