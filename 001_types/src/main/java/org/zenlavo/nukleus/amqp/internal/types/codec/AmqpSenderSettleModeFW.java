/*
 * Reads and writes a sender settle mode that is stored as a single AMQP unsigned byte. Every read
 * goes through the inner unsigned-byte flyweight, wrapped at the same offset. The Builder writes
 * through a matching unsigned-byte builder and will not build until a value has been set.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSenderSettleModeFW extends Flyweight
{
    private final AmqpUByteFW amqpUByteRO = new AmqpUByteFW();

    /**
     * The end is wherever the unsigned byte ends, because the mode has no bytes of its own.
     */
    @Override
    public int limit()
    {
        return amqpUByteRO.limit();
    }

    /**
     * Returns null when the stored byte is not 0, 1 or 2, because valueOf has no mode for it.
     */
    public AmqpSenderSettleMode get()
    {
        return AmqpSenderSettleMode.valueOf(amqpUByteRO.get());
    }

    /**
     * Returns null if the base bounds check fails or the unsigned byte does not fit within
     * maxLimit.
     */
    @Override
    public AmqpSenderSettleModeFW tryWrap(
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
    public AmqpSenderSettleModeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpUByteRO.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * A wrap whose maxLimit equals its offset holds no bytes and prints as "null".
     */
    @Override
    public String toString()
    {
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpSenderSettleModeFW>
    {
        /**
         * Set by either set overload; build() checks it so that an unwritten mode cannot be built.
         */
        private boolean valueSet;
        private final AmqpUByteFW.Builder amqpUByteRW = new AmqpUByteFW.Builder();

        public Builder()
        {
            super(new AmqpSenderSettleModeFW());
        }

        /**
         * The unsigned-byte builder is positioned at the same offset, so set() writes the mode at
         * the start of this region.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            amqpUByteRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            valueSet = false;
            return this;
        }

        /**
         * Copies the mode's integer value from another flyweight, not its raw bytes.
         */
        @Override
        public Builder set(
            AmqpSenderSettleModeFW value)
        {
            amqpUByteRW.set(value.get().value());
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        public Builder set(
            AmqpSenderSettleMode value)
        {
            amqpUByteRW.set(value.value());
            limit(amqpUByteRW.limit());
            valueSet = true;
            return this;
        }

        /**
         * Throws IllegalStateException if neither set overload was called.
         */
        @Override
        public AmqpSenderSettleModeFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpSenderSettleMode not set");
            }

            return super.build();
        }
    }
}
