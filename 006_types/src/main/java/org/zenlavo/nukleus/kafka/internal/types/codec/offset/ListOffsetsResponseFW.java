/*
 * Reads and writes a fixed 12-byte big-endian header made of a correlation id, a throttle time in
 * milliseconds and a topic count, all 32-bit ints, over an Agrona buffer. The getters read each
 * int at a constant offset from the wrapped position. wrap and tryWrap only check that the 12
 * bytes fit under maxLimit. The Builder appends the three ints strictly in order and supplies no
 * defaults.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ListOffsetsResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_CORRELATION_ID = 0;

    private static final int FIELD_SIZE_CORRELATION_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_THROTTLE_TIME_MILLIS = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;

    private static final int FIELD_SIZE_THROTTLE_TIME_MILLIS = Integer.BYTES;

    /**
     * Offsets chain by size: correlation id at 0, throttle time at 4, topic count at 8.
     */
    public static final int FIELD_OFFSET_TOPIC_COUNT = FIELD_OFFSET_THROTTLE_TIME_MILLIS + FIELD_SIZE_THROTTLE_TIME_MILLIS;

    private static final int FIELD_SIZE_TOPIC_COUNT = Integer.BYTES;

    public int correlationId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CORRELATION_ID, BIG_ENDIAN);
    }

    public int throttleTimeMillis()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_THROTTLE_TIME_MILLIS, BIG_ENDIAN);
    }

    public int topicCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public ListOffsetsResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The size is fixed, so the end is known up front; offset 50 gives limit 62, which
        // checkLimit compares with maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ListOffsetsResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null when the header would cross maxLimit, instead of calling checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // 8 + 4: the header ends after the topic count.
        return offset() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("LIST_OFFSETS_RESPONSE [correlationId=%d, throttleTimeMillis=%d, topicCount=%d]",
                                correlationId(), throttleTimeMillis(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<ListOffsetsResponseFW>
    {
        private static final int INDEX_CORRELATION_ID = 0;

        private static final int INDEX_THROTTLE_TIME_MILLIS = 1;

        private static final int INDEX_TOPIC_COUNT = 2;

        private static final int FIELD_COUNT = INDEX_TOPIC_COUNT + 1;

        /**
         * Index of the last field written, or -1 when none. Each setter asserts the one before it,
         * so the order is correlation id, then throttle time, then topic count.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ListOffsetsResponseFW());
        }

        public Builder correlationId(
            int value)
        {
            assert lastFieldSet == -1;
            // Appends at the current limit after checking the new end against maxLimit; the limit
            // moves only after the write.
            int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        public Builder throttleTimeMillis(
            int value)
        {
            assert lastFieldSet == INDEX_CORRELATION_ID;
            int newLimit = limit() + FIELD_SIZE_THROTTLE_TIME_MILLIS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_THROTTLE_TIME_MILLIS;
            limit(newLimit);
            return this;
        }

        public Builder topicCount(
            int value)
        {
            assert lastFieldSet == INDEX_THROTTLE_TIME_MILLIS;
            int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_TOPIC_COUNT;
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
            // Resets tracking and puts the limit back at offset so a new header starts there.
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
        public ListOffsetsResponseFW build()
        {
            // All three fields must be set; clearing the index afterwards lets the builder be
            // wrapped again.
            assert lastFieldSet == INDEX_TOPIC_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
