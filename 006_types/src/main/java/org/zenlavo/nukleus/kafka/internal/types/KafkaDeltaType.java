/*
 * Lists the delta kinds and maps the encoded ordinals 0 and 1 back to constants, returning null
 * for any other number.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum KafkaDeltaType
{
    NONE,
    JSON_PATCH;

    public static KafkaDeltaType valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0: return NONE;
        case 1: return JSON_PATCH;
        default: return null;
        }
    }
}
