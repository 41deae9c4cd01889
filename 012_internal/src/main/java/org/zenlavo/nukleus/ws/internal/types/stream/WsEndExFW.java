/*
 * Reads and writes an extension record with a 4-byte type id, a 2-byte code and a variable-length
 * reason string. The reader takes the fixed fields at constant offsets and the record's end from
 * the reason's limit. The Builder writes the three fields in order, enforced by assertions on a
 * field index. build() needs the reason to have been written.
 */
package org.zenlavo.nukleus.ws.internal.types.stream;

import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.ws.internal.types.Flyweight;
import org.zenlavo.nukleus.ws.internal.types.StringFW;

public final class WsEndExFW extends Flyweight
{
    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TYPE_ID = 0;

    /**
     * Code starts at byte 4 and reason at byte 6 (4 + 2).
     */
    public static final int FIELD_OFFSET_CODE = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    private static final int FIELD_SIZE_CODE = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_REASON = FIELD_OFFSET_CODE + FIELD_SIZE_CODE;

    private final StringFW reasonRO = new StringFW();

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public short code()
    {
        // Read as a signed short with no masking, so a stored value above 32767 comes back
        // negative.
        return buffer().getShort(offset() + FIELD_OFFSET_CODE);
    }

    public StringFW reason()
    {
        return reasonRO;
    }

    @Override
    public WsEndExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Reason has a fixed start, so its length alone decides where the record ends.
        reasonRO.wrap(buffer, offset + FIELD_OFFSET_REASON, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public WsEndExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Null is returned if the reason cannot fit before maxLimit.
        if (null == reasonRO.tryWrap(buffer, offset + FIELD_OFFSET_REASON, maxLimit))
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
        // The record ends at the end of the reason string.
        return reasonRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("WS_END_EX [typeId=%d, code=%d, reason=%s]", typeId(),
                code(), reasonRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<WsEndExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private static final int INDEX_CODE = 1;

        private static final int INDEX_REASON = 2;

        private static final int FIELD_COUNT = 3;

        private final StringFW.Builder reasonRW = new StringFW.Builder();

        /**
         * Index of the last field written, or -1 when none; the assertions use it to enforce the
         * order type id, code, reason.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new WsEndExFW());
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

        public Builder code(
            short code)
        {
            assert lastFieldSet == INDEX_CODE - 1;
            // The limit is checked before the write so an overrun leaves the buffer untouched. For
            // example, after the type id at offset 0 the code fills bytes 4 and 5 and the limit
            // becomes 6.
            int newLimit = limit() + FIELD_SIZE_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), code);
            lastFieldSet = INDEX_CODE;
            limit(newLimit);
            return this;
        }

        private StringFW.Builder reason()
        {
            // Wraps the string builder at the current limit; the assertion requires code to have
            // been written.
            assert lastFieldSet == INDEX_REASON - 1;
            return reasonRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder reason(String reason)
        {
            StringFW.Builder reasonRW = reason();
            reasonRW.set(reason, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_REASON;
            // The reason's built limit becomes the record's limit.
            limit(reasonRW.build().limit());
            return this;
        }

        public Builder reason(StringFW reason)
        {
            final StringFW.Builder reasonRW = reason();
            reasonRW.set(reason);
            lastFieldSet = INDEX_REASON;
            limit(reasonRW.build().limit());
            return this;
        }

        public Builder reason(DirectBuffer buffer, int offset, int length)
        {
            final StringFW.Builder reasonRW = reason();
            reasonRW.set(buffer, offset, length);
            lastFieldSet = INDEX_REASON;
            limit(reasonRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the order and the limit to offset so a new record starts at the region's
            // beginning.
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
        public WsEndExFW build()
        {
            // build() requires the reason, the last field, and clears the order so further setters
            // need a fresh wrap.
            assert lastFieldSet == INDEX_REASON;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
