/*
 * Decodes and encodes a fixed 22-byte big-endian per-partition produce response: a 4-byte
 * partition id, a 2-byte error code, an 8-byte base offset and an 8-byte log append time. Readers
 * wrap a region of a buffer and read every field lazily at its constant offset from offset();
 * nothing is cached, so the buffer must stay unchanged while the values are in use. The Builder
 * appends the four fields strictly in declaration order at its running limit. lastFieldSet records
 * its progress so that asserts catch skipped or repeated fields, and build requires all four.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ProducePartitionResponseFW extends Flyweight
{
    // sizes
    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;
    private static final int FIELD_SIZE_ERROR_CODE = BitUtil.SIZE_OF_SHORT;
    private static final int FIELD_SIZE_BASE_OFFSET = BitUtil.SIZE_OF_LONG;
    private static final int FIELD_SIZE_LOG_APPEND_TIME = BitUtil.SIZE_OF_LONG;

    // offsets
    public static final int FIELD_OFFSET_PARTITION_ID = 0;
    /**
     * The error code follows the 4-byte partition id, at relative offset 4.
     */
    public static final int FIELD_OFFSET_ERROR_CODE = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;
    /**
     * The base offset begins at 4 + 2 = 6, and the log append time below begins at 6 + 8 = 14.
     */
    public static final int FIELD_OFFSET_BASE_OFFSET = FIELD_OFFSET_ERROR_CODE + FIELD_SIZE_ERROR_CODE;
    public static final int FIELD_OFFSET_LOG_APPEND_TIME = FIELD_OFFSET_BASE_OFFSET + FIELD_SIZE_BASE_OFFSET;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public short errorCode()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_ERROR_CODE, BIG_ENDIAN);
    }

    public long baseOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_BASE_OFFSET, BIG_ENDIAN);
    }

    public long logAppendTime()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_LOG_APPEND_TIME, BIG_ENDIAN);
    }

    @Override
    public ProducePartitionResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // limit is offset + 22, so the check fails when fewer than 22 bytes remain before
        // maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProducePartitionResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // tryWrap reports the same overrun by returning null instead of going through checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Example: at offset 100 the record ends at 100 + 14 + 8 = 122.
        return offset() + FIELD_OFFSET_LOG_APPEND_TIME + FIELD_SIZE_LOG_APPEND_TIME;
    }

    @Override
    public String toString()
    {
        // This reads all four fields from the buffer, so it needs a successful wrap first.
        return String.format("PRODUCE_PARTITION_RESPONSE [partitionId=%d, errorCode=%d, baseOffset=%d, logAppendTime=%d]",
                partitionId(), errorCode(), baseOffset(), logAppendTime());
    }

    public static final class Builder extends Flyweight.Builder<ProducePartitionResponseFW>
    {
        private static final int INDEX_PARTITION_ID = 0;
        private static final int INDEX_ERROR_CODE = 1;
        private static final int INDEX_BASE_OFFSET = 2;
        private static final int INDEX_LOG_APPEND_TIME = 3;
        private static final int FIELD_COUNT = 4;

        /**
         * Index of the last field appended, or -1 before any. Each setter asserts the index of the
         * field that must come before it.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProducePartitionResponseFW());
        }

        public Builder partitionId(
            int value)
        {
            assert lastFieldSet == -1;
            // The new limit is checked before the write, and the limit advances only after the
            // value is stored at the old limit.
            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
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
            final int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_ERROR_CODE;
            limit(newLimit);
            return this;
        }

        public Builder baseOffset(
            long value)
        {
            // baseOffset requires errorCode to have been written just before; calling it out of
            // order trips the assert when assertions are enabled.
            assert lastFieldSet == INDEX_ERROR_CODE;
            final int newLimit = limit() + FIELD_SIZE_BASE_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_BASE_OFFSET;
            limit(newLimit);
            return this;
        }

        public Builder logAppendTime(
            long value)
        {
            assert lastFieldSet == INDEX_BASE_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_LOG_APPEND_TIME;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_LOG_APPEND_TIME;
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
            // Resetting the limit to offset means fields are appended from the wrap position, even
            // when the builder is reused.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the order tracking is reset; the write position is set by super.wrap(array).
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
        public ProducePartitionResponseFW build()
        {
            // All four fields must be present, because readers always assume the full 22 bytes.
            assert lastFieldSet == INDEX_LOG_APPEND_TIME;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
