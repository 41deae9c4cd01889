/*
 * Decodes and encodes a list of two numbered fields, a uint section number followed by a ulong
 * section offset, and delegates the list framing to an AmqpListFW. On wrap the list is wrapped
 * first. Its fields buffer is then walked in order, each field decoded where the previous one
 * ended, and a bitmask records which fields the list contained so the has- methods can report
 * them. The builder appends each field to the list builder through a visitor that writes the value
 * and returns its size. Asserts require section number before section offset and both before
 * build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpReceivedFW extends ListFW
{
    /**
     * Each field has an index in list order and a bit in bitmask; the bit is set only when the
     * list's field count reaches that index.
     */
    private static final int INDEX_SECTION_NUMBER = 0;
    private static final long MASK_SECTION_NUMBER = 0b00000001L;
    private static final int INDEX_SECTION_OFFSET = 1;
    private static final long MASK_SECTION_OFFSET = 0b00000010L;
    private static final byte MISSING_FIELD_BYTE = 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpUIntFW sectionNumberRO = new AmqpUIntFW();
    private AmqpULongFW sectionOffsetRO = new AmqpULongFW();
    /**
     * Holds the list framing; length, fieldCount, fields and limit all come from it rather than
     * from ListFW's own state.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    private long bitmask;

    public long sectionNumber()
    {
        // Call hasSectionNumber first; the check is an assert, so it is skipped when assertions
        // are disabled.
        assert (bitmask & MASK_SECTION_NUMBER) != 0 : "Field \"sectionNumber\" is not set";
        return sectionNumberRO.get();
    }

    public boolean hasSectionNumber()
    {
        return (bitmask & MASK_SECTION_NUMBER) != 0;
    }

    public long sectionOffset()
    {
        assert (bitmask & MASK_SECTION_OFFSET) != 0 : "Field \"sectionOffset\" is not set";
        return sectionOffsetRO.get();
    }

    public boolean hasSectionOffset()
    {
        return (bitmask & MASK_SECTION_OFFSET) != 0;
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
    public AmqpReceivedFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The list framing is decoded from the same offset, and its limit becomes this flyweight's
        // limit.
        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);
        int fieldCount = fieldCount();
        // Reset on every wrap, so a rewrap over a shorter list does not report fields from a
        // previous message.
        bitmask = 0;
        DirectBuffer fieldsBuffer = fields();
        // fieldLimit is a position inside fieldsBuffer, starting at 0, and moves to the end of
        // each decoded field.
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            // Each field needs at least one more byte before it is decoded.
            checkLimit(fieldLimit + 1, limit);
            switch(field)
            {
            case INDEX_SECTION_NUMBER:
                sectionNumberRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = sectionNumberRO.limit();
                bitmask |= MASK_SECTION_NUMBER;
                break;
            case INDEX_SECTION_OFFSET:
                sectionOffsetRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = sectionOffsetRO.limit();
                bitmask |= MASK_SECTION_OFFSET;
                break;
            // Fields past index 1 are not decoded and do not advance fieldLimit.
            default:
                break;
            }
        }
        // Final check that the decoded fields end within the list limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpReceivedFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Mirrors wrap step for step, returning null wherever wrap would throw.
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
        int fieldCount = fieldCount();
        bitmask = 0;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch(field)
            {
            case INDEX_SECTION_NUMBER:
                if (sectionNumberRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = sectionNumberRO.limit();
                bitmask |= MASK_SECTION_NUMBER;
                break;
            case INDEX_SECTION_OFFSET:
                if (sectionOffsetRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = sectionOffsetRO.limit();
                bitmask |= MASK_SECTION_OFFSET;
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
        // Both field accessors are called below, so both fields must be present to print.
        format.append("AMQP_RECEIVED [bitmask={0}");
        format.append(", sectionNumber={1}");
        format.append(", sectionOffset={2}");
        format.append("]");
        return MessageFormat.format(
            format.toString(), String.format("0x%016X", bitmask), sectionNumber(), sectionOffset());
    }

    /**
     * Each setter hands amqpListRW.field a visitor. The visitor wraps the field builder at the
     * given buffer, offset and limit, writes the value and returns its encoded size.
     */
    public static final class Builder extends ListFW.Builder<AmqpReceivedFW>
    {
        private final AmqpUIntFW.Builder sectionNumberRW = new AmqpUIntFW.Builder();
        private final AmqpULongFW.Builder sectionOffsetRW = new AmqpULongFW.Builder();

        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpReceivedFW());
        }

        public Builder sectionNumber(
            final long value)
        {
            // The less-than check rejects setting sectionNumber twice or after sectionOffset.
            assert lastFieldSet < INDEX_SECTION_NUMBER : "Field \"sectionNumber\" cannot be set out of order";
            amqpListRW.field((b, o, m) -> sectionNumberRW
                                                .wrap(b, o, m)
                                                .set(value)
                                                .build()
                                                .sizeof());
            lastFieldSet = INDEX_SECTION_NUMBER;
            return this;
        }

        public Builder sectionOffset(
            final long value)
        {
            assert lastFieldSet < INDEX_SECTION_OFFSET : "Field \"sectionOffset\" cannot be set out of order";
            // sectionOffset is valid only directly after sectionNumber, because the first field
            // cannot be skipped through these setters.
            assert lastFieldSet == INDEX_SECTION_NUMBER : "Prior required field \"sectionNumber\" is not set";
            amqpListRW.field((b, o, m) -> sectionOffsetRW
                                                .wrap(b, o, m)
                                                .set(value)
                                                .build()
                                                .sizeof());
            lastFieldSet = INDEX_SECTION_OFFSET;
            return this;
        }

        /**
         * A visitor-shaped writer that puts the one-byte MISSING_FIELD_BYTE at offset and reports
         * one byte used.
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
        public Builder field(
            final Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw fields count as completing both required fields, so build's asserts pass and any
            // later typed setter trips its order assert.
            lastFieldSet = INDEX_SECTION_OFFSET;
            return this;
        }

        @Override
        public Builder fields(
            final int length,
            final Visitor visitor)
        {
            amqpListRW.fields(length, visitor);
            lastFieldSet = INDEX_SECTION_OFFSET;
            return this;
        }
        @Override
        public Builder fields(
            final int length,
            final DirectBuffer srcBuffer,
            final int srcIndex,
            final int srcLimit)
        {
            amqpListRW.fields(length, srcBuffer, srcIndex, srcLimit);
            lastFieldSet = INDEX_SECTION_OFFSET;
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // The list builder shares this builder's buffer region and offset.
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpReceivedFW build()
        {
            assert lastFieldSet >= INDEX_SECTION_NUMBER : "Required field \"sectionNumber\" is not set";
            assert lastFieldSet >= INDEX_SECTION_OFFSET : "Required field \"sectionOffset\" is not set";

            // This builder's limit is taken from the finished list, which covers the framing and
            // every appended field.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
