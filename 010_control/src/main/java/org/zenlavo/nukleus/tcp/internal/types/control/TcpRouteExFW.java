/*
 * Reads and writes a TCP route extension whose only content is an address placed at the
 * extension's start. Reading wraps a nested address flyweight at the same position, and the
 * extension ends wherever that address ends. The Builder mirrors this: wrap positions a nested
 * address builder, then address(mutator) lets the caller fill it in and takes the built address's
 * end as its own limit.
 */
package org.zenlavo.nukleus.tcp.internal.types.control;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tcp.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.TcpAddressFW;

public final class TcpRouteExFW extends Flyweight
{
    public static final int FIELD_OFFSET_ADDRESS = 0;

    private final TcpAddressFW addressRO = new TcpAddressFW();

    public TcpAddressFW address()
    {
        return addressRO;
    }

    @Override
    public TcpRouteExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The nested address has to be wrapped before checkLimit, because limit() is read from it.
        addressRO.wrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public int limit()
    {
        // The extension holds nothing past the address, so the address's end is its end.
        return address().limit();
    }

    @Override
    public String toString()
    {
        return String.format("TCP_ROUTE_EX [address=%s]", address());
    }

    public static final class Builder extends Flyweight.Builder<TcpRouteExFW>
    {
        private final TcpAddressFW.Builder addressRW = new TcpAddressFW.Builder();

        public Builder()
        {
            super(new TcpRouteExFW());
        }

        private TcpAddressFW.Builder address()
        {
            // This re-wraps the address builder at the current buffer and offset each time it is
            // called.
            return addressRW.wrap(buffer(), offset() + FIELD_OFFSET_ADDRESS, maxLimit());
        }

        public Builder address(Consumer<TcpAddressFW.Builder> mutator)
        {
            TcpAddressFW.Builder address = address();
            mutator.accept(address);
            // The built address's end marks the end of the extension being written.
            limit(address.build().limit());

            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            addressRW.wrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit);

            return this;
        }
    }
}
