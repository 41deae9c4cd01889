/*
 * Enumerates the thirteen AMQP message property fields and maps the integer codes 0 to 12 onto
 * them in declaration order.
 */
package org.zenlavo.nukleus.amqp.internal.types;

public enum AmqpMessagePropertyKind
{
    MESSAGE_ID, USER_ID, TO, SUBJECT, REPLY_TO, CORRELATION_ID, CONTENT_TYPE, CONTENT_ENCODING, ABSOLUTE_EXPIRY_TIME, CREATION_TIME, GROUP_ID, GROUP_SEQUENCE, REPLY_TO_GROUP_ID;

    public static AmqpMessagePropertyKind valueOf(
        int value)
    {
        // Code n returns the constant declared at position n counting from zero; for example, 5
        // gives CORRELATION_ID. Anything outside 0..12 gives null rather than an exception.
        switch (value)
        {
        case 0:
            return MESSAGE_ID;
        case 1:
            return USER_ID;
        case 2:
            return TO;
        case 3:
            return SUBJECT;
        case 4:
            return REPLY_TO;
        case 5:
            return CORRELATION_ID;
        case 6:
            return CONTENT_TYPE;
        case 7:
            return CONTENT_ENCODING;
        case 8:
            return ABSOLUTE_EXPIRY_TIME;
        case 9:
            return CREATION_TIME;
        case 10:
            return GROUP_ID;
        case 11:
            return GROUP_SEQUENCE;
        case 12:
            return REPLY_TO_GROUP_ID;
        }

        return null;
    }
}
