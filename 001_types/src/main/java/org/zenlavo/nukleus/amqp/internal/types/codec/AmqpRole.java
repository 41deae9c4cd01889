/*
 * Pairs each of the two roles with a fixed integer code; value() and valueOf(int) convert between
 * role and code in either direction.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

public enum AmqpRole
{

    SENDER(0x42),
    RECEIVER(0x41),
    ;

    private final int value;

    AmqpRole(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static AmqpRole valueOf(
        int value)
    {
        switch (value)
        {
        case 0x42:
            return SENDER;
        case 0x41:
            return RECEIVER;
        // Any other code yields null rather than an exception, so callers must check the result.
        default:
            return null;
        }
    }

}
