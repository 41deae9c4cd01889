/*
 * Decodes and encodes the disposition performative as an AMQP list of up to six positional fields:
 * role, first, last, settled, state and batchable. To read, call wrap or tryWrap. Each lets an
 * inner list flyweight find the list bounds, then walks the field bytes in order, wrapping one
 * reusable sub-flyweight per field and setting a bit in bitmask for each field that is present.
 * The accessors consult that bitmask, so they are meaningful only after a successful wrap. To
 * write, use the nested Builder, which appends fields in index order to an inner list builder and
 * pads skipped optional fields with a one-byte missing marker so that later fields keep their
 * positions.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpDispositionFW extends ListFW
{
    /**
     * Each field has a list position (INDEX_*) and a presence bit (MASK_*) equal to 1 shifted left
     * by that position; for example, state at index 4 uses bit 16.
     */
    private static final int INDEX_ROLE = 0;
    private static final long MASK_ROLE = 1L;
    private static final int INDEX_FIRST = 1;
    private static final long MASK_FIRST = 2L;
    private static final int INDEX_LAST = 2;
    private static final long MASK_LAST = 4L;
    private static final int INDEX_SETTLED = 3;
    private static final long MASK_SETTLED = 8L;
    /**
     * Value that settled() reports when the settled field is absent or encoded as the missing
     * marker; batchable follows the same rule with DEFAULT_VALUE_BATCHABLE.
     */
    public static final int DEFAULT_VALUE_SETTLED = 0;
    private static final int INDEX_STATE = 4;
    private static final long MASK_STATE = 16L;
    private static final int INDEX_BATCHABLE = 5;
    private static final long MASK_BATCHABLE = 32L;
    public static final int DEFAULT_VALUE_BATCHABLE = 0;
    /**
     * One-byte marker that stands in for an absent field; decoding skips exactly
     * MISSING_FIELD_BYTE_SIZE bytes over it, and the builder writes it to hold a skipped position.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * Reusable read-only flyweights, one per field, rewrapped in place on every wrap so decoding
     * creates no new objects; what they expose is valid only until the next wrap.
     */
    private AmqpRoleFW roleRO = new AmqpRoleFW();
    private AmqpDeliveryNumberFW firstRO = new AmqpDeliveryNumberFW();
    private AmqpDeliveryNumberFW lastRO = new AmqpDeliveryNumberFW();
    private AmqpBooleanFW settledRO = new AmqpBooleanFW();
    private AmqpDeliveryStateFW stateRO = new AmqpDeliveryStateFW();
    private AmqpBooleanFW batchableRO = new AmqpBooleanFW();

    /**
     * Inner list flyweight that owns the list header; limit, length, fieldCount and fields all
     * delegate to it.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Presence bits from the last wrap or tryWrap; each of those resets it to zero first, so flags
     * from a previous message never carry over.
     */
    private long bitmask;

    /**
     * Asserts the presence bit instead of returning a default; wrap sets this bit whenever the
     * list has at least one field.
     */
    public AmqpRole role()
    {
        assert (bitmask & MASK_ROLE) != 0 : "Field \"role\" is not set";
        return roleRO.get();
    }

    public boolean hasRole()
    {
        return (bitmask & MASK_ROLE) != 0L;
    }

    public long first()
    {
        assert (bitmask & MASK_FIRST) != 0 : "Field \"first\" is not set";
        return firstRO.get();
    }

    public boolean hasFirst()
    {
        return (bitmask & MASK_FIRST) != 0L;
    }

    public long last()
    {
        assert (bitmask & MASK_LAST) != 0 : "Field \"last\" is not set";
        return lastRO.get();
    }

    public boolean hasLast()
    {
        return (bitmask & MASK_LAST) != 0L;
    }

    /**
     * Returns the decoded boolean as an int, or DEFAULT_VALUE_SETTLED (0) when the field held the
     * missing marker or the list was too short to reach it.
     */
    public int settled()
    {
        return (bitmask & MASK_SETTLED) != 0 ? settledRO.get() : DEFAULT_VALUE_SETTLED;
    }

    public boolean hasSettled()
    {
        return (bitmask & MASK_SETTLED) != 0L;
    }

    /**
     * Returns the shared stateRO flyweight itself, so the view it gives changes on the next wrap.
     */
    public AmqpDeliveryStateFW state()
    {
        assert (bitmask & MASK_STATE) != 0 : "Field \"state\" is not set";
        return stateRO;
    }

    public boolean hasState()
    {
        return (bitmask & MASK_STATE) != 0L;
    }

    public int batchable()
    {
        return (bitmask & MASK_BATCHABLE) != 0 ? batchableRO.get() : DEFAULT_VALUE_BATCHABLE;
    }

    public boolean hasBatchable()
    {
        return (bitmask & MASK_BATCHABLE) != 0L;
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

    /**
     * fieldLimit is an offset into the fields() buffer starting at 0; each present field is
     * wrapped there and fieldLimit moves to that field's limit. For a two-field list holding role
     * then first, bitmask ends as 3 and last, settled, state and batchable stay unset.
     */
    @Override
    public AmqpDispositionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The inner list must be wrapped before limit(), fieldCount() and fields() are read, since
        // all three delegate to it.
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();

        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        // Fields are positional, so they must be visited in order; an index above INDEX_BATCHABLE
        // matches no case and is not decoded.
        for (int field=0; field < fieldCount; field++)
        {
            // Requires room for at least the one leading byte of the next field before it is read.
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            // Role and first are wrapped without a missing-marker check, so whatever byte sits in
            // their position is handed to the sub-flyweight as the value.
            case INDEX_ROLE:
                roleRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = roleRO.limit();
                bitmask |= MASK_ROLE;
                break;
            case INDEX_FIRST:
                firstRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = firstRO.limit();
                bitmask |= MASK_FIRST;
                break;
            case INDEX_LAST:
                // For optional fields, a leading marker byte means absent: step past that one byte
                // and leave the presence bit clear.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    lastRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = lastRO.limit();
                    bitmask |= MASK_LAST;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_SETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    settledRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = settledRO.limit();
                    bitmask |= MASK_SETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_STATE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    stateRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = stateRO.limit();
                    bitmask |= MASK_STATE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_BATCHABLE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    batchableRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = batchableRO.limit();
                    bitmask |= MASK_BATCHABLE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        // Final check that the decoded fields do not run past the list's own limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    /**
     * Same decoding as wrap, but returns null at each point where wrap calls checkLimit or wraps a
     * sub-flyweight, so an incomplete or malformed frame shows up as a null result.
     */
    @Override
    public AmqpDispositionFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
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
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            // Same one-byte availability check as in wrap, written as a comparison.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch (field)
            {
            case INDEX_ROLE:
                if (roleRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = roleRO.limit();
                bitmask |= MASK_ROLE;
                break;
            case INDEX_FIRST:
                if (firstRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = firstRO.limit();
                bitmask |= MASK_FIRST;
                break;
            case INDEX_LAST:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (lastRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = lastRO.limit();
                    bitmask |= MASK_LAST;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_SETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (settledRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = settledRO.limit();
                    bitmask |= MASK_SETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_STATE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (stateRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = stateRO.limit();
                    bitmask |= MASK_STATE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_BATCHABLE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (batchableRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = batchableRO.limit();
                    bitmask |= MASK_BATCHABLE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    /**
     * End of the whole encoded list, taken from the inner list, so a caller advancing past this
     * frame moves by the full list size.
     */
    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Absent optional fields are left out of the pattern and passed as null, so placeholders
        // {3} and {5} appear only when last and state are set; settled and batchable always print,
        // using their defaults when absent.
        Object last = null;
        Object state = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_DISPOSITION [bitmask={0}");
        format.append(", role={1}");
        format.append(", first={2}");
        if (hasLast()) { format.append(", last={3}"); last = last(); }
        format.append(", settled={4}");
        if (hasState()) { format.append(", state={5}"); state = state(); }
        format.append(", batchable={6}");
        format.append("]");

        // bitmask is rendered as 16 hex digits; with only role and first present it prints
        // 0x0000000000000003.
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask),
                role(), first(),
                last,
                settled(),
                state,
                batchable());
    }

    /**
     * Appends fields to the inner list builder strictly in index order; lastFieldSet holds the
     * index of the last field written, and each setter asserts that value is below its own index.
     */
    public static final class Builder extends ListFW.Builder<AmqpDispositionFW>
    {
        private final AmqpRoleFW.Builder roleRW = new AmqpRoleFW.Builder();
        private final AmqpDeliveryNumberFW.Builder firstRW = new AmqpDeliveryNumberFW.Builder();
        private final AmqpDeliveryNumberFW.Builder lastRW = new AmqpDeliveryNumberFW.Builder();
        private final AmqpBooleanFW.Builder settledRW = new AmqpBooleanFW.Builder();
        private final AmqpDeliveryStateFW.Builder stateRW = new AmqpDeliveryStateFW.Builder();
        private final AmqpBooleanFW.Builder batchableRW = new AmqpBooleanFW.Builder();

        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpDispositionFW());
            // A value of -1 means nothing has been written yet, so role, at index 0, is the only
            // setter whose order check passes at the start.
            this.lastFieldSet = -1;
        }

        public Builder role(AmqpRoleFW value)
        {
            assert lastFieldSet < INDEX_ROLE : "Field \"role\" cannot be set out of order";

            // The lambda is a visitor handed to the list builder; it writes the field at the
            // offset it is given and returns the number of bytes written.
            amqpListRW.field((buffer, offset, limit) ->
                roleRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_ROLE;
            return this;
        }

        /**
         * Same as the flyweight overload, but takes the role value directly.
         */
        public Builder role(AmqpRole value)
        {
            assert lastFieldSet < INDEX_ROLE : "Field \"role\" cannot be set out of order";

            amqpListRW.field((buffer, offset, limit) ->
                roleRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_ROLE;
            return this;
        }

        public Builder first(long value)
        {
            assert lastFieldSet < INDEX_FIRST : "Field \"first\" cannot be set out of order";
            // first may only follow role directly, so role must already be written.
            assert lastFieldSet == INDEX_ROLE: "Prior required field \"role\" is not set";

            amqpListRW.field((buffer, offset, limit) ->
                firstRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_FIRST;
            return this;
        }

        public Builder last(long value)
        {
            assert lastFieldSet < INDEX_LAST : "Field \"last\" cannot be set out of order";
            assert lastFieldSet == INDEX_FIRST: "Prior required field \"first\" is not set";

            amqpListRW.field((buffer, offset, limit) ->
                lastRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_LAST;
            return this;
        }

        /**
         * Optional field: if last was skipped, defaultLast first writes a missing marker for it so
         * settled lands at position 3; that path still asserts first was set.
         */
        public Builder settled(int value)
        {
            assert lastFieldSet < INDEX_SETTLED : "Field \"settled\" cannot be set out of order";
            if (lastFieldSet < INDEX_LAST)
            {
                defaultLast();
            }

            amqpListRW.field((buffer, offset, limit) ->
                settledRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_SETTLED;
            return this;
        }

        /**
         * Fills a skipped last and settled with markers via defaultSettled. The caller's mutator
         * then fills a state builder that the visitor wraps at the field's offset, and the visitor
         * returns the built size.
         */
        public Builder state(Consumer<AmqpDeliveryStateFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_STATE : "Field \"state\" cannot be set out of order";
            if (lastFieldSet < INDEX_SETTLED)
            {
                defaultSettled();
            }

            amqpListRW.field((buffer, offset, limit) ->
            {
                AmqpDeliveryStateFW.Builder state = stateRW.wrap(buffer, offset, limit);
                mutator.accept(state);
                return state.build().sizeof();
            });

            lastFieldSet = INDEX_STATE;
            return this;
        }

        /**
         * Setting role, first, then batchable yields six fields: role, first, three one-byte
         * markers for last, settled and state, then batchable.
         */
        public Builder batchable(int value)
        {
            assert lastFieldSet < INDEX_BATCHABLE : "Field \"batchable\" cannot be set out of order";
            if (lastFieldSet < INDEX_STATE)
            {
                defaultState();
            }

            amqpListRW.field((buffer, offset, limit) ->
                batchableRW.wrap(buffer, offset, limit).set(value).build().sizeof()
            );

            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        /**
         * Padding helpers chain backwards: defaultState calls defaultSettled, which calls
         * defaultLast, each only when the earlier position is still unfilled, so every gap after
         * first gets exactly one marker.
         */
        private Builder defaultLast()
        {
            assert lastFieldSet == INDEX_FIRST: "Prior required field \"first\" is not set";
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_LAST;
            return this;
        }

        private Builder defaultSettled()
        {
            if (lastFieldSet < INDEX_LAST)
            {
                defaultLast();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_SETTLED;
            return this;
        }

        private Builder defaultState()
        {
            if (lastFieldSet < INDEX_SETTLED)
            {
                defaultSettled();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_STATE;
            return this;
        }

        /**
         * Visitor that writes the single marker byte and reports its size, 1.
         */
        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int limit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field appends bypass the typed setters; lastFieldSet jumps to INDEX_BATCHABLE, so
         * any later typed setter fails its order assertion.
         */
        @Override
        public Builder field(Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        @Override
        public Builder fields(
            int count,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(count, visitor);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        @Override
        public Builder fields(
            int count,
            DirectBuffer buffer,
            int offset,
            int length)
        {
            amqpListRW.fields(count, buffer, offset, length);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        /**
         * Resetting lastFieldSet lets a reused builder start a fresh list; the inner list builder
         * is wrapped at the same offset and limit.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;

            amqpListRW.wrap(buffer, offset, maxLimit);

            return this;
        }

        /**
         * Asserts both required fields were written, then finishes the inner list and adopts its
         * limit as this frame's limit before the base build returns the flyweight.
         */
        @Override
        public AmqpDispositionFW build()
        {
            assert lastFieldSet >= INDEX_ROLE : "Required field \"role\" is not set";
            assert lastFieldSet >= INDEX_FIRST : "Required field \"first\" is not set";

            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
