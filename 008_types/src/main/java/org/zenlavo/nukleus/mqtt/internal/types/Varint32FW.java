/*
 * Reads and writes one zig-zag varint in place. tryWrap and wrap scan forward from the offset for
 * the first byte without the high bit, and store the byte count in size; value() and limit() then
 * work from that count alone. tryWrap returns null when no such byte lies within five bytes and
 * maxLimit, while wrap throws instead. The Builder picks the fewest bytes that hold the mapped
 * value and writes them at its offset. build() is refused unless set has run since the last wrap.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A signed 32-bit integer, zig-zag mapped (0, -1, 1, -2, ... to 0, 1, 2, 3, ...) and written seven
 * bits a byte, low group first, the high bit set on every byte but the last: one to five bytes.
 */
public final class Varint32FW extends Flyweight
{
    /**
     * An int's 32 mapped bits need at most five seven-bit groups: 4 * 7 = 28 bits, so the fifth
     * byte carries the top four.
     */
    private static final int MAX_SIZE = 5;

    /**
     * Byte count found by the last tryWrap or wrap; value() and limit() are only meaningful after
     * one of them succeeded.
     */
    private int size;

    public int value()
    {
        int zigzag = 0;
        for (int i = 0; i < size; i++)
        {
            // Group i lands at bit 7 * i. For example, 0xD8 0x04 gives 0x58 | (0x04 << 7) = 88 +
            // 512 = 600.
            zigzag |= (buffer().getByte(offset() + i) & 0x7F) << (7 * i);
        }
        // Undoes the zig-zag map: an even value halves (600 gives 300), while an odd one gives -(n
        // + 1) / 2 (3 gives 1 ^ -1 = -2).
        return (zigzag >>> 1) ^ -(zigzag & 1);
    }

    @Override
    public int limit()
    {
        return offset() + size;
    }

    @Override
    public Varint32FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap is tried first so that buffer(), offset() and maxLimit() are set before
        // size0 reads them.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        size = size0();
        // A region holding no terminating byte gives null rather than a flyweight with an unusable
        // size.
        return size == -1 ? null : this;
    }

    @Override
    public Varint32FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Same scan as in tryWrap, but a missing terminator is an error here instead of a null
        // result.
        size = size0();
        if (size == -1)
        {
            throw new IllegalArgumentException(
                String.format("varint32 at offset %d is longer than %d bytes or runs past maxLimit=%d",
                    offset, MAX_SIZE, maxLimit));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value());
    }

    // number of bytes up to and with the first byte without the high bit, or -1 if there is none
    // within five bytes and maxLimit
    private int size0()
    {
        // The scan stops at whichever comes first, five bytes or maxLimit. A varint cut short by
        // maxLimit therefore reads as -1, the same as one that is too long.
        final int maxPos = Math.min(offset() + MAX_SIZE, maxLimit());
        for (int pos = offset(); pos < maxPos; pos++)
        {
            if ((buffer().getByte(pos) & 0x80) == 0)
            {
                return pos + 1 - offset();
            }
        }
        return -1;
    }

    public static final class Builder extends Flyweight.Builder<Varint32FW>
    {
        /**
         * Cleared by wrap and set by set, so that build() notices a builder that was wrapped but
         * never given a value.
         */
        private boolean valueSet;

        public Builder()
        {
            super(new Varint32FW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the flag on every wrap, so a value set before an earlier wrap does not count
            // for this one.
            valueSet = false;
            return this;
        }

        public Builder set(
            int value)
        {
            // Maps signed to unsigned: value >> 31 is 0 for non-negative values and -1 for
            // negative ones. So 300 gives 600, and -2 gives -4 ^ -1 = 3.
            int zigzag = (value << 1) ^ (value >> 31);
            int size = 1;
            // Grows size while bits remain above the groups already counted. For 600, 600 >>> 7 =
            // 4 is non-zero, so size becomes 2; 600 >>> 14 = 0 stops the loop.
            while ((zigzag >>> (7 * size)) != 0 && size < MAX_SIZE)
            {
                size++;
            }

            final int newLimit = offset() + size;
            // The new limit is checked before any byte is written.
            checkLimit(newLimit, maxLimit());
            for (int i = 0; i < size; i++)
            {
                final int bits = zigzag & 0x7F;
                zigzag >>>= 7;
                // Every byte but the last gets the continuation bit. With 600, the low group 0x58
                // is written as 0xD8, and the next group, 4, is written as 0x04.
                buffer().putByte(offset() + i, (byte) (i < size - 1 ? bits | 0x80 : bits));
            }
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public Varint32FW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("varint32 value not set");
            }
            return super.build();
        }
    }
}
