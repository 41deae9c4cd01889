/*
 * Reads and writes AMQP lists, whose header is a type code and, except for the empty list0, a size
 * and a field count of one or four bytes each. Reading wraps the type code first, derives size,
 * count and end from the kind, checks them against maxLimit and points a reusable buffer at the
 * encoded fields; wrap applies the same checks through tryWrap but throws on failure. The builder
 * reserves a list32 header, appends field bytes after it, and in build picks the shortest encoding
 * that fits, shifting the fields down when the header shrinks.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

/**
 * An AMQP list: list0 (0x45, empty), list8 (0xc0, one-byte size and count) or list32 (0xd0,
 * four-byte size and count). The size counts the octets after it, the count field included.
 * fields() is a buffer over the encoded fields alone.
 */
public final class AmqpListFW extends ListFW
{
    public static final AmqpType KIND_LIST0 = AmqpType.LIST0;
    public static final AmqpType KIND_LIST8 = AmqpType.LIST1;
    public static final AmqpType KIND_LIST32 = AmqpType.LIST4;

    /**
     * list0 has no fields region, so fields() returns this shared empty buffer instead of whatever
     * fieldsRO last pointed at.
     */
    private static final DirectBuffer EMPTY_FIELDS = new UnsafeBuffer(new byte[0]);

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    private final DirectBuffer fieldsRO = new UnsafeBuffer(0L, 0);

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public ListFW get()
    {
        return this;
    }

    @Override
    public int length()
    {
        switch (kind())
        {
        case LIST1:
            return buffer().getByte(amqpTypeRO.limit()) & 0xff;
        case LIST4:
            return buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN);
        default:
            return 0;
        }
    }

    @Override
    public int fieldCount()
    {
        switch (kind())
        {
        case LIST1:
            return buffer().getByte(amqpTypeRO.limit() + Byte.BYTES) & 0xff;
        case LIST4:
            return buffer().getInt(amqpTypeRO.limit() + Integer.BYTES, BIG_ENDIAN);
        default:
            return 0;
        }
    }

    @Override
    public DirectBuffer fields()
    {
        return kind() == KIND_LIST0 ? EMPTY_FIELDS : fieldsRO;
    }

    @Override
    public int limit()
    {
        // The size field counts the count field as well as the fields, so the end is the size
        // field's end plus the size: with a one-byte type code, a list8 holding 3 field bytes has
        // size 4 and ends 6 bytes after its start.
        switch (kind())
        {
        case LIST1:
            return amqpTypeRO.limit() + Byte.BYTES + length();
        case LIST4:
            return amqpTypeRO.limit() + Integer.BYTES + length();
        default:
            return amqpTypeRO.limit();
        }
    }

    private int fieldsOffset()
    {
        // Holds only for list8 and list32; its callers reach it only after ruling out list0.
        return kind() == KIND_LIST8 ? amqpTypeRO.limit() + 2 * Byte.BYTES : amqpTypeRO.limit() + 2 * Integer.BYTES;
    }

    @Override
    public AmqpListFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        final AmqpType kind = kind();
        if (kind != KIND_LIST0 && kind != KIND_LIST8 && kind != KIND_LIST32)
        {
            return null;
        }
        if (kind != KIND_LIST0)
        {
            final int fieldsOffset = fieldsOffset();
            // limit() < fieldsOffset catches a size too small to hold the count field, such as a
            // list8 size of 0, or a negative list32 size; fieldCount() < 0 catches a list32 count
            // with its top bit set.
            if (fieldsOffset > maxLimit ||
                limit() > maxLimit ||
                limit() < fieldsOffset ||
                fieldCount() < 0)
            {
                return null;
            }
            fieldsRO.wrap(buffer, fieldsOffset, limit() - fieldsOffset);
        }
        return this;
    }

    @Override
    public AmqpListFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (tryWrap(buffer, offset, maxLimit) == null)
        {
            throw new IllegalArgumentException(String.format("no AMQP list at offset=%d before maxLimit=%d", offset, maxLimit));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_LIST [kind=%s, length=%d, fieldCount=%d]", kind(), length(), fieldCount());
    }

    public static final class Builder extends ListFW.Builder<AmqpListFW>
    {
        private static final int LIST8_HEADER_SIZE = Byte.BYTES + 2 * Byte.BYTES;
        private static final int LIST32_HEADER_SIZE = Byte.BYTES + 2 * Integer.BYTES;

        /**
         * Fields appended since wrap, as declared by callers; build writes it as the count without
         * checking it against the bytes.
         */
        private int fieldCount;

        public Builder()
        {
            super(new AmqpListFW());
        }

        /**
         * Fields go after room for a list32 header; build moves them up when a shorter
         * encoding fits.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            checkLimit(offset + LIST32_HEADER_SIZE, maxLimit);
            limit(offset + LIST32_HEADER_SIZE);
            fieldCount = 0;
            return this;
        }

        public Builder set(
            ListFW value)
        {
            // Appends the other list's whole fields region and adds its count, after any fields
            // already added.
            final DirectBuffer fields = value.fields();
            return fields(value.fieldCount(), fields, 0, fields.capacity());
        }

        @Override
        public Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            return fields(1, visitor);
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            // The visitor writes at the current limit and returns the bytes written; the limit is
            // checked only after it has written.
            final int size = visitor.visit(buffer(), limit(), maxLimit());
            final int newLimit = limit() + size;
            checkLimit(newLimit, maxLimit());
            limit(newLimit);
            this.fieldCount += fieldCount;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            final int newLimit = limit() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), buffer, index, length);
            limit(newLimit);
            this.fieldCount += fieldCount;
            return this;
        }

        @Override
        public AmqpListFW build()
        {
            final MutableDirectBuffer buffer = buffer();
            final int offset = offset();
            final int fieldsOffset = offset + LIST32_HEADER_SIZE;
            final int length = limit() - fieldsOffset;
            // Worked cases: nothing added gives the one-byte list0; 2 fields in 10 bytes give
            // list8 with size 11 and count 2, the fields moved down from offset + 9 to offset + 3
            // and the end at offset + 13; 300 bytes of fields stay in place under a list32 header
            // with size 304.
            if (fieldCount == 0 && length == 0)
            {
                buffer.putByte(offset, (byte) KIND_LIST0.value());
                limit(offset + Byte.BYTES);
            }
            else if (fieldCount <= 0xff && length + Byte.BYTES <= 0xff)
            {
                buffer.putBytes(offset + LIST8_HEADER_SIZE, buffer, fieldsOffset, length);
                buffer.putByte(offset, (byte) KIND_LIST8.value());
                buffer.putByte(offset + 1, (byte) (length + Byte.BYTES));
                buffer.putByte(offset + 2, (byte) fieldCount);
                limit(offset + LIST8_HEADER_SIZE + length);
            }
            else
            {
                buffer.putByte(offset, (byte) KIND_LIST32.value());
                buffer.putInt(offset + 1, length + Integer.BYTES, BIG_ENDIAN);
                buffer.putInt(offset + 5, fieldCount, BIG_ENDIAN);
            }
            return super.build();
        }
    }
}
