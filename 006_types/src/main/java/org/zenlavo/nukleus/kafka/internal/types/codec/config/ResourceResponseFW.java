/*
 * Reads and writes a big-endian record laid out as a 2-byte error code, an error message string, a
 * 1-byte type, a name string and a 4-byte config count. Both strings vary in length, so wrap
 * positions the two nested String16FW views in order, each starting where the field before it
 * ends. Every later accessor then reads relative to those views' limits. The nested Builder
 * appends fields strictly in layout order and records the last one written, so out-of-order calls
 * trip assertions when assertions are enabled.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.config;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class ResourceResponseFW extends Flyweight
{
    public static final int FIELD_OFFSET_ERROR_CODE = 0;
    private static final int FIELD_SIZE_ERROR_CODE = 2;

    /**
     * Relative to the record start, so the error message begins right after the 2-byte error code.
     */
    public static final int FIELD_OFFSET_ERROR_MESSAGE = 2;

    /**
     * Type and name offsets are relative to the end of the error message, not to the record start;
     * with a message ending at 17, type sits at 17 and name begins at 18.
     */
    public static final int FIELD_OFFSET_TYPE = 0;
    private static final int FIELD_SIZE_TYPE = 1;

    public static final int FIELD_OFFSET_NAME = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    /**
     * Relative to the end of the name string, not to the record start.
     */
    public static final int FIELD_OFFSET_CONFIG_COUNT = 0;
    private static final int FIELD_SIZE_CONFIG_COUNT = 4;

    /**
     * Reused views into the wrapped buffer; their positions are valid only after wrap or a
     * successful tryWrap on the current record.
     */
    private final String16FW errorMessageRO = new String16FW(ByteOrder.BIG_ENDIAN);
    private final String16FW nameRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public short errorCode()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_ERROR_CODE, ByteOrder.BIG_ENDIAN);
    }

    public String16FW errorMessage()
    {
        return errorMessageRO;
    }

    public byte type()
    {
        // Works only once errorMessageRO has been wrapped for this record, because its limit is
        // what locates the type byte.
        return buffer().getByte(errorMessageRO.limit() + FIELD_OFFSET_TYPE);
    }

    public String16FW name()
    {
        return nameRO;
    }

    public int configCount()
    {
        // Reads the 4 bytes that follow the name string directly.
        return buffer().getInt(nameRO.limit() + FIELD_OFFSET_CONFIG_COUNT, ByteOrder.BIG_ENDIAN);
    }


    @Override
    public ResourceResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Must run before nameRO is wrapped, because the name's start is computed from the
        // message's limit.
        errorMessageRO.wrap(
                buffer, offset + FIELD_OFFSET_ERROR_MESSAGE, maxLimit);
        nameRO.wrap(
                buffer, errorMessageRO.limit() + FIELD_OFFSET_NAME, maxLimit);

        // limit() can only be computed once both strings are positioned; for example, wrapping at
        // 10 with the name ending at 25 gives a limit of 29, which must not exceed maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ResourceResponseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Takes the same steps in the same order as wrap, but each step returns null on overrun
        // instead of throwing.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == errorMessageRO.tryWrap(
                buffer, offset + FIELD_OFFSET_ERROR_MESSAGE, maxLimit))
        {
            return null;
        }

        if (null == nameRO.tryWrap(
                buffer, errorMessageRO.limit() + FIELD_OFFSET_NAME, maxLimit))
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
        // The record ends 4 bytes past the name, so its total length is known only after both
        // strings are wrapped.
        return nameRO.limit() + FIELD_OFFSET_CONFIG_COUNT + FIELD_SIZE_CONFIG_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("RESOURCE_RESPONSE [errorCode=%d, errorMessage=%s, type=%d, name=%s, configCount=%d]",
                errorCode(), errorMessage().asString(), type(), name().asString(), configCount());
    }

    /**
     * Each setter writes at the current limit and asserts which field came before it, so the bytes
     * land in the order the reader expects.
     */
    public static final class Builder extends Flyweight.Builder<ResourceResponseFW>
    {
        private static final int INDEX_ERROR_CODE = 0;
        private static final int INDEX_ERROR_MESSAGE = INDEX_ERROR_CODE + 1;
        private static final int INDEX_TYPE = INDEX_ERROR_MESSAGE + 1;
        private static final int INDEX_NAME = INDEX_TYPE + 1;
        private static final int INDEX_CONFIG_COUNT = INDEX_NAME + 1;
        private static final int FIELD_COUNT = INDEX_CONFIG_COUNT + 1;

        private final String16FW.Builder errorMessageRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
        private final String16FW.Builder nameRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        /**
         * Holds -1 before any field is written; after that, the index of the most recent field.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ResourceResponseFW());
        }

        public Builder errorCode(
            short errorCode)
        {
            assert lastFieldSet == -1;
            // The new limit is checked before the write, so a field that would pass maxLimit is
            // rejected without touching the buffer.
            final int newLimit = limit() + FIELD_SIZE_ERROR_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), errorCode, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_ERROR_CODE;
            limit(newLimit);
            return this;
        }


        /**
         * Positions the string builder at the current end, so the message lands directly after the
         * error code.
         */
        private String16FW.Builder errorMessage()
        {
            assert lastFieldSet == INDEX_ERROR_CODE;
            return errorMessageRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder errorMessage(
            String value)
        {
            final String16FW.Builder errorMessageRW = errorMessage();
            errorMessageRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_ERROR_MESSAGE;
            // The string builder's built limit becomes this builder's limit, so the type byte is
            // written right after the encoded message.
            limit(errorMessageRW.build().limit());
            return this;
        }

        public Builder errorMessage(
            String16FW value)
        {
            final String16FW.Builder errorMessageRW = errorMessage();
            errorMessageRW.set(value);
            lastFieldSet = INDEX_ERROR_MESSAGE;
            limit(errorMessageRW.build().limit());
            return this;
        }

        public Builder errorMessage(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder errorMessageRW = errorMessage();
            errorMessageRW.set(value, offset, length);
            lastFieldSet = INDEX_ERROR_MESSAGE;
            limit(errorMessageRW.build().limit());
            return this;
        }

        public Builder type(
            byte type)
        {
            assert lastFieldSet == INDEX_ERROR_MESSAGE;
            final int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), type);
            lastFieldSet = INDEX_TYPE;
            limit(newLimit);
            return this;
        }

        private String16FW.Builder name()
        {
            assert lastFieldSet == INDEX_TYPE;
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder name(
            String value)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_NAME;
            // As with the message, the name's end becomes the limit, so configCount is written
            // directly after it.
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(
            String16FW value)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(value);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder nameRW = name();
            nameRW.set(value, offset, length);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public Builder configCount(
            int configCount)
        {
            assert lastFieldSet == INDEX_NAME;
            final int newLimit = limit() + FIELD_SIZE_CONFIG_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), configCount, ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_CONFIG_COUNT;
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

            // Clears the ordering state and sets the limit to offset, so a reused builder starts a
            // fresh record with the error code.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Clears the ordering state for a record written through an array builder.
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
        public ResourceResponseFW build()
        {
            // configCount, the last field, must already be written; the reset that follows lets
            // the next wrap start cleanly.
            assert lastFieldSet == INDEX_CONFIG_COUNT;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
