/*
 * Reads and writes a variable-length signed 32-bit integer of one to five bytes. tryWrap scans for
 * the first byte with a clear top bit and records the byte count in size, which value() and
 * limit() both rely on, so neither means anything before a successful wrap. The builder zig-zag
 * maps the value, then emits seven bits per byte, low group first, and sets the top bit on every
 * byte but the last.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A zig-zag encoded signed 32-bit integer, seven bits a byte, low bits first.
 */
public final class Varint32FW extends Flyweight
{
    /**
     * Five seven-bit groups cover the 32 bits, and no sixth byte is looked at, so five bytes that
     * all have the top bit set are refused.
     */
    private static final int MAX_SIZE = 5;

    private int size;

    public int value()
    {
        int raw = 0;
        for (int i = 0; i < size; i++)
        {
            raw |= (buffer().getByte(offset() + i) & 0x7f) << (7 * i);
        }
        // Undoes the zig-zag mapping: an even raw gives raw/2 and an odd raw gives -(raw+1)/2, so
        // raw 1 reads as -1 and raw 128 reads as 64.
        return (raw >>> 1) ^ -(raw & 1);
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
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        size = 0;
        for (int i = 0; i < MAX_SIZE; i++)
        {
            // The byte count is bounded by maxLimit as well as by MAX_SIZE, so a varint cut short
            // by the limit yields null instead of a read past it.
            if (offset + i >= maxLimit)
            {
                return null;
            }
            if ((buffer.getByte(offset + i) & 0x80) == 0)
            {
                size = i + 1;
                return this;
            }
        }
        return null;
    }

    @Override
    public Varint32FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (tryWrap(buffer, offset, maxLimit) == null)
        {
            throw new IllegalArgumentException(String.format("no varint32 at offset=%d before maxLimit=%d", offset, maxLimit));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value());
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
            // Zig-zag step: 64 gives raw 128, which is written as 0x80 then 0x01, and -1 gives raw
            // 1, a single byte 0x01.
            int raw = (value << 1) ^ (value >> 31);
            int progress = offset();
            do
            {
                // The limit is checked byte by byte because the encoded length is only known once
                // raw runs out.
                checkLimit(progress + 1, maxLimit());
                final int bits = raw & 0x7f;
                raw >>>= 7;
                buffer().putByte(progress++, (byte) (raw != 0 ? bits | 0x80 : bits));
            }
            while (raw != 0);
            limit(progress);
            return this;
        }
    }
}
