/*
 * Names four transfer flags and maps codes 0 to 3 onto them in declaration order; codes outside
 * that range yield null.
 */
package org.zenlavo.nukleus.amqp.internal.types;

public enum AmqpTransferFlag
{
    BATCHABLE, ABORTED, RESUME, SETTLED;

    public static AmqpTransferFlag valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return BATCHABLE;
        case 1:
            return ABORTED;
        case 2:
            return RESUME;
        case 3:
            return SETTLED;
        }

        return null;
    }
}
