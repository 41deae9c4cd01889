/*
 * Reads and writes a run of octets preceded by a 4-byte length whose byte order is chosen at
 * construction. The reader takes its limit from that length and exposes the content both as a
 * reusable buffer view and through a visitor. The builder writes the length in the same order and
 * then copies the content, so reader and builder must be constructed with the same byte order to
 * agree.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Octets after a 32-bit length.
 */
public final class BoundedOctets32FW extends BoundedOctetsFW
{
    private static final int FIELD_SIZE_LENGTH = Integer.BYTES;

    /**
     * Used for the length field only; content bytes are copied as they are.
     */
    private final ByteOrder byteOrder;

    /**
     * Rewrapped over the content on each wrap; empty until the first.
     */
    private final DirectBuffer valueRO = new UnsafeBuffer(0L, 0);

    public BoundedOctets32FW(
        ByteOrder byteOrder)
    {
        this.byteOrder = byteOrder;
    }

    @Override
    public int length()
    {
        return buffer().getInt(offset(), byteOrder);
    }

    @Override
    public DirectBuffer value()
    {
        return valueRO;
    }

    @Override
    public <T> T get(
        Visitor<T> visitor)
    {
        // The visitor gets the content's start and the flyweight's limit as its bound, not the
        // length.
        return visitor.visit(buffer(), offset() + FIELD_SIZE_LENGTH, limit());
    }

    @Override
    public int limit()
    {
        // For content of 3 bytes this is offset + 7.
        return offset() + FIELD_SIZE_LENGTH + length();
    }

    @Override
    public BoundedOctets32FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The length is compared with the room left after the header instead of being added to the
        // offset, so a large length cannot overflow the limit sum.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            offset + FIELD_SIZE_LENGTH > maxLimit ||
            length() < 0 ||
            length() > maxLimit - offset - FIELD_SIZE_LENGTH)
        {
            return null;
        }
        valueRO.wrap(buffer, offset + FIELD_SIZE_LENGTH, length());
        return this;
    }

    @Override
    public BoundedOctets32FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The header must fit before length() can be read to compute the limit.
        checkLimit(offset + FIELD_SIZE_LENGTH, maxLimit);
        checkLimit(limit(), maxLimit);
        valueRO.wrap(buffer, offset + FIELD_SIZE_LENGTH, length());
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("BOUNDED_OCTETS32 [length=%d]", length());
    }

    public static final class Builder extends BoundedOctetsFW.Builder<BoundedOctets32FW>
    {
        private final ByteOrder byteOrder;

        public Builder(
            ByteOrder byteOrder)
        {
            super(new BoundedOctets32FW(byteOrder));
            this.byteOrder = byteOrder;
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

        @Override
        public Builder set(
            BoundedOctetsFW value)
        {
            // Copies only the other value's content; the header is rewritten here with this
            // builder's byte order.
            return set(value.value(), 0, value.length());
        }

        @Override
        public Builder set(
            DirectBuffer value,
            int offset,
            int length)
        {
            checkLength(length);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + length;
            // Bounds are checked before any byte is written, so a failed set leaves the buffer and
            // limit untouched.
            checkLimit(newLimit, maxLimit());
            buffer().putInt(offset(), length, byteOrder);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, value, offset, length);
            limit(newLimit);
            return this;
        }

        @Override
        public Builder set(
            byte[] value)
        {
            checkLength(value.length);
            final int newLimit = offset() + FIELD_SIZE_LENGTH + value.length;
            // A null array throws NullPointerException at value.length before anything is written.
            checkLimit(newLimit, maxLimit());
            final int length = value.length;
            buffer().putInt(offset(), length, byteOrder);
            buffer().putBytes(offset() + FIELD_SIZE_LENGTH, value);
            limit(newLimit);
            return this;
        }

        private static void checkLength(
            int length)
        {
            if (length < 0 || length > Integer.MAX_VALUE)
            {
                throw new IllegalArgumentException(String.format("length=%d is out of range for 32-bit length", length));
            }
        }
    }
}
