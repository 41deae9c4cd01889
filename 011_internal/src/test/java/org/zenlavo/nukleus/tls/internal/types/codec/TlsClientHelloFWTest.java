/*
 * Tests the TLS ClientHello flyweights against an 81-byte handshake message written by hand with
 * writeClientHello at offset 0, which every test starts from. One test reads the version, random,
 * session id, cipher suites, compression methods and server name. Another rebuilds the same bytes
 * with the builders. Others check that truncated or header-cut input gives null from tryWrap and
 * an IndexOutOfBoundsException from wrap, and that out-of-range values throw. serverName walks the
 * extension list to find the host name.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

public class TlsClientHelloFWTest
{
    private static final String HOSTNAME = "example.com";

    /**
     * 4-byte handshake header plus a 77-byte body.
     */
    private static final int HELLO_SIZE = 81;

    /**
     * 43 is the offset of the cipher-suites length: 4 header + 2 version + 32 random + 1
     * session-id length + 4 session-id bytes.
     */
    private static final int SUITES_OFFSET = 4 + 2 + 32 + 5;

    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldReadVersionSuitesAndHostName()
    {
        final int limit = writeClientHello(buffer);

        // The handshake is wrapped over the whole message, and its body gives the ClientHello
        // range, from 4 to 81.
        final TlsHandshakeFW handshake = new TlsHandshakeFW().wrap(buffer, 0, limit);
        final OctetsFW body = handshake.body();
        final TlsClientHelloFW hello = new TlsClientHelloFW().wrap(buffer, body.offset(), body.limit());
        final OctetsFW suites = hello.suites().data();

        assertEquals(1, handshake.type());
        assertEquals(HELLO_SIZE, handshake.limit());
        assertEquals(HELLO_SIZE, hello.limit());
        assertEquals(3, hello.clientVersion().major());
        assertEquals(3, hello.clientVersion().minor());
        // The first four random bytes are 0, 1, 2 and 3, read big-endian.
        assertEquals(0x00010203L, hello.random().epochSeconds());
        assertEquals(4, hello.sessionId().length());
        assertEquals(4, suites.sizeof());
        // Each suite is read as an unsigned big-endian 16-bit value.
        assertEquals(0x1301, buffer.getShort(suites.offset(), BIG_ENDIAN) & 0xFFFF);
        assertEquals(0xC02F, buffer.getShort(suites.offset() + 2, BIG_ENDIAN) & 0xFFFF);
        assertEquals(1, hello.methods().length());
        assertEquals(HOSTNAME, serverName(hello));
    }

    @Test
    public void shouldWriteTheSameHelloWithBuilders()
    {
        final int limit = writeClientHello(buffer);
        final MutableDirectBuffer scratch = new UnsafeBuffer(new byte[256]);

        final TlsServerNameFW name = new TlsServerNameFW.Builder().wrap(scratch, 0, 256).hostname(HOSTNAME).build();
        // The list copies the name bytes from scratch offset 0, and the extension is written right
        // after the name.
        final TlsServerNameExtensionFW serverName = new TlsServerNameExtensionFW.Builder()
            .wrap(scratch, name.limit(), 256)
            .serverNames(v -> v.data(scratch, name.offset(), name.sizeof()))
            .build();
        // The extensions block starts here; its 2-byte total length is skipped by the + 2 below
        // and filled in once both extensions are written.
        final int extensionsAt = serverName.limit();
        final TlsExtensionFW.Builder extensionRW = new TlsExtensionFW.Builder();
        final int signaturesLimit = extensionRW.wrap(scratch, extensionsAt + 2, 256)
            .type(TlsExtensionType.SIGNATURE_ALGORITHMS.value())
            .data(new UnsafeBuffer(new byte[] {0x00, 0x02, 0x04, 0x03}), 0, 4)
            .build()
            .limit();
        // The same builder is wrapped again at signaturesLimit, so the second extension follows
        // the first directly.
        final int extensionsLimit = extensionRW.wrap(scratch, signaturesLimit, 256)
            .type(TlsExtensionType.SERVER_NAME.value())
            .data(scratch, serverName.offset(), serverName.sizeof())
            .build()
            .limit();
        // extensionsLimit - extensionsAt - 2 is 28, the 0x001C that writeClientHello writes.
        scratch.putShort(extensionsAt, (short) (extensionsLimit - extensionsAt - 2), BIG_ENDIAN);

        final byte[] random = new byte[28];
        for (int i = 0; i < random.length; i++)
        {
            // Bytes 4 to 31, so with the epoch bytes 0, 1, 2, 3 the random matches the loop in
            // writeClientHello.
            random[i] = (byte) (i + 4);
        }
        // The client version is left unset, so the builder writes its default, 3.3.
        final TlsClientHelloFW hello = new TlsClientHelloFW.Builder()
            .wrap(scratch, extensionsLimit, 256)
            .random(r -> r.epochSeconds(0x00010203L).randomBytes(new UnsafeBuffer(random), 0, 28))
            .sessionId(s -> s.data(new UnsafeBuffer(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}), 0, 4))
            .suites(s -> s.data(new UnsafeBuffer(new byte[] {0x13, 0x01, (byte) 0xC0, 0x2F}), 0, 4))
            .methods(m -> m.data(new UnsafeBuffer(new byte[] {0x00}), 0, 1))
            .extensions(scratch, extensionsAt, extensionsLimit - extensionsAt)
            .build();

        // Written at offset 0 so it can be compared byte for byte with the hand-written message.
        final MutableDirectBuffer written = new UnsafeBuffer(new byte[256]);
        final TlsHandshakeFW handshake = new TlsHandshakeFW.Builder()
            .wrap(written, 0, 256)
            .type(1)
            .body(hello.buffer(), hello.offset(), hello.sizeof())
            .build();

        assertEquals(limit, handshake.limit());
        assertArrayEquals(bytes(buffer, limit), bytes(written, limit));
    }

    @Test
    public void shouldRefuseTruncatedHello()
    {
        final int limit = writeClientHello(buffer);

        // Cut inside the extensions: the header declares more body than arrived.
        assertNull(new TlsHandshakeFW().tryWrap(buffer, 0, limit - 5));
        // The same cut makes wrap throw, where tryWrap gives null.
        assertThrows(IndexOutOfBoundsException.class, () -> new TlsHandshakeFW().wrap(buffer, 0, limit - 5));

        // Cut inside the cipher suites: the ClientHello body itself is short.
        assertNull(new TlsClientHelloFW().tryWrap(buffer, 4, SUITES_OFFSET + 3));
        // The ClientHello starts at 4; maxLimit 46 ends after the suites length and one byte of
        // the first suite.
        assertThrows(IndexOutOfBoundsException.class, () -> new TlsClientHelloFW().wrap(buffer, 4, SUITES_OFFSET + 3));
    }

    @Test
    public void shouldRefuseHelloCutInsideAHeader()
    {
        final int limit = writeClientHello(buffer);
        // 53, the first extension: 43 + 6 for the suites (2 length + 4 bytes) + 2 for the methods
        // (count + 1) + 2 for the extensions length.
        final int extensionAt = SUITES_OFFSET + 6 + 2 + 2;
        // 81 - 11 - 3 = 67, the kind byte of the host_name entry, ahead of its 2-byte length.
        final int nameAt = limit - HOSTNAME.length() - 3;

        // Each buffer ends inside a header, before its length or kind can be read.
        assertNull(new TlsHandshakeFW().tryWrap(new UnsafeBuffer(buffer, 0, 3), 0, 3));
        // 38 bytes end after the 32 random bytes, before the session-id length byte.
        assertNull(new TlsClientHelloFW().tryWrap(new UnsafeBuffer(buffer, 0, 4 + 34), 4, 4 + 34));
        // Three bytes: the 2-byte type and only the first byte of the length.
        assertNull(new TlsExtensionFW().tryWrap(new UnsafeBuffer(buffer, 0, extensionAt + 3), extensionAt, extensionAt + 3));
        // No room at all, so the kind byte itself is missing.
        assertNull(new TlsServerNameFW().tryWrap(new UnsafeBuffer(buffer, 0, nameAt), nameAt, nameAt));
    }

    @Test
    public void shouldRefuseServerNameCutShort()
    {
        final int limit = writeClientHello(buffer);
        // 81 - 11 - 5 = 65, the 2-byte server name list length; the entry starts 2 bytes later, at
        // 67.
        final int listAt = limit - HOSTNAME.length() - 5;
        final int nameAt = listAt + 2;

        // The server name list declares 14 bytes, one more than its extension holds.
        assertNull(new TlsServerNameExtensionFW().tryWrap(buffer, listAt, limit - 1));
        // The host name declares 11 bytes, one more than remain.
        assertNull(new TlsServerNameFW().tryWrap(buffer, nameAt, limit - 1));
        // The same short range makes wrap throw.
        assertThrows(IndexOutOfBoundsException.class, () -> new TlsServerNameFW().wrap(buffer, nameAt, limit - 1));
        // The buffer ends inside the two bytes of the host name's length.
        assertNull(new TlsServerNameFW().tryWrap(new UnsafeBuffer(new byte[2]), 0, 2));
    }

    @Test
    public void shouldRefuseValuesOutOfRange()
    {
        // maxLimit 2 is exactly the size of a version.
        final TlsProtocolVersionFW.Builder version = new TlsProtocolVersionFW.Builder().wrap(buffer, 0, 2);
        final TlsServerNameFW.Builder name = new TlsServerNameFW.Builder().wrap(buffer, 0, 256);

        assertThrows(IllegalArgumentException.class, () -> version.major(256));
        assertThrows(IllegalArgumentException.class, () -> version.major(-1));
        // 65536 bytes are one more than a 16-bit length holds; the test expects
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> name.hostname("x".repeat(65536)));

        // The handshake length has 24 bits, so a body of 2^24 octets cannot be written.
        final int size = 1 << 24;
        // The buffer holds the full body, so the test expects the failure to come from the length
        // range, not from lack of space.
        final TlsHandshakeFW.Builder handshake = new TlsHandshakeFW.Builder()
            .wrap(new UnsafeBuffer(new byte[4 + size]), 0, 4 + size).type(1);
        assertThrows(IllegalArgumentException.class, () -> handshake.body(new UnsafeBuffer(new byte[size]), 0, size));
    }

    /**
     * Writes a ClientHello handshake message at offset 0 and gives its limit.
     */
    private static int writeClientHello(
        MutableDirectBuffer buffer)
    {
        int at = 0;
        at = put(buffer, at, 0x01, 0x00, 0x00, 0x4D);                   // client_hello, body of 77 bytes
        at = put(buffer, at, 0x03, 0x03);                               // client_version 3.3 (TLS 1.2)
        for (int i = 0; i < 32; i++)
        {
            at = put(buffer, at, i);                                    // random: epoch seconds 0x00010203, then 28 bytes
        }
        at = put(buffer, at, 0x04, 0xDE, 0xAD, 0xBE, 0xEF);             // session_id of 4 bytes
        at = put(buffer, at, 0x00, 0x04, 0x13, 0x01, 0xC0, 0x2F);       // 2 cipher suites
        at = put(buffer, at, 0x01, 0x00);                               // 1 compression method: null
        // 28 = 8 for signature_algorithms + 4-byte server_name header + 16 bytes of server_name
        // data.
        at = put(buffer, at, 0x00, 0x1C);                               // extensions, 28 bytes
        at = put(buffer, at, 0x00, 0x0D, 0x00, 0x04, 0x00, 0x02, 0x04, 0x03); // signature_algorithms
        // 16 = the 2-byte list length + 14.
        at = put(buffer, at, 0x00, 0x00, 0x00, 0x10);                   // server_name extension of 16 bytes
        // 14 = 1 kind byte + 2 length bytes + 11 name bytes.
        at = put(buffer, at, 0x00, 0x0E);                               // server name list of 14 bytes
        at = put(buffer, at, 0x00, 0x00, 0x0B);                         // host_name of 11 bytes
        at += buffer.putStringWithoutLengthAscii(at, HOSTNAME);
        // Keeps the layout and HELLO_SIZE in step: an edit that changes the size fails here.
        assertEquals(HELLO_SIZE, at);
        return at;
    }

    private static int put(
        MutableDirectBuffer buffer,
        int at,
        int... bytes)
    {
        for (int b : bytes)
        {
            // Each int is cast to its low byte, and at moves one place per byte written.
            buffer.putByte(at++, (byte) b);
        }
        return at;
    }

    private static String serverName(
        TlsClientHelloFW hello)
    {
        final OctetsFW extensions = hello.extensions();
        final DirectBuffer buffer = extensions.buffer();
        // The 2-byte length plus the length it declares: 51 + 2 + 28 = 81 for the hand-written
        // message.
        final int limit = extensions.offset() + 2 + (buffer.getShort(extensions.offset(), BIG_ENDIAN) & 0xFFFF);
        final TlsExtensionFW extension = new TlsExtensionFW();
        // Each pass moves on to the next extension's start and stops at the end of the block.
        for (int offset = extensions.offset() + 2; offset < limit; offset = extension.limit())
        {
            // maxLimit is the end of the block, so an extension that runs past it throws.
            extension.wrap(buffer, offset, limit);
            if (TlsExtensionType.valueOf(extension.type()) == TlsExtensionType.SERVER_NAME)
            {
                final OctetsFW data = extension.data();
                final OctetsFW names = new TlsServerNameExtensionFW().wrap(buffer, data.offset(), data.limit())
                    .serverNames().data();
                final TlsServerNameFW name = new TlsServerNameFW().wrap(buffer, names.offset(), names.limit());
                // A name of any other kind gives null.
                return TlsNameType.valueOf(name.kind()) == TlsNameType.HOSTNAME ? name.hostname().asString() : null;
            }
        }
        // Reached only when no extension is server_name.
        return null;
    }

    private static byte[] bytes(
        DirectBuffer buffer,
        int length)
    {
        final byte[] bytes = new byte[length];
        // Copies from offset 0, the start of each message in these tests.
        buffer.getBytes(0, bytes);
        return bytes;
    }
}
