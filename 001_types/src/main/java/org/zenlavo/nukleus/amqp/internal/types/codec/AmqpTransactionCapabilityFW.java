/*
 * Reads and writes a single AMQP transaction capability encoded as a symbol. An inner AmqpSymbolFW
 * over the same buffer and offset does all the byte access. get() passes the symbol's text through
 * AmqpTransactionCapability.valueOf. The builder takes either a constant or another flyweight and
 * writes its text as UTF-8 symbol bytes, and wrap, set and build must run in that order.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTransactionCapabilityFW extends Flyweight
{
    private final AmqpSymbolFW amqpSymbolRO = new AmqpSymbolFW();

    @Override
    public int limit()
    {
        // The whole encoding is the symbol, so the symbol's end is this flyweight's end.
        return amqpSymbolRO.limit();
    }

    public AmqpTransactionCapability get()
    {
        return AmqpTransactionCapability.valueOf(amqpSymbolRO.get());
    }

    @Override
    public AmqpTransactionCapabilityFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpSymbolRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Returns null instead of throwing when the symbol runs past maxLimit, unlike wrap, which
        // hands the same comparison to checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpTransactionCapabilityFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        amqpSymbolRO.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        // Wrapping an empty range makes maxLimit equal to offset, and that case prints null
        // without reading any bytes.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpTransactionCapabilityFW>
    {
        private boolean valueSet;
        private final AmqpSymbolFW.Builder amqpSymbolRW = new AmqpSymbolFW.Builder();

        public Builder()
        {
            super(new AmqpTransactionCapabilityFW());
        }

        @Override
        public AmqpTransactionCapabilityFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Both builders target the same region. valueSet is cleared so that a reused builder
            // needs a new set before build.
            amqpSymbolRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public AmqpTransactionCapabilityFW.Builder set(
            AmqpTransactionCapabilityFW value)
        {
            // value.get() must resolve to a constant, because its value() supplies the text that
            // is re-encoded.
            amqpSymbolRW.set(value.get().value(), UTF_8);
            // Takes the symbol builder's end as this builder's limit, so build() spans exactly the
            // written symbol.
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        public AmqpTransactionCapabilityFW.Builder set(
            AmqpTransactionCapability value)
        {
            amqpSymbolRW.set(value.value(), UTF_8);
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpTransactionCapabilityFW build()
        {
            // Without a set after wrap the region holds no symbol, so building is refused.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpTransactionCapability not set");
            }
            return super.build();
        }
    }
}
