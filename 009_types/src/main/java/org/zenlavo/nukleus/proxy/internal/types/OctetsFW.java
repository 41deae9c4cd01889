package org.zenlavo.nukleus.proxy.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Raw bytes without a length of their own: the view spans from offset() to maxLimit(), so the
 * caller's maxLimit gives the size.
 */
public final class OctetsFW extends Flyweight
{
    @Override
    public int limit()
    {
        return maxLimit();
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

        if (offset > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public OctetsFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        checkLimit(offset, maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return String.format("OCTETS [length=%d]", sizeof());
    }

    /**
     * Copies bytes to offset(); the limit ends after the last byte copied, which may stay short of
     * maxLimit().
     */
    public static final class Builder extends Flyweight.Builder<OctetsFW>
    {
        public Builder()
        {
            super(new OctetsFW());
        }

        @Override
        public OctetsFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        public OctetsFW.Builder set(
            OctetsFW value)
        {
            return set(value.buffer(), value.offset(), value.sizeof());
        }

        public OctetsFW.Builder set(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final int newLimit = offset() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(offset(), buffer, offset, length);
            limit(newLimit);
            return this;
        }
    }
}
