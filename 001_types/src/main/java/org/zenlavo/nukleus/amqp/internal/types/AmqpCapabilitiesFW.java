/*
 * Reads and writes one unsigned byte holding an AmqpCapabilities constant. Unlike the body-kind
 * type, the builder stores the constant's value() rather than its ordinal. The reader maps the
 * byte back with AmqpCapabilities.valueOf, and tryWrap fails when that returns null.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The capabilities of a stream, one octet: the constant's value.
 */
public final class AmqpCapabilitiesFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Byte.BYTES;

    public AmqpCapabilities get()
    {
        // The 0xff mask keeps the byte in 0 to 255 before lookup.
        return AmqpCapabilities.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public AmqpCapabilitiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Three reasons to fail: a bad window, less than one byte before maxLimit, or a byte with
        // no matching constant.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            limit() > maxLimit ||
            get() == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpCapabilitiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // wrap only checks bounds; whether the byte maps to a constant is checked only by tryWrap.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpCapabilitiesFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new AmqpCapabilitiesFW());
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
            AmqpCapabilitiesFW value)
        {
            // Copies by decoding to a constant and writing its value.
            return set(value.get());
        }

        public Builder set(
            AmqpCapabilities value)
        {
            final int newLimit = offset() + FIELD_SIZE_VALUE;
            // Throws IndexOutOfBoundsException before writing if the one byte would pass maxLimit.
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public AmqpCapabilitiesFW build()
        {
            // An unset builder throws rather than wrapping a byte that was never written.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpCapabilities not set");
            }
            return super.build();
        }
    }
}
