/*
 * Maps the receiver settle mode codes 0 and 1 to FIRST and SECOND, and any other code to null.
 */
package org.zenlavo.nukleus.amqp.internal.types;

public enum AmqpReceiverSettleMode
{
    FIRST, SECOND;

    public static AmqpReceiverSettleMode valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return FIRST;
        case 1:
            return SECOND;
        }

        return null;
    }
}
