/*
 * Lists the message section kinds, each paired with its numeric descriptor code, and resolves a
 * code back to its constant.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.collections.Long2ObjectHashMap;

public enum AmqpSectionType
{
    HEADER(0x70),
    DELIVERY_ANNOTATIONS(0x71),
    MESSAGE_ANNOTATIONS(0x72),
    PROPERTIES(0x73),
    APPLICATION_PROPERTIES(0x74),
    DATA(0x75),
    SEQUENCE(0x76),
    VALUE(0x77),
    FOOTER(0x78);

    /**
     * Keyed by code so that valueOf(long) can find a constant without scanning values().
     */
    private static final Long2ObjectHashMap<AmqpSectionType> VALUE_BY_LONG;

    static
    {
        // Capacity 9 with load factor 0.9 is sized for the nine entries below.
        final Long2ObjectHashMap<AmqpSectionType> valueByLong = new Long2ObjectHashMap<>(9, 0.9f);
        valueByLong.put(0x70L, HEADER);
        valueByLong.put(0x71L, DELIVERY_ANNOTATIONS);
        valueByLong.put(0x72L, MESSAGE_ANNOTATIONS);
        valueByLong.put(0x73L, PROPERTIES);
        valueByLong.put(0x74L, APPLICATION_PROPERTIES);
        valueByLong.put(0x75L, DATA);
        valueByLong.put(0x76L, SEQUENCE);
        valueByLong.put(0x77L, VALUE);
        valueByLong.put(0x78L, FOOTER);

        VALUE_BY_LONG = valueByLong;
    }

    private final long value;

    AmqpSectionType(
        long value)
    {
        this.value = value;
    }

    public long value()
    {
        return value;
    }

    /**
     * An overload of the enum's implicit valueOf(String); it returns null for a code that is not
     * in the map.
     */
    public static AmqpSectionType valueOf(
        long value)
    {
        return VALUE_BY_LONG.get(value);
    }
}
