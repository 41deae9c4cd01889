/*
 * Maps the integer codes 0 and 1 to the two isolation levels.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

public enum IsolationLevel
{
    READ_UNCOMMITTED,
    READ_COMMITTED;

    public static IsolationLevel valueOf(
        int value)
    {
        // Any other value, including a negative one, falls through to the exception.
        switch (value)
        {
        case 0: return READ_UNCOMMITTED;
        case 1: return READ_COMMITTED;
        }

        throw new IllegalArgumentException(String.format("Unrecognized value: %d", value));
    }
}
