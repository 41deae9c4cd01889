/*
 * Wraps and writes a single zig-zag varint. wrap scans forward for the terminating byte and caches
 * the byte count in size, which value and limit then use without rescanning; a builder computes
 * the count from the value before writing.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Kafka's zig-zag varint: (n << 1) ^ (n >> 31) written seven bits a byte, least significant group
 * first, the high bit of each byte set while more bytes follow; at most five bytes.
 */
public final class Varint32FW extends Flyweight
{
    private static final int MAX_SIZE = 5;

    /**
     * Byte count found by the last wrap or tryWrap, 1 to 5.
     */
    private int size;

    public int value()
    {
        int raw = 0;
        for (int i = 0; i < size; i++)
        {
            raw |= (buffer().getByte(offset() + i) & 0x7f) << (7 * i);
        }
        // Undoes the zig-zag mapping: raw 3 gives 1 ^ -1 = -2, and raw 4 gives 2.
        return (raw >>> 1) ^ -(raw & 1);
    }

    @Override
    public int limit()
    {
        return offset() + size;
    }

    @Override
    public Varint32FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        size = size(buffer, offset, maxLimit);
        if (size == -1)
        {
            throw new IllegalArgumentException(String.format("varint32 at %d is cut short or too long", offset));
        }
        return this;
    }

    @Override
    public Varint32FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        size = size(buffer, offset, maxLimit);
        return size == -1 ? null : this;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value());
    }

    private static int size(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Stops after five bytes or at maxLimit; a byte with its high bit clear ends the varint
        // and its position gives the size, otherwise the result is -1.
        for (int i = 0; i < MAX_SIZE && offset + i < maxLimit; i++)
        {
            if ((buffer.getByte(offset + i) & 0x80) == 0)
            {
                return i + 1;
            }
        }
        return -1;
    }

    public static final class Builder extends Flyweight.Builder<Varint32FW>
    {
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
            return this;
        }

        public Builder set(
            int value)
        {
            // Example: 300 maps to raw 600; 600 >>> 7 is 4, so size is 2 and the bytes are 0xd8
            // then 0x04.
            int raw = (value << 1) ^ (value >> 31);
            int size = 1;
            for (int rest = raw >>> 7; rest != 0; rest >>>= 7)
            {
                size++;
            }
            int newLimit = offset() + size;
            checkLimit(newLimit, maxLimit());
            for (int i = 0; i < size - 1; i++)
            {
                // Every byte but the last carries the continuation bit 0x80.
                buffer().putByte(offset() + i, (byte) ((raw & 0x7f) | 0x80));
                raw >>>= 7;
            }
            // After size - 1 shifts the last group fits in seven bits, so its high bit stays
            // clear.
            buffer().putByte(offset() + size - 1, (byte) raw);
            limit(newLimit);
            return this;
        }
    }
}
