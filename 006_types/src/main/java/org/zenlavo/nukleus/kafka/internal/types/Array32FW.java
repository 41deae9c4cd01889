/*
 * Reads and writes a counted array of flyweights whose items sit back to back after an 8-byte
 * header. The reader walks the items by rewrapping one shared itemRO where the previous item
 * ended. tryWrap validates the header, every item, and that the items end exactly at the array's
 * limit. The builder reserves the header in wrap and appends each item by wrapping itemRW at its
 * own limit. It fills in the header only in build, so the length and count in the buffer are valid
 * only after build.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * An array laid out as a 32-bit byte length of its items, a 32-bit item count, then the items.
 */
public final class Array32FW<T extends Flyweight> extends ArrayFW<T>
{
    private static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_SIZE_LENGTH = Integer.BYTES;
    private static final int FIELD_OFFSET_FIELD_COUNT = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
    private static final int FIELD_SIZE_FIELD_COUNT = Integer.BYTES;
    /**
     * Items start at byte 8, after the 4-byte length and the 4-byte count.
     */
    private static final int FIELD_OFFSET_ITEMS = FIELD_OFFSET_FIELD_COUNT + FIELD_SIZE_FIELD_COUNT;

    /**
     * A single reader is reused for every item, so the item handed to a forEach consumer is only
     * valid during that call.
     */
    private final T itemRO;

    public Array32FW(
        T itemRO)
    {
        this.itemRO = itemRO;
    }

    public int length()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH);
    }

    public int fieldCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_FIELD_COUNT);
    }

    @Override
    public int limit()
    {
        // offset 0 with a length of 12 gives a limit of 8 + 12 = 20.
        return offset() + FIELD_OFFSET_ITEMS + length();
    }

    public void forEach(
        Consumer<? super T> consumer)
    {
        int itemOffset = offset() + FIELD_OFFSET_ITEMS;
        for (int i = 0; i < fieldCount(); i++)
        {
            // Each item may read up to the array's limit, and the next item starts where this one
            // ended.
            itemRO.wrap(buffer(), itemOffset, limit());
            consumer.accept(itemRO);
            itemOffset = itemRO.limit();
        }
    }

    @Override
    public Array32FW<T> wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The header must fit before length() is read; after that, the limit that length implies
        // must fit too.
        checkLimit(offset + FIELD_OFFSET_ITEMS, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public Array32FW<T> tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The conditions short-circuit, so length is read only once the 8-byte header fits. A
        // negative length is refused, since it would put the limit before the items.
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_OFFSET_ITEMS > maxLimit ||
            length() < 0 ||
            limit() > maxLimit)
        {
            return null;
        }
        int itemOffset = offset + FIELD_OFFSET_ITEMS;
        for (int i = 0; i < fieldCount(); i++)
        {
            if (null == itemRO.tryWrap(buffer, itemOffset, limit()))
            {
                return null;
            }
            itemOffset = itemRO.limit();
        }
        // The items must fill the declared length exactly: a length of 12 with items ending at
        // byte 18 of a 20-byte array returns null.
        return itemOffset == limit() ? this : null;
    }

    @Override
    public String toString()
    {
        StringBuilder items = new StringBuilder();
        // Items after the first are preceded by ", ".
        forEach(item -> items.append(items.length() == 0 ? "" : ", ").append(item));
        return String.format("ARRAY32 [fieldCount=%d, items=[%s]]", fieldCount(), items);
    }

    public static final class Builder<B extends Flyweight.Builder<T>, T extends Flyweight>
        extends ArrayFW.Builder<Array32FW<T>, B, T>
    {
        private final B itemRW;

        /**
         * Counts the items appended since the last wrap, which resets it.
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
            // Reserves the 8-byte header so the first item is written after it.
            int newLimit = offset + FIELD_OFFSET_ITEMS;
            checkLimit(newLimit, maxLimit);
            fieldCount = 0;
            limit(newLimit);
            return this;
        }

        public Builder<B, T> item(
            Consumer<B> consumer)
        {
            // itemRW wraps at this builder's limit, sharing its buffer and maxLimit, so each item
            // lands right after the previous one.
            itemRW.wrap(this);
            consumer.accept(itemRW);
            // The item's built limit becomes the array's limit, and the count rises even if the
            // consumer wrote nothing.
            limit(itemRW.build().limit());
            fieldCount++;
            return this;
        }

        @Override
        public Array32FW<T> build()
        {
            // The length counts only the bytes after the header: offset 0 and limit 20 store 12.
            // It is written here because only now is the final limit known.
            buffer().putInt(offset() + FIELD_OFFSET_LENGTH, limit() - offset() - FIELD_OFFSET_ITEMS);
            buffer().putInt(offset() + FIELD_OFFSET_FIELD_COUNT, fieldCount);
            // super.build wraps the reader with maxLimit set to this limit, so it covers the
            // header and every item.
            return super.build();
        }
    }
}
