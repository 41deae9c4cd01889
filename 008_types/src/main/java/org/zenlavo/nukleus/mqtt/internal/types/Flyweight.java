/*
 * Holds the buffer, offset and maxLimit shared by every reader in these types, with subclasses
 * supplying limit() from their own encoding. A reader is bound with wrap, which throws
 * IndexOutOfBoundsException on bad bounds, or with tryWrap, which returns null instead; subclasses
 * call the base version first and then check their own fields. Each Builder writes into a mutable
 * buffer while tracking limit, and build wraps its reader over offset to limit, so the reader's
 * maxLimit is the end of what was written.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * Base of every reader: a view over the bytes of one value in a buffer, from offset up to
 * limit(), never past maxLimit.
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

    protected final int maxLimit()
    {
        return maxLimit;
    }

    public abstract int limit();

    public final int sizeof()
    {
        return limit() - offset();
    }

    public Flyweight tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns before storing anything, so a failed tryWrap leaves any earlier wrap in place.
        if (offset < 0 || offset > maxLimit || maxLimit > buffer.capacity())
        {
            return null;
        }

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
        // Applies the same bounds as tryWrap; an offset equal to maxLimit is allowed, which leaves
        // room for an empty value.
        if (offset < 0 || offset > maxLimit || maxLimit > buffer.capacity())
        {
            throw new IndexOutOfBoundsException(String.format(
                "offset=%d, maxLimit=%d outside buffer of capacity=%d", offset, maxLimit, buffer.capacity()));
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
        // Only the upper end is checked, and a limit equal to maxLimit passes, so a value may end
        // exactly at maxLimit.
        if (limit > maxLimit)
        {
            throw new IndexOutOfBoundsException(String.format("limit=%d is beyond maxLimit=%d", limit, maxLimit));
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

        protected final MutableDirectBuffer buffer()
        {
            return buffer;
        }

        protected final int offset()
        {
            return offset;
        }

        public final int limit()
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
            // A fresh wrap starts with nothing written: limit equals offset.
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        /**
         * Wraps this builder at the end of what the array builder has written so far, to add an item.
         */
        public Builder<T> wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Uses the array builder's current limit as this builder's offset, so the item starts
            // right after the last one written.
            return wrap(array.buffer(), array.limit(), array.maxLimit());
        }

        /**
         * Starts again at the same offset, dropping what was written.
         */
        public Builder<T> rewrap()
        {
            // Only limit moves back; bytes already in the buffer stay until they are overwritten.
            this.limit = offset;
            return this;
        }

        public T build()
        {
            // The reader gets the written limit as its maxLimit, so a reader such as OctetsFW
            // spans exactly what was written.
            flyweight.wrap(buffer, offset, limit);
            return flyweight;
        }
    }
}
