/*
 * Maps the address family codes 1, 2 and 3 to INET4, INET6 and UNIX and back; valueOf(int) returns
 * null for any other code, so callers must check.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

public enum ProxyAddrFamily
{
    INET4(0x01),
    INET6(0x02),
    UNIX(0x03);
    private final int value;

    ProxyAddrFamily(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProxyAddrFamily valueOf(int value)
    {
        switch (value)
        {
        case 0x01:
            return INET4;
        case 0x02:
            return INET6;
        case 0x03:
            return UNIX;
        default:
            return null;
        }
    }
}
