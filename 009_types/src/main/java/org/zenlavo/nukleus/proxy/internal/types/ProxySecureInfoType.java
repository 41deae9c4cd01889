/*
 * Lists the ProxySecureInfoFW variants with the integer code each stores in the type field;
 * valueOf returns the matching constant, or null when a code matches none.
 */
package org.zenlavo.nukleus.proxy.internal.types;

public enum ProxySecureInfoType
{

    PROTOCOL(0x21),

    NAME(0x22),

    CIPHER(0x23),

    SIGNATURE(0x24),

    KEY(0x25);

    private final int value;

    private ProxySecureInfoType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProxySecureInfoType valueOf(int value)
    {
        switch (value)
        {
        case 0x21:
            return PROTOCOL;
        case 0x22:
            return NAME;
        case 0x23:
            return CIPHER;
        case 0x24:
            return SIGNATURE;
        case 0x25:
            return KEY;
        default:
            return null;
        }
    }
}
