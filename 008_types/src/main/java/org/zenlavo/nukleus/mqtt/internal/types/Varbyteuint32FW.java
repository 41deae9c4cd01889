/*
 * Reads and writes an unsigned integer stored in one to five bytes, seven value bits per byte with
 * the lowest group first, and bit 0x80 set on every byte except the last. Wrapping measures the
 * encoded length once with length0 and caches it in size; limit() and value() rely on that cached
 * count. The Builder encodes a value straight into the buffer, and build fails unless set was
 * called after the last wrap.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class Varbyteuint32FW extends Flyweight
{
    /**
     * Encoded byte count found at wrap time; limit() is offset plus this, so it only holds once a
     * wrap has succeeded.
     */
    private int size;

    @Override
    public int limit()
    {
            return offset() + size;
    }

    /**
     * Adds each byte's low seven bits times 128 raised to the byte's position, so bytes 0xC1 0x02
     * give 0x41 * 1 + 0x02 * 128 = 321.
     */
    public int value()
    {
        final DirectBuffer buffer = buffer();
        final int offset = offset();
        final int limit = limit();

        int headerByte;
        int result = 0;
        int i = 0;
        int shift = 1;
        do
        {
            // getByte returns a signed byte, but the 0x7F and 0x80 masks below give the same
            // result for sign-extended values.
            headerByte = buffer.getByte(offset + i);

            result += (headerByte & 0x7F) * shift;
            shift *= 0x80;

            i++;
        } while (offset + i < limit && (headerByte & 0x80) != 0);

        return result;
    }
    @Override
    public Varbyteuint32FW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // super.tryWrap must run first so that buffer(), offset() and maxLimit() used by length0
        // describe the new position; at least one byte must be available.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            maxLimit - offset < 1)
        {
            return null;
        }

        size = length0();
        // A count of 6 means five continuation bytes in a row, and a count reaching past maxLimit
        // means the encoding is cut off; both give null.
        if (size < 0 || size > 5 ||
            limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public Varbyteuint32FW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Unlike tryWrap, this path throws when even one byte is missing.
        checkLimit(offset + 1, maxLimit);

        this.size = length0();
        if (size < 0 || size > 5)
        {
            throw new IllegalArgumentException(
                String.format("varbyteuint32 value at offset %d exceeds 32 bits", offset));
        }

        // Catches an encoding whose last byte would lie past maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value());
    }

    private int length0()
    {
        DirectBuffer buffer = buffer();
        final int offset = offset();

        // Scans at most five bytes and never past maxLimit, counting bytes with 0x80 set and
        // adding one for the final byte; 0x81 0x81 0x01 gives 3, and five set bits in a row give
        // 6.
        final int maxPos = Math.min(offset + 5, maxLimit());
        int i = 0;
        while (i + offset < maxPos && ((buffer.getByte(i + offset) & 0x80) != 0))
        {
            i++;
        }
        return 1 + i;
    }

    public static final class Builder extends Flyweight.Builder<Varbyteuint32FW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new Varbyteuint32FW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Room for at least one byte is checked before the superclass binds the buffer.
            checkLimit(offset + 1, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            // Cleared on every wrap so build demands a fresh set.
            valueSet = false;
            return this;
        }

        public Builder set(int value)
        {
            // Values above 0x0FFFFFFF would need a fifth byte, which the size choice below does
            // not cover.
            if (value > 0x0FFF_FFFF)
            {
                throw new IllegalArgumentException(String.format("Input value %d too long", value));
            }

            final MutableDirectBuffer buffer = buffer();
            final int offset = offset();
            // Byte count from the value's range, used only to check room before writing; 321 is at
            // least 0x80 but below 0x4000, so 2.
            final int size = value < 0x80 ? 1 : value < 0x4000 ? 2 : value < 0x20_0000 ? 3 : 4;
            checkLimit(offset + size, maxLimit());
            int progress = offset;
            int res = 0;
            int i = 0;
            do
            {
                // Takes the low seven bits first; 321 gives 65 with 2 left, written as 0xC1, then
                // 2 with nothing left, written as 0x02.
                int b = value % 0x80;
                value /= 0x80;

                b = value > 0 ? b | 0x80 : b;

                res |= (res & 0x80) > 0 ? b << (8 * i) : b;
                res |= res;
                buffer.putByte(progress++, (byte) (b & 0xFF));
                i++;
            }
            while (value > 0);

            int newLimit = progress;
            // Moves the limit to the byte after the last one written.
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public Varbyteuint32FW build()
        {
            if (!valueSet)
            {
                throw new IllegalArgumentException("value not set");
            }
            return super.build();
        }
    }
}
