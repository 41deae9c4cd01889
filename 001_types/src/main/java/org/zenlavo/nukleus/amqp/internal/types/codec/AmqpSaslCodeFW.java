/*
 * Reads and writes a SASL outcome code stored as an AMQP unsigned byte, by layering over an
 * unsigned-byte flyweight at the same offset. wrap or tryWrap must come before get, which maps the
 * byte through AmqpSaslCode.valueOf and so returns null for unknown values. The Builder writes the
 * code's int value through an unsigned-byte builder and refuses to build until a value has been
 * set.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSaslCodeFW extends Flyweight
{

    private final AmqpUByteFW amqpUByteRO = new AmqpUByteFW();

    @Override
    public int limit()
    {
        // The extent equals that of the unsigned-byte encoding underneath.
        return amqpUByteRO.limit();
    }

    public AmqpSaslCode get()
    {
        return AmqpSaslCode.valueOf(amqpUByteRO.get());
    }

    @Override
    public AmqpSaslCodeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpUByteRO.tryWrap(buffer, offset, maxLimit) == null)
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
    public AmqpSaslCodeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpUByteRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        // When wrapped with no room, meaning offset equals maxLimit, this prints "null" instead of
        // reading a code.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpSaslCodeFW>
    {

        private final AmqpUByteFW.Builder amqpUByteRW = new AmqpUByteFW.Builder();
        private boolean valueSet;

        public Builder()
        {
            super(new AmqpSaslCodeFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            amqpUByteRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            // Cleared on every wrap so that a value from the previous encoding cannot satisfy
            // build.
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            AmqpSaslCodeFW value)
        {
            amqpUByteRW.set(value.get().value());
            // The outer limit follows the inner builder, so the built flyweight covers exactly the
            // unsigned-byte encoding.
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        public Builder set(
            AmqpSaslCode value)
        {
            amqpUByteRW.set(value.value());
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpSaslCodeFW build()
        {
            if (!valueSet)
            {
                // Building without calling a set method fails here rather than producing an
                // unwritten byte.
                throw new IllegalStateException("AmqpSaslCode not set");
            }
            return super.build();
        }

    }

}
