/*
 * Maps the codes 0x00 and 0x01 to SKIP and SKIP_MANY. valueOf(int) maps a code back to its
 * constant and returns null for any other code.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum KafkaSkip
{
    SKIP(0x00), SKIP_MANY(0x01);

    private final int value;

    KafkaSkip(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static KafkaSkip valueOf(
        int value)
    {
        switch (value)
        {
        case 0x00:
            return SKIP;
        case 0x01:
            return SKIP_MANY;
        default:
            return null;
        }
    }
}
