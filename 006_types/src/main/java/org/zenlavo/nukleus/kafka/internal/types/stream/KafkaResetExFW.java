/*
 * Reads and writes a reset extension made of two fixed 4-byte ints: a type id at offset 0 and an
 * error code at offset 4, 8 bytes in total. With no variable parts, wrapping only has to check
 * that offset + 8 fits within maxLimit. The Builder writes the type id and then the error, in that
 * order.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class KafkaResetExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    /**
     * The error follows the type id: 0 + 4 = 4.
     */
    public static final int FIELD_OFFSET_ERROR = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    private static final int FIELD_SIZE_ERROR = BitUtil.SIZE_OF_INT;

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public int error()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_ERROR);
    }

    @Override
    public KafkaResetExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaResetExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // tryWrap reports a buffer too short for the 8 bytes by returning null.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The size is fixed, so a message wrapped at offset 100 ends at 108.
        return offset() + FIELD_OFFSET_ERROR + FIELD_SIZE_ERROR;
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_RESET_EX [typeId=%d, error=%d]", typeId(), error());
    }

    public static final class Builder extends Flyweight.Builder<KafkaResetExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private static final int INDEX_ERROR = INDEX_TYPE_ID + 1;

        /**
         * Only the error has a default; the type id has none.
         */
        public static final int DEFAULT_ERROR = 0;

        private static final int FIELD_COUNT = INDEX_ERROR + 1;

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaResetExFW());
        }

        public Builder typeId(
            int value)
        {
            // The type id is first, so it requires a builder with nothing written yet.
            assert lastFieldSet == -1;

            // The new end is checked against maxLimit before the int is written at the current
            // limit; the limit then advances by 4.
            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder error(
            int value)
        {
            // The type id is not back-filled, so typeId() must be called before error() or
            // build(); otherwise this assertion fails when assertions are enabled.
            assert lastFieldSet == INDEX_TYPE_ID;

            final int newLimit = limit() + FIELD_SIZE_ERROR;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_ERROR;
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

            // The type id is written at offset, and the error 4 bytes after it.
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
        public KafkaResetExFW build()
        {
            // This supplies error 0 when only the type id was written.
            if (lastFieldSet < INDEX_ERROR)
            {
                error(DEFAULT_ERROR);
            }

            assert lastFieldSet == INDEX_ERROR;

            // Resetting lets the next message start again from the type id.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
