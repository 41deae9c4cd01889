/*
 * Base of every reader in this package tree: a view over the bytes from offset() to limit() of an
 * Agrona buffer, bounded by the maxLimit given to wrap. The nested Builder writes a flyweight in
 * place from its offset, moving its limit as fields are written, and build() wraps the reader over
 * the written bytes.
 */
package org.zenlavo.nukleus.tls.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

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

    protected final int maxLimit()
    {
        return maxLimit;
    }

    public abstract int limit();

    public final int sizeof()
    {
        return limit() - offset;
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
         * Continues writing in an array's buffer: the element starts at the array builder's
         * current limit and may use the space up to the array builder's maxLimit.
         */
        public Builder<T> wrap(
            ArrayFW.Builder<? extends ArrayFW<T>, ? extends Flyweight.Builder<T>, T> array)
        {
            this.buffer = array.buffer();
            this.offset = array.limit();
            this.limit = array.limit();
            this.maxLimit = array.maxLimit();
            return this;
        }

        /**
         * Starts again from the offset of the last wrap, in the same buffer and within the same
         * maxLimit.
         */
        public Builder<T> rewrap()
        {
            this.limit = this.offset;
            return this;
        }

        public T build()
        {
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }
    }
}
