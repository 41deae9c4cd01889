/*
 * Decodes and encodes a message section: a described-type descriptor followed by one payload whose
 * shape depends on that descriptor. The payload may be binary data, a list sequence or a single
 * value. wrap and tryWrap read the descriptor at the offset and wrap the matching payload
 * flyweight just after it. limit() returns the end of that payload. The Builder writes the
 * descriptor through kind() and then the payload, either built in place through a mutator or
 * copied from an already-encoded flyweight.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSectionFW extends Flyweight
{
    /**
     * Read at the section's offset; its sizeof gives the position where the payload starts.
     */
    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    public static final AmqpDescribedType KIND_DATA = AmqpDescribedType.DATA;
    /**
     * The payload flyweights are created on first use and reused afterwards; after a wrap, only
     * the one that matches kind() points at current data.
     */
    private AmqpBinaryFW dataRO;

    public static final AmqpDescribedType KIND_AMQP_SEQUENCE = AmqpDescribedType.SEQUENCE;
    private AmqpListFW amqpSequenceRO;

    public static final AmqpDescribedType KIND_AMQP_VALUE = AmqpDescribedType.VALUE;
    private AmqpValueFW amqpValueRO;

    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    public AmqpBinaryFW data()
    {
        if (dataRO == null)
        {
            dataRO = new AmqpBinaryFW();
        }
        return dataRO;
    }

    public AmqpListFW amqpSequence()
    {
        if (amqpSequenceRO == null)
        {
            amqpSequenceRO = new AmqpListFW();
        }
        return amqpSequenceRO;
    }

    public AmqpValueFW amqpValue()
    {
        if (amqpValueRO == null)
        {
            amqpValueRO = new AmqpValueFW();
        }
        return amqpValueRO;
    }

    @Override
    public AmqpSectionFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        final AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }
        // A kind with no case here wraps no payload, so limit() falls back to the offset.
        switch (kind())
        {
        case DATA:
            // The payload starts immediately after the descriptor bytes.
            if (data().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
        break;
        case SEQUENCE:
            if (amqpSequence().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
        break;
        case VALUE:
            if (amqpValue().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
        break;
        }
        // limit() comes from the payload flyweight, so this checks that the payload ends within
        // maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpSectionFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        final AmqpDescribedTypeFW amqpDescribedType =
            amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case DATA:
            data().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
        break;
        case SEQUENCE:
            amqpSequence().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
        break;
        case VALUE:
            amqpValue().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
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
        case DATA:
            return data().limit();
        case SEQUENCE:
            return amqpSequence().limit();
        case VALUE:
            return amqpValue().limit();
        default:
            // Any kind other than the three payload kinds gives the offset, which means a size of
            // zero.
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case DATA:
            return String.format("AMQP_SECTION [data=%s]", data());
        case SEQUENCE:
            return String.format("AMQP_SECTION [amqpSequence=%s]", amqpSequence());
        case VALUE:
            return String.format("AMQP_SECTION [amqpValue=%s]", amqpValue());
        default:
            return String.format("AMQP_SECTION [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpSectionFW>
    {
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();

        public Builder()
        {
            super(new AmqpSectionFW());
        }

        /**
         * Writes the descriptor at the start offset and sets limit just past it. Every payload
         * setter calls this first, so calling a second setter overwrites the earlier section.
         */
        public AmqpSectionFW.Builder kind(
            final AmqpDescribedType value)
        {
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        private AmqpBinaryFW.Builder dataRW;
        private AmqpBinaryFW.Builder data()
        {
            if (dataRW == null)
            {
                dataRW = new AmqpBinaryFW.Builder();
            }
            // Places the child builder right after the descriptor, so the descriptor must already
            // have been written by kind().
            return dataRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSectionFW.Builder data(
            final Consumer<AmqpBinaryFW.Builder> mutator)
        {
            kind(KIND_DATA);
            final AmqpBinaryFW.Builder data = data();
            mutator.accept(data);
            // The section ends where the child builder's build leaves its limit.
            limit(data.build().limit());
            return this;
        }

        public AmqpSectionFW.Builder data(
            final AmqpBinaryFW field)
        {
            kind(KIND_DATA);
            // Copies the bytes of an already-encoded field directly after the descriptor. For
            // example, if kind() leaves limit at 13 and the field is 5 bytes, newLimit is 18.
            // checkLimit throws before anything is written if that passes maxLimit.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            final MutableDirectBuffer buffer = buffer();
            buffer.putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private AmqpListFW.Builder amqpSequenceRW;
        private AmqpListFW.Builder amqpSequence()
        {
            if (amqpSequenceRW == null)
            {
                amqpSequenceRW = new AmqpListFW.Builder();
            }
            // Same placement rule as data(): the list is written right after the descriptor.
            return amqpSequenceRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSectionFW.Builder amqpSequence(
            final Consumer<AmqpListFW.Builder> mutator)
        {
            kind(KIND_AMQP_SEQUENCE);
            final AmqpListFW.Builder amqpSequence = amqpSequence();
            mutator.accept(amqpSequence);
            limit(amqpSequence.build().limit());
            return this;
        }

        public AmqpSectionFW.Builder amqpSequence(
            final AmqpListFW field)
        {
            kind(KIND_AMQP_SEQUENCE);
            // Copies the list's encoded bytes unchanged, with the same bounds check as
            // data(AmqpBinaryFW).
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            final MutableDirectBuffer buffer = buffer();
            buffer.putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private AmqpValueFW.Builder amqpValueRW;
        private AmqpValueFW.Builder amqpValue()
        {
            if (amqpValueRW == null)
            {
                amqpValueRW = new AmqpValueFW.Builder();
            }
            // Same placement rule as data(): the value is written right after the descriptor.
            return amqpValueRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSectionFW.Builder amqpValue(
            final Consumer<AmqpValueFW.Builder> mutator)
        {
            kind(KIND_AMQP_VALUE);
            final AmqpValueFW.Builder amqpValue = amqpValue();
            mutator.accept(amqpValue);
            limit(amqpValue.build().limit());
            return this;
        }

        public AmqpSectionFW.Builder amqpValue(
            final AmqpValueFW field)
        {
            kind(KIND_AMQP_VALUE);
            // Copies the value's encoded bytes unchanged, with the same bounds check as
            // data(AmqpBinaryFW).
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            final MutableDirectBuffer buffer = buffer();
            buffer.putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        @Override
        public AmqpSectionFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            // Writes nothing itself; kind and a payload must be set before build.
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
