/*
 * Reads and writes an AMQP SASL response frame body: a list whose only decoded field is the binary
 * response at index 0. wrap and tryWrap let amqpListRO parse the list header, which supplies the
 * field count, field bytes and overall limit. They then walk those field bytes, wrap responseRO on
 * the first one and record its presence in bitmask. The Builder appends fields through amqpListRW
 * and uses lastFieldSet to keep them in ascending order, and build completes the list header.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpSaslResponseFW extends ListFW
{
    private static final int INDEX_RESPONSE = 0;

    /**
     * Bit in bitmask that records that field 0 was decoded; hasResponse and response both test it.
     */
    private static final long MASK_RESPONSE = 0x01L;

    /**
     * One-byte placeholder that missingField writes for a field with no value.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;

    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    /**
     * Reused across wraps; it holds the view of the last response field that was decoded.
     */
    private AmqpBinaryFW responseRO = new AmqpBinaryFW();

    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Recomputed from scratch on every wrap or tryWrap.
     */
    private long bitmask;

    public BoundedOctetsFW response()
    {
        // The assertion runs only when assertions are enabled; otherwise this returns whatever
        // responseRO last wrapped.
        assert (bitmask & MASK_RESPONSE) != 0x00 : "Field \"response\" is not set";
        return responseRO.get();
    }

    public boolean hasResponse()
    {
        return (bitmask & MASK_RESPONSE) != 0x00;
    }

    @Override
    public int length()
    {
        // length, fieldCount and fields all come from the list header parsed into amqpListRO, not
        // from state held by the superclass.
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
    public AmqpSaslResponseFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // super.wrap records the buffer window, and amqpListRO parses the list header that limit,
        // fieldCount and fields read from.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();
        // Cleared so a reused flyweight never reports a field from an earlier message.
        this.bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        // Offset inside fieldsBuffer, not inside buffer; the first field starts at 0.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // At least one byte, enough for a missing-field placeholder, must remain before a
            // field is decoded.
            checkLimit(fieldLimit + MISSING_FIELD_BYTE_SIZE, limit);
            switch(field)
            {
                // Only index 0 has a case; any later index matches nothing and leaves fieldLimit
                // where it is.
                case INDEX_RESPONSE:
                    this.responseRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    // The end of the response field becomes the start of the next one.
                    fieldLimit = responseRO.limit();
                    this.bitmask |= MASK_RESPONSE;
                    break;
            }
        }
        checkLimit(fieldLimit, limit);
        return this;
    }

    @Override
    public AmqpSaslResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Follows the same steps as wrap, but returns null at each point where wrap would throw.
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
        this.bitmask = 0L;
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
                case INDEX_RESPONSE:
                    if (responseRO.tryWrap(
                        fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = responseRO.limit();
                    this.bitmask |= MASK_RESPONSE;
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
        // End of the whole encoded list, header included.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        final StringBuilder format = new StringBuilder();
        format.append("AMQP_SASL_RESPONSE ");
        format.append("[bitmask={0}");
        format.append(", response={1}");
        format.append("]");
        // The bitmask is printed as 16 uppercase hex digits, padded with spaces.
        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            this.response());
    }

    public static final class Builder extends
        ListFW.Builder<AmqpSaslResponseFW>
    {
        private final AmqpBinaryFW.Builder responseRW
            = new AmqpBinaryFW.Builder();
        /**
         * Highest field index written since wrap, or -1 when none has been; fields must be added
         * in ascending order.
         */
        private int lastFieldSet = -1;
        private final AmqpListFW.Builder amqpListRW =
            new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpSaslResponseFW());
        }

        public AmqpSaslResponseFW.Builder response(
            BoundedOctetsFW value)
        {
            // Since INDEX_RESPONSE is 0, this passes only when no field has been written since
            // wrap.
            assert lastFieldSet < INDEX_RESPONSE : "Field \"response\" cannot be set out of order";
            // The list builder calls the lambda with the buffer, offset and maxLimit of the next
            // field slot, and the returned byte count tells it how far to advance.
            amqpListRW.field(
                (b, o, m) ->
                {
                    return responseRW.wrap(b, o, m)
                        .set(value)
                        .build()
                        .sizeof();
                });
            lastFieldSet = INDEX_RESPONSE;
            return this;
        }

        /**
         * Has the Visitor shape (buffer, offset, maxLimit) returning a size: it writes one
         * placeholder byte and reports 1.
         */
        private static int missingField(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpSaslResponseFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            // A raw field counts as setting response, so build's assertion passes after field or
            // fields.
            lastFieldSet = INDEX_RESPONSE;
            return this;
        }

        @Override
        public AmqpSaslResponseFW.Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_RESPONSE;
            return this;
        }

        @Override
        public AmqpSaslResponseFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_RESPONSE;
            return this;
        }

        @Override
        public AmqpSaslResponseFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Reset so that a reused builder requires response again.
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSaslResponseFW build()
        {
            assert lastFieldSet >= INDEX_RESPONSE : "Required field \"response\" is not set";
            // amqpListRW.build completes the list header, and its limit becomes this builder's
            // limit before super.build.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
