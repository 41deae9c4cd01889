/*
 * Names the two kind codes of KafkaValueMatchFW: VALUE for 0x00 and SKIP for 0x01, matching its
 * KIND_VALUE and KIND_SKIP. valueOf returns null for any other code.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum KafkaValueMatchType
{

    VALUE(0x00), SKIP(0x01);


    private final int value;

    KafkaValueMatchType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static KafkaValueMatchType valueOf(int value)
    {
        switch (value)
        {
        case 0x00:
            return VALUE;
        case 0x01:
            return SKIP;
        default:
            return null;
        }
    }
}
