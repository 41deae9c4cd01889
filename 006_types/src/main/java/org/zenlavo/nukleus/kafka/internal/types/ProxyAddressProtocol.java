/*
 * Maps protocol code 0 to STREAM and 1 to DATAGRAM; other codes yield null.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum ProxyAddressProtocol
{
    STREAM,
    DATAGRAM;

    public static ProxyAddressProtocol valueOf(
        int value)
    {
        switch (value)
        {
        case 0: return STREAM;
        case 1: return DATAGRAM;
        default: return null;
        }
    }
}
