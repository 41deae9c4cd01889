/*
 * Maps the sender settle mode codes 0, 1 and 2 to UNSETTLED, SETTLED and MIXED, returning null for
 * any other code.
 */
package org.zenlavo.nukleus.amqp.internal.types;

public enum AmqpSenderSettleMode
{
    UNSETTLED, SETTLED, MIXED;

    public static AmqpSenderSettleMode valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return UNSETTLED;
        case 1:
            return SETTLED;
        case 2:
            return MIXED;
        }

        return null;
    }
}
