/*
 * Maps the four expiry-policy names carried in the encoded data to enum constants. value() returns
 * that text, and valueOf(StringFW) matches it back.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public enum AmqpTerminusExpiryPolicy
{
    LINK_DETACH("link-detach"),
    SESSION_END("session-end"),
    CONNECTION_CLOSE("connection-close"),
    NEVER("never");

    private final String value;

    AmqpTerminusExpiryPolicy(
        String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }

    /**
     * Matches the lower-case hyphenated text, not the constant names that the built-in
     * valueOf(String) expects. Text it does not recognize returns null.
     */
    public static AmqpTerminusExpiryPolicy valueOf(
        StringFW value)
    {
        String kind = value.asString();
        switch (kind)
        {
        case "link-detach":
            return LINK_DETACH;
        case "session-end":
            return SESSION_END;
        case "connection-close":
            return CONNECTION_CLOSE;
        case "never":
            return NEVER;
        default:
            return null;
        }
    }
}
