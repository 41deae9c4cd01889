/*
 * Maps produce acknowledgement levels to their 16-bit codes and back. valueOf maps -1, 0 and 1 to
 * their constants and returns null for any other code.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

public enum ProduceAck
{
    NONE((short) 0),
    LEADER_ONLY((short) 1),
    IN_SYNC_REPLICAS((short) -1),
    ;

    private final short value;

    private ProduceAck(
        short value)
    {
        this.value = value;
    }

    public short value()
    {
        return value;
    }

    public static ProduceAck valueOf(
        short value)
    {
        switch (value)
        {
        case -1:
            return IN_SYNC_REPLICAS;
        case 0:
            return NONE;
        case 1:
            return LEADER_ONLY;
        default:
            return null;
        }
    }
}
