/*
 * Reads and writes a tagged union: one kind byte, followed at offset 1 by either a KafkaValueFW
 * for kind 0x00 or a KafkaSkipFW for kind 0x01. Wrapping reads the kind, wraps only the matching
 * child, and takes the child's end as the record's end. Children are created on first use and then
 * reused. The accessors do not check the kind, so callers read kind() first. The Builder writes
 * the kind byte and then fills the chosen child, either through a mutator or by copying one
 * already encoded.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaValueMatchFW extends Flyweight
{
    private static final int FIELD_SIZE_KIND = 1;

    private static final int FIELD_OFFSET_KIND = 0;

    public static final int KIND_VALUE = 0x00;

    /**
     * Both branches start right after the kind byte, so FIELD_OFFSET_VALUE and FIELD_OFFSET_SKIP
     * are both 1.
     */
    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_SKIP = 0x01;

    public static final int FIELD_OFFSET_SKIP = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private KafkaValueFW valueRO;

    private KafkaSkipFW skipRO;

    public int kind()
    {
        // The mask reads the byte as unsigned, so 0x80 gives 128 rather than -128.
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xFF;
    }

    /**
     * Created on the first call and reused afterwards; it returns the view from the latest wrap,
     * whatever kind() now holds.
     */
    public KafkaValueFW value()
    {
        if (valueRO == null)
        {
            valueRO = new KafkaValueFW();
        }
        return valueRO;
    }

    public KafkaSkipFW skip()
    {
        if (skipRO == null)
        {
            skipRO = new KafkaSkipFW();
        }
        return skipRO;
    }

    @Override
    public KafkaValueMatchFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // A kind other than 0x00 or 0x01 wraps no child, and the record then counts as ending at
        // offset.
        switch (kind())
        {
        case KIND_VALUE:
            if (value().tryWrap(buffer, offset + FIELD_OFFSET_VALUE, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_SKIP:
            if (skip().tryWrap(buffer, offset + FIELD_OFFSET_SKIP, maxLimit) == null)
            {
                return null;
            }
            break;
        }
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public KafkaValueMatchFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case KIND_VALUE:
            value().wrap(buffer, offset + FIELD_OFFSET_VALUE, maxLimit);
            break;
        case KIND_SKIP:
            skip().wrap(buffer, offset + FIELD_OFFSET_SKIP, maxLimit);
            break;
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case KIND_VALUE:
            return value().limit();
        case KIND_SKIP:
            return skip().limit();
        // For an unknown kind the end equals the start, so the bounds checks in wrap and tryWrap
        // see a zero-length record.
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case KIND_VALUE:
            return String.format("KAFKA_VALUE_MATCH [value=%s]", value());
        case KIND_SKIP:
            return String.format("KAFKA_VALUE_MATCH [skip=%s]", skip());
        default:
            return String.format("KAFKA_VALUE_MATCH [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<KafkaValueMatchFW>
    {
        private KafkaValueFW.Builder valueRW;

        private KafkaSkipFW.Builder skipRW;

        public Builder()
        {
            super(new KafkaValueMatchFW());
        }

        public Builder kind(
            int kind)
        {
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte)(kind & 0xFF));
            // Sets the limit to just past the kind byte, dropping anything written after it.
            limit(offset() + FIELD_OFFSET_KIND + FIELD_SIZE_KIND);
            return this;
        }

        private KafkaValueFW.Builder value()
        {
            int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());

            if (valueRW == null)
            {
                valueRW = new KafkaValueFW.Builder();
            }
            // The child builder may use all the space up to maxLimit; the real end is taken from
            // its build afterwards.
            return valueRW.wrap(buffer(), offset() + FIELD_OFFSET_VALUE, newLimit);
        }

        public Builder value(
            Consumer<KafkaValueFW.Builder> mutator)
        {
            kind(KIND_VALUE);
            KafkaValueFW.Builder value = value();
            // The mutator must set the child's fields. The child's built limit then becomes this
            // builder's limit.
            mutator.accept(value);
            limit(value.build().limit());
            return this;
        }

        public Builder value(
            KafkaValueFW field)
        {
            kind(KIND_VALUE);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // After kind() the limit is offset + 1, so the encoded value is copied straight after
            // the kind byte.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private KafkaSkipFW.Builder skip()
        {
            int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());

            if (skipRW == null)
            {
                skipRW = new KafkaSkipFW.Builder();
            }
            return skipRW.wrap(buffer(), offset() + FIELD_OFFSET_SKIP, newLimit);
        }

        public Builder skip(
            Consumer<KafkaSkipFW.Builder> mutator)
        {
            kind(KIND_SKIP);
            KafkaSkipFW.Builder skip = skip();
            mutator.accept(skip);
            limit(skip.build().limit());
            return this;
        }

        public Builder skip(
            KafkaSkipFW field)
        {
            // As with the value copy, the encoded skip bytes follow the kind byte, and the limit
            // advances by their sizeof().
            kind(KIND_SKIP);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Only the base wrap runs here; the kind byte and the child are written by later
            // calls.
            super.wrap(buffer, offset, maxLimit);

            return this;
        }

    }
}
