/*
 * Writes a PROXY v2 IPv4 address block with an ALPN TLV, then a proxy stream address with an ALPN,
 * an authority and a secure info, all with the builders; reads each back and prints it; shows a
 * block cut short being refused.
 */
package org.zenlavo.nukleus.examples;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressInetFW;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressProtocol;
import org.zenlavo.nukleus.proxy.internal.types.OctetsFW;
import org.zenlavo.nukleus.proxy.internal.types.ProxyInfoFW;
import org.zenlavo.nukleus.proxy.internal.types.codec.ProxyAddrInet4FW;
import org.zenlavo.nukleus.proxy.internal.types.codec.ProxyTlvFW;

public final class ProxyExample
{
    public static void main(
        String[] args)
    {
        // Both parts write into this one 256-byte buffer from offset 0, so the second part
        // overwrites the PROXY block once it has been printed.
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);
        byte[] alpn = "h2".getBytes(StandardCharsets.US_ASCII);

        // The chain ends in limit(), so tlvOffset is the first byte after the IPv4 address block,
        // and the TLV below is written right behind it.
        int tlvOffset = new ProxyAddrInet4FW.Builder().wrap(buffer, 0, buffer.capacity())
            .source(new UnsafeBuffer(new byte[] { (byte) 192, (byte) 168, 0, 1 }), 0, 4)
            .destination(new UnsafeBuffer(new byte[] { 10, 0, 0, 2 }), 0, 4)
            .sourcePort(56324)
            .destinationPort(443)
            .build()
            .limit();
        // Type 0x01 is the ALPN TLV type in PROXY protocol v2, and the value is the two ASCII
        // bytes of "h2"; blockLimit therefore ends the whole block.
        int blockLimit = new ProxyTlvFW.Builder().wrap(buffer, tlvOffset, buffer.capacity())
            .type(0x01)
            .value(new UnsafeBuffer(alpn), 0, alpn.length)
            .build()
            .limit();

        ProxyAddrInet4FW inet4 = new ProxyAddrInet4FW().wrap(buffer, 0, blockLimit);
        // The TLV is read at inet4.limit(), which is where it was written, and is bounded by
        // blockLimit.
        ProxyTlvFW tlv = new ProxyTlvFW().wrap(buffer, inet4.limit(), blockLimit);
        System.out.format("PROXY v2 IPv4 block: %s:%d -> %s:%d%n", ip(inet4.source()), inet4.sourcePort(),
            ip(inet4.destination()), inet4.destinationPort());
        // tlv.length() is used as the count of value bytes, so the string is exactly "h2".
        System.out.format("TLV type 0x%02x: %s%n", tlv.type(),
            tlv.value().buffer().getStringWithoutLengthAscii(tlv.value().offset(), tlv.length()));
        // The limit stops one byte before the end of the address block, so the block no longer
        // fits and tryWrap refuses it.
        System.out.format("block cut short: %s%n", new ProxyAddrInet4FW().tryWrap(buffer, 0, inet4.limit() - 1));

        int infoOffset = new ProxyAddressInetFW.Builder().wrap(buffer, 0, buffer.capacity())
            .protocol(p -> p.set(ProxyAddressProtocol.STREAM))
            .source("client.example.com")
            .destination("example.com")
            .sourcePort(56324)
            .destinationPort(443)
            .build()
            .limit();
        // A single builder is rewrapped for each info, each time starting at the previous info's
        // limit, so the three infos lie back to back right after the address.
        ProxyInfoFW.Builder infoRW = new ProxyInfoFW.Builder();
        int limit = infoRW.wrap(buffer, infoOffset, buffer.capacity()).alpn("h2").build().limit();
        limit = infoRW.wrap(buffer, limit, buffer.capacity()).authority("example.com").build().limit();
        limit = infoRW.wrap(buffer, limit, buffer.capacity()).secure(s -> s.name("CN=client")).build().limit();

        ProxyAddressInetFW address = new ProxyAddressInetFW().wrap(buffer, 0, limit);
        System.out.println(address);
        // The first info is read with wrap because at least one was written. Each later one is
        // read with tryWrap on the same flyweight at the previous limit, and the loop stops once
        // tryWrap refuses at the end.
        for (ProxyInfoFW info = new ProxyInfoFW().wrap(buffer, address.limit(), limit);
             info != null;
             info = info.tryWrap(buffer, info.limit(), limit))
        {
            System.out.format("%s: %s%n", info.kind(), info);
        }
    }

    private static String ip(
        OctetsFW address)
    {
        DirectBuffer buffer = address.buffer();
        int offset = address.offset();
        // getByte is signed, so the & 0xff mask turns a byte such as 0xC0 (-64) back into 192.
        return String.format("%d.%d.%d.%d", buffer.getByte(offset) & 0xff, buffer.getByte(offset + 1) & 0xff,
            buffer.getByte(offset + 2) & 0xff, buffer.getByte(offset + 3) & 0xff);
    }

    private ProxyExample()
    {
    }
}
