/*
 * Reads and writes the fixed twelve-byte head of a metadata response: a correlation id, a throttle
 * time in milliseconds and a broker count. Each is a big-endian four-byte int at a fixed offset.
 * There is no variable-length field, so the reader computes its end directly from the offset. The
 * Builder appends the three ints in order, and assertions enforce that order.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class MetadataResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_CORRELATION_ID = 0;

    private static final int FIELD_SIZE_CORRELATION_ID = Integer.BYTES;

    /**
     * The three ints sit at fixed offsets 0, 4 and 8.
     */
    public static final int FIELD_OFFSET_THROTTLE_TIME_MILLIS = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;

    private static final int FIELD_SIZE_THROTTLE_TIME_MILLIS = Integer.BYTES;

    public static final int FIELD_OFFSET_BROKER_COUNT = FIELD_OFFSET_THROTTLE_TIME_MILLIS + FIELD_SIZE_THROTTLE_TIME_MILLIS;

    private static final int FIELD_SIZE_BROKER_COUNT = Integer.BYTES;

    public int correlationId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CORRELATION_ID, ByteOrder.BIG_ENDIAN);
    }

    public int throttleTimeMillis()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_THROTTLE_TIME_MILLIS, ByteOrder.BIG_ENDIAN);
    }

    /**
     * This flyweight covers only the count itself, not any entries it counts.
     */
    public int brokerCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_BROKER_COUNT, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public MetadataResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // With a fixed size, the only check is that offset + 12 does not pass maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MetadataResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null when the twelve bytes do not fit within maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Example: at offset 40 the head spans bytes 40..51, and limit() returns 52.
        return offset() + FIELD_OFFSET_BROKER_COUNT + FIELD_SIZE_BROKER_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("METADATA_RESPONSE [correlationId=%d, throttleTimeMillis=%d, brokerCount=%d]",
                correlationId(), throttleTimeMillis(), brokerCount());
    }

    public static final class Builder extends Flyweight.Builder<MetadataResponseFW>
    {
        private static final int INDEX_CORRELATION_ID = 0;

        private static final int INDEX_THROTTLE_TIME_MILLIS = 1;

        private static final int INDEX_BROKER_COUNT = 2;

        private static final int FIELD_COUNT = INDEX_BROKER_COUNT + 1;

        /**
         * Holds -1 before any field, then 0, 1 and 2; build() requires 2.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MetadataResponseFW());
        }

        public Builder correlationId(
            int value)
        {
            // The first field is only valid on a freshly wrapped or just-built builder.
            assert lastFieldSet == INDEX_CORRELATION_ID - 1;

            // The end is checked against maxLimit() before the int is written, and the limit moves
            // only after the write.
            final int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_CORRELATION_ID;

            limit(newLimit);

            return this;
        }

        public Builder throttleTimeMillis(
            int value)
        {
            // The throttle time must directly follow the correlation id.
            assert lastFieldSet == INDEX_CORRELATION_ID;

            final int newLimit = limit() + FIELD_SIZE_THROTTLE_TIME_MILLIS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_THROTTLE_TIME_MILLIS;

            limit(newLimit);

            return this;
        }

        public Builder brokerCount(
            int value)
        {
            // The broker count must directly follow the throttle time.
            assert lastFieldSet == INDEX_THROTTLE_TIME_MILLIS;

            final int newLimit = limit() + FIELD_SIZE_BROKER_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_BROKER_COUNT;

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

            // A fresh wrap begins writing at offset, with the field sequence reset.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Resets the field sequence for an array element; the superclass handles positioning.
            lastFieldSet = -1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            // Only narrows the return type; lastFieldSet keeps its value.
            super.rewrap();

            return this;
        }

        @Override
        public MetadataResponseFW build()
        {
            // All three ints must have been written. The reset lets correlationId start the next
            // head.
            assert lastFieldSet == INDEX_BROKER_COUNT;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
