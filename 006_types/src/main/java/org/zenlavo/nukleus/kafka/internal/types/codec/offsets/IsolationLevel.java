/*
 * Kafka isolation levels, with valueOf mapping code 0 to READ_UNCOMMITTED and 1 to READ_COMMITTED.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

public enum IsolationLevel
{
    READ_UNCOMMITTED,
    READ_COMMITTED;

    public static IsolationLevel valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0:
            return READ_UNCOMMITTED;
        case 1:
            return READ_COMMITTED;
        default:
            // Any other code gives null.
            return null;
        }
    }
}
