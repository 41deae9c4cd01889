/*
 * Reads fixed fields in place from an Agrona buffer, starting at an offset, with each subclass
 * deciding in limit() where its bytes end. wrap() checks the start against maxLimit and stores
 * only the buffer and offset. The nested Builder writes into a mutable buffer from the same kind
 * of offset, and subclasses advance its limit through limit(int) as they write. build() then wraps
 * the reader over exactly the bytes written.
 */
package org.zenlavo.nukleus.tcp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public abstract class Flyweight
{
    private DirectBuffer buffer;
    private int offset;

    public final int offset()
    {
        return offset;
    }

    public final DirectBuffer buffer()
    {
        return buffer;
    }

    public abstract int limit();

    /**
     * Only the start offset is checked here, and maxLimit is not stored, so any check of later
     * fields against it happens in the subclass.
     */
    public Flyweight wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        checkLimit(offset, maxLimit);
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    protected static void checkLimit(
        int limit,
        int maxLimit)
    {
        // A limit equal to maxLimit passes: offset 10 with maxLimit 10 is an empty but valid
        // range.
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
            // Nothing has been written yet, so limit starts at the offset and grows as fields are
            // written.
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        public T build()
        {
            // The written limit is passed as the reader's maxLimit, which bounds the reader to the
            // bytes just written.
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
