/*
 * Decodes and encodes a filter condition as a kind byte followed, at offset + 1, by one of four
 * variant layouts chosen by that byte. wrap and tryWrap read the kind, wrap only the matching
 * variant flyweight, and then bound the whole by that variant's limit, so limit, toString and the
 * accessor for the current kind depend on the last wrap. The Builder writes the kind byte, then
 * hands a variant builder placed after it to a caller-supplied mutator and takes that variant's
 * built limit as the condition's end.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * One condition of a filter: a kind byte, then a key, a header, a negated condition, or a header
 * name with a sequence of value matches.
 */
public final class KafkaConditionFW extends Flyweight
{
    private static final int FIELD_SIZE_KIND = 1;

    private static final int FIELD_OFFSET_KIND = 0;

    public static final int KIND_KEY = 0x00;

    public static final int FIELD_OFFSET_KEY = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_HEADER = 0x01;

    public static final int FIELD_OFFSET_HEADER = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_NOT = 0x02;

    public static final int FIELD_OFFSET_NOT = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_HEADERS = 0x03;

    public static final int FIELD_OFFSET_HEADERS = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * Variant flyweights are created on first use and kept, so repeated wraps allocate nothing;
     * only the one matching the last kind read points at the current condition, the others may
     * still point at an earlier position.
     */
    private KafkaKeyFW keyRO;

    private KafkaHeaderFW headerRO;

    private KafkaNotFW notRO;

    private KafkaHeadersFW headersRO;

    public int kind()
    {
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xFF;
    }

    /**
     * Returns the flyweight as last wrapped; it does not check that kind() is KIND_KEY.
     */
    public KafkaKeyFW key()
    {
        if (keyRO == null)
        {
            keyRO = new KafkaKeyFW();
        }
        return keyRO;
    }

    public KafkaHeaderFW header()
    {
        if (headerRO == null)
        {
            headerRO = new KafkaHeaderFW();
        }
        return headerRO;
    }

    public KafkaNotFW not()
    {
        if (notRO == null)
        {
            notRO = new KafkaNotFW();
        }
        return notRO;
    }

    public KafkaHeadersFW headers()
    {
        if (headersRO == null)
        {
            headersRO = new KafkaHeadersFW();
        }
        return headersRO;
    }

    @Override
    public KafkaConditionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The kind byte must fit before it can be read; super.tryWrap alone only compares offset
        // with maxLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null || offset + FIELD_SIZE_KIND > maxLimit)
        {
            return null;
        }
        switch (kind())
        {
        case KIND_KEY:
            if (key().tryWrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_HEADER:
            if (header().tryWrap(buffer, offset + FIELD_OFFSET_HEADER, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_NOT:
            if (not().tryWrap(buffer, offset + FIELD_OFFSET_NOT, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_HEADERS:
            if (headers().tryWrap(buffer, offset + FIELD_OFFSET_HEADERS, maxLimit) == null)
            {
                return null;
            }
            break;
        // An unknown kind gives no variant to measure the condition by, so it is rejected.
        default:
            return null;
        }
        // Rejects the condition if the variant's end lies past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public KafkaConditionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Throws IndexOutOfBoundsException when not even the kind byte fits the window.
        checkLimit(offset + FIELD_SIZE_KIND, maxLimit);
        switch (kind())
        {
        case KIND_KEY:
            key().wrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit);
            break;
        case KIND_HEADER:
            header().wrap(buffer, offset + FIELD_OFFSET_HEADER, maxLimit);
            break;
        case KIND_NOT:
            not().wrap(buffer, offset + FIELD_OFFSET_NOT, maxLimit);
            break;
        case KIND_HEADERS:
            headers().wrap(buffer, offset + FIELD_OFFSET_HEADERS, maxLimit);
            break;
        default:
            throw new IllegalArgumentException(String.format("unknown condition kind %d", kind()));
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // Delegates to the variant wrapped by the last wrap; an unknown kind reports offset, an
        // empty extent.
        switch (kind())
        {
        case KIND_KEY:
            return key().limit();
        case KIND_HEADER:
            return header().limit();
        case KIND_NOT:
            return not().limit();
        case KIND_HEADERS:
            return headers().limit();
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case KIND_KEY:
            return String.format("KAFKA_CONDITION [key=%s]", key());
        case KIND_HEADER:
            return String.format("KAFKA_CONDITION [header=%s]", header());
        case KIND_NOT:
            return String.format("KAFKA_CONDITION [not=%s]", not());
        case KIND_HEADERS:
            return String.format("KAFKA_CONDITION [headers=%s]", headers());
        default:
            return String.format("KAFKA_CONDITION [unknown]");
        }
    }

    /**
     * Each variant method writes at offset, so calling a second one replaces the first; calling
     * none leaves build to wrap with maxLimit equal to offset, where the kind check throws
     * IndexOutOfBoundsException.
     */
    public static final class Builder extends Flyweight.Builder<KafkaConditionFW>
    {
        private KafkaKeyFW.Builder keyRW;

        private KafkaHeaderFW.Builder headerRW;

        private KafkaNotFW.Builder notRW;

        private KafkaHeadersFW.Builder headersRW;

        public Builder()
        {
            super(new KafkaConditionFW());
        }

        private void kind(
            int kind)
        {
            // A window too small for the kind byte throws IndexOutOfBoundsException before
            // anything is written.
            checkLimit(offset() + FIELD_SIZE_KIND, maxLimit());
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte) (kind & 0xFF));
        }

        public Builder key(
            Consumer<KafkaKeyFW.Builder> mutator)
        {
            kind(KIND_KEY);
            if (keyRW == null)
            {
                keyRW = new KafkaKeyFW.Builder();
            }
            // Example: a condition at offset 100 takes its kind at 100 and the key from 101.
            KafkaKeyFW.Builder key = keyRW.wrap(buffer(), offset() + FIELD_OFFSET_KEY, maxLimit());
            mutator.accept(key);
            // The key's built limit becomes the condition's limit, so build later covers kind byte
            // plus key.
            limit(key.build().limit());
            return this;
        }

        public Builder header(
            Consumer<KafkaHeaderFW.Builder> mutator)
        {
            kind(KIND_HEADER);
            if (headerRW == null)
            {
                headerRW = new KafkaHeaderFW.Builder();
            }
            KafkaHeaderFW.Builder header = headerRW.wrap(buffer(), offset() + FIELD_OFFSET_HEADER, maxLimit());
            mutator.accept(header);
            // As with key, the header's built limit marks the condition's end.
            limit(header.build().limit());
            return this;
        }

        public Builder not(
            Consumer<KafkaNotFW.Builder> mutator)
        {
            kind(KIND_NOT);
            if (notRW == null)
            {
                notRW = new KafkaNotFW.Builder();
            }
            KafkaNotFW.Builder not = notRW.wrap(buffer(), offset() + FIELD_OFFSET_NOT, maxLimit());
            mutator.accept(not);
            limit(not.build().limit());
            return this;
        }

        public Builder headers(
            Consumer<KafkaHeadersFW.Builder> mutator)
        {
            kind(KIND_HEADERS);
            if (headersRW == null)
            {
                headersRW = new KafkaHeadersFW.Builder();
            }
            KafkaHeadersFW.Builder headers = headersRW.wrap(buffer(), offset() + FIELD_OFFSET_HEADERS, maxLimit());
            mutator.accept(headers);
            limit(headers.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Only narrows the return type; the kind is written when a variant method is called,
            // not here.
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
