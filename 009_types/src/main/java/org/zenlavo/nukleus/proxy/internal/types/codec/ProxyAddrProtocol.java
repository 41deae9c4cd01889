/*
 * Maps protocol codes 1 and 2 to STREAM and DATAGRAM and back; valueOf(int) returns null for any
 * other code, which callers must handle.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

public enum ProxyAddrProtocol
{
    STREAM(0x01),
    DATAGRAM(0x02);
    private final int value;

    ProxyAddrProtocol(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProxyAddrProtocol valueOf(int value)
    {
        switch (value)
        {
        case 0x01:
            return STREAM;
        case 0x02:
            return DATAGRAM;
        default:
            return null;
        }
    }
}
