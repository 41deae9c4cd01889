/*
 * Decodes and encodes an AMQP transactional state as a list with a required binary txn-id followed
 * by an optional outcome. Wrapping hands the list header to an inner AmqpListFW and then walks the
 * field bytes in order. Each field flyweight is wrapped at the running offset, and a bitmask
 * records which fields were found; the has* and accessor methods test that bitmask. An outcome
 * slot that holds the single missing-field byte is skipped and stays unset. The builder appends
 * fields to the list builder as visitors and uses lastFieldSet to keep them in declaration order.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpTransactionalStateFW extends ListFW
{
    /**
     * Each field's index is its position in the list, and its mask is the bit set in bitmask when
     * that position was decoded.
     */
    private static final int INDEX_TXN_ID = 0;
    private static final long MASK_TXN_ID = 1L;
    private static final int INDEX_OUTCOME = 1;
    private static final long MASK_OUTCOME = 2L;

    /**
     * A one-byte marker for an absent optional field. When it appears in the outcome slot,
     * decoding moves past it without reading an outcome.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    private AmqpBinaryFW txnIdRO = new AmqpBinaryFW();
    private AmqpOutcomeFW outcomeRO = new AmqpOutcomeFW();
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Rebuilt from zero on every wrap, so flags from an earlier wrapped value never carry into the
     * next one.
     */
    private long bitmask;

    public BoundedOctetsFW txnId()
    {
        assert (bitmask & MASK_TXN_ID) != 0 : "Field \"txnId\" is not set";
        // The assertion runs only when assertions are enabled; without them no check is made here.
        return txnIdRO.get();
    }

    public boolean hasTxnId()
    {
        return (bitmask & MASK_TXN_ID) != 0;
    }

    public AmqpOutcomeFW outcome()
    {
        assert (bitmask & MASK_OUTCOME) != 0 : "Field \"outcome\" is not set";
        return outcomeRO;
    }

    public boolean hasOutcome()
    {
        return (bitmask & MASK_OUTCOME) != 0;
    }

    @Override
    public int length()
    {
        // Length, field count and field bytes all come from the inner list, which owns the header
        // encoding.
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
    public AmqpTransactionalStateFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        // Field offsets are counted from the start of fieldsBuffer, so the walk begins at zero.
        int fieldLimit = 0;

        // Fields past the second match no case, so extra list entries are counted but neither
        // decoded nor stepped over.
        for (int field = 0; field < fieldCount; field++)
        {
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
            case INDEX_TXN_ID:
                txnIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                // Each field starts where the previous one ended: with a 5-byte txn-id at 0, the
                // outcome slot is read at 5.
                fieldLimit = txnIdRO.limit();
                bitmask |= MASK_TXN_ID;
                break;
            case INDEX_OUTCOME:
                // Peeks at the outcome slot's first byte, and only a byte other than the missing
                // marker is decoded as an outcome.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    outcomeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = outcomeRO.limit();
                    bitmask |= MASK_OUTCOME;
                }
                else
                {
                    // Stepping over the one placeholder byte leaves fieldLimit just past the slot,
                    // so the final limit check still counts it.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpTransactionalStateFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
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

        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        // Follows the same walk as wrap, but any failed bound or inner tryWrap returns null, so a
        // partial buffer can be probed without exceptions.
        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_TXN_ID:
                if (txnIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = txnIdRO.limit();
                bitmask |= MASK_TXN_ID;
                break;
            case INDEX_OUTCOME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (outcomeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = outcomeRO.limit();
                    bitmask |= MASK_OUTCOME;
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

    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        AmqpOutcomeFW outcome = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_TRANSACTIONAL_STATE [bitmask={0}");
        format.append(", txnId={1}");

        // The outcome is added to the pattern only when present. Otherwise the pattern has no {2},
        // and MessageFormat ignores the null argument passed for it.
        if (hasOutcome())
        {
            format.append(", outcome={2}");
            outcome = outcome();
        }

        format.append("]");

        // bitmask is printed as 16 hex digits, for example 0x0000000000000003 when both fields
        // were decoded.
        return MessageFormat.format(format.toString(),
                    String.format("0x%016X", bitmask),
                    txnId(),
                    outcome);
    }

    public static final class Builder extends ListFW.Builder<AmqpTransactionalStateFW>
    {
        private final AmqpBinaryFW.Builder txnIdRW = new AmqpBinaryFW.Builder();
        private final AmqpOutcomeFW.Builder outcomeRW = new AmqpOutcomeFW.Builder();

        /**
         * Index of the last field appended, or -1 after wrap. The setters compare against it so
         * fields go in list order and none is repeated.
         */
        private int lastFieldSet = -1;
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpTransactionalStateFW());
        }

        public AmqpTransactionalStateFW.Builder txnId(
            BoundedOctetsFW value)
        {
            assert lastFieldSet < INDEX_TXN_ID : "Field \"txnId\" cannot be set out of order";
            // The visitor writes the binary at the offset it is given and returns its sizeof, the
            // number of bytes the field took.
            amqpListRW.field((b, o, m) ->
            {
                return txnIdRW.wrap(b, o, m).set(value).build().sizeof();
            });
            lastFieldSet = INDEX_TXN_ID;
            return this;
        }

        public AmqpTransactionalStateFW.Builder outcome(
            Consumer<AmqpOutcomeFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_OUTCOME : "Field \"outcome\" cannot be set out of order";
            // An outcome may only directly follow txnId, so with assertions enabled an outcome
            // without a txn-id is rejected.
            assert lastFieldSet == INDEX_TXN_ID : "Prior required field \"txnId\" is not set";
            amqpListRW.field((b, o, m) ->
            {
                AmqpOutcomeFW.Builder outcome = outcomeRW.wrap(b, o, m);
                // The caller's mutator fills in the outcome builder, and its built size becomes
                // the field's size.
                mutator.accept(outcome);
                return outcome.build().sizeof();
            });
            lastFieldSet = INDEX_OUTCOME;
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
        public AmqpTransactionalStateFW.Builder field(Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw field writes mark the list as filled up to outcome. Later typed setters then
            // fail their order assertions, while build() accepts the result.
            lastFieldSet = INDEX_OUTCOME;
            return this;
        }

        @Override
        public AmqpTransactionalStateFW.Builder fields(
            int fieldCount,
            Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_OUTCOME;
            return this;
        }

        @Override
        public AmqpTransactionalStateFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_OUTCOME;
            return this;
        }

        @Override
        public AmqpTransactionalStateFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Reset before the list builder is wrapped, so a reused builder starts a fresh field
            // sequence.
            this.lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpTransactionalStateFW build()
        {
            // Requires at least txnId. The builder's limit then comes from the finished list and
            // covers the header and all fields.
            assert lastFieldSet >= INDEX_TXN_ID : "Required field \"txnId\" is not set";
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
