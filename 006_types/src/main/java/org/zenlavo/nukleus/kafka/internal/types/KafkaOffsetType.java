/*
 * Maps the two offset kinds to the single-byte codes -1 and -2, and valueOf(byte) maps codes back
 * to kinds, returning null for any other byte.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum KafkaOffsetType
{
    LIVE((byte) -1),
    HISTORICAL((byte) -2);

    private final byte value;

    private KafkaOffsetType(byte value)
    {
        this.value = value;
    }

    public byte value()
    {
        return value;
    }

    public static KafkaOffsetType valueOf(byte value)
    {
        switch (value)
        {
        case -1: return LIVE;
        case -2: return HISTORICAL;
        default: return null;
        }
    }
}
