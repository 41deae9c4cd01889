/*
 * Reads and writes an array whose header holds the byte length of the items, then their count,
 * each as a 4-byte int, followed by the items back to back. A single item flyweight, given at
 * construction, is rewrapped at each item's start and advanced to its limit to walk the array.
 * Items therefore have no index and must be decoded in turn. The builder reserves the 8-byte
 * header on wrap, appends items through one reused item builder, and writes length and count only
 * when build is called.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Items after a 32-bit byte length and a 32-bit item count.
 */
public final class Array32FW<T extends Flyweight> extends ArrayFW<T>
{
    private static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_OFFSET_FIELD_COUNT = FIELD_OFFSET_LENGTH + Integer.BYTES;
    /**
     * Items start 8 bytes after the offset.
     */
    private static final int FIELD_OFFSET_ITEMS = FIELD_OFFSET_FIELD_COUNT + Integer.BYTES;

    /**
     * Shared by maxLength, forEach and tryWrap; each call leaves it wrapped on the last item it
     * visited.
     */
    private final T itemRO;

    /**
     * View over just the item bytes, set on each wrap; empty until then.
     */
    private final DirectBuffer itemsRO = new UnsafeBuffer(0L, 0);

    public Array32FW(
        T itemRO)
    {
        this.itemRO = itemRO;
    }

    @Override
    public int length()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH);
    }

    @Override
    public int fieldCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_FIELD_COUNT);
    }

    @Override
    public int maxLength()
    {
        int maxLength = 0;
        // Walks every item and returns the largest single item size, or 0 for an empty array.
        for (int progress = offset() + FIELD_OFFSET_ITEMS; progress < limit(); progress = itemRO.limit())
        {
            maxLength = Math.max(maxLength, itemRO.wrap(buffer(), progress, limit()).sizeof());
        }
        return maxLength;
    }

    @Override
    public DirectBuffer items()
    {
        return itemsRO;
    }

    public void forEach(
        Consumer<? super T> consumer)
    {
        // The consumer gets the same itemRO each time, rewrapped per item, so it must copy
        // anything it needs to keep.
        for (int progress = offset() + FIELD_OFFSET_ITEMS; progress < limit(); progress = itemRO.limit())
        {
            itemRO.wrap(buffer(), progress, limit());
            consumer.accept(itemRO);
        }
    }

    @Override
    public int limit()
    {
        // The length field excludes the header: two items of 5 and 3 bytes give length 8, count 2,
        // and limit offset + 16.
        return offset() + FIELD_OFFSET_ITEMS + length();
    }

    @Override
    public Array32FW<T> tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The header is checked for room before length() is read, and a negative length is
        // rejected before the limit is computed.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            offset + FIELD_OFFSET_ITEMS > maxLimit ||
            length() < 0 ||
            limit() > maxLimit)
        {
            return null;
        }
        final int limit = limit();
        int count = 0;
        // Each item is decoded with the array's own limit as its bound, so an item cannot run past
        // the declared length.
        for (int progress = offset + FIELD_OFFSET_ITEMS; progress < limit; progress = itemRO.limit(), count++)
        {
            if (itemRO.tryWrap(buffer, progress, limit) == null)
            {
                return null;
            }
        }
        // A header count that disagrees with the number of items actually decoded fails the whole
        // wrap.
        if (count != fieldCount())
        {
            return null;
        }
        itemsRO.wrap(buffer, offset + FIELD_OFFSET_ITEMS, length());
        return this;
    }

    @Override
    public Array32FW<T> wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Unlike tryWrap, wrap does not walk the items or compare the count.
        checkLimit(offset + FIELD_OFFSET_ITEMS, maxLimit);
        checkLimit(limit(), maxLimit);
        itemsRO.wrap(buffer, offset + FIELD_OFFSET_ITEMS, length());
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("ARRAY32 [length=%d, fieldCount=%d]", length(), fieldCount());
    }

    public static final class Builder<B extends Flyweight.Builder<T>, T extends Flyweight>
        extends ArrayFW.Builder<Array32FW<T>, B, T>
    {
        private final B itemRW;

        /**
         * Items appended since the last wrap; written as the count in build.
         */
        private int fieldCount;

        public Builder(
            B itemRW,
            T itemRO)
        {
            super(new Array32FW<>(itemRO));
            this.itemRW = itemRW;
        }

        @Override
        public Builder<B, T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            checkLimit(offset + FIELD_OFFSET_ITEMS, maxLimit);
            // Skips the header; items are written after it, and the header is filled in at build.
            limit(offset + FIELD_OFFSET_ITEMS);
            fieldCount = 0;
            return this;
        }

        public Builder<B, T> item(
            Consumer<B> consumer)
        {
            // wrap(this) places the item builder at this builder's current limit, so each item
            // follows the previous one.
            itemRW.wrap(this);
            consumer.accept(itemRW);
            // The item's build limit becomes this array's limit; an exception from the consumer or
            // from build leaves fieldCount unchanged.
            limit(itemRW.build().limit());
            fieldCount++;
            return this;
        }

        @Override
        public Array32FW<T> build()
        {
            // Length is everything written after the header; an array with no items gets length 0
            // and count 0.
            buffer().putInt(offset() + FIELD_OFFSET_LENGTH, limit() - offset() - FIELD_OFFSET_ITEMS);
            buffer().putInt(offset() + FIELD_OFFSET_FIELD_COUNT, fieldCount);
            return super.build();
        }
    }
}
