/*
 * Reads and writes a big-endian record made of a String16FW name followed by a 32-bit partition
 * count, whose length varies with the name. Reading wraps the name view at the record start and
 * finds the count at the name's limit. The nested Builder writes the name through its own
 * String16FW builder, moves its limit to the name's end, and then writes the count, with
 * lastFieldSet and assertions enforcing that order.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class TopicResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_NAME = 0;

    /**
     * Measured from the name's end rather than from offset(), since the name's length is not
     * fixed.
     */
    public static final int FIELD_OFFSET_PARTITION_COUNT = 0;
    private static final int FIELD_SIZE_PARTITION_COUNT = BitUtil.SIZE_OF_INT;

    /**
     * A single name view rewrapped on every wrap or tryWrap; name() returns this same instance.
     */
    private final String16FW nameRO = new String16FW(BIG_ENDIAN);

    public String16FW name()
    {
        return nameRO;
    }

    public int partitionCount()
    {
        // The name's limit is an absolute position, so a name ending at byte 20 puts the count at
        // bytes 20 to 23.
        return buffer().getInt(nameRO.limit() + FIELD_OFFSET_PARTITION_COUNT, BIG_ENDIAN);
    }

    @Override
    public TopicResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The name has to be wrapped first, because limit() and the checkLimit call read
        // nameRO.limit().
        nameRO.wrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public TopicResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // A name that does not fit within maxLimit makes the record unreadable, so null is
        // returned before limit() is used.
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
        // Record end is the name end plus 4, for example 20 + 4 = 24.
        return nameRO.limit() + FIELD_OFFSET_PARTITION_COUNT + FIELD_SIZE_PARTITION_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("TOPIC_RESPONSE [name=%s, partitionCount=%d]", nameRO.asString(), partitionCount());
    }

    public static final class Builder extends Flyweight.Builder<TopicResponseFW>
    {
        private static final int INDEX_NAME = 0;
        private static final int INDEX_PARTITION_COUNT = 1;
        private static final int FIELD_COUNT = 2;
        private final String16FW.Builder nameRW = new String16FW.Builder(BIG_ENDIAN);
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TopicResponseFW());
        }

        private String16FW.Builder name()
        {
            assert lastFieldSet == -1;
            // Asserts that the name is the first field, and starts the name builder at the current
            // limit so the name opens the record.
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public TopicResponseFW.Builder name(
            String value)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(value, UTF_8);
            lastFieldSet = INDEX_NAME;
            // The built name's limit becomes this builder's limit, which is where partitionCount
            // will write.
            limit(nameRW.build().limit());
            return this;
        }

        public TopicResponseFW.Builder name(
            String16FW value)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(value);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public TopicResponseFW.Builder name(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(buffer, offset, length);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public TopicResponseFW.Builder partitionCount(
            int partitionCount)
        {
            // Requires the name to have been written. The count's 4 bytes are checked against
            // maxLimit before the write, and the limit advances only after the write.
            assert lastFieldSet == INDEX_NAME;
            final int newLimit = limit() + FIELD_SIZE_PARTITION_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), partitionCount, BIG_ENDIAN);
            lastFieldSet = INDEX_PARTITION_COUNT;
            limit(newLimit);
            return this;
        }

        @Override
        public TopicResponseFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public TopicResponseFW.Builder wrap(
            ArrayFW.Builder< ?, ?, ? > array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public TopicResponseFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public TopicResponseFW build()
        {
            // Requires both fields to be written, then clears the tracker so the builder can be
            // wrapped again for another record.
            assert lastFieldSet == INDEX_PARTITION_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
