/*
 * Round-trips two transport begin extensions. The proxy one has an address that is a union of
 * inet4, inet or unix, plus a list of info items. The TCP one has local and remote addresses, each
 * either an IPv4 address or a host name. Readers are wrapped over the built limit, and truncated
 * or hand-written input is expected to make tryWrap return null. The builder is also expected to
 * refuse a TCP port of 65536 with IllegalArgumentException.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;

import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressFamily;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressProtocol;
import org.zenlavo.nukleus.kafka.internal.types.ProxyInfoFW;
import org.zenlavo.nukleus.kafka.internal.types.TcpAddressFW;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressInet4FW;

public class TransportBeginExTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[512]);

    @Test
    public void shouldWriteAndReadProxyBeginExWithInet4AddressAndInfos()
    {
        // The protocol enum is fully qualified here because the imported ProxyAddressProtocol is a
        // different class, the one used for the unix address later. The four infos cover each kind
        // info() handles by name.
        int limit = new ProxyBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(5)
            .address(a -> a.inet4(i -> i
                .protocol(p -> p.set(org.zenlavo.nukleus.proxy.internal.types.ProxyAddressProtocol.STREAM))
                .source(bytes(192, 168, 0, 1), 0, 4)
                .destination(bytes(10, 0, 0, 2), 0, 4)
                .sourcePort(40000)
                .destinationPort(443)))
            .infosItem(i -> i.alpn("h2"))
            .infosItem(i -> i.authority("example.com"))
            .infosItem(i -> i.identity(d -> d.value(bytes("id"), 0, 2)))
            .infosItem(i -> i.secure(s -> s.protocol("TLSv1.3")))
            .build().limit();

        ProxyBeginExFW beginEx = new ProxyBeginExFW().tryWrap(buffer, 0, limit);

        assertThat(beginEx.typeId(), equalTo(5));
        assertThat(beginEx.address().kind(), equalTo(ProxyAddressFamily.INET4));
        ProxyAddressInet4FW inet4 = beginEx.address().inet4();
        // The first source byte is read raw. Casting 192 to byte gives -64 on both sides, so the
        // comparison holds.
        assertThat(inet4.source().buffer().getByte(inet4.source().offset()), equalTo((byte) 192));
        assertThat(inet4.sourcePort(), equalTo(40000));
        assertThat(inet4.destinationPort(), equalTo(443));
        List<String> infos = new ArrayList<>();
        beginEx.infos().forEach(i -> infos.add(info(i)));
        // IDENTITY is rendered by its value length, which is 2 for "id".
        assertThat(infos, contains("ALPN h2", "AUTHORITY example.com", "IDENTITY 2", "SECURE TLSv1.3"));
        // Cutting the window one byte short of the build must make tryWrap return null.
        assertThat(new ProxyBeginExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test
    public void shouldWriteAndReadProxyBeginExWithInetAndUnixAddresses()
    {
        int limit = new ProxyBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(5)
            .address(a -> a.inet(i -> i
                .protocol(p -> p.set(org.zenlavo.nukleus.proxy.internal.types.ProxyAddressProtocol.STREAM))
                .source("client.example.com")
                .destination("server.example.com")
                .sourcePort(1)
                .destinationPort(2)))
            .build().limit();

        ProxyBeginExFW beginEx = new ProxyBeginExFW().wrap(buffer, 0, limit);
        assertThat(beginEx.address().kind(), equalTo(ProxyAddressFamily.INET));
        assertThat(beginEx.address().inet().destination().asString(), equalTo("server.example.com"));
        // No infosItem call was made, so infos is an empty array.
        assertThat(beginEx.infos().fieldCount(), equalTo(0));

        // The unix source and destination are each 108 zero bytes, and the reader must report the
        // full 108 for the destination.
        limit = new ProxyBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(5)
            .address(a -> a.unix(u -> u
                .protocol(p -> p.set(ProxyAddressProtocol.DATAGRAM))
                .source(new UnsafeBuffer(new byte[108]), 0, 108)
                .destination(new UnsafeBuffer(new byte[108]), 0, 108)))
            .build().limit();

        // The reader from the inet test is reused by rewrapping it over the new bytes.
        beginEx.wrap(buffer, 0, limit);
        assertThat(beginEx.address().kind(), equalTo(ProxyAddressFamily.UNIX));
        assertThat(beginEx.address().unix().protocol().get(), equalTo(ProxyAddressProtocol.DATAGRAM));
        assertThat(beginEx.address().unix().destination().sizeof(), equalTo(108));
    }

    @Test
    public void shouldRefuseProxyAddressOfUnknownFamily()
    {
        // Hand-writes a record: the int 5 where the builds above put typeId 5, then the byte 4
        // where the address kind follows. The test treats this kind as an unknown family.
        buffer.putInt(0, 5);
        buffer.putByte(4, (byte) 4);

        // The test expects tryWrap to refuse this record and return null rather than throw.
        assertThat(new ProxyBeginExFW().tryWrap(buffer, 0, 64), nullValue());
    }

    @Test
    public void shouldWriteAndReadTcpBeginExWithLocalAndRemoteAddresses()
    {
        // localAddress uses the IPv4 branch and remoteAddress the host branch, so both union kinds
        // are checked in one record. 65535 is accepted as a port.
        int limit = new TcpBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(6)
            .localAddress(a -> a.ipv4Address(o -> o.set(bytes(127, 0, 0, 1), 0, 4)))
            .localPort(8080)
            .remoteAddress(a -> a.host("example.com"))
            .remotePort(65535)
            .build().limit();

        TcpBeginExFW beginEx = new TcpBeginExFW().wrap(buffer, 0, limit);

        assertThat(beginEx.typeId(), equalTo(6));
        assertThat(beginEx.localAddress().kind(), equalTo(TcpAddressFW.KIND_IPV4_ADDRESS));
        assertThat(beginEx.localAddress().ipv4Address().sizeof(), equalTo(4));
        assertThat(beginEx.localPort(), equalTo(8080));
        assertThat(beginEx.remoteAddress().kind(), equalTo(TcpAddressFW.KIND_HOST));
        assertThat(beginEx.remoteAddress().host().asString(), equalTo("example.com"));
        assertThat(beginEx.remotePort(), equalTo(65535));
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseTcpPortOutOfRange()
    {
        // 65536 is one past the 65535 accepted above, so localPort must throw before build is
        // reached.
        new TcpBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(6)
            .localAddress(a -> a.ipv4Address(o -> o.set(bytes(127, 0, 0, 1), 0, 4)))
            .localPort(65536);
    }

    private static String info(
        ProxyInfoFW info)
    {
        // Switches on the info kind enum. Identity is shown by its length only, and any kind
        // without its own case falls back to the enum name.
        switch (info.kind())
        {
        case ALPN:
            return "ALPN " + info.alpn().asString();
        case AUTHORITY:
            return "AUTHORITY " + info.authority().asString();
        case IDENTITY:
            return "IDENTITY " + info.identity().length();
        case SECURE:
            return "SECURE " + info.secure().protocol().asString();
        default:
            return info.kind().toString();
        }
    }
}
