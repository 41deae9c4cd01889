/*
 * Converts integer codes 0, 1 and 2 into the three states, in declaration order.
 */
package org.zenlavo.nukleus.http.internal.types.control;

public enum State
{
    NONE,
    NEW,
    ESTABLISHED;

    public static State valueOf(int value)
    {
        switch (value)
        {
        case 0: return NONE;
        case 1: return NEW;
        case 2: return ESTABLISHED;
        // Any other code, such as 3 or -1, throws instead of returning null.
        default: throw new IllegalArgumentException(String.format("Unrecognized value: %d", value));
        }
    }
}
