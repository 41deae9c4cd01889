/*
 * Reads and writes the AMQP modified outcome as a list whose first three positions hold
 * delivery-failed, undeliverable-here and message-annotations, in that order. An AmqpListFW over
 * the same bytes supplies length, field count, field bytes and limit. wrap and tryWrap walk those
 * field bytes, treat a leading 0x40 byte as an absent field, wrap the matching reader for any
 * other byte, and record each present field as a bit in bitmask. The has* methods and accessors
 * read that bitmask. The Builder appends fields to an AmqpListFW.Builder through visitor
 * callbacks, and lastFieldSet keeps the index order and pads skipped fields with 0x40.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

/**
 * The type modified is a composite whose optional fields are encoded, in order,
 * within a list container type.
 */
public final class AmqpModifiedFW
    extends ListFW
{
    /**
     * Each field's list position doubles as its bit in bitmask: delivery-failed 0x1,
     * undeliverable-here 0x2, message-annotations 0x4.
     */
    private static final int INDEX_DELIVERY_FAILED = 0;
    private static final long MASK_DELIVERY_FAILED = 1L << INDEX_DELIVERY_FAILED;

    private static final int INDEX_UNDELIVERABLE_HERE = 1;
    private static final long MASK_UNDELIVERABLE_HERE = 1L << INDEX_UNDELIVERABLE_HERE;

    private static final int INDEX_MESSAGE_ANNOTATIONS = 2;
    private static final long MASK_MESSAGE_ANNOTATIONS = 1L << INDEX_MESSAGE_ANNOTATIONS;

    // used to represent null values
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    private AmqpBooleanFW deliveryFailedRO = new AmqpBooleanFW();
    private AmqpBooleanFW undeliverableHereRO = new AmqpBooleanFW();
    /**
     * Annotation map reader whose keys are decoded as symbols and whose values are decoded as
     * general AMQP values.
     */
    private AmqpFieldsFW<AmqpValueFW> messageAnnotationsRO =
            new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Reader for the list framing; length, fieldCount, fields and limit are all taken from it
     * rather than stored here.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Presence bits for the fields found by the last wrap or tryWrap; an accessor is valid only
     * when its bit is set.
     */
    private long bitmask;

    public int deliveryFailed()
    {
        // The assert fires only when assertions are enabled; otherwise reading an absent field
        // returns whatever the reader last wrapped.
        assert (bitmask & MASK_DELIVERY_FAILED) != 0L : "Field \"deliveryFailed\" is not set";
        return deliveryFailedRO.get();
    }

    public boolean hasDeliveryFailed()
    {
        return (bitmask & MASK_DELIVERY_FAILED) != 0L;
    }

    public int undeliverableHere()
    {
        assert (bitmask & MASK_UNDELIVERABLE_HERE) != 0L : "Field \"undeliverableHere\" is not set";
        return undeliverableHereRO.get();
    }

    public boolean hasUndeliverableHere()
    {
        return (bitmask & MASK_UNDELIVERABLE_HERE) != 0L;
    }

    public AmqpFieldsFW<AmqpValueFW>  messageAnnotations() {
        assert (bitmask & MASK_MESSAGE_ANNOTATIONS) != 0L : "Field \"messageAnnotations\" is not set";
        return messageAnnotationsRO;
    }

    public boolean hasMessageAnnotations()
    {
        return (bitmask & MASK_MESSAGE_ANNOTATIONS) != 0L;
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
        // Offsets into this buffer start at 0, so the field walk below begins fieldLimit at 0, not
        // at the list offset.
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpModifiedFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The list must be wrapped before limit(), fieldCount() or fields() are used, because all
        // three read from it.
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();
        // Cleared before the walk so bits from an earlier wrap do not carry over.
        this.bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field=0; field < fieldCount; field++)
        {
            // At least one byte must be readable before the field's first byte is peeked to tell
            // null from a value.
            checkLimit(fieldLimit + MISSING_FIELD_BYTE_SIZE, limit);

            switch (field)
            {
                case INDEX_DELIVERY_FAILED:
                    // A value field moves fieldLimit to its reader's end; a null field moves it by
                    // one byte. Example: 0x40 then a one-byte boolean leaves fieldLimit at 2 after
                    // two fields.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        deliveryFailedRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = deliveryFailedRO.limit();
                        bitmask |= MASK_DELIVERY_FAILED;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_UNDELIVERABLE_HERE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        undeliverableHereRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = undeliverableHereRO.limit();
                        bitmask |= MASK_UNDELIVERABLE_HERE;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_MESSAGE_ANNOTATIONS:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        messageAnnotationsRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = messageAnnotationsRO.limit();
                        bitmask |= MASK_MESSAGE_ANNOTATIONS;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
            }
        }

        // The walked fields must end within the list limit, or wrap throws.
        checkLimit(fieldLimit, limit);
        return this;
    }

    @Override
    public AmqpModifiedFW tryWrap(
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
        // tryWrap repeats the walk of wrap but returns null at each failing check instead of
        // throwing, and resets the bitmask the same way.
        this.bitmask = 0L;
        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field=0; field < fieldCount; field++)
        {
            if (fieldLimit + MISSING_FIELD_BYTE_SIZE > limit)
            {
                return null;
            }

            switch (field)
            {
                case INDEX_DELIVERY_FAILED:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        // A field that is not null but will not decode makes the whole outcome
                        // fail rather than being skipped.
                        if (deliveryFailedRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = deliveryFailedRO.limit();
                        bitmask |= MASK_DELIVERY_FAILED;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_UNDELIVERABLE_HERE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (undeliverableHereRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = undeliverableHereRO.limit();
                        bitmask |= MASK_UNDELIVERABLE_HERE;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_MESSAGE_ANNOTATIONS:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (messageAnnotationsRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = messageAnnotationsRO.limit();
                        bitmask |= MASK_MESSAGE_ANNOTATIONS;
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
        // The outcome ends where its list ends.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        Object deliveryFailed = null;
        Object undeliverableHere = null;
        Object messageAnnotations = null;

        StringBuilder format = new StringBuilder();
        // MessageFormat placeholders {1} to {3} are appended only for present fields, so absent
        // ones are left out of the text; the bitmask is printed as 16 hex digits, such as
        // 0x0000000000000005 when fields 0 and 2 are set.
        format.append("AMQP_MODIFIED [bitmask={0}");
        if (hasDeliveryFailed())
        {
            format.append(", deliveryFailed={1}");
            deliveryFailed = deliveryFailed();
        }
        if (hasUndeliverableHere())
        {
            format.append(", undeliverableHere={2}");
            undeliverableHere = undeliverableHere();
        }
        if (hasMessageAnnotations())
        {
            format.append(", messageAnnotations={3}");
            messageAnnotations = messageAnnotations();
        }
        format.append("]");
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask), deliveryFailed,
                undeliverableHere, messageAnnotations);
    }

    public static final class Builder extends ListFW.Builder<AmqpModifiedFW>
    {
        private final AmqpBooleanFW.Builder deliveryFailedRW = new AmqpBooleanFW.Builder();
        private final AmqpBooleanFW.Builder undeliverableHereRW = new AmqpBooleanFW.Builder();
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> messageAnnotationsRW =
                new AmqpFieldsFW.Builder<>(
                        new AmqpSymbolFW(),
                        new AmqpValueFW(),
                        new AmqpSymbolFW.Builder(),
                        new AmqpValueFW.Builder());

        /**
         * Index of the highest field written since wrap, -1 when none; setters require their own
         * index to be higher, and skipped fields are padded up to it.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpModifiedFW());
        }

        public AmqpModifiedFW.Builder deliveryFailed(int value)
        {
            assert lastFieldSet < INDEX_DELIVERY_FAILED: "Field \"deliveryFailed\" cannot be set out of order";
            // The visitor is given the list's buffer, offset and maxLimit and returns how many
            // bytes it wrote, which the list builder adds to its length.
            amqpListRW.field((b, o, m) -> deliveryFailedRW.wrap(b, o, m)
                    .set(value).build().sizeof());
            lastFieldSet = INDEX_DELIVERY_FAILED;
            return this;
        }

        public AmqpModifiedFW.Builder undeliverableHere(int value)
        {
            assert lastFieldSet < INDEX_UNDELIVERABLE_HERE: "Field \"undeliverableHere\" cannot be set out of order";
            // Setting undeliverable-here first writes a null delivery-failed, so the field keeps
            // position 1.
            if(lastFieldSet < INDEX_DELIVERY_FAILED)
            {
                defaultDeliveryFailed();
            }
            amqpListRW.field((b, o, m) -> undeliverableHereRW.wrap(b, o, m)
                    .set(value).build().sizeof());
            lastFieldSet = INDEX_UNDELIVERABLE_HERE;
            return this;
        }

        public AmqpModifiedFW.Builder messageAnnotations(AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_MESSAGE_ANNOTATIONS : "Field \"messageAnnotations\" cannot be set out of order";
            // defaultUndeliverableHere also fills delivery-failed if needed, so setting only
            // message-annotations yields three fields: 0x40, 0x40, then the map.
            if(lastFieldSet < INDEX_UNDELIVERABLE_HERE)
            {
                defaultUndeliverableHere();
            }
            amqpListRW.field((b, o, m) ->
            {
                final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> messageAnnotations =
                        messageAnnotationsRW.wrap(b, o, m);
                // Copies the source map's entry bytes, from 0 to the buffer's capacity, together
                // with its field count into the new map.
                messageAnnotations.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return messageAnnotations.build().sizeof();
            });
            lastFieldSet = INDEX_MESSAGE_ANNOTATIONS;
            return this;
        }

        private AmqpModifiedFW.Builder defaultDeliveryFailed()
        {
            amqpListRW.field(AmqpModifiedFW.Builder::missingField);
            lastFieldSet = INDEX_DELIVERY_FAILED;
            return this;
        }

        private AmqpModifiedFW.Builder defaultUndeliverableHere()
        {
            if(lastFieldSet < INDEX_DELIVERY_FAILED)
            {
                defaultDeliveryFailed();
            }
            amqpListRW.field(AmqpModifiedFW.Builder::missingField);
            lastFieldSet = INDEX_UNDELIVERABLE_HERE;
            return this;
        }

        /**
         * Writes the one-byte null marker and reports its size to the list builder.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpModifiedFW.Builder field(Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw fields bypass the typed setters, so lastFieldSet jumps to the last index and any
            // later typed setter fails its order assert.
            lastFieldSet = INDEX_MESSAGE_ANNOTATIONS;
            return this;
        }

        @Override
        public AmqpModifiedFW.Builder fields(int fieldCount, Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_MESSAGE_ANNOTATIONS;
            return this;
        }

        @Override
        public AmqpModifiedFW.Builder fields(
                int fieldCount,
                DirectBuffer buffer,
                int index,
                int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_MESSAGE_ANNOTATIONS;
            return this;
        }

        @Override
        public AmqpModifiedFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Reset so a reused builder can set fields from the first position again.
            this.lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpModifiedFW build()
        {
            // The list builder finalizes its header; its limit becomes this builder's limit before
            // the base build returns the flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
