/*
 * Encodes and decodes two kinds of route extension. The Kafka one carries a topic, a delta type
 * and a default offset; the proxy one carries an address match of some family plus optional info
 * items. The proxy test rebuilds the same buffer from offset 0 once per address family and rewraps
 * a single reader each time. It collects one text line per build, so the final assertion checks
 * every family in build order. Further tests expect builders to reject a port above 65535 and an
 * inet4 prefix that is not four bytes.
 */
package org.zenlavo.nukleus.kafka.internal.types.control;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.string;

import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetType;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressFamily;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressMatchFW;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressProtocol;
import org.zenlavo.nukleus.kafka.internal.types.ProxyPortRangeFW;

public class RouteExTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[512]);

    @Test
    public void shouldWriteAndReadKafkaRouteEx()
    {
        int limit = new KafkaRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .deltaType(d -> d.set(KafkaDeltaType.JSON_PATCH))
            .defaultOffset(o -> o.set(KafkaOffsetType.LIVE))
            .build().limit();

        KafkaRouteExFW routeEx = new KafkaRouteExFW().wrap(buffer, 0, limit);

        assertThat(routeEx.topic().asString(), equalTo("orders"));
        assertThat(routeEx.deltaType().get(), equalTo(KafkaDeltaType.JSON_PATCH));
        assertThat(routeEx.defaultOffset().get(), equalTo(KafkaOffsetType.LIVE));
        // defaultOffset is the last field written, so the record's final byte is LIVE's encoding,
        // which is expected to be -1.
        assertThat(buffer.getByte(limit - 1), equalTo((byte) -1));
        // Dropping that final byte must make tryWrap return null rather than read past the window.
        assertThat(new KafkaRouteExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test
    public void shouldDefaultKafkaRouteExDeltaAndOffsetTypes()
    {
        int limit = new KafkaRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .build().limit();

        KafkaRouteExFW routeEx = new KafkaRouteExFW().wrap(buffer, 0, limit);

        // Neither type was set on the builder, so these are the values it fills in by default.
        assertThat(routeEx.deltaType().get(), equalTo(KafkaDeltaType.NONE));
        assertThat(routeEx.defaultOffset().get(), equalTo(KafkaOffsetType.HISTORICAL));
    }

    @Test
    public void shouldWriteAndReadProxyRouteExWithAddressMatchOfEachFamily()
    {
        List<String> matches = new ArrayList<>();
        // One reader is reused throughout. Each build overwrites the buffer from offset 0, so each
        // wrap rebinds the reader to the bytes just built.
        ProxyRouteExFW routeEx = new ProxyRouteExFW();

        int limit = new ProxyRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.inet(i -> i.protocol(p -> p.set(ProxyAddressProtocol.STREAM))
                .source(s -> s.pattern("*.example.com"))
                .destination(d -> d.pattern("localhost"))
                .sourcePort(p -> p.low(0).high(65535))
                .destinationPort(p -> p.low(8080).high(8081))))
            .infosItem(i -> i.alpn("h2"))
            .build().limit();
        routeEx.wrap(buffer, 0, limit);
        ProxyAddressMatchFW address = routeEx.address();
        // For INET, only the two patterns and the destination port go into the line, giving "INET
        // *.example.com localhost 8080-8081". The source port range is written but not checked.
        matches.add(address.kind() + " " + address.inet().source().pattern().asString() + " " +
            address.inet().destination().pattern().asString() + " " + ports(address.inet().destinationPort()));
        // Infos are added after the address line, so "ALPN h2" is second in the expected list.
        routeEx.infos().forEach(i -> matches.add(i.kind() + " " + i.alpn().asString()));

        limit = new ProxyRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.inet4(i -> i.protocol(p -> p.set(ProxyAddressProtocol.DATAGRAM))
                .source(s -> s.prefix(bytes(192, 168, 0, 0), 0, 4).length(16))
                .destination(d -> d.prefix(bytes(10, 0, 0, 1), 0, 4).length(32))
                .sourcePort(p -> p.low(1024).high(2048))
                .destinationPort(p -> p.low(53).high(53))))
            .build().limit();
        // address is fetched again after rewrapping, so it views the new inet4 bytes.
        address = routeEx.wrap(buffer, 0, limit).address();
        matches.add(address.kind() + " " + address.inet4().protocol().get() + " " +
            prefix(address.inet4().source().prefix()) + "/" + address.inet4().source().length() + " " +
            ports(address.inet4().sourcePort()));

        limit = new ProxyRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.inet6(i -> i.protocol(p -> p.set(ProxyAddressProtocol.STREAM))
                .source(s -> s.prefix(bytes(0xfe, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0, 16).length(10))
                .destination(d -> d.prefix(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), 0, 16).length(128))
                .sourcePort(p -> p.low(0).high(0))
                .destinationPort(p -> p.low(443).high(443))))
            .build().limit();
        address = routeEx.wrap(buffer, 0, limit).address();
        // The inet6 line shows the 16-byte source prefix in hex, its length 10 and the destination
        // range 443-443.
        matches.add(address.kind() + " " + prefix(address.inet6().source().prefix()) + "/" +
            address.inet6().source().length() + " " + ports(address.inet6().destinationPort()));

        limit = new ProxyRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.unix(u -> u.protocol(p -> p.set(ProxyAddressProtocol.STREAM))
                .source(s -> s.prefix(bytes("/tmp/"), 0, 5))
                .destination(d -> d.prefix(bytes("/var/run/app"), 0, 12))))
            .build().limit();
        address = routeEx.wrap(buffer, 0, limit).address();
        matches.add(address.kind() + " " + string(address.unix().source().prefix()) + " " +
            string(address.unix().destination().prefix()));

        assertThat(matches, contains(
            "INET *.example.com localhost 8080-8081",
            "ALPN h2",
            "INET4 DATAGRAM c0a80000/16 1024-2048",
            "INET6 fe800000000000000000000000000000/10 443-443",
            "UNIX /tmp/ /var/run/app"));
        // address now views the unix build, the last one wrapped.
        assertThat(address.kind(), equalTo(ProxyAddressFamily.UNIX));
        assertThat(new ProxyRouteExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefusePortOutOfRange()
    {
        // 65536 is one past the highest port used above, so low() is expected to throw before
        // build is ever reached.
        new ProxyPortRangeFW.Builder().wrap(buffer, 0, buffer.capacity()).low(65536);
    }

    @Test(expected = IllegalStateException.class)
    public void shouldRefuseInet4PrefixOfOtherSize()
    {
        // The inet4 source prefix gets three bytes here instead of four. The builder is expected
        // to throw IllegalStateException while the lambdas run.
        new ProxyRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .address(a -> a.inet4(i -> i.protocol(p -> p.set(ProxyAddressProtocol.STREAM))
                .source(s -> s.prefix(o -> o.set(bytes(10, 0, 0), 0, 3)))));
    }

    private static String ports(
        ProxyPortRangeFW range)
    {
        // Formats a range as "low-high"; for example, 8080 and 8081 give "8080-8081".
        return range.low() + "-" + range.high();
    }

    private static String prefix(
        OctetsFW octets)
    {
        StringBuilder hex = new StringBuilder();
        // Walks the octets' own window in its backing buffer from offset to limit, so the hex
        // covers only the prefix bytes.
        for (int i = octets.offset(); i < octets.limit(); i++)
        {
            // The mask turns the signed byte back into 0..255. Byte 192, read as -64, therefore
            // prints as "c0" instead of a sign-extended value.
            hex.append(String.format("%02x", octets.buffer().getByte(i) & 0xff));
        }
        return hex.toString();
    }
}
