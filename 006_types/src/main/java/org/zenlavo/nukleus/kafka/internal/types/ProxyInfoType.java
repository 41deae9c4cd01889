/*
 * Lists the proxy info kinds, each tied to a numeric wire code, and maps a code back to its kind.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum ProxyInfoType
{
    ALPN(0x01),
    AUTHORITY(0x02),
    IDENTITY(0x05),
    SECURE(0x20),
    NAMESPACE(0x30);

    private final int value;

    ProxyInfoType(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String); an unknown code returns null rather than throwing,
     * so callers must handle null.
     */
    public static ProxyInfoType valueOf(
        int value)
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
