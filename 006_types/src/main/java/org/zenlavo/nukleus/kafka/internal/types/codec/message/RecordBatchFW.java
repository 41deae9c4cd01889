/*
 * Reads and writes a fixed-size header of thirteen big-endian fields, from a long base offset
 * through an int record count, each at a fixed position from the wrapped offset. The reader copies
 * nothing on wrap: each getter reads its field straight from the buffer at offset plus the field's
 * constant, and limit() is always 61 bytes past the offset, so bytes after the record count lie
 * outside this view. The nested Builder appends the same thirteen fields back to back, expects
 * them in declaration order, and build expects all of them to have been written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.message;

import java.nio.ByteOrder;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class RecordBatchFW extends Flyweight
{
    /**
     * Offsets chain as previous offset plus previous size: 0, 8, 12, 16, 17, 21, 23, 27, 35, 43,
     * 51, 53 and 57 for the thirteen fields, which with the final 4-byte record count gives the
     * 61-byte size that limit() uses.
     */
    public static final int FIELD_OFFSET_BASE_OFFSET = 0;

    private static final int FIELD_SIZE_BASE_OFFSET = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_BASE_OFFSET + FIELD_SIZE_BASE_OFFSET;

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

    public static final int FIELD_OFFSET_BASE_SEQUENCE = FIELD_OFFSET_PRODUCER_EPOCH + FIELD_SIZE_PRODUCER_EPOCH;

    private static final int FIELD_SIZE_BASE_SEQUENCE = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_RECORD_COUNT = FIELD_OFFSET_BASE_SEQUENCE + FIELD_SIZE_BASE_SEQUENCE;

    private static final int FIELD_SIZE_RECORD_COUNT = BitUtil.SIZE_OF_INT;

    public long baseOffset()
    {
        // Getters read the buffer on every call and keep no copy, so they reflect later writes to
        // the same bytes and rely on a prior successful wrap.
        final int offset = offset() + FIELD_OFFSET_BASE_OFFSET;

        return buffer().getLong(offset, ByteOrder.BIG_ENDIAN);
    }

    public int length()
    {
        final int offset = offset() + FIELD_OFFSET_LENGTH;

        // The length field is only reported; it never sizes this view, since limit() is fixed.
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    public int leaderEpoch()
    {
        final int offset = offset() + FIELD_OFFSET_LEADER_EPOCH;
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    public byte magic()
    {
        final int offset = offset() + FIELD_OFFSET_MAGIC;
        // A single byte needs no byte order, unlike every other field here.
        return buffer().getByte(offset);
    }

    public int crc()
    {
        final int offset = offset() + FIELD_OFFSET_CRC;
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    public short attributes()
    {
        final int offset = offset() + FIELD_OFFSET_ATTRIBUTES;
        // A two-byte field, so the following last offset delta starts at 21 + 2 = 23.
        return buffer().getShort(offset, ByteOrder.BIG_ENDIAN);
    }

    public int lastOffsetDelta()
    {
        final int offset = offset() + FIELD_OFFSET_LAST_OFFSET_DELTA;
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    public long firstTimestamp()
    {
        final int offset = offset() + FIELD_OFFSET_FIRST_TIMESTAMP;
        return buffer().getLong(offset, ByteOrder.BIG_ENDIAN);
    }

    public long maxTimestamp()
    {
        final int offset = offset() + FIELD_OFFSET_MAX_TIMESTAMP;
        return buffer().getLong(offset, ByteOrder.BIG_ENDIAN);
    }

    public long producerId()
    {
        final int offset = offset() + FIELD_OFFSET_PRODUCER_ID;
        return buffer().getLong(offset, ByteOrder.BIG_ENDIAN);
    }

    public short producerEpoch()
    {
        final int offset = offset() + FIELD_OFFSET_PRODUCER_EPOCH;
        return buffer().getShort(offset, ByteOrder.BIG_ENDIAN);
    }

    public int baseSequence()
    {
        final int offset = offset() + FIELD_OFFSET_BASE_SEQUENCE;
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    public int recordCount()
    {
        final int offset = offset() + FIELD_OFFSET_RECORD_COUNT;
        // The last field in the header; it is read only, and any bytes after it are not covered by
        // this view.
        return buffer().getInt(offset, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public RecordBatchFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Only the fixed header size is checked; e.g. wrapping at offset 100 with maxLimit 150
        // fails because the header ends at 161.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public RecordBatchFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null instead of throwing when the 61-byte header does not fit before maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Constant size regardless of field contents: offset + 57 + 4.
        return offset() + FIELD_OFFSET_RECORD_COUNT + FIELD_SIZE_RECORD_COUNT;
    }

    @Override
    public String toString()
    {
        // Reads every field, so it needs the full header in place after a successful wrap.
        return String.format("RECORD_BATCH [baseOffset=%d, length=%d, leaderEpoch=%d, magic=%d, crc=%d, " +
            "attributes=%d, lastOffsetDelta=%d, firstTimestamp=%d, maxTimestamp=%d, producerId=%d, producerEpoch=%d, " +
            "baseSequence=%d, recordCount=%d]", baseOffset(), length(), leaderEpoch(), magic(), crc(),
            attributes(), lastOffsetDelta(), firstTimestamp(), maxTimestamp(), producerId(), producerEpoch(),
            baseSequence(), recordCount());
    }

    /**
     * Each setter asserts that the previous field was the one declared just before it, checks room
     * for its fixed size, writes at the current limit in big-endian order, then advances the limit
     * by that size.
     */
    public static final class Builder extends Flyweight.Builder<RecordBatchFW>
    {
        private static final int INDEX_BASE_OFFSET = 0;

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

        private static final int INDEX_BASE_SEQUENCE = 11;

        private static final int INDEX_RECORD_COUNT = 12;

        private static final int FIELD_COUNT = INDEX_RECORD_COUNT + 1;

        /**
         * -1 after wrap or build; otherwise the INDEX_ constant of the last field written, which
         * the next setter asserts on.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new RecordBatchFW());
        }

        public RecordBatchFW.Builder baseOffset(
            long value)
        {
            // Base offset must be the first field after a wrap or build; a second call without
            // rewrapping trips the assert.
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_BASE_OFFSET;
            // The room check precedes the write, so the new end is checked against maxLimit before
            // any byte at the current limit is touched.
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_BASE_OFFSET;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder length(
            int value)
        {
            // Requires the base offset just before it; skipping or repeating a field trips this
            // assert when assertions are enabled.
            assert lastFieldSet == INDEX_BASE_OFFSET;
            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_LENGTH;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder leaderEpoch(
            int value)
        {
            assert lastFieldSet == INDEX_LENGTH;
            final int newLimit = limit() + FIELD_SIZE_LEADER_EPOCH;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_LEADER_EPOCH;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder magic(
            byte value)
        {
            assert lastFieldSet == INDEX_LEADER_EPOCH;
            final int newLimit = limit() + FIELD_SIZE_MAGIC;
            checkLimit(newLimit, maxLimit());
            // Writes one byte, so the CRC that follows starts at the next position.
            buffer().putByte(limit(), value);
            lastFieldSet = INDEX_MAGIC;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder crc(
            int value)
        {
            assert lastFieldSet == INDEX_MAGIC;
            final int newLimit = limit() + FIELD_SIZE_CRC;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_CRC;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder attributes(
            short value)
        {
            assert lastFieldSet == INDEX_CRC;
            final int newLimit = limit() + FIELD_SIZE_ATTRIBUTES;
            checkLimit(newLimit, maxLimit());
            // A two-byte field, so the limit moves by 2 rather than 4.
            buffer().putShort(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_ATTRIBUTES;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder lastOffsetDelta(
            int value)
        {
            assert lastFieldSet == INDEX_ATTRIBUTES;
            final int newLimit = limit() + FIELD_SIZE_LAST_OFFSET_DELTA;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_LAST_OFFSET_DELTA;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder firstTimestamp(
            long value)
        {
            assert lastFieldSet == INDEX_LAST_OFFSET_DELTA;
            final int newLimit = limit() + FIELD_SIZE_FIRST_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_FIRST_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder maxTimestamp(
            long value)
        {
            assert lastFieldSet == INDEX_FIRST_TIMESTAMP;
            final int newLimit = limit() + FIELD_SIZE_MAX_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_MAX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder producerId(
            long value)
        {
            assert lastFieldSet == INDEX_MAX_TIMESTAMP;
            final int newLimit = limit() + FIELD_SIZE_PRODUCER_ID;
            checkLimit(newLimit, maxLimit());
            // Each long field moves the limit by 8; after producer ID the header has used 51
            // bytes.
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PRODUCER_ID;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder producerEpoch(
            short value)
        {
            assert lastFieldSet == INDEX_PRODUCER_ID;
            final int newLimit = limit() + FIELD_SIZE_PRODUCER_EPOCH;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PRODUCER_EPOCH;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder baseSequence(
            int value)
        {
            assert lastFieldSet == INDEX_PRODUCER_EPOCH;
            final int newLimit = limit() + FIELD_SIZE_BASE_SEQUENCE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_BASE_SEQUENCE;
            limit(newLimit);
            return this;
        }

        public RecordBatchFW.Builder recordCount(
            int value)
        {
            assert lastFieldSet == INDEX_BASE_SEQUENCE;
            final int newLimit = limit() + FIELD_SIZE_RECORD_COUNT;
            checkLimit(newLimit, maxLimit());
            // The final field; after it the limit sits 61 bytes past the wrap offset.
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_RECORD_COUNT;
            limit(newLimit);
            return this;
        }

        @Override
        public RecordBatchFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            this.lastFieldSet = -1;
            // Writing restarts at the wrap offset, and the reset progress lets the builder encode
            // another header.
            limit(offset);
            return this;
        }

        @Override
        public RecordBatchFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only progress is reset here; the starting position comes from the array builder
            // through super.wrap.
            this.lastFieldSet = -1;
            return this;
        }

        @Override
        public RecordBatchFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public RecordBatchFW build()
        {
            // FIELD_COUNT - 1 equals INDEX_RECORD_COUNT, so all thirteen fields must have been
            // written; unlike the message header builder, nothing is filled in by default.
            assert lastFieldSet == FIELD_COUNT - 1;
            // Resets progress so the next header can start with baseOffset.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
