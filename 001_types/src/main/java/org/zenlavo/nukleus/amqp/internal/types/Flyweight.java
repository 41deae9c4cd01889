/*
 * Base for all the flyweights here: a reader holds a buffer, offset and maxLimit and computes its
 * own limit from the bytes, so reading never copies. tryWrap and wrap set the same window but
 * report a bad offset differently: tryWrap returns null and wrap throws. The nested Builder writes
 * into a mutable buffer from offset, advancing limit as fields are set. build then wraps its
 * flyweight over offset to limit, so the result's maxLimit is exactly where writing stopped.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public abstract class Flyweight
{
    /**
     * Callback given a buffer window to read from; the BoundedOctets types pass their content
     * start and their limit.
     */
    @FunctionalInterface
    public interface Visitor<T>
    {
        T visit(
            DirectBuffer buffer,
            int offset,
            int maxLimit);
    }

    private DirectBuffer buffer;
    private int offset;
    /**
     * Upper bound of the window; subclasses compare their computed limit against it.
     */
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

    /**
     * Bytes covered, from offset to limit.
     */
    public final int sizeof()
    {
        return limit() - offset();
    }

    public Flyweight tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Only the offset is checked here; subclasses add checks that the data fits before
        // maxLimit.
        if (offset < 0 || offset > maxLimit)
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
        if (offset < 0 || offset > maxLimit)
        {
            throw new IndexOutOfBoundsException(String.format("offset=%d maxLimit=%d", offset, maxLimit));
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
        // A limit equal to maxLimit is allowed; only going past it throws.
        if (limit > maxLimit)
        {
            final String msg = String.format("limit=%d is beyond maxLimit=%d", limit, maxLimit);
            throw new IndexOutOfBoundsException(msg);
        }
    }

    public abstract static class Builder<T extends Flyweight>
    {
        @FunctionalInterface
        public interface Visitor
        {
            int visit(
                MutableDirectBuffer buffer,
                int offset,
                int maxLimit);
        }

        /**
         * One flyweight per builder; each build rewraps it, so an earlier result changes when the
         * builder builds again.
         */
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
            this.buffer = buffer;
            this.offset = offset;
            this.limit = offset;
            this.maxLimit = maxLimit;
            return this;
        }

        public Builder<T> wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Appends after what the array builder has written so far, sharing its buffer and
            // bound.
            return wrap(array.buffer(), array.limit(), array.maxLimit());
        }

        public Builder<T> rewrap()
        {
            // Discards what was written by moving limit back to offset; the bytes themselves are
            // left in the buffer.
            this.limit = this.offset;
            return this;
        }

        public Builder<T> set(
            T value)
        {
            // Copies the value's bytes verbatim, checking bounds first so that a failed set writes
            // nothing.
            final int newLimit = offset + value.sizeof();
            checkLimit(newLimit, maxLimit);
            buffer.putBytes(offset, value.buffer(), value.offset(), value.sizeof());
            limit = newLimit;
            return this;
        }

        public T build()
        {
            // The written end becomes the flyweight's maxLimit; OctetsFW, whose limit is its
            // maxLimit, relies on this to report exactly the bytes written.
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
