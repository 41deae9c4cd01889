/*
 * Maps the durability codes 0, 1 and 2 to enum constants and back. value() gives a constant's
 * code, and valueOf(long) looks the code up in a prebuilt hash map.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.collections.Long2ObjectHashMap;

public enum AmqpTerminusDurability
{
    NONE(0L),
    CONFIGURATION(1L),
    UNSETTLED_STATE(2L);

    private static final Long2ObjectHashMap<AmqpTerminusDurability> VALUE_BY_LONG;

    static
    {
        // Sized for three entries. A code not in the map, such as 3, makes valueOf return null
        // rather than throw.
        final Long2ObjectHashMap<AmqpTerminusDurability> valueByLong = new Long2ObjectHashMap<>(3, 0.9f);
        valueByLong.put(0L, NONE);
        valueByLong.put(1L, CONFIGURATION);
        valueByLong.put(2L, UNSETTLED_STATE);
        VALUE_BY_LONG = valueByLong;
    }

    private final long value;

    AmqpTerminusDurability(
        long value)
    {
        this.value = value;
    }

    public long value()
    {
        return value;
    }

    public static AmqpTerminusDurability valueOf(
        long value)
    {
        return VALUE_BY_LONG.get(value);
    }

}
