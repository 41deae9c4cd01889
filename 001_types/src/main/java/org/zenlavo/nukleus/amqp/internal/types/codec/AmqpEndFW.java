/*
 * Decodes and encodes the end performative as an AMQP list whose only field is an optional error.
 * wrap and tryWrap let an inner list flyweight find the list bounds, then inspect the first field
 * byte. A missing marker leaves the error absent; otherwise the error flyweight is wrapped there
 * and bit 1 is set in bitmask. The nested Builder appends the error, through a mutator callback or
 * as raw fields, to an inner list builder and adopts that list's limit on build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpEndFW extends ListFW
{
    private static final int INDEX_ERROR = 0;
    private static final long MASK_ERROR = 1L;
    /**
     * One-byte marker meaning the field is absent; decoding skips exactly one byte over it.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * Reused error flyweight rewrapped on each decode; error() returns it directly, so the view it
     * gives changes on the next wrap.
     */
    private AmqpErrorFW errorRO = new AmqpErrorFW();

    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Presence bits, reset at the start of each wrap or tryWrap; only MASK_ERROR is ever set.
     */
    private long bitmask;

    public AmqpErrorFW error()
    {
        assert (bitmask & MASK_ERROR) != 0 : "Field \"error\" is not set";
        return errorRO;
    }

    public boolean hasError()
    {
        return (bitmask & MASK_ERROR) != 0L;
    }

    @Override
    public int length()
    {
        return amqpListRO.get().length();
    }

    @Override
    public int fieldCount()
    {
        return amqpListRO.get().fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get().fields();
    }

    /**
     * An empty list (fieldCount 0) passes and leaves hasError false; fields past index 0 match no
     * case and are not decoded.
     */
    @Override
    public AmqpEndFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();

        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            case INDEX_ERROR:
                // A marker byte in position 0 means the error is explicitly absent: advance one
                // byte and leave the bit clear.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    errorRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = errorRO.limit();
                    bitmask |= MASK_ERROR;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        checkLimit(fieldLimit, limit);

        return this;
    }

    /**
     * Mirrors wrap, but returns null wherever wrap checks a limit or wraps the error field.
     */
    @Override
    public AmqpEndFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch (field)
            {
            case INDEX_ERROR:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (errorRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = errorRO.limit();
                    bitmask |= MASK_ERROR;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    /**
     * Limit comes from the inner list, so it spans the full encoded list.
     */
    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // When there is no error, its placeholder is left out of the pattern and null is passed in
        // its slot.
        Object error = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_END [bitmask={0}");
        if (hasError()) { format.append(", error={1}"); error = error(); }
        format.append("]");

        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask),
                error);
    }

    /**
     * lastFieldSet is -1 until a field is written; error asserts it is still below INDEX_ERROR, so
     * error can be set once per wrap.
     */
    public static final class Builder extends ListFW.Builder<AmqpEndFW>
    {
        private final AmqpErrorFW.Builder errorRW = new AmqpErrorFW.Builder();

        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpEndFW());
            this.lastFieldSet = -1;
        }

        /**
         * The mutator fills an error builder that the visitor wraps at the offset the list builder
         * supplies; the visitor returns the built size.
         */
        public Builder error(Consumer<AmqpErrorFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_ERROR : "Field \"error\" cannot be set out of order";

            amqpListRW.field((buffer, offset, limit) ->
            {
                AmqpErrorFW.Builder error = errorRW.wrap(buffer, offset, limit);
                mutator.accept(error);
                return error.build().sizeof();
            });

            lastFieldSet = INDEX_ERROR;
            return this;
        }

        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int limit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw appends mark the error position as used, so calling error afterwards fails its order
         * assertion.
         */
        @Override
        public Builder field(Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder fields(
            int count,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(count, visitor);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder fields(
            int count,
            DirectBuffer buffer,
            int offset,
            int length)
        {
            amqpListRW.fields(count, buffer, offset, length);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        /**
         * Resets lastFieldSet so a reused builder starts a new list at the given offset.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;

            amqpListRW.wrap(buffer, offset, maxLimit);

            return this;
        }

        /**
         * No field is required, so build with nothing set yields an empty list; the frame's limit
         * is taken from the finished inner list.
         */
        @Override
        public AmqpEndFW build()
        {
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
