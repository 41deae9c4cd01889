/*
 * Lists the described types this codec recognises, each paired with the numeric descriptor code
 * that identifies it, and maps a code back to its constant. valueOf(long) returns null instead of
 * throwing for any code it does not list, and AmqpDescribedTypeFW treats that null as an unknown
 * descriptor.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

/**
 * The described types of AMQP 1.0, each with the numeric part of its descriptor (domain 0x00000000).
 */
public enum AmqpDescribedType
{
    OPEN(0x10L),
    BEGIN(0x11L),
    ATTACH(0x12L),
    FLOW(0x13L),
    TRANSFER(0x14L),
    DISPOSITION(0x15L),
    DETACH(0x16L),
    END(0x17L),
    CLOSE(0x18L),
    ERROR(0x1dL),
    RECEIVED(0x23L),
    ACCEPTED(0x24L),
    REJECTED(0x25L),
    RELEASED(0x26L),
    MODIFIED(0x27L),
    SOURCE(0x28L),
    TARGET(0x29L),
    COORDINATOR(0x30L),
    DECLARED(0x33L),
    TRANSACTIONAL_STATE(0x34L),
    SASL_MECHANISMS(0x40L),
    SASL_INIT(0x41L),
    SASL_CHALLENGE(0x42L),
    SASL_RESPONSE(0x43L),
    SASL_OUTCOME(0x44L),
    HEADER(0x70L),
    DELIVERY_ANNOTATIONS(0x71L),
    MESSAGE_ANNOTATIONS(0x72L),
    PROPERTIES(0x73L),
    APPLICATION_PROPERTIES(0x74L),
    DATA(0x75L),
    SEQUENCE(0x76L),
    VALUE(0x77L),
    FOOTER(0x78L);

    /**
     * The descriptor code, written by builders through value() and matched by valueOf.
     */
    private final long value;

    AmqpDescribedType(
        long value)
    {
        this.value = value;
    }

    public long value()
    {
        return value;
    }

    public static AmqpDescribedType valueOf(
        long value)
    {
        // The range check comes before the int cast. Without it, 0x100000016 would truncate to
        // 0x16 and come back as DETACH. Negative codes are refused the same way.
        if (value < 0L || value > 0xffL)
        {
            return null;
        }
        // Gaps in the numbering, such as 0x19 to 0x1c, reach the default and give null. The switch
        // is not derived from the enum, so a new constant also needs a matching case here.
        switch ((int) value)
        {
        case 0x10:
            return OPEN;
        case 0x11:
            return BEGIN;
        case 0x12:
            return ATTACH;
        case 0x13:
            return FLOW;
        case 0x14:
            return TRANSFER;
        case 0x15:
            return DISPOSITION;
        case 0x16:
            return DETACH;
        case 0x17:
            return END;
        case 0x18:
            return CLOSE;
        case 0x1d:
            return ERROR;
        case 0x23:
            return RECEIVED;
        case 0x24:
            return ACCEPTED;
        case 0x25:
            return REJECTED;
        case 0x26:
            return RELEASED;
        case 0x27:
            return MODIFIED;
        case 0x28:
            return SOURCE;
        case 0x29:
            return TARGET;
        case 0x30:
            return COORDINATOR;
        case 0x33:
            return DECLARED;
        case 0x34:
            return TRANSACTIONAL_STATE;
        case 0x40:
            return SASL_MECHANISMS;
        case 0x41:
            return SASL_INIT;
        case 0x42:
            return SASL_CHALLENGE;
        case 0x43:
            return SASL_RESPONSE;
        case 0x44:
            return SASL_OUTCOME;
        case 0x70:
            return HEADER;
        case 0x71:
            return DELIVERY_ANNOTATIONS;
        case 0x72:
            return MESSAGE_ANNOTATIONS;
        case 0x73:
            return PROPERTIES;
        case 0x74:
            return APPLICATION_PROPERTIES;
        case 0x75:
            return DATA;
        case 0x76:
            return SEQUENCE;
        case 0x77:
            return VALUE;
        case 0x78:
            return FOOTER;
        default:
            return null;
        }
    }
}
