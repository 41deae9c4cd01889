/*
 * Names link capabilities with fixed integer codes 1, 2 and 3, and converts between codes and
 * constants.
 */
package org.zenlavo.nukleus.amqp.internal.types;

public enum AmqpCapabilities
{
    SEND_ONLY(1),
    RECEIVE_ONLY(2),
    SEND_AND_RECEIVE(3);

    private final int value;

    private AmqpCapabilities(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static AmqpCapabilities valueOf(
        int value)
    {
        // Unknown codes, including 0, give null. The code of SEND_AND_RECEIVE, 3, equals 1 | 2,
        // the codes of the other two.
        switch (value)
        {
        case 1:
            return SEND_ONLY;
        case 2:
            return RECEIVE_ONLY;
        case 3:
            return SEND_AND_RECEIVE;
        }

        return null;
    }
}
