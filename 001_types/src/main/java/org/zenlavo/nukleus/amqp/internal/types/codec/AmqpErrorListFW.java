/*
 * Decodes and encodes an AMQP error list whose fields are, in order, a condition symbol, an
 * optional description string and an optional info map. Decoding wraps a generic list flyweight
 * for size, count and field bytes, then walks those bytes left to right, wrapping each known field
 * at a running offset and setting one bit per present field. A MISSING_FIELD_BYTE in the
 * description or info slot marks that field absent and is skipped as one byte. Accessors assert on
 * the bitmask, so callers check hasX() first. The Builder appends fields through the list builder
 * in index order, tracked by lastFieldSet.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public final class AmqpErrorListFW extends ListFW
{
    /**
     * Each field's index doubles as its bit position in bitmask, e.g. info at index 2 uses mask
     * 0b100.
     */
    private static final int INDEX_CONDITION = 0;
    private static final long MASK_CONDITION = 1L << INDEX_CONDITION;

    private static final int INDEX_DESCRIPTION = 1;
    private static final long MASK_DESCRIPTION = 1L << INDEX_DESCRIPTION;

    private static final int INDEX_INFO = 2;
    private static final long MASK_INFO = 1L << INDEX_INFO;

    /**
     * Placed in an optional slot when the field is absent; both decoding and defaultDescription
     * rely on it taking exactly one byte.
     */
    private static final byte MISSING_FIELD_BYTE = (byte)0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpErrorTypeFW conditionRO = new AmqpErrorTypeFW();
    private AmqpStringFW descriptionRO = new AmqpStringFW();
    /**
     * Info is read as a map of symbol keys to AMQP values.
     */
    private AmqpFieldsFW<AmqpValueFW> infoRO = new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Supplies the list's size, field count and a view of the field bytes; every field offset
     * below is relative to that view, not to the outer buffer.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Bit i set means field i was present in the last wrap; cleared at the start of each wrap so
     * bits from an earlier list do not carry over.
     */
    private long bitmask;

    public AmqpErrorType condition()
    {
        // The assertion fires only with assertions enabled; without them an unset field returns
        // whatever conditionRO last wrapped.
        assert (bitmask & MASK_CONDITION) != 0 : "Field \"condition\" is not set";
        return conditionRO.get();
    }

    public boolean hasCondition()
    {
        return (bitmask & MASK_CONDITION) != 0;
    }

    public StringFW description()
    {
        assert (bitmask & MASK_DESCRIPTION) != 0 : "Field \"description\" is not set";
        return descriptionRO.get();
    }

    public boolean hasDescription()
    {
        return (bitmask & MASK_DESCRIPTION) != 0;
    }

    public AmqpFieldsFW<AmqpValueFW> info()
    {
        assert (bitmask & MASK_INFO) != 0 : "Field \"info\" is not set";
        // Returns the member flyweight itself, so it is repointed by the next wrap.
        return infoRO;
    }

    public boolean hasInfo()
    {
        return (bitmask & MASK_INFO) != 0;
    }

    @Override
    public int length()
    {
        // Length, count and field bytes all come from the generic list wrapped together with this
        // one.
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
    public AmqpErrorListFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer,  offset,  maxLimit);
        // The generic list must be wrapped before limit(), fieldCount() and fields() are used,
        // since all of them read from it.
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        // Fields beyond index 2 are visited but fall to the default case, which does not advance
        // fieldLimit.
        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        // Running offset inside fieldsBuffer; after each field it becomes that field's limit, e.g.
        // a 5-byte condition leaves it at 5, and an absent description then moves it to 6.
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            // Ensures at least one byte remains before a field's first byte is read or peeked.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
            case INDEX_CONDITION:
                // Condition is required, so it is wrapped with no absent-marker check.
                conditionRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = conditionRO.limit();
                bitmask |= MASK_CONDITION;
                break;
            case INDEX_DESCRIPTION:
                // Peeks the first byte without consuming it; only the marker byte means the field
                // is absent.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    descriptionRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = descriptionRO.limit();
                    bitmask |= MASK_DESCRIPTION;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_INFO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    infoRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = infoRO.limit();
                    bitmask |= MASK_INFO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            default:
                break;
            }
        }
        // Confirms the walked fields did not run past the list's limit.
        checkLimit(fieldLimit, limit);
        return this;
    }

    @Override
    public AmqpErrorListFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same walk as wrap, but each failure returns null instead of throwing; on a null return
        // bitmask may hold bits for the fields decoded before the failure.
        if (super.tryWrap(buffer,  offset,  maxLimit) == null)
        {
            return null;
        }
        if (amqpListRO.tryWrap(buffer,  offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_CONDITION:
                if (conditionRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = conditionRO.limit();
                bitmask |= MASK_CONDITION;
                break;
            case INDEX_DESCRIPTION:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (descriptionRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = descriptionRO.limit();
                    bitmask |= MASK_DESCRIPTION;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_INFO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (infoRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = infoRO.limit();
                    bitmask |= MASK_INFO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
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
        // The error list ends exactly where the generic list ends.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Absent optional fields stay null, and their placeholders are never appended, so
        // MessageFormat does not format them.
        StringFW description = null;
        AmqpFieldsFW<AmqpValueFW> info = null;

        final StringBuilder format = new StringBuilder();
        format.append("AMQP_ERROR_LIST [bitmask={0}");
        format.append(", condition={1}");
        if (hasDescription())
        {
            format.append(", description={2}");
            description = description();
        }
        if (hasInfo())
        {
            format.append(", info={3}");
            info = info();
        }
        format.append("]");
        // The bitmask prints as 16 hex digits, e.g. condition and description present gives
        // 0x0000000000000003.
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask), condition(), description, info);
    }

    /**
     * Fields must be added in index order; lastFieldSet holds the highest index written, -1 after
     * wrap, and the ordering assertions run only when assertions are enabled.
     */
    public static final class Builder extends ListFW.Builder<AmqpErrorListFW>
    {
        private final AmqpErrorTypeFW.Builder conditionRW = new AmqpErrorTypeFW.Builder();
        private final AmqpStringFW.Builder descriptionRW = new AmqpStringFW.Builder();
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> infoRW =
                new AmqpFieldsFW.Builder<>(new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(),
                           new AmqpValueFW.Builder());

        private int lastFieldSet = -1;
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpErrorListFW());
        }

        public AmqpErrorListFW.Builder condition(
            AmqpErrorTypeFW value)
        {
            assert lastFieldSet < INDEX_CONDITION : "Field \"condition\" cannot be set out of order";
            // The lambda writes the encoded condition at the list builder's current position and
            // returns its byte size, so the list can advance past it.
            amqpListRW.field((b, o, m) ->
                  conditionRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CONDITION;
            return this;
        }

        public AmqpErrorListFW.Builder condition(
            AmqpErrorType value)
        {
            assert lastFieldSet < INDEX_CONDITION : "Field \"condition\" cannot be set out of order";
            amqpListRW.field((b, o, m) ->
                  conditionRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CONDITION;
            return this;
        }

        public AmqpErrorListFW.Builder description(
            StringFW value)
        {
            assert lastFieldSet < INDEX_DESCRIPTION : "Field \"description\" cannot be set out of order";
            // Description may only directly follow condition, since nothing fills an empty
            // condition slot.
            assert lastFieldSet == INDEX_CONDITION : "Prior required field \"condition\" is not set";
            amqpListRW.field((b, o, m) ->
                  descriptionRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DESCRIPTION;
            return this;
        }

        public AmqpErrorListFW.Builder info(
            AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_INFO : "Field \"info\" cannot be set out of order";
            // When info is set without a description, an absent marker is written first so that
            // info lands at index 2.
            if (lastFieldSet < INDEX_DESCRIPTION)
            {
                defaultDescription();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> info = infoRW.wrap(b, o, m);
                // Copies the raw entry bytes and the entry count from the given map instead of
                // re-encoding each entry.
                info.entries(value.entries(), 0,  value.entries().capacity(), value.fieldCount());
                return info.build().sizeof();
            });
            lastFieldSet = INDEX_INFO;
            return this;
        }

        private AmqpErrorListFW.Builder defaultDescription()
        {
            assert lastFieldSet == INDEX_CONDITION : "Prior required field \"condition\" is not set";
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_DESCRIPTION;
            return this;
        }

        /**
         * Visitor that writes the absent marker and reports one byte used.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field writers skip the per-field ordering and mark every named field as done, so
         * under the assertions no named setter may follow them.
         */
        @Override
        public AmqpErrorListFW.Builder field(Flyweight.Builder.Visitor visitor)
        {
           amqpListRW.field(visitor);
           lastFieldSet = INDEX_INFO;
           return this;
        }

        @Override
        public AmqpErrorListFW.Builder fields(int fieldCount, Flyweight.Builder.Visitor visitor)
        {
           amqpListRW.fields(fieldCount, visitor);
           lastFieldSet = INDEX_INFO;
           return this;
        }

        @Override
        public AmqpErrorListFW.Builder fields(int fieldCount, DirectBuffer buffer, int index,  int length)
        {
           amqpListRW.fields(fieldCount,  buffer,  index,  length);
           lastFieldSet = INDEX_INFO;
           return this;
        }

        @Override
        public AmqpErrorListFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer,  offset,  maxLimit);
            // Reset so that a reused builder starts again at condition.
            lastFieldSet = -1;
            amqpListRW.wrap(buffer,  offset, maxLimit);
            return this;
        }

        @Override
        public AmqpErrorListFW build()
        {
            // Only checks that at least condition was written; the list builder's limit becomes
            // this flyweight's limit.
            assert lastFieldSet >= 0 : "Required field \"condition\" is not set";
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
