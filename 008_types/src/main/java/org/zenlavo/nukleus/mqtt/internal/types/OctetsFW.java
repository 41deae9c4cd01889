/*
 * Views a run of raw bytes with no header, so its size is set entirely by the caller: limit() is
 * the maxLimit of the last wrap, and sizeof is maxLimit minus offset. The Builder copies bytes in
 * from another buffer or from another OctetsFW and sets its limit to the end of the copy.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Raw bytes that run from the offset up to the maxLimit of the wrap.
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
        // There are no fields of its own to check, so any range that passes the base bounds is
        // accepted, including an empty one.
        if (null == super.tryWrap(buffer, offset, maxLimit))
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
        return this;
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
            // Copies sizeof() bytes, the full span from the value's offset up to its maxLimit.
            return set(value.buffer(), value.offset(), value.sizeof());
        }

        public Builder set(
            DirectBuffer value,
            int offset,
            int length)
        {
            // Always writes at offset(), so a second set replaces the first copy rather than
            // appending to it.
            final int newLimit = offset() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(offset(), value, offset, length);
            limit(newLimit);
            return this;
        }
    }
}
