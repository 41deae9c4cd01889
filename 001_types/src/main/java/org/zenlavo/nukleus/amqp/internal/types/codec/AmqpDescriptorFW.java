/*
 * Reads and writes a described-type descriptor: a type code read through AmqpTypeFW that must be
 * KIND_DESCRIBED, followed at the type's limit by an AmqpULongFW that holds the code. Both nested
 * flyweights share the buffer. The ulong's offset is taken from the type's limit, so the type must
 * be wrapped and checked first. limit() is the ulong's limit and covers only the descriptor.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The head of a described type: the constructor 0x00 and a numeric descriptor, an AMQP ulong.
 */
public final class AmqpDescriptorFW extends Flyweight
{
    public static final AmqpType KIND_DESCRIBED = AmqpType.DESCRIBED;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();
    private final AmqpULongFW codeRO = new AmqpULongFW();

    public long get()
    {
        return codeRO.get();
    }

    @Override
    public int limit()
    {
        return codeRO.limit();
    }

    @Override
    public AmqpDescriptorFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The conditions short-circuit in order, so the ulong is never wrapped at a type limit
        // that was not read or that belongs to another kind.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.get() != KIND_DESCRIBED ||
            codeRO.tryWrap(buffer, amqpTypeRO.limit(), maxLimit) == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpDescriptorFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpTypeRO.wrap(buffer, offset, maxLimit);
        // The kind is checked before codeRO is wrapped, so wrap fails on it before reading
        // anything after the type code.
        if (amqpTypeRO.get() != KIND_DESCRIBED)
        {
            throw new IllegalStateException("Unrecognized kind: " + amqpTypeRO.get());
        }
        codeRO.wrap(buffer, amqpTypeRO.limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_DESCRIPTOR [code=0x%x]", get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpDescriptorFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();
        private final AmqpULongFW.Builder codeRW = new AmqpULongFW.Builder();

        public Builder()
        {
            super(new AmqpDescriptorFW());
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
            long value)
        {
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(KIND_DESCRIBED);
            // The code is written where the type builder ended, and limit is taken from the ulong
            // builder so that it covers both.
            codeRW.wrap(buffer(), amqpTypeRW.build().limit(), maxLimit()).set(value);
            limit(codeRW.build().limit());
            return this;
        }
    }
}
