/*
 * Reads and writes an AMQP array whose elements share one constructor. tryWrap wraps the type code
 * at offset and reads the size and count fields after it. It then walks every element with
 * sizeofElement using the shared constructor, keeps the largest element size in maxLength, and
 * refuses the array unless the elements end exactly at limit; only then is itemsRO pointed at the
 * constructor and element bytes. The builder writes items after room for the larger array32 header
 * and strips each repeated constructor. In build it chooses array8 when the count and size fit a
 * byte, moving the items down to close the gap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * An AMQP array: array8 (0xe0, one-byte size and count) or array32 (0xf0, four-byte size and
 * count), then one element constructor that all elements share and the elements without their
 * own constructors. items() is a buffer over the constructor and the elements; maxLength() is the
 * size of the largest element.
 */
public final class AmqpArrayFW<T extends Flyweight> extends ArrayFW<T>
{
    public static final AmqpType KIND_ARRAY8 = AmqpType.ARRAY1;
    public static final AmqpType KIND_ARRAY32 = AmqpType.ARRAY4;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    /**
     * A view over the wrapped buffer that each successful tryWrap repoints; it does not copy the
     * bytes.
     */
    private final DirectBuffer itemsRO = new UnsafeBuffer(0L, 0);

    /**
     * Size of the largest element without its constructor, recomputed on each tryWrap; it is 0 for
     * an empty array.
     */
    private int maxLength;

    /**
     * itemRO names the element type; the elements are not read one by one.
     */
    public AmqpArrayFW(
        T itemRO)
    {
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public ArrayFW<T> get()
    {
        return this;
    }

    /**
     * The size field counts everything after itself, so it includes the count field as well as the
     * constructor and the elements.
     */
    @Override
    public int length()
    {
        return kind() == KIND_ARRAY8
            ? buffer().getByte(amqpTypeRO.limit()) & 0xff
            : buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN);
    }

    @Override
    public int fieldCount()
    {
        return kind() == KIND_ARRAY8
            ? buffer().getByte(amqpTypeRO.limit() + Byte.BYTES) & 0xff
            : buffer().getInt(amqpTypeRO.limit() + Integer.BYTES, BIG_ENDIAN);
    }

    @Override
    public int maxLength()
    {
        return maxLength;
    }

    @Override
    public DirectBuffer items()
    {
        return itemsRO;
    }

    @Override
    public int limit()
    {
        // limit is the end of the size field plus its value, so an array8 with size 5 ends 6 bytes
        // after the type code.
        final int sizeOfLength = kind() == KIND_ARRAY8 ? Byte.BYTES : Integer.BYTES;
        return amqpTypeRO.limit() + sizeOfLength + length();
    }

    private int itemsOffset()
    {
        // Elements start past both the size and count fields: two bytes for array8 and eight for
        // array32.
        return amqpTypeRO.limit() + (kind() == KIND_ARRAY8 ? 2 * Byte.BYTES : 2 * Integer.BYTES);
    }

