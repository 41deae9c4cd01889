/*
 * Round-trip tests for fixed-size address blocks and type-length-value entries. The first test
 * writes Inet4, Inet6 and unix address blocks back to back, then a TLV whose value is itself built
 * in a separate buffer from SSL fields and a nested version TLV. It then reads everything back,
 * each reader wrapped at the previous limit and bounded by the end of the written data. The second
 * test expects tryWrap to return null and wrap to throw when a region or buffer ends early. The
 * third expects builders to reject wrong address lengths, an incomplete field, out-of-range port
 * and type values, and a write past maxLimit.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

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

public class ProxyCodecTest
{
    /**
     * The source and destination arrays differ, so a swapped or misplaced address fails the array
     * compare.
     */
    private static final byte[] INET4_SOURCE = { (byte) 192, (byte) 168, 0, 1 };
    private static final byte[] INET4_DESTINATION = { 10, 0, 0, 2 };
    private static final byte[] INET6_SOURCE = new byte[16];
    private static final byte[] INET6_DESTINATION = new byte[16];
    private static final byte[] UNIX_SOURCE = Arrays.copyOf("/run/client.sock".getBytes(US_ASCII), 108);
    private static final byte[] UNIX_DESTINATION = Arrays.copyOf("/run/server.sock".getBytes(US_ASCII), 108);

    /**
     * Setting a few bytes keeps the Inet6 addresses from being all zero and makes source differ
     * from destination.
     */
    static
    {
        INET6_SOURCE[15] = 1;
        INET6_DESTINATION[0] = (byte) 0xfe;
        INET6_DESTINATION[1] = (byte) 0x80;
    }

    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[1024]);

    @Test
    public void shouldWriteAndReadAddressBlocksAndTlvs()
    {
        final int capacity = buffer.capacity();
        // As in ProxyTypesTest, each variable is the limit of the block just built, and so the
        // offset of the next one.
        final int inet6Offset = new ProxyAddrInet4FW.Builder().wrap(buffer, 0, capacity)
            .source(of(INET4_SOURCE), 0, 4).destination(of(INET4_DESTINATION), 0, 4)
            .sourcePort(56324).destinationPort(443).build().limit();
        final int unixOffset = new ProxyAddrInet6FW.Builder().wrap(buffer, inet6Offset, capacity)
            .source(of(INET6_SOURCE), 0, 16).destination(of(INET6_DESTINATION), 0, 16)
            .sourcePort(65535).destinationPort(80).build().limit();
        final int tlvsOffset = new ProxyAddrUnixFW.Builder().wrap(buffer, unixOffset, capacity)
            .source(of(UNIX_SOURCE), 0, 108).destination(of(UNIX_DESTINATION), 0, 108).build().limit();

        // An SSL TLV's value is the client and verify fields, then sub-TLVs such as the version.
        final MutableDirectBuffer ssl = new UnsafeBuffer(new byte[32]);
        final int sslVersionOffset = new ProxyTlvSslFW.Builder().wrap(ssl, 0, 32)
            .client(0x07).verify(0L).build().limit();
        // The version sub-TLV starts at the SSL fields' limit. Its limit, counted from 0 in the
        // scratch buffer, is therefore the whole SSL value length.
        final int sslLength = new ProxyTlvValueFW.Builder().wrap(ssl, sslVersionOffset, 32)
            .type(0x21).value(of("TLSv1.3".getBytes(US_ASCII)), 0, 7).build().limit();
        // sslLength bytes of the scratch buffer become the outer TLV's value, so its length must
        // come out as sslLength.
        final int alpnOffset = new ProxyTlvFW.Builder().wrap(buffer, tlvsOffset, capacity)
            .type(0x20).value(ssl, 0, sslLength).build().limit();
        // The second entry is written with ProxyTlvValueFW but later read back with ProxyTlvFW.
        // The test relies on both using the same layout for type, length and value.
        final int limit = new ProxyTlvValueFW.Builder().wrap(buffer, alpnOffset, capacity)
            .type(0x01).value(of("h2".getBytes(US_ASCII)), 0, 2).build().limit();

        final ProxyAddrInet4FW inet4 = new ProxyAddrInet4FW().wrap(buffer, 0, limit);
        // 12 here, 36 and 216 below are the block sizes the test expects.
        assertEquals(12, inet4.sizeof());
        assertArrayEquals(INET4_SOURCE, bytes(inet4.source()));
        assertArrayEquals(INET4_DESTINATION, bytes(inet4.destination()));
        assertEquals(56324, inet4.sourcePort());
        assertEquals(443, inet4.destinationPort());
        // 56324 is 0xDC04, so this asserts that byte 8, right after the two four-byte addresses,
        // holds the port's high byte.
        assertEquals((byte) 0xdc, buffer.getByte(8));

        final ProxyAddrInet6FW inet6 = new ProxyAddrInet6FW().wrap(buffer, inet4.limit(), limit);
        assertEquals(36, inet6.sizeof());
        assertArrayEquals(INET6_SOURCE, bytes(inet6.source()));
        assertArrayEquals(INET6_DESTINATION, bytes(inet6.destination()));
        assertEquals(65535, inet6.sourcePort());
        assertEquals(80, inet6.destinationPort());

        final ProxyAddrUnixFW unix = new ProxyAddrUnixFW().wrap(buffer, inet6.limit(), limit);
        assertEquals(216, unix.sizeof());
        assertArrayEquals(UNIX_SOURCE, bytes(unix.source()));
        assertArrayEquals(UNIX_DESTINATION, bytes(unix.destination()));

        final ProxyTlvFW tlv = new ProxyTlvFW().wrap(buffer, unix.limit(), limit);
        assertEquals(0x20, tlv.type());
        assertEquals(15, tlv.length());
        // The length's low byte sits two bytes into the TLV.
        assertEquals(15, buffer.getByte(tlv.offset() + 2));
        // The SSL reader is bounded by the TLV value's limit, so it cannot run into the next TLV.
        final ProxyTlvSslFW sslRO = new ProxyTlvSslFW().wrap(buffer, tlv.value().offset(), tlv.value().limit());
        assertEquals(0x07, sslRO.client());
        assertEquals(0L, sslRO.verify());
        final ProxyTlvValueFW version = new ProxyTlvValueFW().wrap(buffer, sslRO.limit(), tlv.value().limit());
        assertEquals(0x21, version.type());
        assertEquals("TLSv1.3", new String(bytes(version.value()), US_ASCII));
        // The nested version TLV must end exactly where the outer value ends.
        assertEquals(tlv.value().limit(), version.limit());

        // Rewrapping at tlv.limit() moves the same reader to the second entry.
        tlv.wrap(buffer, tlv.limit(), limit);
        assertEquals(0x01, tlv.type());
        assertEquals("h2", new String(bytes(tlv.value()), US_ASCII));
        // The final limit equals the end of the data written.
        assertEquals(limit, tlv.limit());
    }

    @Test
    public void shouldRefuseBlocksCutShort()
    {
        final int limit = new ProxyAddrInet4FW.Builder().wrap(buffer, 0, buffer.capacity())
            .source(of(INET4_SOURCE), 0, 4).destination(of(INET4_DESTINATION), 0, 4)
            .sourcePort(1).destinationPort(2).build().limit();
        // A block one byte short of its limit is refused.
        assertNull(new ProxyAddrInet4FW().tryWrap(buffer, 0, limit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new ProxyAddrInet4FW().wrap(buffer, 0, limit - 1));
        // 215 is one byte short of the 216 bytes the unix block takes.
        assertNull(new ProxyAddrUnixFW().tryWrap(buffer, 0, 215));

        final int tlvLimit = new ProxyTlvFW.Builder().wrap(buffer, 0, buffer.capacity())
            .type(0x01).value(of("h2".getBytes(US_ASCII)), 0, 2).build().limit();
        assertNull(new ProxyTlvFW().tryWrap(buffer, 0, tlvLimit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new ProxyTlvFW().wrap(buffer, 0, tlvLimit - 1));
        // The buffer ends inside the TLV's length field.
        assertNull(new ProxyTlvFW().tryWrap(new UnsafeBuffer(buffer, 0, 2), 0, 2));
        // A two-byte buffer is likewise too small for a ProxyTlvValueFW header.
        assertNull(new ProxyTlvValueFW().tryWrap(new UnsafeBuffer(buffer, 0, 2), 0, 2));
        // The test expects four bytes to be too few for the SSL fields.
        assertNull(new ProxyTlvSslFW().tryWrap(buffer, 0, 4));
    }

    @Test
    public void shouldRefuseValuesThatDoNotFit()
    {
        final int capacity = buffer.capacity();
        // A 3-byte source is rejected, while the Inet4 block takes exactly 4 bytes.
        assertThrows(IllegalArgumentException.class, () -> new ProxyAddrInet4FW.Builder().wrap(buffer, 0, capacity)
            .source(of(INET4_SOURCE), 0, 3));
        // Setting only 16 of the 108 bytes through the lambda is expected to give
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new ProxyAddrUnixFW.Builder().wrap(buffer, 0, capacity)
            .source(o -> o.set(of(UNIX_SOURCE), 0, 16)));
        // 65536 is one past the largest unsigned 16-bit port.
        assertThrows(IllegalArgumentException.class, () -> new ProxyAddrInet4FW.Builder().wrap(buffer, 0, capacity)
            .sourcePort(65536));
        // 256 is refused as a type, one past the largest value a byte holds.
        assertThrows(IllegalArgumentException.class, () -> new ProxyTlvFW.Builder().wrap(buffer, 0, capacity)
            .type(256));
        // A maxLimit of 4 cannot hold the type, the length and the two value bytes, so writing the
        // value throws.
        assertThrows(IndexOutOfBoundsException.class, () -> new ProxyTlvFW.Builder().wrap(buffer, 0, 4)
            .type(0x01).value(of("h2".getBytes(US_ASCII)), 0, 2));
    }
}
