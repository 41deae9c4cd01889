/*
 * Decodes and encodes the SASL mechanisms list, whose single field is an array of symbols. wrap
 * and tryWrap let an inner AmqpListFW read the list header, then wrap the array flyweight over the
 * first field and set bit 0 of the bitmask, which hasMechanisms and mechanisms read. The Builder
 * writes that array as the first field of an inner list builder and requires it to be set before
 * build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpSaslMechanismsFW extends ListFW
{
    /**
     * The mechanisms field sits at list index 0, so its mask is bit 0 and a decoded list reports
     * bitmask 0x0000000000000001.
     */
    private static final int INDEX_MECHANISMS = 0;
    private static final long MASK_MECHANISMS = 1L << INDEX_MECHANISMS;
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * The array flyweight decodes its elements with the AmqpSymbolFW passed to it.
     */
    private AmqpArrayFW<AmqpSymbolFW> mechanismsRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpListFW amqpListRO = new AmqpListFW();

    private long bitmask;

    /**
     * Check hasMechanisms first; the assert against an unset field only fires with assertions
     * enabled.
     */
    public ArrayFW<AmqpSymbolFW> mechanisms()
    {
        assert (bitmask & MASK_MECHANISMS) != 0 : "Field \"mechanisms\" is not set";
        return mechanismsRO.get();
    }

    public boolean hasMechanisms()
    {
        return (bitmask & MASK_MECHANISMS) != 0;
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

    @Override
    public AmqpSaslMechanismsFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        // Only index 0 is decoded, and fieldLimit becomes the array's limit, which the final check
        // keeps within the list limit; further fields are counted but skipped without advancing
        // fieldLimit.
        final int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Checks fieldLimit + 1 against the list limit before the field's bytes are read.
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            case INDEX_MECHANISMS:
                mechanismsRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = mechanismsRO.limit();
                bitmask |= MASK_MECHANISMS;
                break;
            default:
                break;
            }
        }
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpSaslMechanismsFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap but turns each failed bound or nested tryWrap into a null result.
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

        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch (field)
            {
            case INDEX_MECHANISMS:
                if (mechanismsRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = mechanismsRO.limit();
                bitmask |= MASK_MECHANISMS;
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
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        StringBuilder format = new StringBuilder();

        format.append("AMQP_SASL_MECHANISMS [bitmask=");
        format.append("{0}"); format.append(", mechanisms={1}");
        format.append("]");

        // mechanisms() is read on every print, so the field must be present when printing.
        return MessageFormat.format(format.toString(),
                             String.format("0x%016X", bitmask), mechanisms());
    }

    /**
     * Writes the array as field 0 of an inner list builder, which wrap points at the target
     * buffer; lastFieldSet is -1 until the array or raw fields are written.
     */
    public static final class Builder extends ListFW.Builder<AmqpSaslMechanismsFW>
    {
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> mechanismsRW =
                new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());

        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpSaslMechanismsFW());
            this.lastFieldSet = -1;
        }

        public AmqpSaslMechanismsFW.Builder mechanisms(ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < 0 : "Field \"mechanisms\" cannot be set out of order";

            // Passes the source array's item bytes from index 0 up to its capacity, along with its
            // element count and max length, to the array builder; the visitor returns the built
            // array's size so the list builder can advance.
            amqpListRW.field((b, o, m) -> mechanismsRW.wrap(b, o, m)
                                                 .items(value.items(), 0, value.items().capacity(), value.fieldCount(),
                                                        value.maxLength())
                                                 .build()
                                                 .sizeof()
            );
            lastFieldSet = INDEX_MECHANISMS;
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
        public AmqpSaslMechanismsFW.Builder field(
            Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw fields count as filling the mechanisms slot, so mechanisms() called afterwards
            // fails its order assert while build accepts the list.
            lastFieldSet = INDEX_MECHANISMS; // last typed field
            return this;
        }

        @Override
        public AmqpSaslMechanismsFW.Builder fields(
            int fieldCount,
            Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_MECHANISMS; // last typed field
            return this;
        }

        @Override
        public AmqpSaslMechanismsFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_MECHANISMS; // last typed field
            return this;
        }

        @Override
        public AmqpSaslMechanismsFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting to -1 lets the builder be reused after wrapping a new buffer.
            lastFieldSet = -1;
            this.amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSaslMechanismsFW build()
        {
            // The list builder's final limit becomes this builder's limit before the superclass
            // build finishes.
            assert lastFieldSet >= 0 : "Required field \"mechanisms\" is not set";
            limit(amqpListRW.build().limit());

            return super.build();
        }
    }
}
