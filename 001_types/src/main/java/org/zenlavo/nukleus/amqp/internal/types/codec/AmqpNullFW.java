/*
 * Reads and writes the AMQP null value, which is a single constructor byte with no payload.
 * Reading wraps an AmqpTypeFW at the same offset and accepts only the NULL kind, so the limit is
 * simply that constructor's limit. The Builder writes the constructor through an
 * AmqpTypeFW.Builder and takes its own limit from the built constructor.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The AMQP null, the constructor 0x40 alone.
 */
public final class AmqpNullFW extends Flyweight
{
    public static final AmqpType KIND_NULL = AmqpType.NULL;

    /**
     * Reads the constructor byte at this flyweight's own offset; limit() and the kind checks all
     * go through it.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public Void get()
    {
        return null;
    }

    @Override
    public int limit()
    {
        return amqpTypeRO.limit();
    }

    @Override
    public AmqpNullFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each condition returns null instead of throwing, and the kind is read only after the
        // constructor byte is known to fit within maxLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.get() != KIND_NULL)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpNullFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpTypeRO.wrap(buffer, offset, maxLimit);
        // Unlike tryWrap, a wrong constructor is an exception here.
        if (amqpTypeRO.get() != KIND_NULL)
        {
            throw new IllegalStateException("Unrecognized kind: " + amqpTypeRO.get());
        }
        return this;
    }

    @Override
    public String toString()
    {
        return "AMQP_NULL";
    }

    public static final class Builder extends Flyweight.Builder<AmqpNullFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpNullFW());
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
            Void value)
        {
            // The argument is not read, since a Void can only be null; the constructor is written
            // at the builder's offset, and the limit moves one constructor past it.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit()).set(KIND_NULL);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
