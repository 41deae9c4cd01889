/*
 * Writes a TLS ClientHello for a host name with the tls builders (server name, its extension, the
 * hello and its handshake header), then reads it back as a server would to pick a certificate:
 * the version, the cipher suites and the host name from the server_name extension.
 */
package org.zenlavo.nukleus.examples;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsClientHelloFW;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsExtensionFW;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsExtensionType;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsHandshakeFW;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsServerNameExtensionFW;
import org.zenlavo.nukleus.tls.internal.types.codec.TlsServerNameFW;

public final class TlsExample
{
    public static void main(
        String[] args)
    {
        // Pieces are built bottom-up in scratch, and only the finished handshake is copied into
        // message.
        MutableDirectBuffer scratch = new UnsafeBuffer(new byte[512]);
        MutableDirectBuffer message = new UnsafeBuffer(new byte[512]);

        TlsServerNameFW name = new TlsServerNameFW.Builder().wrap(scratch, 0, 512).hostname("example.com").build();
        // The extension is placed right after the name, and its serverNames copies the name's
        // bytes.
        TlsServerNameExtensionFW serverName = new TlsServerNameExtensionFW.Builder()
            .wrap(scratch, name.limit(), 512)
            .serverNames(v -> v.data(scratch, name.offset(), name.sizeof()))
            .build();
        // The hello's extensions field is a 16-bit length followed by the extensions.
        int extensionsAt = serverName.limit();
        // Writing starts two bytes past extensionsAt, which leaves room for the length that is
        // filled in below.
        int extensionsLimit = new TlsExtensionFW.Builder()
            .wrap(scratch, extensionsAt + 2, 512)
            .type(TlsExtensionType.SERVER_NAME.value())
            .data(scratch, serverName.offset(), serverName.sizeof())
            .build()
            .limit();
        // The length is known only once the extension is built. It counts the extension bytes but
        // not the two-byte length field itself.
        scratch.putShort(extensionsAt, (short) (extensionsLimit - extensionsAt - 2), BIG_ENDIAN);

        // The hello goes after the extensions it copies, and the extensions are passed together
        // with their length prefix. Version 3.3 is the wire version of TLS 1.2, the random is a
        // 4-byte time plus 28 bytes (here all zero), and the suites are two 2-byte codes.
        TlsClientHelloFW written = new TlsClientHelloFW.Builder()
            .wrap(scratch, extensionsLimit, 512)
            .clientVersion(v -> v.major(3).minor(3))
            .random(r -> r.epochSeconds(1_700_000_000L).randomBytes(new UnsafeBuffer(new byte[28]), 0, 28))
            .sessionId(s -> s.data(new UnsafeBuffer(new byte[0]), 0, 0))
            .suites(s -> s.data(new UnsafeBuffer(new byte[] {0x13, 0x01, (byte) 0xC0, 0x2F}), 0, 4))
            .methods(m -> m.data(new UnsafeBuffer(new byte[] {0x00}), 0, 1))
            .extensions(scratch, extensionsAt, extensionsLimit - extensionsAt)
            .build();
        // Handshake type 1 is client_hello. The body copies the hello out of scratch, so message
        // holds a self-contained handshake.
        int limit = new TlsHandshakeFW.Builder()
            .wrap(message, 0, 512)
            .type(1)
            .body(written.buffer(), written.offset(), written.sizeof())
            .build()
            .limit();

        TlsHandshakeFW handshake = new TlsHandshakeFW().tryWrap(message, 0, limit);
        OctetsFW body = handshake.body();
        // The hello is bounded by the body, so it cannot read past the handshake.
        TlsClientHelloFW hello = new TlsClientHelloFW().wrap(message, body.offset(), body.limit());
        System.out.format("handshake type %d, %d bytes%n", handshake.type(), handshake.sizeof());
        System.out.format("client version %d.%d%n", hello.clientVersion().major(), hello.clientVersion().minor());
        OctetsFW suites = hello.suites().data();
        // Each suite is two bytes. The & 0xFFFF mask keeps 0xC02F from printing as the negative
        // short that getShort returns.
        for (int offset = suites.offset(); offset < suites.limit(); offset += 2)
        {
            System.out.format("cipher suite 0x%04X%n", message.getShort(offset, BIG_ENDIAN) & 0xFFFF);
        }

        OctetsFW extensions = hello.extensions();
        // The extensions field starts with the 16-bit length written earlier, so the list ends two
        // bytes plus that length past its offset.
        int extensionsEnd = extensions.offset() + 2 + (message.getShort(extensions.offset(), BIG_ENDIAN) & 0xFFFF);
        TlsExtensionFW extension = new TlsExtensionFW();
        // One flyweight is rewrapped at each extension's limit, so the loop walks the list until
        // it reaches extensionsEnd.
        for (int offset = extensions.offset() + 2; offset < extensionsEnd; offset = extension.limit())
        {
            extension.wrap(message, offset, extensionsEnd);
            // Only server_name is decoded, and any other extension is skipped by the loop step.
            if (TlsExtensionType.valueOf(extension.type()) == TlsExtensionType.SERVER_NAME)
            {
                OctetsFW data = extension.data();
                // The extension's data is itself a server-name extension, and its serverNames
                // holds the encoded TlsServerName.
                OctetsFW names = new TlsServerNameExtensionFW().wrap(message, data.offset(), data.limit()).serverNames().data();
                TlsServerNameFW server = new TlsServerNameFW().wrap(message, names.offset(), names.limit());
                System.out.format("server name %s%n", server.hostname().asString());
            }
        }

        // With the limit one byte short, the handshake no longer fits, and tryWrap refuses it.
        System.out.format("cut short by one byte: %s%n", new TlsHandshakeFW().tryWrap(message, 0, limit - 1));
    }

    private TlsExample()
    {
    }
}
