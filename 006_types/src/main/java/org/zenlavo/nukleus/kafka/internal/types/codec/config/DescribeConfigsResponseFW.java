/*
 * Reads and writes the fixed twelve-byte head of a describe-configs response: big-endian ints
 * correlationId, throttleTimeMillis and resourceCount at offsets 0, 4 and 8. Every field sits at a
 * fixed position, so the reader computes each value from offset() and the limit is offset plus 12
 * whatever the content. No resource entries are read or written here; the limit only marks where
 * they would begin. The Builder writes the three ints in order, and build expects resourceCount to
 * be the last field written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.config;

import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

/**
 * DESCRIBE CONFIGS RESPONSE:
 * <pre>
 *                                                  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          0      |         correlationId                                         |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          4      |         throttleTimeMillis                                    |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          8      |         resourceCount                                         |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public final class DescribeConfigsResponseFW extends Flyweight
{
    // static fields

    public static final int FIELD_OFFSET_CORRELATION_ID = 0;
    private static final int FIELD_SIZE_CORRELATION_ID = BitUtil.SIZE_OF_INT;

    /**
     * Offsets are built from the previous field's size: 0 + 4 gives 4 for throttleTimeMillis and 4
     * + 4 gives 8 for resourceCount.
     */
    public static final int FIELD_OFFSET_THROTTLE_TIME_MILLIS = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;
    private static final int FIELD_SIZE_THROTTLE_TIME_MILLIS = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_RESOURCE_COUNT = FIELD_OFFSET_THROTTLE_TIME_MILLIS + FIELD_SIZE_THROTTLE_TIME_MILLIS;
    private static final int FIELD_SIZE_RESOURCE_COUNT = BitUtil.SIZE_OF_INT;


    // methods

    public int correlationId()
    {
        // Each getter reads straight from offset() plus the field's constant, with nothing
        // positioned during wrap.
        return buffer().getInt(offset() + FIELD_OFFSET_CORRELATION_ID, BIG_ENDIAN);
    }

    public int throttleTimeMillis()
    {
        return buffer().getInt(offset()  + FIELD_OFFSET_THROTTLE_TIME_MILLIS, BIG_ENDIAN);
    }

    public int resourceCount()
    {
        // Returned exactly as stored, so zero, or even a negative value, comes back unchanged for
        // the caller to handle.
        return buffer().getInt(offset()  + FIELD_OFFSET_RESOURCE_COUNT, BIG_ENDIAN);
    }

    @Override
    public DescribeConfigsResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // With no variable-length fields there is nothing to position; the only check is that all
        // twelve bytes fit within maxLimit.
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public DescribeConfigsResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        // Returns null instead of going on when the twelve bytes from offset run past maxLimit.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Fixed end: a response wrapped at offset 64 ends at 64 + 8 + 4 = 76.
        return offset() + FIELD_OFFSET_RESOURCE_COUNT + FIELD_SIZE_RESOURCE_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("DESCRIBE_CONFIGS_RESPONSE [correlationId=%d, throttleTimeMillis=%d, resourceCount=%d]",
            correlationId(), throttleTimeMillis(), resourceCount());
    }

    public static final class Builder extends Flyweight.Builder<DescribeConfigsResponseFW>
    {
        private static final int INDEX_CORRELATION_ID = 0;
        private static final int INDEX_THROTTLE_TIME_MILLIS = INDEX_CORRELATION_ID + 1;
        private static final int INDEX_RESOURCE_COUNT = INDEX_THROTTLE_TIME_MILLIS + 1;

        private static final int FIELD_COUNT = INDEX_RESOURCE_COUNT + 1;

        /**
         * Index of the last field written, or -1 after wrap or build; it drives the order
         * assertions in the setters.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new DescribeConfigsResponseFW());
        }

        public Builder correlationId(int correlationId)
        {
            // Field order is checked only by assertions, so with them disabled a setter called out
            // of turn writes at whatever the current limit is.
            assert lastFieldSet == -1;
            // Computes the new end, checks it against maxLimit, writes at the current limit, then
            // advances the limit by four.
            int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), correlationId, BIG_ENDIAN);
            lastFieldSet = INDEX_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        public Builder throttleTimeMillis(int throttleTimeMillis)
        {
            assert lastFieldSet == INDEX_CORRELATION_ID;
            int newLimit = limit() + FIELD_SIZE_THROTTLE_TIME_MILLIS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), throttleTimeMillis, BIG_ENDIAN);
            lastFieldSet = INDEX_THROTTLE_TIME_MILLIS;
            limit(newLimit);
            return this;
        }

        public Builder resourceCount(int resourceCount)
        {
            assert lastFieldSet == INDEX_THROTTLE_TIME_MILLIS;
            int newLimit = limit() + FIELD_SIZE_RESOURCE_COUNT;
            checkLimit(newLimit, maxLimit());
            // Written last, so after this call the limit is the start offset plus 12.
            buffer().putInt(limit(), resourceCount, BIG_ENDIAN);
            lastFieldSet = INDEX_RESOURCE_COUNT;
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
            // Sets the limit to offset, an absolute position, so correlationId is written there.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> arrayRW)
        {
            super.wrap(arrayRW);
            // Clears only the field order; the starting limit comes from the base wrap over the
            // array builder.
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
        public DescribeConfigsResponseFW build()
        {
            // Requires resourceCount to be the last field written, then resets the order for
            // reuse.
            assert lastFieldSet == INDEX_RESOURCE_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
