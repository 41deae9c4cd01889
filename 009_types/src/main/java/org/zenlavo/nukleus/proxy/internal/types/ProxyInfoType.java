/*
 * Enumerates the ProxyInfoFW variants, each bound to the integer code held in the type field;
 * valueOf maps a code back to its constant and returns null for any code without one.
 */
package org.zenlavo.nukleus.proxy.internal.types;

public enum ProxyInfoType
{

    ALPN(0x01),

    AUTHORITY(0x02),

    IDENTITY(0x05),

    SECURE(0x20),

    NAMESPACE(0x30);

    private final int value;

    private ProxyInfoType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProxyInfoType valueOf(int value)
    {
        switch (value)
        {
        case 0x01:
            return ALPN;
        case 0x02:
            return AUTHORITY;
        case 0x05:
            return IDENTITY;
        case 0x20:
            return SECURE;
        case 0x30:
            return NAMESPACE;
        default:
            return null;
        }
    }
}
