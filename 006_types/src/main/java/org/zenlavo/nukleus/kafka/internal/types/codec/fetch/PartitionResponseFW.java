/*
 * Reads and writes a fixed 34-byte big-endian record holding a partition id, an error code, three
 * 64-bit offsets and an aborted-transaction count. Each getter reads straight from the wrapped
 * buffer at offset() plus a constant, so a getter shows whatever bytes are in the buffer when it
 * is called. The nested Builder writes the same six fields in layout order into a mutable buffer
 * and advances its limit by each field's size. wrap or tryWrap must run before any getter, and a
 * builder must be wrapped before its first setter.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class PartitionResponseFW extends Flyweight
{
    /**
     * Offsets are relative to offset() and chain as the previous field's offset plus its size,
     * giving 0, 4, 6, 14, 22 and 30 for the six fields.
     */
    public static final int FIELD_OFFSET_PARTITION_ID = 0;
    private static final int FIELD_SIZE_PARTITION_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ERROR_CODE = FIELD_OFFSET_PARTITION_ID + FIELD_SIZE_PARTITION_ID;
    private static final int FIELD_SIZE_ERROR_CODE = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_HIGH_WATERMARK = FIELD_OFFSET_ERROR_CODE + FIELD_SIZE_ERROR_CODE;
    private static final int FIELD_SIZE_HIGH_WATERMARK = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_LAST_STABLE_OFFSET = FIELD_OFFSET_HIGH_WATERMARK + FIELD_SIZE_HIGH_WATERMARK;
    private static final int FIELD_SIZE_LAST_STABLE_OFFSET = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_LOG_START_OFFSET = FIELD_OFFSET_LAST_STABLE_OFFSET + FIELD_SIZE_LAST_STABLE_OFFSET;
    private static final int FIELD_SIZE_LOG_START_OFFSET = BitUtil.SIZE_OF_LONG;

    /**
     * The count at byte 30 is the last field, so a change to any size above it shifts this offset
     * and the record length.
     */
    public static final int FIELD_OFFSET_ABORTED_TRANSACTION_COUNT =
        FIELD_OFFSET_LOG_START_OFFSET + FIELD_SIZE_LOG_START_OFFSET;
    private static final int FIELD_SIZE_ABORTED_TRANSACTION_COUNT = BitUtil.SIZE_OF_INT;

    public int partitionId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PARTITION_ID, BIG_ENDIAN);
    }

    public short errorCode()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_ERROR_CODE, BIG_ENDIAN);
    }

    public long highWatermark()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_HIGH_WATERMARK, BIG_ENDIAN);
    }

    public long lastStableOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_LAST_STABLE_OFFSET, BIG_ENDIAN);
    }

    public long logStartOffset()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_LOG_START_OFFSET, BIG_ENDIAN);
    }

    public int abortedTransactionCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_ABORTED_TRANSACTION_COUNT, BIG_ENDIAN);
    }

    @Override
    public PartitionResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // limit() depends only on the offset, so the base wrap must set the offset first; then the
        // whole 34-byte record is checked against maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public PartitionResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Returns null instead of throwing when the base wrap rejects the input or the 34 bytes
        // would pass maxLimit, so a caller can detect a short buffer by checking for null.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record has a fixed length of 30 + 4 = 34 bytes, so wrapping at offset 100 gives a
        // limit of 134 whatever the buffer holds.
        return offset() + FIELD_OFFSET_ABORTED_TRANSACTION_COUNT + FIELD_SIZE_ABORTED_TRANSACTION_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("PARTITION_RESPONSE [partitionId=%d, errorCode=%d, highWatermark=%d, lastStableOffset=%d, " +
                "logStartOffset=%d, abortedTransactionCount=%d]",
            partitionId(), errorCode(), highWatermark(), lastStableOffset(), logStartOffset(), abortedTransactionCount());
    }

    public static final class Builder extends Flyweight.Builder<PartitionResponseFW>
    {
        private static final int INDEX_PARTITION_ID = 0;
        private static final int INDEX_ERROR_CODE = 1;
        private static final int INDEX_HIGH_WATERMARK = 2;
        private static final int INDEX_LAST_STABLE_OFFSET = 3;
        private static final int INDEX_LOG_START_OFFSET = 4;
        private static final int INDEX_ABORTED_TRANSACTION_COUNT = 5;
        private static final int FIELD_COUNT = 6;
        /**
         * Index of the last field written, or -1 when none has been written. Each setter asserts
         * that it equals the previous field's index, which forces the writes into layout order.
         * These checks run only when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new PartitionResponseFW());
        }

        public PartitionResponseFW.Builder partitionId(
            int partitionId)
        {
            // Allowed only as the first field after wrap or build; the value goes at the current
            // limit, which wrap set to the start offset.
            assert lastFieldSet == -1;
            // The new limit is checked before the write so no byte lands past maxLimit. The limit
            // is moved only after putInt, because putInt uses the old limit as its position.
            final int newLimit = limit() + FIELD_SIZE_PARTITION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), partitionId, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_ID;
            limit(newLimit);
            return this;
        }

        public PartitionResponseFW.Builder errorCode(
            short errorCode)
        {
            assert lastFieldSet == INDEX_PARTITION_ID;
            final int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), errorCode, BIG_ENDIAN);
            lastFieldSet = INDEX_ERROR_CODE;
            limit(newLimit);
            return this;
        }

        public PartitionResponseFW.Builder highWatermark(
            long highWatermark)
        {
            // Same check-write-advance steps with an 8-byte field, so a builder wrapped at 0 moves
            // from 6 to 14 here.
            assert lastFieldSet == INDEX_ERROR_CODE;
            final int newLimit = limit() + FIELD_SIZE_HIGH_WATERMARK;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), highWatermark, BIG_ENDIAN);
            lastFieldSet = INDEX_HIGH_WATERMARK;
            limit(newLimit);
            return this;
        }

        public PartitionResponseFW.Builder lastStableOffset(
            long lastStableOffset)
        {
            assert lastFieldSet == INDEX_HIGH_WATERMARK;
            final int newLimit = limit() + FIELD_SIZE_LAST_STABLE_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), lastStableOffset, BIG_ENDIAN);
            lastFieldSet = INDEX_LAST_STABLE_OFFSET;
            limit(newLimit);
            return this;
        }

        public PartitionResponseFW.Builder logStartOffset(
            long logStartOffset)
        {
            assert lastFieldSet == INDEX_LAST_STABLE_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_LOG_START_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), logStartOffset, BIG_ENDIAN);
            lastFieldSet = INDEX_LOG_START_OFFSET;
            limit(newLimit);
            return this;
        }

        public PartitionResponseFW.Builder abortedTransactionCount(
            int abortedTransactionCount)
        {
            assert lastFieldSet == INDEX_LOG_START_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_ABORTED_TRANSACTION_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), abortedTransactionCount, BIG_ENDIAN);
            lastFieldSet = INDEX_ABORTED_TRANSACTION_COUNT;
            limit(newLimit);
            return this;
        }

        @Override
        public PartitionResponseFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts at offset, and clearing the tracker lets one builder be reused for a
            // new record.
            limit(offset);
            return this;
        }

        @Override
        public PartitionResponseFW.Builder wrap(
            ArrayFW.Builder< ?, ?, ? > array)
        {
            super.wrap(array);
            // Resets only the field order; the write position comes from the base wrap over the
            // array builder.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public PartitionResponseFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public PartitionResponseFW build()
        {
            // Requires all six fields to have been written, then resets the tracker so the next
            // partitionId assertion passes.
            assert lastFieldSet == INDEX_ABORTED_TRANSACTION_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
