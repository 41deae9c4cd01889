/*
 * Round-trips TcpRouteExFW by writing it with its Builder and reading it back with a reader
 * wrapped over exactly the written limit. One test covers an IPv4 address and one a host name. A
 * third test checks that wrapping a shorter range than was written throws.
 */
package org.zenlavo.nukleus.tcp.internal.types.control;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.TcpAddressFW;

public class TcpRouteExFWTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldWriteAndReadRouteExWithIpv4Address()
    {
        int limit = new TcpRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.ipv4Address(o -> o.set(new UnsafeBuffer(new byte[] { 127, 0, 0, 1 }), 0, 4)))
            .build().limit();

        // maxLimit is the written limit, so the reader sees only what the builder wrote.
        TcpRouteExFW routeEx = new TcpRouteExFW().wrap(buffer, 0, limit);

        assertThat(routeEx.address().kind(), equalTo(TcpAddressFW.KIND_IPV4_ADDRESS));
        OctetsFW ipv4 = routeEx.address().ipv4Address();
        assertThat(ipv4.sizeof(), equalTo(4));
        // The octets 127, 0, 0, 1 read as a big-endian int give 0x7f000001.
        assertThat(buffer.getInt(ipv4.offset(), BIG_ENDIAN), equalTo(0x7f000001));
        // 5 bytes in all: one byte ahead of the four address octets, since those octets have
        // sizeof 4 and the message starts at 0.
        assertThat(limit, equalTo(5));
    }

    @Test
    public void shouldWriteAndReadRouteExWithHostName()
    {
        int limit = new TcpRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.host("localhost"))
            .build().limit();

        TcpRouteExFW routeEx = new TcpRouteExFW().wrap(buffer, 0, limit);

        assertThat(routeEx.address().kind(), equalTo(TcpAddressFW.KIND_HOST));
        assertThat(routeEx.address().host().asString(), equalTo("localhost"));
        // 11 bytes in all: the 9 bytes of "localhost" plus 2 bytes ahead of them.
        assertThat(limit, equalTo(11));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void shouldRefuseRouteExCutShort()
    {
        new TcpRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.host("localhost"))
            .build();

        // 10 is one byte short of the 11 bytes written for "localhost", so wrap throws.
        new TcpRouteExFW().wrap(buffer, 0, 10);
    }
}
