package org.zenlavo.nukleus.kafka.internal.types;

/**
 * What a merged stream may do; its callers name only producing and fetching together (0x03).
 */
public enum KafkaCapabilities
{
    PRODUCE_AND_FETCH(0x03);

    private final int value;

    KafkaCapabilities(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static KafkaCapabilities valueOf(
        int value)
    {
        switch (value)
        {
        case 0x03:
            return PRODUCE_AND_FETCH;
        default:
            return null;
        }
    }
}
