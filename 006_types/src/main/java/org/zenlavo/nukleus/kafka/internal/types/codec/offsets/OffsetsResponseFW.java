/*
 * Reads and writes a fixed 12-byte header of three big-endian ints in an Agrona buffer:
 * correlation id, throttle time in milliseconds and topic count. Nothing is copied out; each
 * getter reads straight from the wrapped buffer at offset() plus a constant field offset. The
 * nested Builder writes the same three ints in declaration order, moving its limit forward four
 * bytes per call, and build() returns the flyweight spanning what was written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class OffsetsResponseFW extends Flyweight
{

    /**
     * Offsets are relative to offset(): correlation id at 0, throttle time at 4, topic count at 8,
     * each four bytes wide.
     */
    public static final int FIELD_OFFSET_CORRELATION_ID = 0;

    private static final int FIELD_SIZE_CORRELATION_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_THROTTLE_TIME_MILLIS = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;

    private static final int FIELD_SIZE_THROTTLE_TIME_MILLIS = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TOPIC_COUNT = FIELD_OFFSET_THROTTLE_TIME_MILLIS + FIELD_SIZE_THROTTLE_TIME_MILLIS;

    private static final int FIELD_SIZE_TOPIC_COUNT = BitUtil.SIZE_OF_INT;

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
        // Example: wrapped at offset 100, the topic count is read from bytes 108 to 111.
        return buffer().getInt(offset() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public OffsetsResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // After binding to the buffer, the whole 12-byte span must fit below maxLimit; wrapping at
        // offset 100 needs a maxLimit of at least 112.
        super.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public OffsetsResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same bounds test as wrap, but a span that does not fit gives null instead of going
        // through checkLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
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
        // The size is fixed, so the end is always offset() + 12; any bytes after the topic count
        // lie outside this flyweight.
        return offset() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("OFFSETS_RESPONSE [correlationId=%d, throttleTimeMillis=%d, topicCount=%d]",
            correlationId(), throttleTimeMillis(), topicCount());
    }

    /**
     * Setters must run as correlationId, throttleTimeMillis, topicCount, then build; each setter
     * asserts lastFieldSet equals its own index minus one. These checks run only when Java
     * assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<OffsetsResponseFW>
    {
        private static final int INDEX_CORRELATION_ID = 0;

        private static final int INDEX_THROTTLE_TIME_MILLIS = INDEX_CORRELATION_ID + 1;

        private static final int INDEX_TOPIC_COUNT = INDEX_THROTTLE_TIME_MILLIS + 1;

        private static final int FIELD_COUNT = INDEX_TOPIC_COUNT + 1;

        /**
         * -1 means no field has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new OffsetsResponseFW());
        }

        public OffsetsResponseFW.Builder correlationId(
            int value)
        {
            assert lastFieldSet == INDEX_CORRELATION_ID - 1;
            // Checks that the four-byte write fits below maxLimit, writes at the current limit,
            // then advances the limit so the next field lands directly after this one.
            final int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        public OffsetsResponseFW.Builder throttleTimeMillis(
            int value)
        {
            assert lastFieldSet == INDEX_THROTTLE_TIME_MILLIS - 1;
            final int newLimit = limit() + FIELD_SIZE_THROTTLE_TIME_MILLIS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_THROTTLE_TIME_MILLIS;
            limit(newLimit);
            return this;
        }

        public OffsetsResponseFW.Builder topicCount(
            int value)
        {
            assert lastFieldSet == INDEX_TOPIC_COUNT - 1;
            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_TOPIC_COUNT;
            limit(newLimit);
            return this;
        }

        @Override
        public OffsetsResponseFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Starts a fresh message: no fields written and the first setter writes at offset.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public OffsetsResponseFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field tracking is reset here; the limit is left to the base class.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public OffsetsResponseFW.Builder rewrap()
        {
            // lastFieldSet is kept as it was.
            super.rewrap();
            return this;
        }

        @Override
        public OffsetsResponseFW build()
        {
            // All three fields must have been written; the tracking is then cleared so the builder
            // can be wrapped again for another message.
            assert lastFieldSet == FIELD_COUNT - 1;
            lastFieldSet = -1;
            return super.build();
        }

    }

}
