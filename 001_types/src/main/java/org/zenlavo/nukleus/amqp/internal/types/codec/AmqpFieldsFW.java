/*
 * Narrows the generic AMQP map codec to maps whose keys are symbols, leaving every read,
 * validation and write step to AmqpMapFW. The builder hands the map builder a fresh AmqpFieldsFW
 * as its flyweight, so building yields this subclass, and wrap and build are overridden only to
 * give callers the narrower return types.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * AMQP fields: a map whose keys are symbols.
 */
public final class AmqpFieldsFW<V extends Flyweight> extends AmqpMapFW<AmqpSymbolFW, V>
{
    public AmqpFieldsFW(
        AmqpSymbolFW keyRO,
        V valueRO)
    {
        super(keyRO, valueRO);
    }

    public static final class Builder<V extends Flyweight, VB extends Flyweight.Builder<V>>
        extends AmqpMapFW.Builder<AmqpSymbolFW, V, AmqpSymbolFW.Builder, VB>
    {
        public Builder(
            AmqpSymbolFW keyRO,
            V valueRO,
            AmqpSymbolFW.Builder keyRW,
            VB valueRW)
        {
            super(new AmqpFieldsFW<>(keyRO, valueRO), keyRW, valueRW);
        }

        @Override
        public Builder<V, VB> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public AmqpFieldsFW<V> build()
        {
            // The cast holds because super.build returns the flyweight given to the parent
            // constructor, which is an AmqpFieldsFW.
            return (AmqpFieldsFW<V>) super.build();
        }
    }
}
