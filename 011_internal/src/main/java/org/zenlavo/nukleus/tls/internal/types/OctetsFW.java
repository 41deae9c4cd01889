/*
 * Views opaque bytes: everything from offset up to the maxLimit given to wrap, so the caller
 * decides the size through maxLimit. The Builder copies bytes in from another OctetsFW or from a
 * range of a buffer.
 */
package org.zenlavo.nukleus.tls.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class OctetsFW extends Flyweight
{
    @Override
    public OctetsFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Only the start is checked, after the fields are stored: an offset equal to maxLimit is
        // accepted and gives an empty view.
        checkLimit(offset, maxLimit);

        return this;
    }

    @Override
    public OctetsFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // This is the same condition wrap throws on, reported here as null.
        if (offset > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // limit is maxLimit itself, so sizeof() is maxLimit - offset; wrap(buf, 10, 14) views 4
        // bytes.
        return maxLimit();
    }

    @Override
    public String toString()
    {
        return String.format("OCTETS [length=%d]", sizeof());
    }

    public static final class Builder extends Flyweight.Builder<OctetsFW>
    {
        public Builder()
        {
            super(new OctetsFW());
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
            OctetsFW value)
        {
            // Copies sizeof() bytes starting at the value's offset.
            return set(value.buffer(), value.offset(), value.sizeof());
        }

        public Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            // The check comes before the copy, so an overflow throws without writing anything. For
            // example, limit 5 plus length 4 gives 9, which must not exceed maxLimit.
            final int newLimit = limit() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), buffer, offset, length);
            // The limit moves only after the bytes are in place, so the next set appends after
            // them.
            limit(newLimit);
            return this;
        }
    }
}
