/*
 * Reads and writes one topic entry of a metadata response in an Agrona buffer, straight from the
 * bytes. The layout is a big-endian 2-byte error code, then a topic string handled by a nested
 * String16FW, then a 1-byte internal flag and a big-endian 4-byte partition count. The last two
 * fields sit at positions computed from where the string ends, so wrap must place the nested
 * string before either can be read. The nested Builder writes the same layout field by field in
 * that order.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class TopicMetadataFW extends Flyweight
{
    public static final int FIELD_OFFSET_ERROR_CODE = 0;

    private static final int FIELD_SIZE_ERROR_CODE = Short.BYTES;

    public static final int FIELD_OFFSET_TOPIC = FIELD_OFFSET_ERROR_CODE + FIELD_SIZE_ERROR_CODE;

    /**
     * Reused view over the topic string, re-pointed on each wrap; its limit anchors every field
     * after it, so isInternal, partitionCount and limit are only meaningful after a wrap.
     */
    private final String16FW topicRO = new String16FW(ByteOrder.BIG_ENDIAN);

    // offsets after the variable-length topic are relative to the topic's limit
    public static final int FIELD_OFFSET_IS_INTERNAL = 0;

    private static final int FIELD_SIZE_IS_INTERNAL = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_PARTITION_COUNT = FIELD_OFFSET_IS_INTERNAL + FIELD_SIZE_IS_INTERNAL;

    private static final int FIELD_SIZE_PARTITION_COUNT = BitUtil.SIZE_OF_INT;

    public short errorCode()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_ERROR_CODE, BIG_ENDIAN);
    }

    public String16FW topic()
    {
        return topicRO;
    }

    public byte isInternal()
    {
        return buffer().getByte(topicRO.limit() + FIELD_OFFSET_IS_INTERNAL);
    }

    public int partitionCount()
    {
        return buffer().getInt(topicRO.limit() + FIELD_OFFSET_PARTITION_COUNT, BIG_ENDIAN);
    }

    @Override
    public TopicMetadataFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The string starts right after the 2-byte error code, and wrapping it here is what makes
        // limit() and the later accessors usable.
        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);

        // Checked only after the string is wrapped, because the total limit cannot be known before
        // the string's end is.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public TopicMetadataFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Same bounds checks as wrap, but each failure returns null instead of going through
        // checkLimit, so a caller can test whether a whole entry fits before reading it.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit))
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
        // The size depends on the topic length: with the topic ending at offset+7, the flag is at
        // offset+7, the count fills offset+8 to offset+11 and the limit is offset+12.
        return topicRO.limit() + FIELD_SIZE_IS_INTERNAL + FIELD_SIZE_PARTITION_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("TOPIC_METADATA [errorCode=%d, topic=%s, isInternal=%d, partitionCount=%d]",
                errorCode(), topicRO.asString(), isInternal(), partitionCount());
    }

    /**
     * lastFieldSet holds the index of the last field written, and each setter asserts it is the
     * one just before its own, so skipping or repeating a field trips an assertion when assertions
     * are enabled.
     */
    public static final class Builder extends Flyweight.Builder<TopicMetadataFW>
    {
        private static final int INDEX_ERROR_CODE      = 0;
        private static final int INDEX_TOPIC           = INDEX_ERROR_CODE + 1;
        private static final int INDEX_IS_INTERNAL     = INDEX_TOPIC + 1;
        private static final int INDEX_PARTITION_COUNT = INDEX_IS_INTERNAL + 1;

        private static final int FIELD_COUNT           = INDEX_PARTITION_COUNT + 1;

        private final String16FW.Builder topicRW = new String16FW.Builder(BIG_ENDIAN);

        /**
         * -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TopicMetadataFW());
        }

        public Builder errorCode(
            final short value)
        {
            assert lastFieldSet == INDEX_ERROR_CODE - 1;

            // The grown limit is checked against maxLimit before anything is written.
            final int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());

            buffer().putShort(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_ERROR_CODE;

            limit(newLimit);
            return this;
        }

        /**
         * Points the string builder at the current limit, where the error code ended; the assert
         * keeps the topic from being written before the error code.
         */
        private String16FW.Builder topic()
        {
            assert lastFieldSet == INDEX_TOPIC - 1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(
            final String value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_TOPIC;

            // Building the string gives its end position, which becomes this builder's limit so
            // the flag is written right after the text.
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            final String16FW value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value);

            lastFieldSet = INDEX_TOPIC;

            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(buffer, offset, length);

            lastFieldSet = INDEX_TOPIC;

            limit(topicRW.build().limit());
            return this;
        }

        public Builder isInternal(
            final byte value)
        {
            assert lastFieldSet == INDEX_IS_INTERNAL - 1;

            final int newLimit = limit() + FIELD_SIZE_IS_INTERNAL;
            checkLimit(newLimit, maxLimit());

            buffer().putByte(limit(), value);

            lastFieldSet = INDEX_IS_INTERNAL;

            limit(newLimit);
            return this;
        }

        public Builder partitionCount(
            final int value)
        {
            assert lastFieldSet == INDEX_PARTITION_COUNT - 1;

            final int newLimit = limit() + FIELD_SIZE_PARTITION_COUNT;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), value, BIG_ENDIAN);

            lastFieldSet = INDEX_PARTITION_COUNT;

            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;

            // Writing restarts at offset, so the builder can be reused for a new entry.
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
        public TopicMetadataFW build()
        {
            // All four fields must have been written; the reset lets the same builder start a new
            // entry after its next wrap.
            assert lastFieldSet == FIELD_COUNT - 1;

            lastFieldSet = -1;
            return super.build();
        }
    }
}
