/*
 * Views an AMQP symbol in a buffer as an AmqpErrorType condition. Wrapping delegates entirely to
 * the symbol flyweight, and get() maps its text through AmqpErrorType.valueOf, so unrecognised
 * text yields null. The Builder writes the condition's symbol text as UTF-8 and refuses to build
 * until a value has been set.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpErrorTypeFW extends Flyweight
{
    private final AmqpSymbolFW amqpSymbolRO = new AmqpSymbolFW();

    @Override
    public int limit()
    {
        return amqpSymbolRO.limit();
    }

    public AmqpErrorType get()
    {
        return AmqpErrorType.valueOf(amqpSymbolRO.get());
    }

    @Override
    public AmqpErrorTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer,  offset,  maxLimit) == null)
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
    public AmqpErrorTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer,  offset,  maxLimit);
        amqpSymbolRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // When maxLimit equals offset, "null" is printed without decoding anything.
        return (maxLimit() == offset()) ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpErrorTypeFW>
    {
        private boolean valueSet;
        private final AmqpSymbolFW.Builder amqpSymbolRW = new AmqpSymbolFW.Builder();

        public Builder()
        {
            super(new AmqpErrorTypeFW());
        }

        @Override
        public AmqpErrorTypeFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The symbol builder is wrapped before the base builder, and valueSet is cleared, so
            // each reuse must set a value again.
            amqpSymbolRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer,  offset,  maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public AmqpErrorTypeFW.Builder set(
            AmqpErrorTypeFW value)
        {
            // The source must decode to a known condition, since value.get() would otherwise be
            // null.
            amqpSymbolRW.set(value.get().value(), StandardCharsets.UTF_8);
            // The builder's limit follows the end of the written symbol.
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        public AmqpErrorTypeFW.Builder set(
            AmqpErrorType value)
        {
            amqpSymbolRW.set(value.value(), StandardCharsets.UTF_8);
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpErrorTypeFW build()
        {
            // Guards against building before either set overload has run since the last wrap.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpErrorType not set");
            }
            return super.build();
        }
    }
}
