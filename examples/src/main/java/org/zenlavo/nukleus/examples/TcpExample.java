/*
 * Writes two TCP route extensions with the builder, one with an IPv4 address and one with a host
 * name, and reads them back.
 */
package org.zenlavo.nukleus.examples;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.TcpAddressFW;
import org.zenlavo.nukleus.tcp.internal.types.control.TcpRouteExFW;

public final class TcpExample
{
    public static void main(
        String[] args)
    {
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);
        TcpRouteExFW routeEx = new TcpRouteExFW();

        // The address is a union, and calling ipv4Address picks the IPv4 kind, whose four octets
        // are copied from the given buffer.
        int limit = new TcpRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.ipv4Address(o -> o.set(new UnsafeBuffer(new byte[] { (byte) 192, (byte) 168, 0, 1 }), 0, 4)))
            .build().limit();
        // The routeEx flyweight is reused for both reads; each wrap rebinds it to the latest
        // extension.
        TcpAddressFW address = routeEx.wrap(buffer, 0, limit).address();
        OctetsFW ipv4 = address.ipv4Address();
        int ip = buffer.getInt(ipv4.offset(), BIG_ENDIAN);
        System.out.format("kind=%d ipv4=%d.%d.%d.%d (%d bytes)%n", address.kind(),
            ip >>> 24, (ip >>> 16) & 0xff, (ip >>> 8) & 0xff, ip & 0xff, routeEx.limit());

        // The second extension is built at offset 0 too, overwriting the first, so limit is
        // reassigned.
        limit = new TcpRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.host("localhost"))
            .build().limit();
        address = routeEx.wrap(buffer, 0, limit).address();
        System.out.format("kind=%d host=%s (%d bytes)%n", address.kind(), address.host().asString(), routeEx.limit());
    }

    private TcpExample()
    {
    }
}
