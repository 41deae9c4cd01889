/*
 * Reads and writes fixed layouts in Agrona buffers in place: a flyweight is pointed by wrap at a
 * window from offset up to maxLimit and reads fields straight from the buffer, while its Builder
 * writes fields forward from offset, advancing limit, and build points the owned flyweight at
 * exactly the bytes written. wrap throws IndexOutOfBoundsException when offset exceeds maxLimit,
 * tryWrap returns null instead, and subclasses extend both with checks on their own end. Both
 * sides are reused across wraps and keep only a reference to the buffer.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

public abstract class Flyweight
{
    /**
     * Shared empty buffer so buffer() never returns null before the first wrap.
     */
    private static final DirectBuffer EMPTY_BUFFER = new UnsafeBuffer(new byte[0]);

    private DirectBuffer buffer = EMPTY_BUFFER;
    private int offset;
    private int maxLimit;

    public final int offset()
    {
        return offset;
    }

    public final DirectBuffer buffer()
    {
        return buffer;
    }

    public final int maxLimit()
    {
        return maxLimit;
    }

    public abstract int limit();

    public final int sizeof()
    {
        // Example: a one-byte field wrapped at 10 has limit 11, so sizeof is 1.
        return limit() - offset;
    }

    public Flyweight wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        checkLimit(offset, maxLimit);
        this.buffer = buffer;
        this.offset = offset;
        this.maxLimit = maxLimit;
        return this;
    }

    public Flyweight tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (offset > maxLimit)
        {
            return null;
        }
        this.buffer = buffer;
        this.offset = offset;
        this.maxLimit = maxLimit;
        return this;
    }

    protected static void checkLimit(
        int limit,
        int maxLimit)
    {
        if (limit > maxLimit)
        {
            throw new IndexOutOfBoundsException(String.format("limit %d exceeds maxLimit %d", limit, maxLimit));
        }
    }

    public abstract static class Builder<T extends Flyweight>
    {
        private final T flyweight;

        private MutableDirectBuffer buffer;
        private int offset;
        private int limit;
        private int maxLimit;

        protected Builder(
            T flyweight)
        {
            this.flyweight = flyweight;
        }

        public final int limit()
        {
            return limit;
        }

        public final int maxLimit()
        {
            return maxLimit;
        }

        public Builder<T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            checkLimit(offset, maxLimit);
            this.buffer = buffer;
            this.offset = offset;
            // Nothing is written yet, so limit starts at offset.
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        public Builder<T> wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Starts this element where the array builder has written up to, so it is appended
            // after the elements before it.
            this.buffer = array.buffer();
            this.offset = array.limit();
            this.limit = array.limit();
            this.maxLimit = array.maxLimit();
            return this;
        }

        public Builder<T> rewrap()
        {
            // Discards what was written by moving limit back; buffer, offset and maxLimit stay as
            // they were.
            this.limit = this.offset;
            return this;
        }

        public T build()
        {
            // Passes limit as maxLimit, so the flyweight cannot read past what this builder wrote;
            // the subclass wrap runs here and throws if the written content does not fit that
            // window.
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }

        protected final MutableDirectBuffer buffer()
        {
            return buffer;
        }

        protected final int offset()
        {
            return offset;
        }

        protected final void limit(
            int limit)
        {
            this.limit = limit;
        }
    }
}
