/*
 * Reads and writes a distribution mode stored as an AMQP symbol, handing all byte layout to an
 * inner symbol flyweight. Its limit is the symbol's limit, and get() turns the symbol text into an
 * enum constant. The Builder writes the mode's text as a UTF-8 symbol and refuses to build until a
 * value has been set since the last wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpStandardDistributionModeFW extends Flyweight
{
    private final AmqpSymbolFW amqpSymbolRO = new AmqpSymbolFW();

    @Override
    public int limit()
    {
        return amqpSymbolRO.limit();
    }

    public AmqpStandardDistributionMode get()
    {
        // Returns null when the symbol text is neither "move" nor "copy".
        return AmqpStandardDistributionMode.valueOf(amqpSymbolRO.get());
    }

    @Override
    public AmqpStandardDistributionModeFW tryWrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpSymbolRO.tryWrap(buffer, offset, maxLimit) == null)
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
    public AmqpStandardDistributionModeFW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        amqpSymbolRO.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        // A window where maxLimit equals offset holds no bytes, so it prints as "null" instead of
        // being decoded.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpStandardDistributionModeFW>
    {
        private final AmqpSymbolFW.Builder amqpSymbolRW = new AmqpSymbolFW.Builder();

        private boolean valueSet;

        public Builder()
        {
            super(new AmqpStandardDistributionModeFW());
        }

        @Override
        public AmqpStandardDistributionModeFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The symbol builder is positioned at the same offset as this builder, so the symbol's
            // limit is this value's limit.
            amqpSymbolRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            // Cleared on every wrap, so a reused builder must be given a new value before build
            // succeeds.
            valueSet = false;
            return this;
        }

        @Override
        public AmqpStandardDistributionModeFW.Builder set(AmqpStandardDistributionModeFW value)
        {
            // The given flyweight is decoded to its enum constant and re-encoded from that
            // constant's text rather than having its bytes copied.
            final AmqpStandardDistributionMode Mode = value.get();
            amqpSymbolRW.set(Mode.value(), StandardCharsets.UTF_8);
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        public AmqpStandardDistributionModeFW.Builder set(AmqpStandardDistributionMode value)
        {
            amqpSymbolRW.set(value.value(), StandardCharsets.UTF_8);
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpStandardDistributionModeFW build()
        {
            // Building without a value set since the last wrap fails with IllegalStateException
            // instead of returning an unwritten value.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpStandardDistributionMode not set");
            }
            return super.build();
        }
    }
}
