/*
 * Maps the integer ordinal 0 to CHALLENGE and any other value to null.
 */
package org.zenlavo.nukleus.kafka.internal.types.control;

public enum Capability
{
    CHALLENGE;

    public static Capability valueOf(int ordinal)
    {
        switch(ordinal)
        {
        case 0:
            return CHALLENGE;
        default:
            return null;
        }
    }
}
