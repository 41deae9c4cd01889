/*
 * Sender settle modes, each tied to the integer that encodes it.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

public enum AmqpSenderSettleMode
{
    UNSETTLED(0), SETTLED(1), MIXED(2);

    private final int value;

    private AmqpSenderSettleMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Maps the encoded integer back to a mode, returning null for anything outside 0 to 2.
     */
    public static AmqpSenderSettleMode valueOf(int value)
    {
        switch (value)
        {
        case 0:
            return UNSETTLED;
        case 1:
            return SETTLED;
        case 2:
            return MIXED;
        default:
            return null;
        }
    }
}
