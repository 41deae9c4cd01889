package org.zenlavo.nukleus.proxy.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Octets the tests hand to the builders, and the octets they read back.
 */
public final class ProxyOctets
{
    public static DirectBuffer of(
        byte[] bytes)
    {
        return new UnsafeBuffer(bytes);
    }

    public static byte[] bytes(
        OctetsFW octets)
    {
        final byte[] bytes = new byte[octets.sizeof()];
        octets.buffer().getBytes(octets.offset(), bytes);
        return bytes;
    }

    private ProxyOctets()
    {
    }
}
