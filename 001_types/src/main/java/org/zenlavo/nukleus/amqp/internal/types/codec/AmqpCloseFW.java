/*
 * Decodes and encodes an AMQP list whose only known field, at index 0, is an error composite. List
 * framing is delegated to an inner AmqpListFW, whose header decode supplies length, field count,
 * the field bytes and the end limit. Wrapping then walks the field bytes: a field starting with
 * MISSING_FIELD_BYTE is absent and takes one byte, and any other field is decoded in place by
 * errorRO. Presence is kept in bitmask, which hasError and error read, so both are meaningful only
 * after a successful wrap. The Builder appends fields through an inner list builder and takes that
 * builder's end as its own limit on build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpCloseFW extends ListFW
{

    private static final int INDEX_ERROR = 0;

    /**
     * Each field index owns one bit of bitmask; the error field, at index 0, uses bit 0.
     */
    private static final long MASK_ERROR = 0x01L << INDEX_ERROR;

    /**
     * A field whose first byte equals this marker is absent and occupies exactly
     * MISSING_FIELD_BYTE_SIZE bytes in the field data.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpErrorFW errorRO = new AmqpErrorFW();
    private AmqpListFW amqpListRO = new AmqpListFW();
    /**
     * Presence bits for the decoded fields, cleared at the start of every wrap and tryWrap so
     * presence from an earlier buffer does not carry over.
     */
    private long bitmask;

    public AmqpErrorFW error()
    {
        // The assertion only runs with assertions enabled; without them this returns errorRO as it
        // was last wrapped, even when the field is absent.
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
        // length, fieldCount and fields all read the header decoded by amqpListRO, so they require
        // a prior wrap.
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
    public AmqpCloseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // super.wrap records buffer and offset, and amqpListRO then decodes the list header at the
        // same offset; limit() reads amqpListRO, so it must come after this line.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();

        bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        // fieldLimit is an offset into fieldsBuffer, the list's field data, and starts at that
        // data's first byte.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // At least one byte must remain before the field's first byte can be read to test for
            // the missing marker.
            checkLimit(fieldLimit +  MISSING_FIELD_BYTE_SIZE, limit);
            switch(field)
            {
                case INDEX_ERROR:
                    final byte errorBits = fieldsBuffer.getByte(fieldLimit);
                    // Example: if the first field byte is the marker, fieldLimit moves from 0 to 1
                    // and hasError stays false; otherwise the error is decoded at 0 and fieldLimit
                    // jumps to errorRO's end.
                    if (errorBits != MISSING_FIELD_BYTE)
                    {
                        errorRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = errorRO.limit();
                        bitmask |= MASK_ERROR;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                // Indexes past the known field do not advance fieldLimit, so any extra fields are
                // left unread.
                default:
                    break;
            }
        }
        // The field data consumed must not run past the list's own limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpCloseFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same walk as wrap, but each bounds or decode failure returns null instead of throwing;
        // after a null return the bitmask may be partly set and this instance should not be read.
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
        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + MISSING_FIELD_BYTE_SIZE > limit)
            {
                return null;
            }
            switch(field)
            {
                case INDEX_ERROR:
                    final byte errorBits = fieldsBuffer.getByte(fieldLimit);
                    if (errorBits != MISSING_FIELD_BYTE)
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
                        fieldLimit++;
                    }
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
        // The end of the whole list as decoded by amqpListRO, independent of how far the field
        // walk got.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        AmqpErrorFW error = null;
        StringBuilder format = new StringBuilder();
        // The pattern is built step by step so the {1} slot appears only when the error is
        // present; the bitmask is printed in hex, right-aligned in 16 characters.
        format.append("AMQP_CLOSE [bitmask={0}");
        if (hasError())
        {
            format.append(", error={1}");
            error = error();
        }
        format.append("]");

        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            error);
    }

    public static final class Builder extends ListFW.Builder<AmqpCloseFW>
    {

        private final AmqpErrorFW.Builder errorRW = new AmqpErrorFW.Builder();
        /**
         * Index of the last field written, or -1 after wrap; typed setters assert their index is
         * greater, so fields must be set in index order and each only once.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpCloseFW());
        }

        public AmqpCloseFW.Builder error(Consumer<AmqpErrorFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_ERROR : "Field \"error\" cannot be set out of order";
            // The visitor decodes nothing; it writes the error at the offset it is given and
            // returns the written size, which the list builder uses to advance.
            amqpListRW.field((b, o, m) ->
            {
                AmqpErrorFW.Builder error = errorRW.wrap(b, o, m);
                mutator.accept(error);
                return error.build().sizeof();
            });
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        /**
         * Matches the visitor shape: writes the absent-field marker at offset and reports its
         * one-byte size.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpCloseFW.Builder field(Flyweight.Builder.Visitor visitor)
        {
            // Raw field writes bypass the typed setter and mark index 0 as used, so a later
            // error() call trips the ordering assertion.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_ERROR;

            return this;
        }

        @Override
        public AmqpCloseFW.Builder fields(int fieldCount, Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_ERROR;

            return this;
        }

        @Override
        public AmqpCloseFW.Builder fields(int fieldCount, DirectBuffer buffer, int index, int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_ERROR;

            return this;
        }

        @Override
        public AmqpCloseFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resetting lastFieldSet lets a reused builder start a new field sequence; amqpListRW
            // is rewrapped at the same offset so both builders write to one region.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpCloseFW build()
        {
            // Field writes advance only the inner list builder, so the outer limit is copied from
            // it before the base build runs.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }

}
