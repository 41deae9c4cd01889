/*
 * Views a section type as a descriptor code, which amqpDescriptorRO reads and
 * AmqpSectionType.valueOf maps to a constant. The Builder writes the constant's code through
 * amqpDescriptorRW and refuses to build until a value has been set.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSectionTypeFW extends Flyweight
{
    private final AmqpDescriptorFW amqpDescriptorRO = new AmqpDescriptorFW();

    @Override
    public int limit()
    {
            // The section type takes up exactly the bytes of its descriptor encoding.
            return amqpDescriptorRO.limit();
    }

    public AmqpSectionType get()
    {
        // Returns null for a descriptor code that no AmqpSectionType constant carries.
        return AmqpSectionType.valueOf(amqpDescriptorRO.get());
    }

    @Override
    public AmqpSectionTypeFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        if (amqpDescriptorRO.tryWrap(buffer, offset, maxLimit) == null)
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
    public AmqpSectionTypeFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpDescriptorRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // An empty window prints "null" instead of attempting to decode.
        return maxLimit() == offset() ? "null" : String.valueOf(this.get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpSectionTypeFW>
    {
        /**
         * Lets build reject a builder on which no set method has been called.
         */
        private boolean valueSet;

        private final AmqpDescriptorFW.Builder amqpDescriptorRW = new AmqpDescriptorFW.Builder();

        public Builder()
        {
            super(new AmqpSectionTypeFW());
        }

        @Override
        public AmqpSectionTypeFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            // The descriptor builder is wrapped at the same position, so its limit can serve as
            // this builder's limit.
            amqpDescriptorRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            this.valueSet = false;
            return this;
        }

        @Override
        public AmqpSectionTypeFW.Builder set(
            final AmqpSectionTypeFW value)
        {
            // Copies the code from another decoded section type.
            amqpDescriptorRW.set(value.get().value());
            limit(amqpDescriptorRW.limit());
            this.valueSet = true;
            return this;
        }

        public AmqpSectionTypeFW.Builder set(
            final AmqpSectionType value)
        {
            amqpDescriptorRW.set(value.value());
            limit(amqpDescriptorRW.limit());
            this.valueSet = true;
            return this;
        }

        @Override
        public AmqpSectionTypeFW build()
        {
            // Throws unless one of the set methods has been called on this builder.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpSectionType not set");
            }
            return super.build();
        }
    }
}
