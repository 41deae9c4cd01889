/*
 * Maps the two receiver settle mode codes, 0 and 1, to enum constants and back.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

public enum AmqpReceiverSettleMode
{
    FIRST(0),
    SECOND(1);

    private final int value;

    private AmqpReceiverSettleMode(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Returns null for any code other than 0 or 1 rather than throwing.
     */
    public static AmqpReceiverSettleMode valueOf(int mode)
    {
        switch (mode)
        {
        case  0: return FIRST;
        case  1: return SECOND;
        default: return null;
        }
    }
}
