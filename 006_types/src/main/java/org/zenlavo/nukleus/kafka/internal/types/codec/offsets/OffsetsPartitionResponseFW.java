/*
 * Reads and writes one partition entry of an offsets response: a big-endian 4-byte partition id,
 * 2-byte error code, 8-byte timestamp and 8-byte offset, 22 bytes at fixed positions. Accessors
 * read each field directly from the wrapped buffer, so the flyweight holds no values of its own
 * and its reads change when it is wrapped elsewhere. The nested Builder appends the four fields in
 * that exact order, tracking progress in lastFieldSet.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class OffsetsPartitionResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_PARTITION_ID = 0;

    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ERROR_CODE = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;

    private static final int FIELD_SIZE_ERROR_CODE = BitUtil.SIZE_OF_SHORT;

    /**
     * Positions follow from the sizes: id at 0, error code at 4, timestamp at 6, offset at 14.
     */
    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_ERROR_CODE + FIELD_SIZE_ERROR_CODE;

    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_OFFSET = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    private static final int FIELD_SIZE_OFFSET = BitUtil.SIZE_OF_LONG;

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

    /**
     * Named offset$ because offset() is already the flyweight's start position in the buffer; this
     * returns the stored 8-byte offset field at offset()+14.
     */
    public long offset$()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_OFFSET, BIG_ENDIAN);
    }

    @Override
    public OffsetsPartitionResponseFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The size is fixed, so this only checks that offset()+22 fits within maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public OffsetsPartitionResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // There are no nested fields to wrap, so the size check is the only extra failure case.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // An entry at offset 40 ends at 62.
        return offset() + FIELD_SIZE_PARTITION_ID + FIELD_SIZE_ERROR_CODE + FIELD_SIZE_TIMESTAMP + FIELD_SIZE_OFFSET;
    }

    @Override
    public String toString()
    {
        return String.format("OFFSETS_PARTITION_RESPONSE [partitionId=%d, errorCode=%d, timestamp=%d, offset=%d]",
                partitionId(), errorCode(), timestamp(), offset$());
    }

    /**
     * Each setter asserts the previous field's index, so the order is partitionId, errorCode,
     * timestamp, offset$, with no defaults; the assertions only run when enabled.
     */
    public static final class Builder extends Flyweight.Builder<OffsetsPartitionResponseFW>
    {
        private static final int INDEX_PARTITION_ID      = 0;
        private static final int INDEX_ERROR_CODE        = INDEX_PARTITION_ID + 1;
        private static final int INDEX_TIMESTAMP         = INDEX_ERROR_CODE + 1;
        private static final int INDEX_OFFSET            = INDEX_TIMESTAMP + 1;

        private static final int FIELD_COUNT             = INDEX_OFFSET + 1;

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new OffsetsPartitionResponseFW());
        }

        public Builder partitionId(
            final int value)
        {
            // Only valid as the first field after wrap or build.
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_PARTITION_ID;

            limit(newLimit);
            return this;
        }

        public Builder errorCode(
            final short value)
        {
            assert lastFieldSet == INDEX_PARTITION_ID;

            // Like each setter, this checks the grown limit against maxLimit before writing, then
            // advances the limit by the field's size.
            final int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());

            buffer().putShort(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_ERROR_CODE;

            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            final long value)
        {
            assert lastFieldSet == INDEX_ERROR_CODE;

            final int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());

            buffer().putLong(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_TIMESTAMP;

            limit(newLimit);
            return this;
        }

        public Builder offset$(
            final long value)
        {
            // Last field; after it the builder's limit is offset+22 and build may be called.
            assert lastFieldSet == INDEX_TIMESTAMP;

            final int newLimit = limit() + FIELD_SIZE_OFFSET;
            checkLimit(newLimit, maxLimit());

            buffer().putLong(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_OFFSET;

            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;

            // Writing starts at offset, so positions match the reader's layout.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
                ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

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
        public OffsetsPartitionResponseFW build()
        {
            // Requires all four fields; the reset lets the builder start a new entry after its
            // next wrap.
            assert lastFieldSet == FIELD_COUNT - 1;

            lastFieldSet = -1;
            return super.build();
        }
    }
}
