/*
 * Maps the two AMQP standard distribution-mode symbols to constants and back to their symbol text.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public enum AmqpStandardDistributionMode
{
    MOVE("move"),
    COPY("copy");

    private final String value;

    AmqpStandardDistributionMode(
        String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }

    /**
     * Matches the exact, case-sensitive text; any other symbol yields null.
     */
    public static AmqpStandardDistributionMode valueOf(
        StringFW value)
    {
        final String kind = value.asString();
        switch (kind)
        {
        case "move":
            return MOVE;
        case "copy":
            return COPY;
        }
        return null;
    }
}
