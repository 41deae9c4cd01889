/*
 * Reads and writes a binary record laid out as an int type id, a delivery tag, an unsigned 32-bit
 * message format, a one-byte flags value, an annotation array, properties, an application-property
 * array, a body kind and a trailing int called deferred. The reader wraps nested flyweights one
 * after another, each starting where the previous one ends, and computes every fixed field's
 * position from the limit of the variable-length field before it. The nested Builder writes the
 * same fields strictly in declaration order, tracking progress in lastFieldSet. Several setters
 * write empty earlier fields for the caller, and build() writes a default deferred value.
 */
package org.zenlavo.nukleus.amqp.internal.types.stream;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.AmqpAnnotationFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpApplicationPropertyFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpBinaryFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpBodyKindFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpPropertiesFW;
import org.zenlavo.nukleus.amqp.internal.types.Array32FW;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpDataExFW extends Flyweight
{
    /**
     * Offsets of fixed fields that follow a variable-length field are relative to that field's
     * limit, which is why several are zero. For example, with offset 100 and a delivery tag ending
     * at 110, messageFormat occupies 110–113, flags sits at 114 and annotations start at 115.
     */
    public static final int FIELD_OFFSET_TYPE_ID = 0;
    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_DELIVERY_TAG = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;
    public static final int FIELD_OFFSET_MESSAGE_FORMAT = 0;
    private static final int FIELD_SIZE_MESSAGE_FORMAT = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_FLAGS = FIELD_OFFSET_MESSAGE_FORMAT + FIELD_SIZE_MESSAGE_FORMAT;
    private static final int FIELD_SIZE_FLAGS = BitUtil.SIZE_OF_BYTE;
    public static final int FIELD_OFFSET_ANNOTATIONS = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;
    public static final int FIELD_OFFSET_PROPERTIES = 0;
    public static final int FIELD_OFFSET_APPLICATION_PROPERTIES = 0;
    public static final int FIELD_OFFSET_BODY_KIND = 0;
    public static final int FIELD_OFFSET_DEFERRED = 0;
    private static final int FIELD_SIZE_DEFERRED = BitUtil.SIZE_OF_INT;

    /**
     * These nested flyweights are reused on every wrap, so the objects returned by the accessors
     * below are shared and only hold valid positions until the next wrap.
     */
    private final AmqpBinaryFW deliveryTagRO = new AmqpBinaryFW();
    private final Array32FW<AmqpAnnotationFW> annotationsRO =
        new Array32FW<>(new AmqpAnnotationFW());
    private final AmqpPropertiesFW propertiesRO =
        new AmqpPropertiesFW();
    private final Array32FW<AmqpApplicationPropertyFW> applicationPropertiesRO =
        new Array32FW<>(new AmqpApplicationPropertyFW());
    private final AmqpBodyKindFW bodyKindRO =
        new AmqpBodyKindFW();

    public int typeId()
    {
        // Reads with Agrona's default byte order, whereas messageFormat and deferred are read
        // explicitly big-endian.
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public AmqpBinaryFW deliveryTag()
    {
        return deliveryTagRO;
    }

    public long messageFormat()
    {
        // Masking makes the signed int unsigned, so the bytes ff ff ff ff read as -1 and come back
        // as 4294967295.
        return (long)buffer().getInt(deliveryTagRO.limit() + FIELD_OFFSET_MESSAGE_FORMAT, BIG_ENDIAN) & 0xffff_ffffL;
    }

    public int flags()
    {
        // The flags byte follows the 4-byte message format after the delivery tag; the mask turns
        // a signed byte such as -1 into 255.
        return (int)buffer().getByte(deliveryTagRO.limit() + FIELD_OFFSET_FLAGS) & 0xFF;
    }

    public Array32FW<AmqpAnnotationFW> annotations()
    {
        return annotationsRO;
    }

    public AmqpPropertiesFW properties()
    {
        return propertiesRO;
    }

    public Array32FW<AmqpApplicationPropertyFW> applicationProperties()
    {
        return applicationPropertiesRO;
    }

    public AmqpBodyKindFW bodyKind()
    {
        return bodyKindRO;
    }

    public int deferred()
    {
        // Only valid after wrap, because bodyKindRO's limit locates this trailing field.
        return buffer().getInt(bodyKindRO.limit() + FIELD_OFFSET_DEFERRED, BIG_ENDIAN);
    }

    @Override
    public AmqpDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The order matters: each nested flyweight starts at the limit of the one before it, so
        // none can be wrapped before its predecessor.
        deliveryTagRO.wrap(buffer, offset + FIELD_OFFSET_DELIVERY_TAG, maxLimit);
        annotationsRO.wrap(buffer, deliveryTagRO.limit() + FIELD_OFFSET_ANNOTATIONS, maxLimit);
        propertiesRO.wrap(buffer, annotationsRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        applicationPropertiesRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_APPLICATION_PROPERTIES, maxLimit);
        bodyKindRO.wrap(buffer, applicationPropertiesRO.limit() + FIELD_OFFSET_BODY_KIND, maxLimit);

        // Checked last because limit() depends on bodyKindRO, which is only positioned once the
        // whole chain has been wrapped.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first field that does not fit within maxLimit; the nested flyweights
        // wrapped before that point keep their new positions.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == deliveryTagRO.tryWrap(buffer, offset + FIELD_OFFSET_DELIVERY_TAG, maxLimit))
        {
            return null;
        }
        if (null == annotationsRO.tryWrap(buffer, deliveryTagRO.limit() + FIELD_OFFSET_ANNOTATIONS, maxLimit))
        {
            return null;
        }
        if (null == propertiesRO.tryWrap(buffer, annotationsRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit))
        {
            return null;
        }
        if (null == applicationPropertiesRO.tryWrap(buffer, propertiesRO.limit() + FIELD_OFFSET_APPLICATION_PROPERTIES, maxLimit))
        {
            return null;
        }
        if (null == bodyKindRO.tryWrap(buffer, applicationPropertiesRO.limit() + FIELD_OFFSET_BODY_KIND, maxLimit))
        {
            return null;
        }
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record ends 4 bytes past the body kind, where the deferred int finishes.
        return bodyKindRO.limit() + FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_DATA_EX [typeId=%d, deliveryTag=%s, messageFormat=%d, flags=%d, annotations=%s, " +
                "properties=%s, applicationProperties=%s, bodyKind=%s, deferred=%d]",
            typeId(), deliveryTag(), messageFormat(), flags(), annotations(), properties(), applicationProperties(),
            bodyKind(), deferred());
    }

    /**
     * Writes fields in order at the current limit, advancing it after each one. Setters that
     * follow annotations write empty earlier fields when those were skipped. build() appends
     * deferred if it is missing, so callers must at least reach the body kind.
     */
    public static final class Builder extends Flyweight.Builder<AmqpDataExFW>
    {
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_DELIVERY_TAG = 1;
        private static final int INDEX_MESSAGE_FORMAT = 2;
        private static final int INDEX_FLAGS = 3;
        private static final int INDEX_ANNOTATIONS = 4;
        private static final int INDEX_PROPERTIES = 5;
        private static final int INDEX_APPLICATION_PROPERTIES = 6;
        private static final int INDEX_BODY_KIND = 7;
        private static final int INDEX_DEFERRED = 8;
        public static final int DEFAULT_DEFERRED = 0;
        private static final int FIELD_COUNT = 9;

        private final AmqpBinaryFW.Builder deliveryTagRW = new AmqpBinaryFW.Builder();
        private final Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW> annotationsRW =
            new Array32FW.Builder<>(new AmqpAnnotationFW.Builder(), new AmqpAnnotationFW());
        private final AmqpPropertiesFW.Builder propertiesRW =
            new AmqpPropertiesFW.Builder();
        private final Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW> applicationPropertiesRW =
            new Array32FW.Builder<>(new AmqpApplicationPropertyFW.Builder(), new AmqpApplicationPropertyFW());
        private final AmqpBodyKindFW.Builder bodyKindRW =
            new AmqpBodyKindFW.Builder();

        /**
         * Index of the last field written, with -1 meaning none. The asserts compare it with the
         * field index to enforce write order when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpDataExFW());
        }

        public Builder typeId(
            int value)
        {
            // The type id must be the first field written after wrap.
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder deliveryTag(
            Consumer<AmqpBinaryFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_TYPE_ID;
            // The mutator fills the tag in place at the current limit, and build() on the nested
            // builder reports where the tag ended.
            final AmqpBinaryFW.Builder value = deliveryTagRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        public Builder deliveryTag(
            AmqpBinaryFW value)
        {
            assert lastFieldSet == INDEX_TYPE_ID;
            // Copies an already encoded tag byte for byte, using its sizeof.
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        public Builder messageFormat(
            long value)
        {
            // Accepts only the unsigned 32-bit range 0..4294967295; the value is then stored as
            // its low 32 bits.
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"messageFormat\"", value));
            }
            if (value > 0xffff_ffffL)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"messageFormat\"", value));
            }
            // When the delivery tag was skipped, this writes an empty one so the message format
            // still lands after a tag.
            if (lastFieldSet < INDEX_DELIVERY_TAG)
            {
                deliveryTag((f) -> {});
            }
            assert lastFieldSet == INDEX_DELIVERY_TAG;
            final int newLimit = limit() + FIELD_SIZE_MESSAGE_FORMAT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), (int)(value & 0x0ffffffffL), BIG_ENDIAN);
            lastFieldSet = INDEX_MESSAGE_FORMAT;
            limit(newLimit);
            return this;
        }

        public Builder flags(
            int value)
        {
            // Must fit in the single unsigned byte that follows the message format.
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", value));
            }
            if (value > 255L)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", value));
            }
            // Unlike most later fields, flags does not fill the message format for the caller,
            // which must already be written.
            assert lastFieldSet == INDEX_MESSAGE_FORMAT;
            final int newLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder annotations(
            Consumer<Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW>> mutator)
        {
            // Replaces the whole annotation array at the current limit; the mutator adds its
            // items.
            assert lastFieldSet == INDEX_FLAGS;
            final Array32FW.Builder<AmqpAnnotationFW.Builder, AmqpAnnotationFW> value =
                annotationsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder annotations(
            Array32FW<AmqpAnnotationFW> value)
        {
            assert lastFieldSet == INDEX_FLAGS;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder annotationsItem(
            Consumer<AmqpAnnotationFW.Builder> mutator)
        {
            // Appends one annotation. The array builder is wrapped only on the first item, so
            // repeated calls keep adding to the same array, and the limit is re-read from build()
            // after each item.
            assert lastFieldSet >= INDEX_FLAGS;
            if (this.lastFieldSet < INDEX_ANNOTATIONS)
            {
                this.annotationsRW.wrap(buffer(), limit(), maxLimit());
            }
            this.annotationsRW.item(mutator);
            limit(this.annotationsRW.build().limit());
            lastFieldSet = INDEX_ANNOTATIONS;
            return this;
        }

        public Builder properties(
            Consumer<AmqpPropertiesFW.Builder> mutator)
        {
            // Writes an empty annotation array if none was written; that call itself needs flags
            // to have been set.
            if (lastFieldSet < INDEX_ANNOTATIONS)
            {
                annotations((f) -> {});
            }
            assert lastFieldSet == INDEX_ANNOTATIONS;
            final AmqpPropertiesFW.Builder value =
                propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder properties(
            AmqpPropertiesFW value)
        {
            if (lastFieldSet < INDEX_ANNOTATIONS)
            {
                annotations((f) -> {});
            }
            assert lastFieldSet == INDEX_ANNOTATIONS;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder applicationProperties(
            Consumer<Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW>> mutator)
        {
            // Missing properties are filled in, which in turn fills missing annotations.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties((f) -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            final Array32FW.Builder<AmqpApplicationPropertyFW.Builder, AmqpApplicationPropertyFW> value =
                applicationPropertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder applicationProperties(
            Array32FW<AmqpApplicationPropertyFW> value)
        {
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties((f) -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder applicationPropertiesItem(
            Consumer<AmqpApplicationPropertyFW.Builder> mutator)
        {
            // Same fill-in chain as applicationProperties, then it appends one item in the same
            // way as annotationsItem.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties((f) -> {});
            }
            assert lastFieldSet >= INDEX_PROPERTIES;
            if (this.lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                this.applicationPropertiesRW.wrap(buffer(), limit(), maxLimit());
            }
            this.applicationPropertiesRW.item(mutator);
            limit(this.applicationPropertiesRW.build().limit());
            lastFieldSet = INDEX_APPLICATION_PROPERTIES;
            return this;
        }

        public Builder bodyKind(
            Consumer<AmqpBodyKindFW.Builder> mutator)
        {
            // Missing application properties are written empty, cascading back through properties
            // and annotations.
            if (lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                applicationProperties((f) -> {});
            }
            assert lastFieldSet == INDEX_APPLICATION_PROPERTIES;
            final AmqpBodyKindFW.Builder value =
                bodyKindRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_BODY_KIND;
            return this;
        }

        public Builder bodyKind(
            AmqpBodyKindFW value)
        {
            if (lastFieldSet < INDEX_APPLICATION_PROPERTIES)
            {
                applicationProperties((f) -> {});
            }
            assert lastFieldSet == INDEX_APPLICATION_PROPERTIES;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_BODY_KIND;
            return this;
        }

        public Builder deferred(
            int value)
        {
            // No fill-in here: the body kind must already be written before deferred.
            assert lastFieldSet == INDEX_BODY_KIND;
            final int newLimit = limit() + FIELD_SIZE_DEFERRED;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_DEFERRED;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resets the field order and starts writing at the given offset.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the field order is reset here; the starting limit is taken from the array
            // builder by the superclass.
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public AmqpDataExFW build()
        {
            // Appends deferred as 0 when the caller did not set it, then resets lastFieldSet so
            // the builder can be wrapped again for a new record.
            if (lastFieldSet < INDEX_DEFERRED)
            {
                deferred(DEFAULT_DEFERRED);
            }
            assert lastFieldSet == INDEX_DEFERRED;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
