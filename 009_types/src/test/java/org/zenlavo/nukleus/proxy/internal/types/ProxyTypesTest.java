/*
 * Round-trip tests for the proxy address blocks and info entries, and for their refusals. The
 * first test writes four address blocks and then five info entries back to back into one 1024-byte
 * buffer, wrapping each builder at the previous build's limit. It then reads them back in the same
 * order, wrapping each reader at the previous reader's limit. The second test expects readers over
 * regions one byte too short, or over buffers that end early, to give null from tryWrap or an
 * exception from wrap. The third expects builders to refuse a missing, overlong or oversize value.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.zenlavo.nukleus.proxy.internal.types.ProxyOctets.bytes;
import static org.zenlavo.nukleus.proxy.internal.types.ProxyOctets.of;

import java.util.Arrays;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class ProxyTypesTest
{
    /**
     * Four bytes, the length the Inet4 block's source and destination are written with below.
     */
    private static final byte[] INET4_SOURCE = { (byte) 192, (byte) 168, 0, 1 };
    private static final byte[] INET6_SOURCE = new byte[16];
    /**
     * The path is zero-padded to 108 bytes, the length both unix fields are written with and
     * compared at.
     */
    private static final byte[] UNIX_SOURCE = Arrays.copyOf("/run/client.sock".getBytes(US_ASCII), 108);
    private static final byte[] IDENTITY = { 0x30, 0x0a, 0x01, 0x7f };

    /**
     * Each test writes into the same 1024-byte heap buffer, freshly created per test instance.
     */
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[1024]);

    @Test
    public void shouldWriteAndReadAddressesAndInfos()
    {
        final int capacity = buffer.capacity();
        // Each variable names where the next block starts, that is, the limit of the block just
        // built. inet4Offset is therefore the end of the Inet block.
        final int inet4Offset = new ProxyAddressInetFW.Builder().wrap(buffer, 0, capacity)
            .protocol(p -> p.set(ProxyAddressProtocol.STREAM))
            .source("client.example.com").destination("example.com")
            .sourcePort(32768).destinationPort(443).build().limit();
        final int inet6Offset = new ProxyAddressInet4FW.Builder().wrap(buffer, inet4Offset, capacity)
            .protocol(p -> p.set(ProxyAddressProtocol.DATAGRAM))
            .source(of(INET4_SOURCE), 0, 4).destination(of(INET4_SOURCE), 0, 4)
            .sourcePort(53).destinationPort(65535).build().limit();
        final int unixOffset = new ProxyAddressInet6FW.Builder().wrap(buffer, inet6Offset, capacity)
            .protocol(p -> p.set(ProxyAddressProtocol.STREAM))
            .source(of(INET6_SOURCE), 0, 16).destination(of(INET6_SOURCE), 0, 16)
            .sourcePort(1).destinationPort(2).build().limit();
        // infosOffset marks the end of the address blocks, where the first info entry is written.
        final int infosOffset = new ProxyAddressUnixFW.Builder().wrap(buffer, unixOffset, capacity)
            .protocol(p -> p.set(ProxyAddressProtocol.STREAM))
            .source(of(UNIX_SOURCE), 0, 108).destination(of(UNIX_SOURCE), 0, 108)
            .build().limit();

        final ProxyInfoFW.Builder info = new ProxyInfoFW.Builder();
        // One builder is rewrapped for each entry. Every wrap starts at the previous build's
        // limit, so the five entries lie back to back.
        int limit = info.wrap(buffer, infosOffset, capacity).alpn("h2").build().limit();
        limit = info.wrap(buffer, limit, capacity).authority("example.com").build().limit();
        limit = info.wrap(buffer, limit, capacity).identity(i -> i.value(of(IDENTITY), 0, IDENTITY.length))
            .build().limit();
        // This records where the first secure entry starts, for the raw byte checks further down.
        final int secureOffset = limit;
        limit = info.wrap(buffer, limit, capacity).secure(s -> s.name("CN=client")).build().limit();
        limit = info.wrap(buffer, limit, capacity).secure(s -> s.protocol("TLSv1.3")).build().limit();

        // Readers get limit as maxLimit, the end of everything written, so a reader that overruns
        // its data fails instead of reading unused buffer space.
        final ProxyAddressInetFW inet = new ProxyAddressInetFW().wrap(buffer, 0, limit);
        assertEquals(ProxyAddressProtocol.STREAM, inet.protocol().get());
        assertEquals("client.example.com", inet.source().asString());
        assertEquals("example.com", inet.destination().asString());
        assertEquals(32768, inet.sourcePort());
        assertEquals(443, inet.destinationPort());

        final ProxyAddressInet4FW inet4 = new ProxyAddressInet4FW().wrap(buffer, inet.limit(), limit);
        assertEquals(ProxyAddressProtocol.DATAGRAM, inet4.protocol().get());
        // The test expects the Inet4 block's first byte to be 1 after protocol DATAGRAM was set.
        assertEquals(1, buffer.getByte(inet4Offset));
        // 13 here and 37 for the Inet6 block are the byte sizes the test expects these blocks to
        // take.
        assertEquals(13, inet4.sizeof());
        assertArrayEquals(INET4_SOURCE, bytes(inet4.source()));
        assertEquals(65535, inet4.destinationPort());

        final ProxyAddressInet6FW inet6 = new ProxyAddressInet6FW().wrap(buffer, inet4.limit(), limit);
        assertEquals(37, inet6.sizeof());
        assertArrayEquals(INET6_SOURCE, bytes(inet6.destination()));
        assertEquals(2, inet6.destinationPort());

        final ProxyAddressUnixFW unix = new ProxyAddressUnixFW().wrap(buffer, inet6.limit(), limit);
        assertEquals(ProxyAddressProtocol.STREAM, unix.protocol().get());
        assertArrayEquals(UNIX_SOURCE, bytes(unix.destination()));

        // A single reader is rewrapped at its own limit to step through the entries in the order
        // they were written.
        final ProxyInfoFW infoRO = new ProxyInfoFW().wrap(buffer, unix.limit(), limit);
        assertEquals(ProxyInfoType.ALPN, infoRO.kind());
        assertEquals("h2", infoRO.alpn().asString());
        infoRO.wrap(buffer, infoRO.limit(), limit);
        assertEquals(ProxyInfoType.AUTHORITY, infoRO.kind());
        assertEquals("example.com", infoRO.authority().asString());
        infoRO.wrap(buffer, infoRO.limit(), limit);
        assertEquals(ProxyInfoType.IDENTITY, infoRO.kind());
        assertArrayEquals(IDENTITY, bytes(infoRO.identity().value()));
        infoRO.wrap(buffer, infoRO.limit(), limit);
        assertEquals(ProxyInfoType.SECURE, infoRO.kind());
        assertEquals(ProxySecureInfoType.NAME, infoRO.secure().kind());
        assertEquals("CN=client", infoRO.secure().name().asString());
        // These raw bytes pin the encoded form of the first secure entry, not just the parsed
        // kinds.
        assertEquals(0x20, buffer.getByte(secureOffset));
        assertEquals(0x22, buffer.getByte(secureOffset + 1));
        infoRO.wrap(buffer, infoRO.limit(), limit);
        assertEquals(ProxySecureInfoType.PROTOCOL, infoRO.secure().kind());
        assertEquals("TLSv1.3", infoRO.secure().protocol().asString());
        // The last entry must end exactly where writing stopped, which shows that every limit
        // chained cleanly.
        assertEquals(limit, infoRO.limit());
    }

    @Test
    public void shouldRefuseAddressesAndInfosCutShort()
    {
        final int capacity = buffer.capacity();
        final int limit = new ProxyAddressInetFW.Builder().wrap(buffer, 0, capacity)
            .protocol(p -> p.set(ProxyAddressProtocol.STREAM)).source("a").destination("b")
            .sourcePort(1).destinationPort(2).build().limit();
        // tryWrap reports a block cut one byte short as null rather than throwing.
        assertNull(new ProxyAddressInetFW().tryWrap(buffer, 0, limit - 1));
        // Here the buffer itself holds only 4 bytes, so the short region is the buffer's capacity
        // as well as maxLimit.
        assertNull(new ProxyAddressInetFW().tryWrap(new UnsafeBuffer(buffer, 0, 4), 0, 4));
        // wrap over the same short region is expected to throw IndexOutOfBoundsException instead
        // of returning null.
        assertThrows(IndexOutOfBoundsException.class, () -> new ProxyAddressInetFW().wrap(buffer, 0, limit - 1));

        final ProxyInfoFW.Builder info = new ProxyInfoFW.Builder();
        final ProxyInfoFW infoRO = new ProxyInfoFW();
        final int alpnLimit = info.wrap(buffer, 0, capacity).alpn("h2").build().limit();
        assertNull(infoRO.tryWrap(buffer, 0, alpnLimit - 1));
        // A one-byte buffer must be refused before any field beyond that byte is read.
        assertNull(infoRO.tryWrap(new UnsafeBuffer(buffer, 0, 1), 0, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> infoRO.wrap(buffer, 0, alpnLimit - 1));
        final int authorityLimit = info.wrap(buffer, 0, capacity).authority("example.com").build().limit();
        assertNull(infoRO.tryWrap(buffer, 0, authorityLimit - 1));
        final int identityLimit = info.wrap(buffer, 0, capacity).identity(i -> i.value(of(IDENTITY), 0, 4))
            .build().limit();
        assertNull(infoRO.tryWrap(buffer, 0, identityLimit - 1));
        // Two bytes are likewise too few for the identity entry.
        assertNull(infoRO.tryWrap(new UnsafeBuffer(buffer, 0, 2), 0, 2));
        final int secureLimit = info.wrap(buffer, 0, capacity).secure(s -> s.cipher("AES")).build().limit();
        // Each entry kind is checked one byte short, since each computes its limit from its own
        // fields.
        assertNull(infoRO.tryWrap(buffer, 0, secureLimit - 1));
    }

    @Test
    public void shouldRefuseValuesThatDoNotFit()
    {
        final int capacity = buffer.capacity();
        // The protocol lambda never calls set(), and the test expects the IllegalStateException
        // that ProxyAddressProtocolFW.Builder.build throws in that case.
        assertThrows(IllegalStateException.class, () -> new ProxyAddressInet4FW.Builder().wrap(buffer, 0, capacity)
            .protocol(p -> { }));
        // 256 characters encode to 256 bytes, and the test expects the IllegalArgumentException
        // the string builders' checkLength throws.
        assertThrows(IllegalArgumentException.class, () -> new ProxyInfoFW.Builder().wrap(buffer, 0, capacity)
            .alpn("h".repeat(256)));
        // A maxLimit of 8 leaves too little room for "example.com" and anything written before it,
        // so the builder's limit check is expected to throw.
        assertThrows(IndexOutOfBoundsException.class, () -> new ProxyInfoFW.Builder().wrap(buffer, 0, 8)
            .authority("example.com"));
    }
}
