/*
 * Decodes and encodes a fixed 8-byte big-endian produce response header: a 4-byte correlation id
 * followed by a 4-byte topic count. The reader decodes each field on demand relative to offset()
 * after wrap or tryWrap. The Builder writes correlationId and then topicCount at its running
 * limit, with lastFieldSet asserts enforcing that order and build requiring both.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class ProduceResponseFW extends Flyweight
{
    // sizes
    private static final int FIELD_SIZE_CORRELATION_ID = BitUtil.SIZE_OF_INT;
    private static final int FIELD_SIZE_TOPIC_COUNT = BitUtil.SIZE_OF_INT;

    // offsets
    public static final int FIELD_OFFSET_CORRELATION_ID = 0;
    /**
     * The topic count begins right after the 4-byte correlation id, at relative offset 4.
     */
    public static final int FIELD_OFFSET_TOPIC_COUNT = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;

    public int correlationId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CORRELATION_ID, BIG_ENDIAN);
    }

    public int topicCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public ProduceResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // limit is always offset + 8, so this only verifies that both fields fit before maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProduceResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // An overrun here yields null rather than going through checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Example: wrapped at offset 0, the header spans bytes 0 to 7 and limit is 8.
        return offset() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("PRODUCE_RESPONSE [correlationId=%d, topicCount=%d]", correlationId(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<ProduceResponseFW>
    {
        private static final int INDEX_CORRELATION_ID = 0;
        private static final int INDEX_TOPIC_COUNT = 1;
        private static final int FIELD_COUNT = 2;

        /**
         * Index of the last field written, or -1 before any; the asserts use it to require
         * correlationId first.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProduceResponseFW());
        }

        public Builder correlationId(
            int value)
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        public Builder topicCount(
            int value)
        {
            assert lastFieldSet == INDEX_CORRELATION_ID;
            // The bounds check comes before the write, and the limit advances only after the value
            // is stored.
            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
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

            lastFieldSet = -1;
            // Restarts writing at offset so that a reused builder overwrites from the start.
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
        public ProduceResponseFW build()
        {
            // Both fields must be written. Clearing lastFieldSet allows the builder to be wrapped
            // again.
            assert lastFieldSet == INDEX_TOPIC_COUNT;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
