/*
 * Reads and writes a fixed 61-byte record batch header of thirteen big-endian integer fields
 * packed with no padding. Each accessor reads its field straight from the wrapped buffer at
 * offset() plus a constant, so wrap decodes nothing. wrap and tryWrap only check that the
 * fixed-size header fits within maxLimit. The nested Builder writes the same fields strictly in
 * layout order at its advancing limit, with asserts on lastFieldSet enforcing that order and build
 * requiring the last field.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.nio.ByteOrder;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

/**
 * <pre>
 * - RECORD_BATCH
 * +--------------------+
 * | FIRST_OFFSET : i64 |
 * +--------------------+
 * | LENGTH       : i32 |
 * +--------------------+
 * | LEADER_EPOCH : i32 |
 * +--------------------+
 * | MAGIC        : i8  |
 * +--------------------+
 * | CRC          : i32 |
 * +--------------------+
 * | ATTRIBUTES   : i16 |
 * +--------------------+
 * | LAST_OFFSET  : i32 |
 * +--------------------+
 * | F_TIMESTAMP  : i64 |
 * +--------------------+
 * | M_TIMESTAMP  : i64 |
 * +--------------------+
 * | PRODUCER_ID  : i64 |
 * +--------------------+
 * | PRODUCER_EPOCH:i16 |
 * +--------------------+
 * | BASE_SEQUENCE: i32 |
 * +--------------------+
 * | RECORD_COUNT : i32 |
 * +--------------------+
 * </pre>
 */
public final class RecordBatchFW extends Flyweight
{

    /**
     * Each offset is the previous offset plus that field's size, giving 0, 8, 12, 16, 17, 21, 23,
     * 27, 35, 43, 51, 53 and 57. The one-byte magic is why every later field starts at an odd
     * offset.
     */
    public static final int FIELD_OFFSET_FIRST_OFFSET = 0;
    private static final int FIELD_SIZE_FIRST_OFFSET = BitUtil.SIZE_OF_LONG;
    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_FIRST_OFFSET + FIELD_SIZE_FIRST_OFFSET;
    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_LEADER_EPOCH = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
    private static final int FIELD_SIZE_LEADER_EPOCH = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_MAGIC = FIELD_OFFSET_LEADER_EPOCH + FIELD_SIZE_LEADER_EPOCH;
    private static final int FIELD_SIZE_MAGIC = BitUtil.SIZE_OF_BYTE;
    public static final int FIELD_OFFSET_CRC = FIELD_OFFSET_MAGIC + FIELD_SIZE_MAGIC;
    private static final int FIELD_SIZE_CRC = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_ATTRIBUTES = FIELD_OFFSET_CRC + FIELD_SIZE_CRC;
    private static final int FIELD_SIZE_ATTRIBUTES = BitUtil.SIZE_OF_SHORT;
    public static final int FIELD_OFFSET_LAST_OFFSET_DELTA = FIELD_OFFSET_ATTRIBUTES + FIELD_SIZE_ATTRIBUTES;
    private static final int FIELD_SIZE_LAST_OFFSET_DELTA = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_FIRST_TIMESTAMP = FIELD_OFFSET_LAST_OFFSET_DELTA + FIELD_SIZE_LAST_OFFSET_DELTA;
    private static final int FIELD_SIZE_FIRST_TIMESTAMP = BitUtil.SIZE_OF_LONG;
    public static final int FIELD_OFFSET_MAX_TIMESTAMP = FIELD_OFFSET_FIRST_TIMESTAMP + FIELD_SIZE_FIRST_TIMESTAMP;
    private static final int FIELD_SIZE_MAX_TIMESTAMP = BitUtil.SIZE_OF_LONG;
    public static final int FIELD_OFFSET_PRODUCER_ID = FIELD_OFFSET_MAX_TIMESTAMP + FIELD_SIZE_MAX_TIMESTAMP;
    private static final int FIELD_SIZE_PRODUCER_ID = BitUtil.SIZE_OF_LONG;
    public static final int FIELD_OFFSET_PRODUCER_EPOCH = FIELD_OFFSET_PRODUCER_ID + FIELD_SIZE_PRODUCER_ID;
    private static final int FIELD_SIZE_PRODUCER_EPOCH = BitUtil.SIZE_OF_SHORT;
    public static final int FIELD_OFFSET_FIRST_SEQUENCE = FIELD_OFFSET_PRODUCER_EPOCH + FIELD_SIZE_PRODUCER_EPOCH;
    private static final int FIELD_SIZE_FIRST_SEQUENCE = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_RECORD_COUNT = FIELD_OFFSET_FIRST_SEQUENCE + FIELD_SIZE_FIRST_SEQUENCE;
    /**
     * The record count comes last, so its offset plus its size, 57 + 4 = 61, is the total header
     * size used by limit().
     */
    private static final int FIELD_SIZE_RECORD_COUNT = BitUtil.SIZE_OF_INT;

