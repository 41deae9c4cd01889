/*
 * Reads and writes a fixed 8-byte big-endian record directly in an Agrona buffer: a 4-byte
 * partition id followed by a 4-byte record set length. The reader is positioned with wrap or
 * tryWrap and then decodes each field on demand relative to offset(), so values reflect the
 * buffer's current bytes. The nested Builder appends the same two fields, in that order, at its
 * running limit. It tracks progress in lastFieldSet so that asserts catch fields that are skipped
 * or written out of order.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ProducePartitionRequestFW extends Flyweight
{
    // sizes
    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;
    private static final int FIELD_SIZE_RECORD_SET_LENGTH = BitUtil.SIZE_OF_INT;

    // offsets
    public static final int FIELD_OFFSET_PARTITION_ID = 0;
    /**
     * The record set length starts right after the 4-byte partition id, at relative offset 4.
     */
    public static final int FIELD_OFFSET_RECORD_SET_LENGTH = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public int recordSetLength()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_RECORD_SET_LENGTH, BIG_ENDIAN);
    }

    @Override
    public ProducePartitionRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // limit() is always offset + 8, so this check only confirms that the whole record fits
        // before maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProducePartitionRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // This is the same bounds rule as wrap, but an overrun is reported by returning null
        // rather than through checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // For example, wrapped at offset 10, the record spans bytes 10 through 17 and limit is 18.
        return offset() + FIELD_OFFSET_RECORD_SET_LENGTH + FIELD_SIZE_RECORD_SET_LENGTH;
    }

    @Override
    public String toString()
    {
        return String.format("PRODUCE_PARTITION_REQUEST [partitionId=%d, recordSetLength=%d]", partitionId(), recordSetLength());
    }

    public static final class Builder extends Flyweight.Builder<ProducePartitionRequestFW>
    {
        private static final int INDEX_PARTITION_ID = 0;
        private static final int INDEX_RECORD_SET_LENGTH = 1;
        private static final int FIELD_COUNT = 2;

        /**
         * Holds the index of the last field written, or -1 before any, so that each setter can
         * assert that its predecessor came just before it.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProducePartitionRequestFW());
        }

        public Builder partitionId(
            int value)
        {
            assert lastFieldSet == -1;
            // Each field is appended at the current limit, and the limit advances only after the
            // bounds check and the write.
            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public Builder recordSetLength(
            int value)
        {
            // partitionId must have been written immediately before; like every assert here, this
            // only fires when assertions are enabled.
            assert lastFieldSet == INDEX_PARTITION_ID;
            final int newLimit = limit() + FIELD_SIZE_RECORD_SET_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_RECORD_SET_LENGTH;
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

            lastFieldSet = -1;
            // Resetting the limit to offset makes a reused builder write from the wrap position
            // again.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the field-order tracking is reset here; the write position comes from
            // super.wrap(array).
            lastFieldSet = -1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public ProducePartitionRequestFW build()
        {
            // Both fields must be written. Resetting lastFieldSet lets the builder be wrapped and
            // reused for the next record.
            assert lastFieldSet == INDEX_RECORD_SET_LENGTH;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
