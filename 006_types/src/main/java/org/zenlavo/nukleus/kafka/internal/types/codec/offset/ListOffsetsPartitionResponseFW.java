/*
 * Reads and writes a fixed 22-byte big-endian record holding a partition id, a 16-bit error code,
 * a timestamp and a first offset, in that order, over an Agrona buffer. The getters read each
 * field at a constant offset from the wrapped position. wrap and tryWrap only check that the full
 * 22 bytes fit under maxLimit. The nested Builder appends the four fields strictly in layout order
 * and supplies no defaults, so all four setters must be called before build.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ListOffsetsPartitionResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_ERROR_CODE = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_ERROR_CODE = Short.BYTES;

    /**
     * Offsets chain by size: partition id at bytes 0–3, error code at 4–5, timestamp at 6–13,
     * first offset at 14–21.
     */
    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_ERROR_CODE + FIELD_SIZE_ERROR_CODE;

    private static final int FIELD_SIZE_TIMESTAMP = Long.BYTES;

    public static final int FIELD_OFFSET_FIRST_OFFSET = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    private static final int FIELD_SIZE_FIRST_OFFSET = Long.BYTES;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public short errorCode()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_ERROR_CODE, BIG_ENDIAN);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP, BIG_ENDIAN);
    }

    public long firstOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_FIRST_OFFSET, BIG_ENDIAN);
    }

    @Override
    public ListOffsetsPartitionResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The size is fixed, so the limit is known without reading the buffer; offset 0 gives
        // limit 22.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ListOffsetsPartitionResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null instead of calling checkLimit when the 22 bytes would run past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Ends after the last 8-byte field: offset + 14 + 8.
        return offset() + FIELD_OFFSET_FIRST_OFFSET + FIELD_SIZE_FIRST_OFFSET;
    }

    @Override
    public String toString()
    {
        return String.format("LIST_OFFSETS_PARTITION_RESPONSE [partitionId=%d, errorCode=%d, timestamp=%d, firstOffset=%d]",
                partitionId(), errorCode(), timestamp(), firstOffset());
    }

    public static final class Builder extends Flyweight.Builder<ListOffsetsPartitionResponseFW>
    {
        private static final int INDEX_PARTITION_ID = 0;

        private static final int INDEX_ERROR_CODE = 1;

        private static final int INDEX_TIMESTAMP = 2;

        private static final int INDEX_FIRST_OFFSET = 3;

        private static final int FIELD_COUNT = INDEX_FIRST_OFFSET + 1;

        /**
         * Index of the last field written, or -1 when none. Each setter asserts its predecessor so
         * the bytes land in layout order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ListOffsetsPartitionResponseFW());
        }

        public Builder partitionId(
            int value)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            // checkLimit sees the new end before the value is put, and the limit advances only
            // after the write.
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder errorCode(
            short value)
        {
            assert lastFieldSet == INDEX_PARTITION_ID;
            int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());
            // The error code is a short, so the limit moves by 2 here, against 4 or 8 for the
            // other fields.
            buffer().putShort(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_ERROR_CODE;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            long value)
        {
            assert lastFieldSet == INDEX_ERROR_CODE;
            int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public Builder firstOffset(
            long value)
        {
            assert lastFieldSet == INDEX_TIMESTAMP;
            int newLimit = limit() + FIELD_SIZE_FIRST_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_FIRST_OFFSET;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the field index and moves the limit to offset so a fresh record starts at
            // that position.
            lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            limit(offset);
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public ListOffsetsPartitionResponseFW build()
        {
            // All four fields are required and none has a default; clearing the index lets the
            // builder be wrapped again.
            assert lastFieldSet == INDEX_FIRST_OFFSET;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
