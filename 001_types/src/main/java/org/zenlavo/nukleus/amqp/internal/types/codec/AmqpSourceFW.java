/*
 * Decodes and encodes an AMQP source as a described-type descriptor followed, when the descriptor
 * is SOURCE, by a source list placed directly after it. Wrapping reads the descriptor first and
 * then chooses the body by its kind, so kind(), limit() and toString() are meaningful only after
 * wrap or tryWrap has run. The Builder follows the same layout: kind writes the descriptor, and
 * the list builder is positioned right after the descriptor's encoded size.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSourceFW extends Flyweight
{
    public static final AmqpDescribedType KIND_SOURCE_LIST = AmqpDescribedType.SOURCE;

    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Created on first use and then reused across wraps, so one flyweight instance serves every
     * SOURCE value this object reads.
     */
    private AmqpSourceListFW sourceListRO;

    @Override
    public int limit()
    {
        // For SOURCE the limit is the list's end, which already lies past the descriptor; any
        // other kind yields offset(), a zero length that leaves the descriptor bytes out.
        switch (kind())
        {
        case SOURCE:
            return sourceList().limit();
        default:
            return offset();
        }
    }

    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    public AmqpSourceListFW sourceList()
    {
        if (sourceListRO == null)
        {
            sourceListRO = new AmqpSourceListFW();
        }
        return sourceListRO;
    }

    @Override
    public AmqpSourceFW tryWrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }

        switch (kind())
        {
        case SOURCE:
            // Example: a descriptor at offset 10 whose sizeof() is 3 puts the list at 13, and
            // limit() then reports the list's own limit.
            if (sourceList().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        // Returning null instead of throwing lets tryWrap be used on partial input; an
        // unrecognised kind still passes here because its limit equals offset.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpSourceFW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);

        switch (kind())
        {
        case SOURCE:
            sourceList().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        default:
            break;
        }

        // Uses the same layout as tryWrap, but the bound is enforced through checkLimit instead of
        // a null return.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case SOURCE:
            return String.format("AMQP_SOURCE [sourceList=%s]", sourceList());
        }
        return String.format("AMQP_SOURCE [unknown]");
    }

    public static final class Builder extends Flyweight.Builder<AmqpSourceFW>
    {
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();
        private AmqpSourceListFW.Builder sourceListRW;

        public Builder()
        {
            super(new AmqpSourceFW());
        }

        public AmqpSourceFW.Builder kind(
            AmqpDescribedType value)
        {
            // Writes the descriptor at the builder's start and moves the limit to its end; this
            // must run before the list builder is positioned, because that position uses the
            // descriptor's sizeof().
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        private AmqpSourceListFW.Builder sourceList()
        {
            if (sourceListRW == null)
            {
                sourceListRW = new AmqpSourceListFW.Builder();
            }
            return sourceListRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSourceFW.Builder sourceList(
            AmqpSourceListFW value)
        {
            // The field count and raw field bytes are taken from the given list, and length is the
            // fields buffer's whole capacity, so every byte of that buffer is copied.
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_SOURCE_LIST);

            AmqpSourceListFW.Builder sourceList = sourceList();
            sourceList.fields(fieldCount, fields, 0, length);
            // The final limit is the end of the copied list, so it covers the descriptor and the
            // list together.
            limit(sourceList.build().limit());
            return this;
        }

        @Override
        public AmqpSourceFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Only the base window is set here; the descriptor builder is wrapped later, when kind
            // is called.
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