    /**
     * Each accessor reads the buffer on every call, in explicit big-endian order. Results
     * therefore reflect the current bytes and are meaningful only after a wrap whose fixed size
     * fit within maxLimit.
     */
    public long firstOffset()
    {
        return buffer().getLong(this.offset() + FIELD_OFFSET_FIRST_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    public int length()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN);
    }

    public int leaderEpoch()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_LEADER_EPOCH, ByteOrder.BIG_ENDIAN);
    }
    /**
     * Single byte, so no byte order is passed.
     */
    public byte magic()
    {
        return buffer().getByte(this.offset() + FIELD_OFFSET_MAGIC);
    }

    public int crc()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_CRC, ByteOrder.BIG_ENDIAN);
    }

    public short attributes()
    {
        return buffer().getShort(this.offset() + FIELD_OFFSET_ATTRIBUTES, ByteOrder.BIG_ENDIAN);
    }

    public int lastOffsetDelta()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_LAST_OFFSET_DELTA, ByteOrder.BIG_ENDIAN);
    }

    public long firstTimestamp()
    {
        return buffer().getLong(this.offset() + FIELD_OFFSET_FIRST_TIMESTAMP, ByteOrder.BIG_ENDIAN);
    }

    public long maxTimestamp()
    {
        return buffer().getLong(this.offset() + FIELD_OFFSET_MAX_TIMESTAMP, ByteOrder.BIG_ENDIAN);
    }

    public long producerId()
    {
        return buffer().getLong(this.offset() + FIELD_OFFSET_PRODUCER_ID, ByteOrder.BIG_ENDIAN);
    }

    public short producerEpoch()
    {
        return buffer().getShort(this.offset() + FIELD_OFFSET_PRODUCER_EPOCH, ByteOrder.BIG_ENDIAN);
    }

    public int firstSequence()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_FIRST_SEQUENCE, ByteOrder.BIG_ENDIAN);
    }

    public int recordCount()
    {
        return buffer().getInt(this.offset() + FIELD_OFFSET_RECORD_COUNT, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Nothing is read here; the fixed end, offset + 61, is passed to checkLimit with maxLimit. For
     * example, a header at offset 100 needs a maxLimit of at least 161.
     */
    @Override
    public RecordBatchFW wrap(
            final DirectBuffer buffer,
            final int offset,
            final int maxLimit)
    {

        super.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Returns null instead of throwing when the base tryWrap fails or fewer than 61 bytes remain
     * before maxLimit, so callers can treat a short buffer as incomplete.
     */
    @Override
    public RecordBatchFW tryWrap(
            final DirectBuffer buffer,
            final int offset,
            final int maxLimit)
    {

        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * Fixed size: the limit ignores length() and recordCount() and always ends 61 bytes after
     * offset().
     */
    @Override
    public int limit()
    {
        return offset() + FIELD_OFFSET_RECORD_COUNT + FIELD_SIZE_RECORD_COUNT;
    }

    /**
     * Reads all thirteen fields, so it needs the full header in the wrapped buffer.
     */
    @Override
    public String toString()
    {
        return String.format(
                "RECORD_BATCH [firstOffset=%d, length=%d, leaderEpoch=%d, magic=%d, crc=%d, attributes=%d, lastOffsetDelta=%d, firstTimestamp=%d," +
                        " maxTimestamp=%d, producerId=%d, producerEpoch=%d, firstSequence=%d, recordCount=%d]",
                firstOffset(), length(), leaderEpoch(), magic(), crc(), attributes(), lastOffsetDelta(), firstTimestamp(),
                maxTimestamp(), producerId(), producerEpoch(), firstSequence(), recordCount());
    }

    /**
     * Writes the thirteen fields in layout order starting at the wrap offset. Each setter asserts
     * that lastFieldSet equals the preceding field's index, so skipping or reordering a field
     * fails when assertions are enabled. Writing each field at the current limit puts the bytes at
     * the offsets the reader uses.
     */
    public static final class Builder extends Flyweight.Builder<RecordBatchFW>
    {

        /**
         * Write-order positions matching the reader's field order; lastFieldSet holds one of
         * these, or -1.
         */
        private static final int INDEX_FIRST_OFFSET = 0;
        private static final int INDEX_LENGTH = 1;
        private static final int INDEX_LEADER_EPOCH = 2;
        private static final int INDEX_MAGIC = 3;
        private static final int INDEX_CRC = 4;
        private static final int INDEX_ATTRIBUTES = 5;
        private static final int INDEX_LAST_OFFSET_DELTA = 6;
        private static final int INDEX_FIRST_TIMESTAMP = 7;
        private static final int INDEX_MAX_TIMESTAMP = 8;
        private static final int INDEX_PRODUCER_ID = 9;
        private static final int INDEX_PRODUCER_EPOCH = 10;
        private static final int INDEX_FIRST_SEQUENCE = 11;
        private static final int INDEX_RECORD_COUNT = 12;
        private static final int FIELD_COUNT = 13;

        /**
         * -1 means no field has been written since wrap or build; firstOffset asserts this state.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new RecordBatchFW());
        }

        /**
         * Every setter follows this pattern: compute the end after this field, pass it to
         * checkLimit with maxLimit, store the value big-endian at the current limit, then record
         * the field and advance the limit. With the builder wrapped at 0, firstOffset moves the
         * limit to 8, and length then writes at 8 and moves it to 12.
         */
        public Builder firstOffset(
            final long value)
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_FIRST_OFFSET;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_FIRST_OFFSET;

            limit(newLimit);
            return this;
        }

        public Builder length(
            final int value)
        {
            assert lastFieldSet == INDEX_FIRST_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_LENGTH;

            limit(newLimit);
            return this;
        }

        public Builder leaderEpoch(
            final int value)
        {
            assert lastFieldSet == INDEX_LENGTH;
            final int newLimit = limit() + FIELD_SIZE_LEADER_EPOCH;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_LEADER_EPOCH;

            limit(newLimit);
            return this;
        }

        /**
         * Writes one byte; with the builder wrapped at 0 it moves the limit from 16 to 17.
         */
        public Builder magic(
            final byte value)
        {
            assert lastFieldSet == INDEX_LEADER_EPOCH;
            final int newLimit = limit() + FIELD_SIZE_MAGIC;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), value);

            lastFieldSet = INDEX_MAGIC;

            limit(newLimit);
            return this;
        }

        public Builder crc(
            final int value)
        {
            assert lastFieldSet == INDEX_MAGIC;
            final int newLimit = limit() + FIELD_SIZE_CRC;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_CRC;

            limit(newLimit);
            return this;
        }

        public Builder attributes(
            final short value)
        {
            assert lastFieldSet == INDEX_CRC;
            final int newLimit = limit() + FIELD_SIZE_ATTRIBUTES;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_ATTRIBUTES;

            limit(newLimit);
            return this;
        }

        public Builder lastOffsetDelta(
            final int value)
        {
            assert lastFieldSet == INDEX_ATTRIBUTES;
            final int newLimit = limit() + FIELD_SIZE_LAST_OFFSET_DELTA;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_LAST_OFFSET_DELTA;

            limit(newLimit);
            return this;
        }

        public Builder firstTimestamp(
            final long value)
        {
            assert lastFieldSet == INDEX_LAST_OFFSET_DELTA;
            final int newLimit = limit() + FIELD_SIZE_FIRST_TIMESTAMP;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_FIRST_TIMESTAMP;

            limit(newLimit);
            return this;
        }

        public Builder maxTimestamp(
            final long value)
        {
            assert lastFieldSet == INDEX_FIRST_TIMESTAMP;
            final int newLimit = limit() + FIELD_SIZE_MAX_TIMESTAMP;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_MAX_TIMESTAMP;

            limit(newLimit);
            return this;
        }

        public Builder producerId(
            final long value)
        {
            assert lastFieldSet == INDEX_MAX_TIMESTAMP;
            final int newLimit = limit() + FIELD_SIZE_PRODUCER_ID;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_PRODUCER_ID;

            limit(newLimit);
            return this;
        }

        public Builder producerEpoch(
            final short value)
        {
            assert lastFieldSet == INDEX_PRODUCER_ID;
            final int newLimit = limit() + FIELD_SIZE_PRODUCER_EPOCH;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_PRODUCER_EPOCH;

            limit(newLimit);
            return this;
        }

        public Builder firstSequence(
            final int value)
        {
            assert lastFieldSet == INDEX_PRODUCER_EPOCH;
            final int newLimit = limit() + FIELD_SIZE_FIRST_SEQUENCE;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_FIRST_SEQUENCE;

            limit(newLimit);
            return this;
        }

        /**
         * Last field; afterwards the limit is the wrap offset plus 61 and build's assert passes.
         */
        public Builder recordCount(
            final int value)
        {
            assert lastFieldSet == INDEX_FIRST_SEQUENCE;
            final int newLimit = limit() + FIELD_SIZE_RECORD_COUNT;
            RecordBatchFW.checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_RECORD_COUNT;

            limit(newLimit);
            return this;
        }

        /**
         * Starts a new header at offset and clears the order state, so the next setter must be
         * firstOffset.
         */
        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            this.limit(offset);

            return this;
        }

        /**
         * Clears the order state for writing within an array builder; setting the start position
         * is left to the base class.
         */
        @Override
        public Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        /**
         * Only delegates to the base; lastFieldSet is not reset here.
         */
        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        /**
         * Asserts that recordCount was written, so building a partial header fails when assertions
         * are enabled. It then resets lastFieldSet so a following firstOffset passes its assert.
         */
        @Override
        public RecordBatchFW build()
        {
            assert lastFieldSet == INDEX_RECORD_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
