/*
 * Decodes and encodes the SASL outcome list: a required code followed by optional binary
 * additional data. wrap and tryWrap let an inner AmqpListFW read the list header, then walk the
 * field bytes in index order. They wrap the code flyweight and, unless its slot holds the
 * absent-field byte, the binary flyweight, recording each decoded field in a bitmask that the has
 * and get accessors read. The Builder appends fields to an inner list builder in ascending order,
 * with code required before additional data and before build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpSaslOutcomeFW extends ListFW
{
    /**
     * Field indexes are list positions and the masks are their bits in bitmask; a code with absent
     * additional data gives 0x1, and both fields present give 0x3.
     */
    private static final int INDEX_CODE = 0;
    private static final long MASK_CODE = 1L << INDEX_CODE;
    private static final int INDEX_ADDITIONAL_DATA = 1;
    private static final long MASK_ADDITIONAL_DATA = 1L << INDEX_ADDITIONAL_DATA;
    /**
     * This byte in a field slot marks the optional additional data as absent; the decoder steps
     * one byte past it.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpSaslCodeFW codeRO = new AmqpSaslCodeFW();
    private AmqpBinaryFW additionalDataRO = new AmqpBinaryFW();
    private AmqpListFW amqpListRO = new AmqpListFW();

    private long bitmask;

    /**
     * Returns the decoded code value from the code flyweight; check hasCode first, since the
     * assert only fires with assertions enabled.
     */
    public AmqpSaslCode code()
    {
        assert (bitmask & MASK_CODE) != 0 : "Field \"code\" is not set";
        return codeRO.get();
    }

    public boolean hasCode()
    {
        return (bitmask & MASK_CODE) != 0;
    }

    public BoundedOctetsFW additionalData()
    {
        assert (bitmask & MASK_ADDITIONAL_DATA) != 0 : "Field \"additionalData\" is not set";
        return additionalDataRO.get();
    }

    public boolean hasAdditionalData()
    {
        return (bitmask & MASK_ADDITIONAL_DATA) != 0;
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
    public AmqpSaslOutcomeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        // fieldLimit is a running offset into fieldsBuffer starting at 0; each decoded flyweight's
        // limit becomes the start of the next field.
        final int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Every case reads the field's first byte, so fieldLimit + 1 is checked against the
            // list limit first.
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            case INDEX_CODE:
                codeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = codeRO.limit();
                bitmask |= MASK_CODE;
                break;
            case INDEX_ADDITIONAL_DATA:
                // A one-byte absent marker advances fieldLimit by one and leaves
                // MASK_ADDITIONAL_DATA clear.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.additionalDataRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = this.additionalDataRO.limit();
                    bitmask |= MASK_ADDITIONAL_DATA;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            // Fields after additional data are counted but not decoded and do not move fieldLimit.
            default:
                break;
            }
        }
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpSaslOutcomeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Runs the same walk as wrap, but any failed bound or nested tryWrap yields null.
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
            case INDEX_CODE:
                if (codeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = codeRO.limit();
                bitmask |= MASK_CODE;
                break;
            case INDEX_ADDITIONAL_DATA:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (additionalDataRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = additionalDataRO.limit();
                    bitmask |= MASK_ADDITIONAL_DATA;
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
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Additional data stays null and its placeholder is omitted when absent; code() is called
        // on every print, so the code field must be present.
        Object additionalData = null;

        StringBuilder format = new StringBuilder();

        format.append("AMQP_SASL_OUTCOME [bitmask=");
        format.append("{0}"); format.append(", code={1}");
        if (hasAdditionalData())
        {
            format.append(", additionalData={2}");
            additionalData = additionalData();
        }
        format.append("]");

        return MessageFormat.format(format.toString(),
                             String.format("0x%016X", bitmask), code(), additionalData);
    }

    /**
     * Appends fields into an inner list builder that must be wrapped first; lastFieldSet starts at
     * -1 and rises with each field written.
     */
    public static final class Builder extends ListFW.Builder<AmqpSaslOutcomeFW>
    {
        private final AmqpSaslCodeFW.Builder codeRW = new AmqpSaslCodeFW.Builder();
        private final AmqpBinaryFW.Builder additionalDataRW = new AmqpBinaryFW.Builder();

        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpSaslOutcomeFW());
            this.lastFieldSet = -1;
        }

        /**
         * Both code overloads write the same slot through codeRW and differ only in the value type
         * they pass to its set.
         */
        public AmqpSaslOutcomeFW.Builder code(AmqpSaslCodeFW value)
        {
            assert lastFieldSet < 0 : "Field \"code\" cannot be set out of order";

            // The visitor writes the code at the offset the list builder gives and returns its
            // size so the list builder can advance.
            amqpListRW.field((b, o, m) -> codeRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_CODE;
            return this;
        }

        public AmqpSaslOutcomeFW.Builder code(AmqpSaslCode value)
        {
            assert lastFieldSet < 0 : "Field \"code\" cannot be set out of order";

            amqpListRW.field((b, o, m) -> codeRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_CODE;
            return this;
        }

        public AmqpSaslOutcomeFW.Builder additionalData(BoundedOctetsFW value)
        {
            // Additional data must come directly after the code, so the asserts fail when no code
            // was written or when additional data was already written.
            assert lastFieldSet < INDEX_ADDITIONAL_DATA : "Field \"additionalData\" cannot be set out of order";
            assert lastFieldSet == INDEX_CODE : "Prior required field \"code\" is not set";

            amqpListRW.field((b, o, m) -> additionalDataRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_ADDITIONAL_DATA;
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
        public AmqpSaslOutcomeFW.Builder field(
            Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw fields are treated as filling the last typed slot, so typed setters called
            // afterwards fail their order asserts while build accepts the list.
            lastFieldSet = INDEX_ADDITIONAL_DATA; // last typed field
            return this;
        }

        @Override
        public AmqpSaslOutcomeFW.Builder fields(
            int fieldCount,
            Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_ADDITIONAL_DATA; // last typed field
            return this;
        }

        @Override
        public AmqpSaslOutcomeFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_ADDITIONAL_DATA; // last typed field
            return this;
        }

        @Override
        public AmqpSaslOutcomeFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting lastFieldSet lets one builder encode successive lists after each wrap.
            lastFieldSet = -1;
            this.amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSaslOutcomeFW build()
        {
            // Build requires the code; the inner list's limit becomes this builder's limit before
            // the superclass build.
            assert lastFieldSet >= 0 : "Required field \"code\" is not set";
            limit(amqpListRW.build().limit());

            return super.build();
        }
    }
}
