package org.zenlavo.nukleus.proxy.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Base of every read-only view over a buffer region that starts at offset() and may not reach
 * beyond maxLimit(); each subclass computes its own limit() from the bytes it covers.
 */
public abstract class Flyweight
{
    private DirectBuffer buffer;

    private int offset;

    private int maxLimit;

    public final DirectBuffer buffer()
    {
        return buffer;
    }

    public final int offset()
    {
        return offset;
    }

    public final int maxLimit()
    {
        return maxLimit;
    }

    public final int sizeof()
    {
        return limit() - offset();
    }

    public abstract int limit();

    public Flyweight tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.maxLimit = maxLimit;
        return this;
    }

    public Flyweight wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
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
            throw new IndexOutOfBoundsException(
                String.format("limit %d is beyond maxLimit %d", limit, maxLimit));
        }
    }

    /**
     * Writes a T from offset() onwards, moving limit() past each field written; build() wraps the
     * flyweight over the bytes from offset() to limit().
     */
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

        public final MutableDirectBuffer buffer()
        {
            return buffer;
        }

        public final int offset()
        {
            return offset;
        }

        public final int limit()
        {
            return limit;
        }

        public final int maxLimit()
        {
            return maxLimit;
        }

        public final int sizeof()
        {
            return limit - offset;
        }

        protected final void limit(
            int limit)
        {
            this.limit = limit;
        }

        public Builder<T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            this.buffer = buffer;
            this.offset = offset;
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        /**
         * Starts the next item of an array at the array builder's current limit.
         */
        public Builder<T> wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            this.buffer = array.buffer();
            this.offset = array.limit();
            this.limit = array.limit();
            this.maxLimit = array.maxLimit();
            return this;
        }

        /**
         * Starts over at the same offset, dropping whatever was written since the last wrap.
         */
        public Builder<T> rewrap()
        {
            this.limit = offset;
            return this;
        }

        public T build()
        {
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }
    }
}
