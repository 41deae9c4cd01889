/*
 * Decodes and builds a list-encoded rejected outcome whose only recognised field is an optional
 * error list. Reading wraps an AMQP list flyweight over the same bytes and takes length, field
 * count, field bytes and limit from it. It then scans the field bytes to find the error field and
 * records whether it is present in a bitmask. Callers must call wrap or tryWrap before any
 * accessor, because the accessors rely on state that wrapping sets. The Builder appends fields
 * through an inner list builder, and build copies that builder's limit into the outer builder
 * before finishing.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpRejectedFW extends ListFW
{

    /**
     * Position of the error field in the list; the builder's order assertion compares against it
     * as well.
     */
    private static final int INDEX_ERROR = 0;

    /**
     * Bit set in bitmask once the error field has been decoded; hasError and error both test it.
     */
    private static final long MASK_ERROR = 0b1L;

    /**
     * A field whose first byte equals this marker counts as absent and takes up exactly this one
     * byte.
     */
    private static final byte MISSING_FIELD_BYTE = 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;


    /**
     * Reused views that each wrap repositions, so an object returned by error() changes on the
     * next wrap.
     */
    private AmqpErrorListFW errorRO = new AmqpErrorListFW();
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Cleared at the start of every wrap and tryWrap, so presence flags from an earlier message
     * never carry over.
     */
    private long bitmask;


    public AmqpErrorListFW error()
    {
        // Presence is only asserted, so callers should check hasError first.
        assert (bitmask & MASK_ERROR) != 0L : "Field \"error\" is not set";
        return errorRO;
    }

    public boolean hasError()
    {
        return (bitmask & MASK_ERROR) != 0L;
    }

    @Override
    public int length()
    {
        // Delegates to the inner list's decoded form, so these values reflect the list header at
        // the wrapped offset.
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

    @Override
    public AmqpRejectedFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base list and the inner AMQP list share the offset; the limit comes from the inner
        // list, so checkLimit rejects a list that runs past maxLimit.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        // Offset within fieldsBuffer, which starts at 0 because fields() exposes only the field
        // bytes, not the list header.
        int fieldLimit = 0;

        for (int field = 0; field < fieldCount; field++)
        {
            // Guards the one-byte peek at the field's first byte.
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            case INDEX_ERROR:
                // Example: a first field byte of 0x40 moves fieldLimit from 0 to 1 and leaves the
                // bit clear; any other byte wraps the error list at that point and moves
                // fieldLimit to the end of that list.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    errorRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = errorRO.limit();
                    bitmask |= MASK_ERROR;
                    break;
                }

                fieldLimit += MISSING_FIELD_BYTE_SIZE;

                break;

            // Fields after the first are skipped without advancing fieldLimit, so only the error
            // field takes part in the final bound check.
            default:
                break;
            }
        }
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpRejectedFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Runs the same scan as wrap, but every failed bound or sub-wrap returns null instead of
        // going through checkLimit, so callers can probe a buffer that holds an incomplete
        // message.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field = 0; field < fieldCount; field++)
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
                    break;
                }

                fieldLimit += MISSING_FIELD_BYTE_SIZE;

                break;

            default:
                break;
            }
        }
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The extent comes from the inner list, so it covers every field, including fields this
        // class does not decode.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        Object error = null;

        StringBuilder format = new StringBuilder();
        // The error placeholder is added only when the field is present; MessageFormat ignores the
        // unused argument otherwise. Example: a bitmask of 1 prints as bitmask=0x0000000000000001.
        format.append("AMQP_REJECTED [bitmask={0}");
        if (hasError())
        {
            format.append(", error={1}");
            error = error();
        }

        format.append("]");

        return MessageFormat.format(
            format.toString(),
            String.format("0x%016X", bitmask),
            error);
    }

    public static final class Builder extends ListFW.Builder<AmqpRejectedFW>
    {

        private final AmqpErrorListFW.Builder errorRW = new AmqpErrorListFW.Builder();

        /**
         * Index of the last field written, or -1 when none; error() asserts it is still below the
         * error index, so the error field is written at most once and first.
         */
        private int lastFieldSet;

        {
            lastFieldSet = -1;
        }

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpRejectedFW());
        }

        public Builder error(
            AmqpErrorListFW value)
        {
            assert lastFieldSet < INDEX_ERROR : "Field \"error\" cannot be set out of order";
            // The visitor re-encodes the given error list into the list being built: it wraps the
            // error builder at the position supplied, copies the source field count and all its
            // field bytes, and returns the number of bytes written.
            amqpListRW.field((b, o, m) -> errorRW.wrap(b, o, m).fields(value.fieldCount(), value.fields(), 0,
                value.fields().capacity()).build().sizeof());
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw field writes mark the error slot as used, so a later error() call fails its
            // order assertion.
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting the order marker lets one builder encode several lists one after another.
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpRejectedFW build()
        {
            // The inner list builder holds the encoded bytes, so its limit has to be copied over
            // before the base build runs.
            limit(amqpListRW.build().limit());
            return super.build();
        }

    }

}
