/*
 * Reads and writes an AMQP error as a described-type descriptor, followed by an error list when
 * the kind is ERROR; the list sits directly after the descriptor bytes. Wrapping decodes the
 * descriptor first, then uses its kind to decide whether to wrap the list at offset plus the
 * descriptor's size. limit() follows the same kind switch, so it reflects the list only when
 * kind() is ERROR. The Builder keeps this order: kind() writes the descriptor, and errorList(...)
 * writes the list right after it, copying field count and raw field bytes from an already decoded
 * list.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpErrorFW extends Flyweight
{
    /**
     * Descriptor value the builder writes when an error list is supplied; it is also the only kind
     * for which a body is decoded.
     */
    public static final AmqpDescribedType KIND_ERROR_LIST = AmqpDescribedType.ERROR;

    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Created on first use and then reused by every wrap, so a list obtained from errorList() is
     * repointed by the next wrap of this flyweight.
     */
    private AmqpErrorListFW errorListRO;

    /**
     * Valid only after a wrap, since it reads the descriptor flyweight positioned there.
     */
    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    public AmqpErrorListFW errorList()
    {
        if (errorListRO == null)
        {
            errorListRO = new AmqpErrorListFW();
        }
        return errorListRO;
    }

    @Override
    public AmqpErrorFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Every bounds or decode failure returns null rather than throwing, so callers can test
        // whether enough bytes are present.
        if (super.tryWrap(buffer,  offset,  maxLimit) == null)
        {
            return null;
        }
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }
        // Only ERROR has a body; for any other kind the flyweight is the descriptor alone, and
        // limit() then returns offset().
        switch (kind())
        {
        case ERROR:
            // The list starts right after the descriptor, e.g. a 3-byte descriptor at offset 10
            // puts the list at 13.
            if (errorList().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }
        // Checked after the body because, for ERROR, limit() is the end of the list rather than
        // the descriptor.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    /**
     * Throwing counterpart of tryWrap with the same order of steps: descriptor, then list, then
     * the final bound check.
     */
    @Override
    public AmqpErrorFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer,  offset,  maxLimit);
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case ERROR:
            errorList().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        default:
            break;
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case ERROR:
            return errorList().limit();
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case ERROR:
            return String.format("AMQP_ERROR [errorList=%s]", errorList());
        default:
            return String.format("AMQP_ERROR [unknown]");
        }
    }

    /**
     * Must be wrapped before kind or errorList is called; errorList(...) calls kind itself, so
     * callers need not.
     */
    public static final class Builder extends Flyweight.Builder<AmqpErrorFW>
    {
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();
        private AmqpErrorListFW.Builder errorListRW;

        public Builder()
        {
            super(new AmqpErrorFW());
        }

        public AmqpErrorFW.Builder kind(
            AmqpDescribedType value)
        {
            // Rewraps at this builder's own offset each time, so a second call overwrites the
            // descriptor instead of appending another.
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        private AmqpErrorListFW.Builder errorList()
        {
            if (errorListRW == null)
            {
                errorListRW = new AmqpErrorListFW.Builder();
            }
            // Positions the list builder after the written descriptor, which is why kind must run
            // before this.
            return errorListRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpErrorFW.Builder errorList(
            AmqpErrorListFW value)
        {
            // Copies the source list's field count and raw field bytes, so the fields are not
            // re-encoded one by one.
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_ERROR_LIST);
            final AmqpErrorListFW.Builder errorList = errorList();
            errorList.fields(fieldCount, fields, 0, length);
            // The whole error ends where the list ends.
            limit(errorList.build().limit());
            return this;
        }

        @Override
        public AmqpErrorFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer,  offset,  maxLimit);
            return this;
        }
    }
}
