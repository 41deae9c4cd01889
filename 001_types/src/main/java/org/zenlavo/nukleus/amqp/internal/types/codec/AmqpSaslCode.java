/*
 * Enumerates SASL outcome codes with their int values. valueOf maps an int back to its constant
 * and returns null for anything outside 0 to 4, so callers decoding untrusted input must handle
 * null.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

public enum AmqpSaslCode
{

    OK(0x00),
    AUTH(0x01),
    SYS(0x02),
    SYS_PERM(0x03),
    SYS_TEMP(0x04),
    ;

    private final int value;

    AmqpSaslCode(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static AmqpSaslCode valueOf(
        int value)
    {
        switch (value)
        {
        case 0x00:
            return OK;
        case 0x01:
            return AUTH;
        case 0x02:
            return SYS;
        case 0x03:
            return SYS_PERM;
        case 0x04:
            return SYS_TEMP;
        default:
            return null;
        }
    }

}
