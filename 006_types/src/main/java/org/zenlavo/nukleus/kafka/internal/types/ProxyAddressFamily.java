/*
 * Names four address families and maps codes 0 to 3 onto them in declaration order; valueOf(int)
 * returns null for any other code.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum ProxyAddressFamily
{
    INET,
    INET4,
    INET6,
    UNIX;

    public static ProxyAddressFamily valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return INET;
        case 1:
            return INET4;
        case 2:
            return INET6;
        case 3:
            return UNIX;
        default:
            return null;
        }
    }
}
