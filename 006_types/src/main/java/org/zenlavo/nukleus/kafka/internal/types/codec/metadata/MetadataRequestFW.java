/*
 * Reads and writes a metadata request body, laid out big-endian as a four-byte topic count, one
 * topic name string and a single flag byte for automatic topic creation. The reader wraps the
 * topic name at wrap time and finds the flag byte from where that string ends, so the body ends
 * one byte past the name. The Builder writes the fields in that order and fills two of them with
 * defaults. It writes a topic count of 1 when the name comes first, and a zero flag when build()
 * runs before the flag is set.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class MetadataRequestFW extends Flyweight
{
    public static final int FIELD_OFFSET_TOPIC_COUNT = 0;

    private static final int FIELD_SIZE_TOPIC_COUNT = Integer.BYTES;

    /**
     * The topic name begins at relative offset 4, right after the count.
     */
    public static final int FIELD_OFFSET_TOPIC_NAME = FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;

    /**
     * This offset is relative to the end of the topic name, so the flag byte sits directly after
     * the string.
     */
    public static final int FIELD_OFFSET_ALLOW_AUTO_TOPIC_CREATION = FIELD_OFFSET_TOPIC_COUNT + 0;

    private static final int FIELD_SIZE_ALLOW_AUTO_TOPIC_CREATION = Byte.BYTES;

    private final String16FW topicNameRO = new String16FW(ByteOrder.BIG_ENDIAN);

    /**
     * This reader wraps only one topic name, whatever count is stored here.
     */
    public int topicCount()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TOPIC_COUNT, ByteOrder.BIG_ENDIAN);
    }

    public String16FW topicName()
    {
        return topicNameRO;
    }

    public byte allow_auto_topic_creation()
    {
        // Example: in a body at offset 0 whose name string ends at 12, the flag is byte 12.
        return buffer().getByte(topicNameRO.limit() + FIELD_OFFSET_ALLOW_AUTO_TOPIC_CREATION);
    }

    @Override
    public MetadataRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        topicNameRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC_NAME, maxLimit);

        // limit() includes the flag byte, so this check also covers the byte after the name.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MetadataRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == topicNameRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC_NAME, maxLimit))
        {
            return null;
        }

        // Returns null when the name fits but the trailing flag byte does not.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Continuing the example, a name ending at 12 gives a limit of 12 + 0 + 1 = 13.
        return topicNameRO.limit() + FIELD_OFFSET_ALLOW_AUTO_TOPIC_CREATION + FIELD_SIZE_ALLOW_AUTO_TOPIC_CREATION;
    }

    @Override
    public String toString()
    {
        return String.format("METADATA_REQUEST [topicCount=%d, topicName=%s, allow_auto_topic_creation=%d]",
                topicCount(), topicNameRO.asString(), allow_auto_topic_creation());
    }

    public static final class Builder extends Flyweight.Builder<MetadataRequestFW>
    {
        private static final int INDEX_TOPIC_COUNT = 0;

        /**
         * Written automatically when topicName is called before topicCount.
         */
        public static final int DEFAULT_TOPIC_COUNT = 1;

        private static final int INDEX_TOPIC_NAME = 1;

        private static final int INDEX_ALLOW_AUTO_TOPIC_CREATION = 2;

        /**
         * Written by build() when the flag has not been set.
         */
        public static final byte DEFAULT_ALLOW_AUTO_TOPIC_CREATION = 0x00;

        private static final int FIELD_COUNT = INDEX_ALLOW_AUTO_TOPIC_CREATION + 1;

        private final String16FW.Builder topicNameRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        /**
         * Holds -1 before any field, then 0, 1 and 2 after the count, the name and the flag.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MetadataRequestFW());
        }

        public Builder topicCount(
            int value)
        {
            assert lastFieldSet == INDEX_TOPIC_COUNT - 1;

            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_TOPIC_COUNT;

            limit(newLimit);

            return this;
        }

        private String16FW.Builder topicName()
        {
            // Lets callers start with the topic name: the default count is written first, so the
            // name still lands at relative offset 4.
            if (lastFieldSet < 0)
            {
                topicCount(DEFAULT_TOPIC_COUNT);
            }
            assert lastFieldSet == INDEX_TOPIC_COUNT;

            return topicNameRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topicName(String value)
        {
            String16FW.Builder topicNameRW = topicName();
            topicNameRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC_NAME;

            // The name's built limit becomes this builder's limit, so the flag byte follows the
            // name directly.
            limit(topicNameRW.build().limit());
            return this;
        }

        public Builder topicName(String16FW value)
        {
            String16FW.Builder topicNameRW = topicName();
            topicNameRW.set(value);
            lastFieldSet = INDEX_TOPIC_NAME;

            limit(topicNameRW.build().limit());
            return this;
        }

        public Builder topicName(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder topicNameRW = topicName();
            topicNameRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC_NAME;

            limit(topicNameRW.build().limit());
            return this;
        }

        public Builder allow_auto_topic_creation(
            byte value)
        {
            // The flag may only be written directly after the topic name.
            assert lastFieldSet == INDEX_TOPIC_NAME;

            final int newLimit = limit() + FIELD_SIZE_ALLOW_AUTO_TOPIC_CREATION;
            checkLimit(newLimit, maxLimit());
            // A single byte, so no byte order applies.
            buffer().putByte(limit(), value);

            lastFieldSet = INDEX_ALLOW_AUTO_TOPIC_CREATION;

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

            // Writing starts at offset, with the field sequence reset.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Resets the field sequence for an array element; the superclass places the limit.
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
        public MetadataRequestFW build()
        {
            // Supplies the default flag when it has not been written. The assertion inside
            // allow_auto_topic_creation still requires the topic name, so with assertions enabled,
            // calling build() before topicName fails.
            if (lastFieldSet < INDEX_ALLOW_AUTO_TOPIC_CREATION)
            {
                allow_auto_topic_creation(DEFAULT_ALLOW_AUTO_TOPIC_CREATION);
            }
            assert lastFieldSet == INDEX_ALLOW_AUTO_TOPIC_CREATION;
            // Reset so that the next body starts again from the count, or from a defaulted count.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
