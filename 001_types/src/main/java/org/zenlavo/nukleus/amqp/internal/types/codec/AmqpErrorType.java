/*
 * Enumerates AMQP error conditions, each paired with the symbol text used in the encoded form.
 * value() gives the text to encode, while the static valueOf(StringFW) maps decoded symbol text
 * back to a constant through a string switch. Any text it does not list yields null. The switch
 * cases and the constructor arguments must be kept in step, because neither is derived from the
 * other.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public enum AmqpErrorType
{
    /**
     * General conditions have a single amqp: prefix; connection, session, link and transaction
     * conditions add a second colon-separated scope.
     */
    INTERNAL_ERROR("amqp:internal-error"),
    NOT_FOUND("amqp:not-found"),
    UNAUTHORIZED_ACCESS("amqp:unauthorized-access"),
    DECODE_ERROR("amqp:decode-error"),
    RESOURCE_LIMIT_EXCEEDED("amqp:resource-limit-exceeded"),
    NOT_ALLOWED("amqp:not-allowed"),
    INVALID_FIELD("amqp:invalid-field"),
    NOT_IMPLEMENTED("amqp:not-implemented"),
    RESOURCE_LOCKED("amqp:resource-locked"),
    PRECONDITION_FAILED("amqp:precondition-failed"),
    RESOURCE_DELETED("amqp:resource-deleted"),
    ILLEGAL_STATE("amqp:illegal-state"),
    FRAME_SIZE_TOO_SMALL("amqp:frame-size-too-small"),
    CONNECTION_FORCED("amqp:connection:forced"),
    CONNECTION_FRAMING_ERROR("amqp:connection:framing-error"),
    CONNECTION_REDIRECT("amqp:connection:redirect"),
    SESSION_WINDOW_VIOLATION("amqp:session:window-violation"),
    SESSION_ERRANT_LINK("amqp:session:errant-link"),
    SESSION_HANDLE_IN_USE("amqp:session:handle-in-use"),
    SESSION_UNATTACHED_HANDLE("amqp:session:unattached-handle"),
    LINK_DETACH_FORCED("amqp:link:detach-forced"),
    LINK_TRANSFER_LIMIT_EXCEEDED("amqp:link:transfer-limit-exceeded"),
    LINK_MESSAGE_SIZE_EXCEEDED("amqp:link:message-size-exceeded"),
    LINK_REDIRECT("amqp:link:redirect"),
    LINK_STOLEN("amqp:link:stolen"),
    TRANSACTION_UNKNOWN_ID("amqp:transaction:unknown-id"),
    TRANSACTION_ROLLBACK("amqp:transaction:rollback"),
    TRANSACTION_TIMEOUT("amqp:transaction:timeout");

    /**
     * Exact, case-sensitive symbol text, matched as-is by valueOf.
     */
    private final String value;

    private AmqpErrorType(String value)
    {
        this.value = value;
    }

    public String value()
    {
        return value;
    }

    /**
     * Overloads the implicit valueOf(String), which matches constant names; this one matches
     * encoded text, e.g. "amqp:link:stolen" returns LINK_STOLEN while "LINK_STOLEN" returns null.
     */
    public static AmqpErrorType valueOf(StringFW value)
    {
        String kind = value.asString();
        // Matching is exact, so any difference in case or extra characters falls through to the
        // default.
        switch (kind)
        {
        case "amqp:internal-error":
            return INTERNAL_ERROR;
        case "amqp:not-found":
            return NOT_FOUND;
        case "amqp:unauthorized-access":
            return UNAUTHORIZED_ACCESS;
        case "amqp:decode-error":
            return DECODE_ERROR;
        case "amqp:resource-limit-exceeded":
            return RESOURCE_LIMIT_EXCEEDED;
        case "amqp:not-allowed":
            return NOT_ALLOWED;
        case "amqp:invalid-field":
            return INVALID_FIELD;
        case "amqp:not-implemented":
            return NOT_IMPLEMENTED;
        case "amqp:resource-locked":
            return RESOURCE_LOCKED;
        case "amqp:precondition-failed":
            return PRECONDITION_FAILED;
        case "amqp:resource-deleted":
            return RESOURCE_DELETED;
        case "amqp:illegal-state":
            return ILLEGAL_STATE;
        case "amqp:frame-size-too-small":
            return FRAME_SIZE_TOO_SMALL;
        case "amqp:connection:forced":
            return CONNECTION_FORCED;
        case "amqp:connection:framing-error":
            return CONNECTION_FRAMING_ERROR;
        case "amqp:connection:redirect":
            return CONNECTION_REDIRECT;
        case "amqp:session:window-violation":
            return SESSION_WINDOW_VIOLATION;
        case "amqp:session:errant-link":
            return SESSION_ERRANT_LINK;
        case "amqp:session:handle-in-use":
            return SESSION_HANDLE_IN_USE;
        case "amqp:session:unattached-handle":
            return SESSION_UNATTACHED_HANDLE;
        case "amqp:link:detach-forced":
            return LINK_DETACH_FORCED;
        case "amqp:link:transfer-limit-exceeded":
            return LINK_TRANSFER_LIMIT_EXCEEDED;
        case "amqp:link:message-size-exceeded":
            return LINK_MESSAGE_SIZE_EXCEEDED;
        case "amqp:link:redirect":
            return LINK_REDIRECT;
        case "amqp:link:stolen":
            return LINK_STOLEN;
        case "amqp:transaction:unknown-id":
            return TRANSACTION_UNKNOWN_ID;
        case "amqp:transaction:rollback":
            return TRANSACTION_ROLLBACK;
        case "amqp:transaction:timeout":
            return TRANSACTION_TIMEOUT;
        // An unknown condition gives null rather than an exception, and AmqpErrorTypeFW.get()
        // passes that null on.
        default:
            return null;
        }
    }
}
