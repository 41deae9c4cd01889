/*
 * Reads and writes the single constructor byte that starts an AMQP encoded value. The other codecs
 * wrap it at their own offset to learn their kind and where the rest of their encoding begins,
 * which is always one byte later. The Builder writes the byte for a given AmqpType.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * The one-byte constructor of an AMQP encoded value; get() is null for a code AmqpType does not list.
 */
public final class AmqpTypeFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Byte.BYTES;

    public AmqpType get()
    {
        // The byte is masked before lookup, so a byte above 127 is looked up by its unsigned
        // value, 161 rather than -95.
        return AmqpType.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public AmqpTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The size is fixed, so the only bound is that one byte fits before maxLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null || limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpTypeFW wrap(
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
        // String.valueOf prints "null" if get() returns null, rather than throwing.
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpTypeFW>
    {
        public Builder()
        {
            super(new AmqpTypeFW());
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
            AmqpType value)
        {
            // The bound is checked before the write; the cast keeps the low 8 bits of value().
            final int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            return this;
        }
    }
}
