/*
 * Reads and writes a variable-size big-endian record of a topic name followed by a 32-bit
 * partition count. The name is a String16FW wrapped at the record start, and both the partition
 * count and the record end are found from that name's limit. So wrap or tryWrap must position the
 * name before either is read. The Builder writes the name through a nested String16FW builder,
 * taking a Java string encoded as UTF-8, another String16FW or a buffer range, and then appends
 * the count.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class ListOffsetsTopicFW extends Flyweight
{
    public static final int FIELD_OFFSET_NAME = 0;

    /**
     * Relative to the end of the name, which varies with its length.
     */
    public static final int FIELD_OFFSET_PARTITION_COUNT = 0;

    private static final int FIELD_SIZE_PARTITION_COUNT = Integer.BYTES;

    /**
     * Reused across wraps; the name returned by name() is valid only until the next wrap.
     */
    private final String16FW nameRO = new String16FW(BIG_ENDIAN);

    public String16FW name()
    {
        return nameRO;
    }

    public int partitionCount()
    {
        // Example: if the name ends at 27, the count is read from bytes 27–30.
        return buffer().getInt(nameRO.limit() + FIELD_OFFSET_PARTITION_COUNT, BIG_ENDIAN);
    }

    @Override
    public ListOffsetsTopicFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        nameRO.wrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit);
        // The name is wrapped first because limit() depends on its end.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ListOffsetsTopicFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // A null from the name means it could not fit below maxLimit, so the whole record is null.
        if (null == nameRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit))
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
        // The name's end plus 4 bytes; a name ending at 27 gives limit 31.
        return nameRO.limit() + FIELD_OFFSET_PARTITION_COUNT + FIELD_SIZE_PARTITION_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("LIST_OFFSETS_TOPIC [name=%s, partitionCount=%d]", nameRO.asString(), partitionCount());
    }

    public static final class Builder extends Flyweight.Builder<ListOffsetsTopicFW>
    {
        private static final int INDEX_NAME = 0;

        private static final int INDEX_PARTITION_COUNT = 1;

        private static final int FIELD_COUNT = INDEX_PARTITION_COUNT + 1;

        private final String16FW.Builder nameRW = new String16FW.Builder(BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ListOffsetsTopicFW());
        }

        /**
         * Shared by the three name setters. It asserts that nothing has been written yet and wraps
         * the name builder at the current limit, so the name is written straight into this buffer.
         */
        private String16FW.Builder name()
        {
            assert lastFieldSet == -1;
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder name(
            String value)
        {
            String16FW.Builder inner = name();
            inner.set(value, UTF_8);
            lastFieldSet = INDEX_NAME;
            // The built name's end becomes this builder's limit, so partitionCount appends right
            // after it.
            limit(inner.build().limit());
            return this;
        }

        public Builder name(
            String16FW value)
        {
            String16FW.Builder inner = name();
            inner.set(value);
            lastFieldSet = INDEX_NAME;
            limit(inner.build().limit());
            return this;
        }

        public Builder name(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder inner = name();
            inner.set(buffer, offset, length);
            lastFieldSet = INDEX_NAME;
            limit(inner.build().limit());
            return this;
        }

        public Builder partitionCount(
            int value)
        {
            // The name has no default, so it must have been written first.
            assert lastFieldSet == INDEX_NAME;
            int newLimit = limit() + FIELD_SIZE_PARTITION_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_COUNT;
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
            // Resets tracking and sets the limit to offset so a new record starts there.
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
        public ListOffsetsTopicFW build()
        {
            // Both fields are required; the index is cleared so the builder can be wrapped again.
            assert lastFieldSet == INDEX_PARTITION_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