    @Override
    public AmqpArrayFW<T> tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null ||
            kind() != KIND_ARRAY8 && kind() != KIND_ARRAY32)
        {
            return null;
        }
        final int itemsOffset = itemsOffset();
        final int limit = limit();
        // limit < itemsOffset catches a size too small to hold the count, such as an array8 size
        // of 0.
        if (itemsOffset > maxLimit || limit > maxLimit || limit < itemsOffset)
        {
            return null;
        }
        final int fieldCount = fieldCount();
        maxLength = 0;
        // An empty array needs no constructor, so the element walk and the exact-end check are
        // skipped.
        if (fieldCount != 0)
        {
            // A non-empty array must have at least its constructor byte before limit.
            if (itemsOffset == limit)
            {
                return null;
            }
            final int constructor = buffer.getByte(itemsOffset) & 0xff;
            int progress = itemsOffset + Byte.BYTES;
            for (int i = 0; i < fieldCount; i++)
            {
                // Each size includes any size prefix of a variable element, so progress lands on
                // the next element. A result of -1 means the element ran past limit or its
                // constructor has no known size.
                final int size = sizeofElement(buffer, constructor, progress, limit);
                if (size < 0)
                {
                    return null;
                }
                maxLength = Math.max(maxLength, size);
                progress += size;
            }
            // Leftover or missing bytes after the counted elements mean the size and count
            // disagree, so the array is refused.
            if (progress != limit)
            {
                return null;
            }
        }
        // itemsRO starts at the shared constructor, so items() holds one constructor byte followed
        // by the elements.
        itemsRO.wrap(buffer, itemsOffset, limit - itemsOffset);
        return this;
    }

    @Override
    public AmqpArrayFW<T> wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // wrap reuses tryWrap and turns its null into IllegalArgumentException.
        if (tryWrap(buffer, offset, maxLimit) == null)
        {
            throw new IllegalArgumentException(String.format("no AMQP array at offset=%d before maxLimit=%d", offset, maxLimit));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_ARRAY [kind=%s, length=%d, fieldCount=%d]", kind(), length(), fieldCount());
    }

    /**
     * The size of an element without its constructor, from the constructor's subcategory (its
     * high nibble); -1 when it does not fit before limit or is a described type.
     */
    private static int sizeofElement(
        DirectBuffer buffer,
        int constructor,
        int offset,
        int limit)
    {
        int size;
        // Nibbles 0x4 to 0x9 are fixed widths of 0, 1, 2, 4, 8 and 16 bytes. Other nibbles outside
        // the variable groups, 0x0 among them, fall to the default.
        switch (constructor >> 4)
        {
        case 0x4:
            size = 0;
            break;
        case 0x5:
            size = 1;
            break;
        case 0x6:
            size = 2;
            break;
        case 0x7:
            size = 4;
            break;
        case 0x8:
            size = 8;
            break;
        case 0x9:
            size = 16;
            break;
        case 0xa:
        case 0xc:
        case 0xe:
            // The element is its one-byte size plus that many bytes: constructor 0xa1 with a size
            // byte of 3 gives 4.
            size = offset + Byte.BYTES > limit ? -1 : Byte.BYTES + (buffer.getByte(offset) & 0xff);
            break;
        case 0xb:
        case 0xd:
        case 0xf:
            // A four-byte size read as a signed int can make size negative, either directly or by
            // overflow when 4 is added to a value near Integer.MAX_VALUE. The size < 0 check below
            // refuses both cases.
            size = offset + Integer.BYTES > limit ? -1 : Integer.BYTES + buffer.getInt(offset, BIG_ENDIAN);
            break;
        default:
            size = -1;
            break;
        }
        // Even a fixed width is refused when the element would end past limit.
        return size < 0 || offset + size > limit ? -1 : size;
    }

    public static final class Builder<B extends Flyweight.Builder<T>, T extends Flyweight>
        extends ArrayFW.Builder<AmqpArrayFW<T>, B, T>
    {
        /**
         * Type code, size and count take 3 bytes for array8 and 9 for array32.
         */
        private static final int ARRAY8_HEADER_SIZE = Byte.BYTES + 2 * Byte.BYTES;
        private static final int ARRAY32_HEADER_SIZE = Byte.BYTES + 2 * Integer.BYTES;

        private final B itemRW;

        /**
         * Count of items written since wrap, including those appended by items().
         */
        private int fieldCount;

        public Builder(
            B itemRW,
            T itemRO)
        {
            super(new AmqpArrayFW<>(itemRO));
            this.itemRW = itemRW;
        }

        /**
         * Items go after room for an array32 header; build moves them up when array8 fits.
         */
        @Override
        public Builder<B, T> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Room for the array32 header is reserved up front because the final form is unknown
            // until build.
            checkLimit(offset + ARRAY32_HEADER_SIZE, maxLimit);
            limit(offset + ARRAY32_HEADER_SIZE);
            fieldCount = 0;
            return this;
        }

        /**
         * Writes an item with its builder; the first item's constructor becomes the array's, and
         * each later item must have the same constructor, which is then dropped.
         */
        public Builder<B, T> item(
            Consumer<B> mutator)
        {
            final int itemOffset = limit();
            itemRW.wrap(buffer(), itemOffset, maxLimit());
            mutator.accept(itemRW);
            final int itemLimit = itemRW.build().limit();
            // The first item's constructor stays in place at offset + 9 and serves as the array's
            // element constructor.
            if (fieldCount == 0)
            {
                limit(itemLimit);
            }
            else
            {
                // Only the first byte of the item is compared with the array's constructor and
                // then dropped.
                final int constructor = buffer().getByte(offset() + ARRAY32_HEADER_SIZE);
                if (buffer().getByte(itemOffset) != constructor)
                {
                    throw new IllegalArgumentException(String.format("item constructor 0x%02x differs from array's 0x%02x",
                        buffer().getByte(itemOffset) & 0xff, constructor & 0xff));
                }
                // Shifts the item's value bytes down by one over its constructor, so limit ends
                // one byte earlier than the item builder's limit.
                buffer().putBytes(itemOffset, buffer(), itemOffset + Byte.BYTES, itemLimit - itemOffset - Byte.BYTES);
                limit(itemLimit - Byte.BYTES);
            }
            fieldCount++;
            return this;
        }

        public Builder<B, T> items(
            DirectBuffer buffer,
            int index,
            int length,
            int fieldCount,
            int maxLength)
        {
            // The bytes are appended as given and fieldCount is added without checking them. They
            // must therefore already be in this array's layout: led by the constructor when
            // nothing has been written yet, bare elements otherwise.
            final int newLimit = limit() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), buffer, index, length);
            limit(newLimit);
            this.fieldCount += fieldCount;
            return this;
        }

        @Override
        public AmqpArrayFW<T> build()
        {
            final MutableDirectBuffer buffer = buffer();
            final int offset = offset();
            final int itemsOffset = offset + ARRAY32_HEADER_SIZE;
            final int length = limit() - itemsOffset;
            // The array8 size is length plus the count byte, so both must fit in one unsigned
            // byte. Three one-byte elements under constructor 0x52 give length 4, so the array
            // becomes the type code, size 5, count 3 and then the four item bytes, 7 bytes in all.
            if (fieldCount <= 0xff && length + Byte.BYTES <= 0xff)
            {
                // Items move from offset + 9 to offset + 3, closing the six spare header bytes
                // before the header is written over the start.
                buffer.putBytes(offset + ARRAY8_HEADER_SIZE, buffer, itemsOffset, length);
                buffer.putByte(offset, (byte) KIND_ARRAY8.value());
                buffer.putByte(offset + 1, (byte) (length + Byte.BYTES));
                buffer.putByte(offset + 2, (byte) fieldCount);
                limit(offset + ARRAY8_HEADER_SIZE + length);
            }
            else
            {
                // array32 keeps the items where item() put them, so only the header is filled in
                // and limit is unchanged.
                buffer.putByte(offset, (byte) KIND_ARRAY32.value());
                buffer.putInt(offset + 1, length + Integer.BYTES, BIG_ENDIAN);
                buffer.putInt(offset + 5, fieldCount, BIG_ENDIAN);
            }
            return super.build();
        }
    }
}
