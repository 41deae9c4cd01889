/*
 * The base of the flow flyweights: a reader over a window of a buffer, and a builder that writes
 * one value into a window of a buffer and reads it back with its reader.
 */
package org.zenlavo.nukleus.flow.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public abstract class Flyweight
{
    private DirectBuffer buffer;

    private int offset;

    /**
     * The end of the window this reader may read; subclasses check their own computed limit
     * against it.
     */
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

    /**
     * Each subclass works out where its value ends from its own encoding; OctetsFW just returns
     * maxLimit.
     */
    public abstract int limit();

    /**
     * Throws IndexOutOfBoundsException when offset is past maxLimit. Subclasses call this first
     * and then check their own fields.
     */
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

    /**
     * Unlike wrap, returns null instead of throwing when offset is past maxLimit. An offset equal
     * to maxLimit passes and gives an empty window.
     */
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

    /**
     * Only a limit above maxLimit fails; equality passes, so limit 8 with maxLimit 8 is accepted.
     */
    protected static void checkLimit(
        int limit,
        int maxLimit)
    {
        if (limit > maxLimit)
        {
            throw new IndexOutOfBoundsException(String.format("limit %d is beyond maxLimit %d", limit, maxLimit));
        }
    }

    public abstract static class Builder<T extends Flyweight>
    {
        /**
         * One reader instance serves every build, so each build returns the same object rewrapped.
         */
        private final T flyweight;

        private MutableDirectBuffer buffer;

        private int offset;

        /**
         * The position where the next write goes; it starts at offset and setters advance it.
         */
        private int limit;

        private int maxLimit;

        protected Builder(
            T flyweight)
        {
            this.flyweight = flyweight;
        }

        protected final MutableDirectBuffer buffer()
        {
            return buffer;
        }

        protected final int offset()
        {
            return offset;
        }

        protected final int limit()
        {
            return limit;
        }

        protected final void limit(
            int limit)
        {
            this.limit = limit;
        }

        protected final int maxLimit()
        {
            return maxLimit;
        }

        public Builder<T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            this.buffer = buffer;
            this.offset = offset;
            // Nothing is written yet, so limit starts at offset.
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        /**
         * Starts a nested item at the array builder's current limit, sharing its buffer and
         * maxLimit. The array then takes the item's built limit as its own.
         */
        public Builder<T> wrap(
            ArrayFW.Builder<? extends ArrayFW<T>, ? extends Flyweight.Builder<T>, T> array)
        {
            return wrap(array.buffer(), array.limit(), array.maxLimit());
        }

        /**
         * Discards what was written by moving limit back to offset; later writes overwrite the old
         * bytes.
         */
        public Builder<T> rewrap()
        {
            this.limit = this.offset;
            return this;
        }

        public T build()
        {
            // The reader's maxLimit is the builder's limit, so it sees exactly the written bytes.
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }
    }
}
