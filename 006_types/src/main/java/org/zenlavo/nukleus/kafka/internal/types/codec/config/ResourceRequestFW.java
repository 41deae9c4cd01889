/*
 * Reads and writes one resource entry in a config request: a one-byte type, a name string, then a
 * big-endian int count of config names. type and name sit at fixed offsets 0 and 1, but the count
 * is read at the name's end. The name view positioned during wrap therefore decides where the
 * count lies and where the entry ends. The Builder writes type, name and count in that order,
 * placing the name at the current limit, and build expects the count to be the last field written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.config;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

/**
 * RESOURCE REQUEST
 * <pre>
 *                                                  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          0      |type           |name                                             |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                                 |configNamesCount                                               |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public final class ResourceRequestFW extends Flyweight
{
    // static fields

    public static final int FIELD_OFFSET_TYPE = 0;
    private static final int FIELD_SIZE_TYPE = BitUtil.SIZE_OF_BYTE;

    /**
     * The name begins right after the one-byte type, at offset plus 1.
     */
    public static final int FIELD_OFFSET_NAME = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    /**
     * Zero because the count starts exactly where the name ends; it is added to nameRO.limit(),
     * not to offset().
     */
    public static final int FIELD_OFFSET_CONFIG_NAMES_COUNT = 0;
    private static final int FIELD_SIZE_CONFIG_NAMES_COUNT = BitUtil.SIZE_OF_INT;

    // instance fields
    private final String16FW nameRO = new String16FW(BIG_ENDIAN);

    // methods
    public byte type()
    {
        // Returned as the raw stored byte; no meaning is attached to its value here.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE);
    }

    public String16FW name()
    {
        return nameRO;
    }

    public int configNamesCount()
    {
        // nameRO.limit() is absolute; if the name ends at 150 the count is read from bytes 150 to
        // 153.
        return buffer().getInt(nameRO.limit()  + FIELD_OFFSET_CONFIG_NAMES_COUNT, BIG_ENDIAN);
    }

    @Override
    public ResourceRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Positions the name view after the type byte; its limit then fixes where the count and
        // the entry end lie.
        nameRO.wrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit);

        // Checked after the name is wrapped, because the count's position depends on the name's
        // length.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ResourceRequestFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // A null here means the name string does not fit within maxLimit at offset plus 1.
        if (null == nameRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit))
        {
            return null;
        }

        // Still needed after the name is accepted, because the four count bytes after the name lie
        // beyond what that check covered.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The entry ends four bytes after the name; with the name ending at 150 that is 150 + 0 +
        // 4 = 154.
        return nameRO.limit()  + FIELD_OFFSET_CONFIG_NAMES_COUNT + FIELD_SIZE_CONFIG_NAMES_COUNT;
    }

    @Override
    public String toString()
    {
        // Reads the type, the name and the count, so a successful wrap over a complete entry is
        // required first.
        return String.format(
            "RESOURCE_REQUEST [type=%d, name=%s, configNamesCount=%d]",
            type(), nameRO.asString(), configNamesCount());
    }

    public static final class Builder extends Flyweight.Builder<ResourceRequestFW>
    {
        /**
         * Indices fix the write order type, name, count; lastFieldSet holds the last one written
         * or -1 after wrap or build.
         */
        private static final int INDEX_TYPE = 0;
        private static final int INDEX_NAME = INDEX_TYPE + 1;
        private static final int INDEX_CONFIG_NAMES_COUNT = INDEX_NAME + 1;

        private static final int FIELD_COUNT = INDEX_CONFIG_NAMES_COUNT + 1;

        private final String16FW.Builder nameRW = new String16FW.Builder(BIG_ENDIAN);
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ResourceRequestFW());
        }

        public Builder type(byte type)
        {
            // Type must be the first field; its single byte is checked against maxLimit before
            // being written at the current limit.
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), type);
            lastFieldSet = INDEX_TYPE;
            limit(newLimit);
            return this;
        }

        private String16FW.Builder name()
        {
            // The name may only follow the type; its string builder starts at the current limit,
            // one byte past the entry start.
            assert lastFieldSet == INDEX_TYPE;
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder name(String name)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(name, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_NAME;
            // Moves the limit past the built name so the count is written directly after it.
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(String16FW name)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(name);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(buffer, offset, length);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public Builder configNamesCount(int configNamesCount)
        {
            // The count may only follow the name; four bytes are checked against maxLimit, written
            // big-endian, then the limit is advanced.
            assert lastFieldSet == INDEX_NAME;
            int newLimit = limit() + FIELD_SIZE_CONFIG_NAMES_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), configNamesCount, BIG_ENDIAN);
            lastFieldSet = INDEX_CONFIG_NAMES_COUNT;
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
            // Clears the field order and sets the limit to offset, an absolute position, so the
            // type byte is written there.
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
        public ResourceRequestFW build()
        {
            // Requires configNamesCount to be the last field written, then resets the order so the
            // builder can be reused.
            assert lastFieldSet == INDEX_CONFIG_NAMES_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
