/*
 * Reads and writes a link role stored as an AMQP boolean. Reading wraps AmqpBooleanFW at the same
 * offset and maps its value to RECEIVER or SENDER, and the limit is the boolean's limit. The
 * Builder encodes through AmqpBooleanFW.Builder and refuses build() until a role has been set
 * since the last wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The role of a link end, a boolean: false for the sender, true for the receiver.
 */
public final class AmqpRoleFW extends Flyweight
{
    private final AmqpBooleanFW amqpBooleanRO = new AmqpBooleanFW();

    @Override
    public int limit()
    {
        return amqpBooleanRO.limit();
    }

    public AmqpRole get()
    {
        // Any nonzero value counts as a receiver; 1 gives RECEIVER and 0 gives SENDER.
        return amqpBooleanRO.get() != 0 ? AmqpRole.RECEIVER : AmqpRole.SENDER;
    }

    @Override
    public AmqpRoleFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each step returns null rather than throwing: the base check, then the boolean encoding,
        // then its end against maxLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpBooleanRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpRoleFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpBooleanRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // When maxLimit equals offset there are no bytes to decode, so "null" is printed instead
        // of reading the buffer.
        return maxLimit() == offset() ? "null" : get().toString();
    }

    public static final class Builder extends Flyweight.Builder<AmqpRoleFW>
    {
        /**
         * Cleared by every wrap and set by each set call, so build() fails for a builder that was
         * rewrapped but not filled.
         */
        private boolean valueSet;
        private final AmqpBooleanFW.Builder amqpBooleanRW = new AmqpBooleanFW.Builder();

        public Builder()
        {
            super(new AmqpRoleFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The inner boolean builder sits at the same position, so its limit becomes the role's
            // limit.
            amqpBooleanRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            AmqpRoleFW value)
        {
            // Reads the role through value.get(), so the source flyweight must already be wrapped.
            amqpBooleanRW.set(value.get() == AmqpRole.RECEIVER ? 1 : 0);
            limit(amqpBooleanRW.limit());
            valueSet = true;
            return this;
        }

        public Builder set(
            AmqpRole value)
        {
            amqpBooleanRW.set(value == AmqpRole.RECEIVER ? 1 : 0);
            limit(amqpBooleanRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpRoleFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpRole not set");
            }

            return super.build();
        }
    }
}
