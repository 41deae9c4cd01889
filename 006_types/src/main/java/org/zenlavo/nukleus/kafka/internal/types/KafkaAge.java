/*
 * Enumerates two ages, LIVE and HISTORICAL, decodable from integer indices matching their
 * declaration order.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public enum KafkaAge
{
    LIVE,
    HISTORICAL;

    public static KafkaAge valueOf(
        int index)
    {
        switch (index)
        {
        case 0:
            return LIVE;
        case 1:
            return HISTORICAL;
        // Any other index, including negatives, yields null instead of throwing, so callers must
        // check.
        default:
            return null;
        }
    }
}
