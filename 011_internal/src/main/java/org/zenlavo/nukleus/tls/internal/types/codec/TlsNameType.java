/*
 * Maps the one-byte server name type code to an enum; code 0 is HOSTNAME, and valueOf(int) returns
 * null for every other code rather than throwing.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

public enum TlsNameType
{
    HOSTNAME(0x00);

    private final int value;

    TlsNameType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static TlsNameType valueOf(int value)
    {
        switch(value)
        {
        case 0x00:
            return HOSTNAME;
        default:
            return null;
        }
    }
}
