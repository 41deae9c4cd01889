/*
 * Reads and writes a receiver settle mode held as an AmqpUByteFW value, converting the code
 * through AmqpReceiverSettleMode. The ubyte flyweight sets the limit in both directions. The
 * builder wraps its ubyte builder over the same region and requires a value to be set before
 * build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpReceiverSettleModeFW extends Flyweight
{

    private final AmqpUByteFW amqpUByteRO = new AmqpUByteFW();

    @Override
    public int limit()
    {
        return amqpUByteRO.limit();
    }

    public AmqpReceiverSettleMode get()
    {
        // Yields null when the stored code is neither 0 nor 1.
        return AmqpReceiverSettleMode.valueOf(amqpUByteRO.get());
    }

    @Override
    public AmqpReceiverSettleModeFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The ubyte view determines the limit, and its failure to fit is reported as null.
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
    public AmqpReceiverSettleModeFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpUByteRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        // A wrap with no room, where maxLimit equals offset, prints "null" instead of decoding.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpReceiverSettleModeFW>
    {
        private boolean valueSet;
        private final AmqpUByteFW.Builder amqpUByteRW = new AmqpUByteFW.Builder();

        public Builder()
        {
            super(new AmqpReceiverSettleModeFW());
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            // The ubyte builder is wrapped over the same offset and limit before super.wrap.
            amqpUByteRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            final AmqpReceiverSettleModeFW value)
        {
            amqpUByteRW.set(value.get().value());
            // The limit follows the ubyte builder, so it covers the full encoded value.
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        public Builder set(
            final AmqpReceiverSettleMode value)
        {
            amqpUByteRW.set(value.value());
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpReceiverSettleModeFW build()
        {
            // valueSet is cleared on each wrap, so every reuse must call set again before build.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpReceiverSettleMode not set");
            }
            return super.build();
        }
    }

}
