/*
 * Decodes and encodes an AMQP list whose only known field, at index 0, is an array of transaction
 * capabilities. An inner AmqpListFW decodes the list header, and that header supplies the field
 * count, the field bytes and the overall limit. Wrap walks the field bytes from offset 0. A
 * leading MISSING_FIELD_BYTE marks the field absent and advances one byte. Otherwise
 * capabilitiesRO wraps the array in place, its limit becomes the next field offset, and the
 * presence bit is set. hasCapabilities and capabilities read that bit, so they depend on the most
 * recent wrap. The Builder writes fields through an inner list builder, enforces field order with
 * lastFieldSet, and on build adopts the list builder's end as its limit.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpCoordinatorFW extends ListFW
{

    private static final int INDEX_CAPABILITIES = 0;

    /**
     * Bit 0 of bitmask, derived from the field index, flags that the capabilities array was
     * decoded.
     */
    private static final long MASK_CAPABILITIES = 0x01L << INDEX_CAPABILITIES;

    /**
     * Marker byte that stands in for an absent field; such a field is exactly one byte long.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * One array flyweight with its own item flyweight is created once and rewrapped on every
     * decode, so capabilities() returns a view into the current buffer rather than a copy.
     */
    private AmqpArrayFW<AmqpTransactionCapabilityFW> capabilitiesRO = new AmqpArrayFW<>(new AmqpTransactionCapabilityFW());
    private AmqpListFW amqpListRO = new AmqpListFW();
    private long bitmask;

    public ArrayFW<AmqpTransactionCapabilityFW> capabilities()
    {
        // With assertions disabled an absent field is not caught here, and the array returned is
        // whatever capabilitiesRO last wrapped.
        assert (bitmask & MASK_CAPABILITIES) != 0L : "Field \"capabilities\" is not set";
        return capabilitiesRO.get();
    }

    public boolean hasCapabilities()
    {
        return (bitmask & MASK_CAPABILITIES) != 0L;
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
    public AmqpCoordinatorFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The list header is decoded at the same offset the base flyweight recorded; limit()
        // delegates to amqpListRO, so the bounds check below depends on this call.
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();

        // Clearing the bitmask before the walk means a list with zero fields leaves capabilities
        // absent.
        bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        // fieldLimit counts bytes within fieldsBuffer, the list's field data, not within the outer
        // buffer.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Guarantees the first byte of the field exists before it is compared with the missing
            // marker.
            checkLimit(fieldLimit +  MISSING_FIELD_BYTE_SIZE, limit);
            switch(field)
            {
                case INDEX_CAPABILITIES:
                    final byte capabilitiesBits = fieldsBuffer.getByte(fieldLimit);
                    // Example: if field data starts with the marker, fieldLimit becomes 1 and no
                    // bit is set; otherwise the array is wrapped at 0, fieldLimit becomes its end,
                    // and bit 0 is set.
                    if (capabilitiesBits != MISSING_FIELD_BYTE)
                    {
                        capabilitiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = capabilitiesRO.limit();
                        bitmask |= MASK_CAPABILITIES;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                // Fields beyond index 0 are counted but skipped without moving fieldLimit.
                default:
                    break;
            }
        }
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpCoordinatorFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap step for step but returns null at the first failure, including a failed
        // array decode; bitmask may be partly updated when null is returned.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        // A list header claiming more bytes than maxLimit is rejected before any field is read.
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
                case INDEX_CAPABILITIES:
                    final byte capabilitiesBits = fieldsBuffer.getByte(fieldLimit);
                    if (capabilitiesBits != MISSING_FIELD_BYTE)
                    {
                        if (capabilitiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = capabilitiesRO.limit();
                        bitmask |= MASK_CAPABILITIES;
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
        // Reports the end of the whole list from the header, not the end of the last field read.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        ArrayFW<AmqpTransactionCapabilityFW> capabilities = null;
        StringBuilder format = new StringBuilder();
        // The {1} slot is added only when capabilities are present, so MessageFormat never formats
        // a null argument for it.
        format.append("AMQP_COORDINATOR [bitmask={0}");
        if (hasCapabilities())
        {
            format.append(", capabilities={1}");
            capabilities = capabilities();
        }
        format.append("]");

        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            capabilities);
    }

    public static final class Builder extends ListFW.Builder<AmqpCoordinatorFW>
    {

        /**
         * Array builder paired with item builder and item flyweight, reused by every
         * capabilities() call.
         */
        private final AmqpArrayFW.Builder<AmqpTransactionCapabilityFW.Builder, AmqpTransactionCapabilityFW> capabilitiesRW =
            new AmqpArrayFW.Builder<AmqpTransactionCapabilityFW.Builder, AmqpTransactionCapabilityFW>(
                new AmqpTransactionCapabilityFW.Builder(), new AmqpTransactionCapabilityFW());
        /**
         * Highest field index written so far, -1 after wrap; typed setters assert strictly
         * increasing order.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpCoordinatorFW());
        }

        public AmqpCoordinatorFW.Builder capabilities(ArrayFW<AmqpTransactionCapabilityFW> value)
        {
            assert lastFieldSet < INDEX_CAPABILITIES : "Field \"capabilities\" cannot be set out of order";
            amqpListRW.field((b, o, m) ->
            {
                // Copies value's raw items, from index 0 over the items buffer's full capacity,
                // along with value's fieldCount and maxLength, and returns the encoded array size
                // so the list builder can advance.
                return capabilitiesRW.wrap(b, o, m)
                    .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength())
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        /**
         * Visitor-shaped helper that writes the absent marker and reports its size of one byte.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpCoordinatorFW.Builder field(Flyweight.Builder.Visitor visitor)
        {
            // A raw field counts as index 0, so calling capabilities() afterwards trips the
            // ordering assertion.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_CAPABILITIES;

            return this;
        }

        @Override
        public AmqpCoordinatorFW.Builder fields(int fieldCount, Flyweight.Builder.Visitor visitor)
        {
            // Bulk field writes likewise mark index 0 as used, whatever fieldCount is passed.
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_CAPABILITIES;

            return this;
        }

        @Override
        public AmqpCoordinatorFW.Builder fields(int fieldCount, DirectBuffer buffer, int index, int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_CAPABILITIES;

            return this;
        }

        @Override
        public AmqpCoordinatorFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Both builders are wrapped over the same region, and lastFieldSet is reset so a
            // reused builder accepts capabilities() again.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpCoordinatorFW build()
        {
            // The outer limit only moves here, taken from the inner list builder after all fields
            // are written.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }

}
