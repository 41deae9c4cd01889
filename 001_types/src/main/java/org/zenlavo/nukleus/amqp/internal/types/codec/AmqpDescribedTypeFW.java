/*
 * Reads and writes the descriptor at the head of a described value and presents it as an
 * AmqpDescribedType. It leaves the bytes to a nested AmqpDescriptorFW wrapped at the same offset,
 * then looks the numeric code up. A code with no constant makes tryWrap return null and makes wrap
 * throw. limit() is the descriptor's limit, so the described value itself begins there and is left
 * to the caller.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The descriptor of a described type, read as one of the AmqpDescribedType constants; a
 * descriptor that names none of them is refused.
 */
public final class AmqpDescribedTypeFW extends Flyweight
{
    private final AmqpDescriptorFW amqpDescriptorRO = new AmqpDescriptorFW();

    public AmqpDescribedType get()
    {
        return AmqpDescribedType.valueOf(amqpDescriptorRO.get());
    }

    @Override
    public int limit()
    {
        return amqpDescriptorRO.limit();
    }

    @Override
    public AmqpDescribedTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpDescriptorRO.tryWrap(buffer, offset, maxLimit) == null ||
            get() == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpDescribedTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpDescriptorRO.wrap(buffer, offset, maxLimit);
        if (get() == null)
        {
            // The raw code is shown because get() has just returned null.
            throw new IllegalStateException(String.format("Unrecognized descriptor: 0x%x", amqpDescriptorRO.get()));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpDescribedTypeFW>
    {
        private final AmqpDescriptorFW.Builder amqpDescriptorRW = new AmqpDescriptorFW.Builder();

        public Builder()
        {
            super(new AmqpDescribedTypeFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public Builder set(
            AmqpDescribedType value)
        {
            amqpDescriptorRW.wrap(buffer(), offset(), maxLimit()).set(value.value());
            // The builder's limit follows the descriptor builder's, so sizeof() below counts the
            // type code and the encoded code together.
            limit(amqpDescriptorRW.build().limit());
            return this;
        }

        public int sizeof()
        {
            return limit() - offset();
        }
    }
}
