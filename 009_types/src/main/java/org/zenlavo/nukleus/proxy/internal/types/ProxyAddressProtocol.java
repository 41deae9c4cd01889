/*
 * Names the two address protocols and maps an encoded ordinal back to one, returning null when
 * unknown.
 */
package org.zenlavo.nukleus.proxy.internal.types;

public enum ProxyAddressProtocol
{
    STREAM, DATAGRAM;

    public static ProxyAddressProtocol valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0: return STREAM;
        case 1: return DATAGRAM;
        }

        return null;
    }
}
