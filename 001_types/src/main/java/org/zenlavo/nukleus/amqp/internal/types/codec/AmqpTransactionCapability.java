/*
 * Maps the five AMQP transaction capability symbols to enum constants and back. value() gives the
 * wire text for encoding, and valueOf(StringFW) resolves decoded text to a constant.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public enum AmqpTransactionCapability
{
    LOCAL_TRANSACTIONS("amqp:local-transactions"),

    DISTRIBUTED_TRANSACTIONS("amqp:distributed-transactions"),

    PROMOTABLE_TRANSACTIONS("amqp:promotable-transactions"),

    MULTI_TXNS_PER_SSN("amqp:multi-txns-per-ssn"),

    MULTI_SSNS_PER_TXN("amqp:multi-ssns-per-txn");

    private final String value;

    private AmqpTransactionCapability(
        String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }

    /**
     * Matching is exact and case-sensitive against the five strings above. Any other text returns
     * null rather than throwing, so callers must handle an unknown capability.
     */
    public static AmqpTransactionCapability valueOf(StringFW value)
    {
        String kind = value.asString();
        switch (kind)
        {

        case "amqp:local-transactions":
            return LOCAL_TRANSACTIONS;

        case "amqp:distributed-transactions":
            return DISTRIBUTED_TRANSACTIONS;

        case "amqp:promotable-transactions":
            return PROMOTABLE_TRANSACTIONS;

        case "amqp:multi-txns-per-ssn":
            return MULTI_TXNS_PER_SSN;

        case "amqp:multi-ssns-per-txn":
            return MULTI_SSNS_PER_TXN;
        }
        return null;
    }
}
