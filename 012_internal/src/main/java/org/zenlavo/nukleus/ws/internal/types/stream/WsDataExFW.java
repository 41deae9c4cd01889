/*
 * Reads and writes an extension record with a 4-byte type id, a 1-byte flags value and a
 * variable-length octets field called info. The reader finds each fixed field at a constant offset
 * and takes the record's end from info's limit. The Builder writes the fields in order, tracked by
 * an assertion-checked index. build() writes an empty info if none was set.
 */
package org.zenlavo.nukleus.ws.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.ws.internal.types.Flyweight;
import org.zenlavo.nukleus.ws.internal.types.OctetsFW;

public final class WsDataExFW extends Flyweight
{
    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TYPE_ID = 0;

    /**
     * Flags follow the type id at byte 4, and info starts at byte 5 (4 + 1).
     */
    public static final int FIELD_OFFSET_FLAGS = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    private static final int FIELD_SIZE_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_INFO = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;

    private final OctetsFW infoRO = new OctetsFW();

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public int flags()
    {
        // The byte is masked with 0xFF so values come back as 0 to 255. For example, a stored byte
        // of -128 reads back as 128.
        return buffer().getByte(offset() + FIELD_OFFSET_FLAGS) & 0xFF;
    }

    public OctetsFW info()
    {
        return infoRO;
    }

    @Override
    public WsDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Info has a fixed start, so only its length decides where the record ends.
        infoRO.wrap(buffer, offset + FIELD_OFFSET_INFO, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public WsDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Null is returned if the info field cannot fit before maxLimit.
        if (null == infoRO.tryWrap(buffer, offset + FIELD_OFFSET_INFO, maxLimit))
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
        // The record ends at the end of info.
        return infoRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("WS_DATA_EX [typeId=%d, flags=%d, info=%s]", typeId(), flags(), info());
    }

    public static final class Builder extends Flyweight.Builder<WsDataExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private static final int INDEX_FLAGS = 1;

        private static final int INDEX_INFO = 2;

        private static final int FIELD_COUNT = 3;

        private final OctetsFW.Builder infoRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, or -1 when none; the assertions use it to enforce the
         * order type id, flags, info.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new WsDataExFW());
        }

        public Builder typeId(
            int typeId)
        {
            assert lastFieldSet == INDEX_TYPE_ID - 1;
            int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), typeId);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder flags(
            int flags)
        {
            // The range is checked before the order assertion and before any write, so a bad value
            // always throws, even with assertions off, and leaves the buffer unchanged. For
            // example, 256 and -1 are both rejected.
            if (flags < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", flags));
            }

            if (flags > 0xFF)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", flags));
            }

            assert lastFieldSet == INDEX_FLAGS - 1;
            int newLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(newLimit, maxLimit());
            // Values 128 to 255 are stored as negative bytes and restored by the mask in flags().
            buffer().putByte(limit(), (byte)(flags & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        /**
         * Wraps the shared octets builder at the current limit; the assertion requires flags to be
         * written first.
         */
        private OctetsFW.Builder info()
        {
            assert lastFieldSet == INDEX_INFO - 1;
            return infoRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder info(
            OctetsFW info)
        {
            OctetsFW.Builder infoRW = info();
            infoRW.set(info);
            limit(infoRW.build().limit());
            lastFieldSet = INDEX_INFO;
            return this;
        }

        /**
         * The mutator fills the octets builder in place, and its built limit then becomes this
         * builder's limit.
         */
        public Builder info(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder infoRW = info();
            mutator.accept(infoRW);
            limit(infoRW.build().limit());
            lastFieldSet = INDEX_INFO;
            return this;
        }

        public Builder info(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder infoRW = info();
            infoRW.set(buffer, offset, length);
            limit(infoRW.build().limit());
            lastFieldSet = INDEX_INFO;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the order and sets the limit back to offset so writing starts fresh at the
            // record start.
            lastFieldSet = INDEX_TYPE_ID - 1;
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
        public WsDataExFW build()
        {
            // If info was never set, an empty one is written so the record stays complete. The
            // info accessor still asserts that flags was written, so type id and flags remain
            // required.
            if (lastFieldSet < INDEX_INFO)
            {
                info((b) -> { });
            }

            assert lastFieldSet == INDEX_INFO;
            // Resets the order so the builder must be wrapped again before reuse.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
