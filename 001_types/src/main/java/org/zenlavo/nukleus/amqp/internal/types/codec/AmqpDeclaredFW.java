/*
 * Decodes and encodes an AMQP list whose single known field, at index 0, is a required transaction
 * id. An inner AmqpListFW decodes the list header and provides the field count, the field data and
 * the end limit. Unlike optional fields, the txn id is never tested for the missing marker:
 * whenever the list has at least one field, txnIdRO is wrapped at the start of the field data and
 * its presence bit is set. txnId exposes the decoded octets. The Builder writes the field through
 * an inner list builder and asserts on build that it was set.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpDeclaredFW extends ListFW
{

    private static final int INDEX_TXN_ID = 0;

    /**
     * Bit 0 of bitmask, set whenever field 0 is decoded.
     */
    private static final long MASK_TXN_ID = 0x01L << INDEX_TXN_ID;

    /**
     * Marker byte for an absent field; decoding does not check for it, and it is used only by the
     * builder's missingField helper.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpTxnIdFW txnIdRO = new AmqpTxnIdFW();
    private AmqpListFW amqpListRO = new AmqpListFW();
    /**
     * Reset at the start of each wrap, so a list with zero fields reports no txn id.
     */
    private long bitmask;

    public BoundedOctetsFW txnId()
    {
        assert (bitmask & MASK_TXN_ID) != 0L : "Field \"txnId\" is not set";
        // Returns the octets unwrapped from txnIdRO; with assertions disabled and the field
        // absent, it returns txnIdRO's octets as last wrapped.
        return txnIdRO.get();
    }

    public boolean hasTxnId()
    {
        return (bitmask & MASK_TXN_ID) != 0L;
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
    public AmqpDeclaredFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The header decode must precede limit(), which reads amqpListRO.
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();

        bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        // fieldLimit is measured from the start of fieldsBuffer, the list's field data.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // At least one byte of field data must exist before field 0 is decoded.
            checkLimit(fieldLimit +  MISSING_FIELD_BYTE_SIZE, limit);
            switch(field)
            {
                case INDEX_TXN_ID:
                    // Field 0 is decoded directly, with no missing-marker branch, so its first
                    // byte is always handed to the txn id decoder.
                    txnIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = txnIdRO.limit();
                    bitmask |= MASK_TXN_ID;
                    break;
                // Extra fields after index 0 are skipped without advancing fieldLimit.
                default:
                    break;
            }
        }
        // The bytes consumed by the txn id must fit within the list's limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpDeclaredFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same sequence as wrap, returning null instead of throwing when the header, a bound or
        // the txn id decode fails.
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
                case INDEX_TXN_ID:
                    // A txn id that cannot be decoded within maxLimit rejects the whole list.
                    if (txnIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = txnIdRO.limit();
                    bitmask |= MASK_TXN_ID;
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
        // End of the list as given by its header.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        StringBuilder format = new StringBuilder();
        format.append("AMQP_DECLARED [bitmask={0}");
        // The txn id slot is always included, so toString calls txnId() unconditionally and trips
        // its assertion when the field is absent and assertions are on.
        format.append(", txnId={1}");
        format.append("]");

        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            txnId());
    }

    public static final class Builder extends ListFW.Builder<AmqpDeclaredFW>
    {

        private final AmqpTxnIdFW.Builder txnIdRW = new AmqpTxnIdFW.Builder();
        /**
         * Index of the last field written, or -1 after wrap; build asserts it reached index 0.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpDeclaredFW());
        }

        public AmqpDeclaredFW.Builder txnId(BoundedOctetsFW value)
        {
            assert lastFieldSet < INDEX_TXN_ID : "Field \"txnId\" cannot be set out of order";
            amqpListRW.field((b, o, m) ->
            {
                // Writes value through the txn id builder at the offset the list builder supplies
                // and returns the encoded size so the list can advance.
                return txnIdRW.wrap(b, o, m).set(value).build().sizeof();
            });
            lastFieldSet = INDEX_TXN_ID;
            return this;
        }

        /**
         * Writes the absent-field marker and returns its one-byte size, matching the visitor
         * signature.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpDeclaredFW.Builder field(Flyweight.Builder.Visitor visitor)
        {
            // A raw field marks index 0 as written, so build's required-field assertion passes
            // even though txnId() was never called.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_TXN_ID;

            return this;
        }

        @Override
        public AmqpDeclaredFW.Builder fields(int fieldCount, Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_TXN_ID;

            return this;
        }

        @Override
        public AmqpDeclaredFW.Builder fields(int fieldCount, DirectBuffer buffer, int index, int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_TXN_ID;

            return this;
        }

        @Override
        public AmqpDeclaredFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resetting lastFieldSet on wrap means every build needs a fresh txnId or raw field
            // write.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpDeclaredFW build()
        {
            // Checked before the list is closed, so a missing required field fails before any
            // limit is adopted.
            assert lastFieldSet >= INDEX_TXN_ID : "Required field \"txnId\" is not set";
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }

}
