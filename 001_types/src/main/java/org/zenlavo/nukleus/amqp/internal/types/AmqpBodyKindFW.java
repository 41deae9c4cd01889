/*
 * Reads and writes a single unsigned byte that names a body kind. The builder stores the enum
 * constant's ordinal, and the reader turns the byte back into a constant through
 * AmqpBodyKind.valueOf, rejecting in tryWrap any byte that maps to null.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The kind of a message body, one octet: the constant's ordinal.
 */
public final class AmqpBodyKindFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Byte.BYTES;

    public AmqpBodyKind get()
    {
        // Masks with 0xff so bytes above 127 are read as 128 to 255, not as negative numbers.
        return AmqpBodyKind.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public AmqpBodyKindFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Also fails when the byte maps to no constant, so a successful tryWrap guarantees get()
        // is non-null.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            limit() > maxLimit ||
            get() == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpBodyKindFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        // An empty window prints "null" without reading the byte.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpBodyKindFW>
    {
        /**
         * Lets build refuse a builder that was wrapped but never given a value.
         */
        private boolean valueSet;

        public Builder()
        {
            super(new AmqpBodyKindFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        @Override
        public Builder set(
            AmqpBodyKindFW value)
        {
            // Decodes the other flyweight and re-encodes its constant rather than copying its
            // bytes.
            return set(value.get());
        }

        public Builder set(
            AmqpBodyKind value)
        {
            final int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // Stores the ordinal, so reordering the AmqpBodyKind constants changes how existing
            // values are encoded.
            buffer().putByte(offset(), (byte) value.ordinal());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public AmqpBodyKindFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpBodyKind not set");
            }
            return super.build();
        }
    }
}
