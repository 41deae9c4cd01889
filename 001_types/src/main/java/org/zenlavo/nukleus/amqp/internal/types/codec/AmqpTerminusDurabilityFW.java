/*
 * Reads and writes a terminus durability stored as an AMQP uint. Reading wraps AmqpUIntFW at the
 * same offset, converts its number through AmqpTerminusDurability.valueOf, and takes the uint's
 * limit as its own. The Builder encodes the enum's value() through AmqpUIntFW.Builder and refuses
 * build() until a value has been set since the last wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The durability of a terminus, a uint: none, configuration or unsettled-state.
 */
public final class AmqpTerminusDurabilityFW extends Flyweight
{
    private final AmqpUIntFW amqpUIntRO = new AmqpUIntFW();

    @Override
    public int limit()
    {
        return amqpUIntRO.limit();
    }

    public AmqpTerminusDurability get()
    {
        // The encoded width is whatever form AmqpUIntFW reads; only the resulting number reaches
        // valueOf.
        return AmqpTerminusDurability.valueOf(amqpUIntRO.get());
    }

    @Override
    public AmqpTerminusDurabilityFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first failing step: the base check, the uint encoding, then its end
        // against maxLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpUIntRO.tryWrap(buffer, offset, maxLimit) == null)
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
    public AmqpTerminusDurabilityFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpUIntRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // With no bytes between offset and maxLimit, "null" is printed instead of decoding.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpTerminusDurabilityFW>
    {
        /**
         * Reset on every wrap and set by each set call; build() checks it.
         */
        private boolean valueSet;
        private final AmqpUIntFW.Builder amqpUIntRW = new AmqpUIntFW.Builder();

        public Builder()
        {
            super(new AmqpTerminusDurabilityFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The uint builder sits at the same position, so its limit becomes this value's limit.
            amqpUIntRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            AmqpTerminusDurabilityFW value)
        {
            // Reads through value.get(), so the source must already be wrapped.
            amqpUIntRW.set(value.get().value());
            limit(amqpUIntRW.limit());
            valueSet = true;
            return this;
        }

        public Builder set(
            AmqpTerminusDurability value)
        {
            amqpUIntRW.set(value.value());
            limit(amqpUIntRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpTerminusDurabilityFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpTerminusDurability not set");
            }

            return super.build();
        }
    }
}
