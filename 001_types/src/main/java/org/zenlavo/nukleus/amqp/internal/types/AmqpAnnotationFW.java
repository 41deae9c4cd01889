/*
 * Reads and writes an annotation laid out as a one-byte-length string key followed immediately by
 * a value encoded by AmqpBinaryFW, with no header of its own. The reader wraps the key at the
 * offset and the value at the key's limit, so the annotation ends where the value ends. The nested
 * builder appends the same two parts in order into a shared buffer. It tracks progress in
 * lastFieldSet, so key, value and build must be called in that sequence.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A message annotation carried in a stream extension: its key, then its value as octets.
 */
public final class AmqpAnnotationFW extends Flyweight
{
    /**
     * Reused views over the key and value bytes; they are rewrapped on each wrap, so they stay
     * valid only until the next one.
     */
    private final String8FW keyRO = new String8FW();
    private final AmqpBinaryFW valueRO = new AmqpBinaryFW();

    public String8FW key()
    {
        return keyRO;
    }

    public AmqpBinaryFW value()
    {
        return valueRO;
    }

    @Override
    public int limit()
    {
        return valueRO.limit();
    }

    @Override
    public AmqpAnnotationFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The checks short-circuit: the value is only tried once the key has decoded, because the
        // value starts at the key's limit.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            keyRO.tryWrap(buffer, offset, maxLimit) == null ||
            valueRO.tryWrap(buffer, keyRO.limit(), maxLimit) == null)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpAnnotationFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        keyRO.wrap(buffer, offset, maxLimit);
        valueRO.wrap(buffer, keyRO.limit(), maxLimit);
        // The parts check their own bounds; this confirms the whole annotation, ending at the
        // value's limit, still fits.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_ANNOTATION [key=%s, value=%s]", key(), value());
    }

    public static final class Builder extends Flyweight.Builder<AmqpAnnotationFW>
    {
        private static final int INDEX_KEY = 0;
        private static final int INDEX_VALUE = 1;

        private final String8FW.Builder keyRW = new String8FW.Builder();
        private final AmqpBinaryFW.Builder valueRW = new AmqpBinaryFW.Builder();

        /**
         * -1 means nothing written yet, then INDEX_KEY, then INDEX_VALUE; the asserts below use it
         * to enforce call order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpAnnotationFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        public Builder key(
            String value)
        {
            assert lastFieldSet == -1;
            // The key is encoded in UTF-8 as a String8FW, so more than 254 encoded bytes throws
            // and a null key writes the null marker; for key "k" this writes two bytes and moves
            // the limit to offset + 2.
            limit(keyRW.wrap(buffer(), limit(), maxLimit()).set(value, StandardCharsets.UTF_8).build().limit());
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder value(
            Consumer<AmqpBinaryFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_KEY;
            // The value builder starts at the current limit, directly after the key, and the
            // mutator fills it before build fixes where the annotation ends.
            final AmqpBinaryFW.Builder value = valueRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        @Override
        public AmqpAnnotationFW build()
        {
            // Only checked with assertions enabled; otherwise build wraps whatever was written so
            // far.
            assert lastFieldSet == INDEX_VALUE;
            return super.build();
        }
    }
}
