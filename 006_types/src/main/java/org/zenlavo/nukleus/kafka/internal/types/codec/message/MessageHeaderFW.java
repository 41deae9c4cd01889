/*
 * Reads and writes a message header laid out as a variable-length key length, that many key bytes,
 * a variable-length value length, then that many value bytes; a value length of -1 marks a null
 * value that has no bytes. The reader wraps four nested flyweights in sequence, each starting at
 * the limit of the one before, so the header ends where the value bytes end. The nested Builder
 * appends the same four fields in the same order, remembers each declared length, and checks that
 * the bytes written for the key or value match it. Builder.build fills in any fields still
 * missing, using an empty key and a null value, before finishing.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.message;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

/**
 * Holds no field values itself; each accessor reads through one of the four nested views, which
 * are only valid after a successful wrap or tryWrap.
 */
public final class MessageHeaderFW extends Flyweight
{
    /**
     * All four field offsets are zero because each field sits at the limit of the field before it
     * rather than at a fixed position; only the key length is placed relative to the wrap offset.
     */
    public static final int FIELD_OFFSET_KEY_LENGTH = 0;

    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_VALUE_LENGTH = 0;

    public static final int FIELD_OFFSET_VALUE = 0;

    /**
     * Reusable views over the wrapped buffer; wrap re-points them instead of allocating, so a key
     * or value flyweight returned earlier shows the new bytes once this header is wrapped again.
     */
    private final Varint32FW keyLengthRO = new Varint32FW();

    private final OctetsFW keyRO = new OctetsFW();

    private final Varint32FW valueLengthRO = new Varint32FW();

    private OctetsFW valueRO = new OctetsFW();

    public int keyLength()
    {
        return keyLengthRO.value();
    }

    public OctetsFW key()
    {
        return keyRO;
    }

    public int valueLength()
    {
        return valueLengthRO.value();
    }

    public OctetsFW value()
    {
        // A declared length of -1 means the value is null; valueRO is still wrapped in that case,
        // but over zero bytes.
        return valueLength() == -1 ? null : valueRO;
    }

    @Override
    public MessageHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The key length varint starts at the header offset, and its limit is where the key bytes
        // begin.
        keyLengthRO.wrap(buffer, offset + FIELD_OFFSET_KEY_LENGTH, maxLimit);
        // Key bytes run for keyLength bytes after the varint; e.g. a header at offset 10 whose key
        // length varint takes one byte and declares 3 puts the key at 11 up to 14, and the value
        // length varint then starts at 14.
        keyRO.wrap(buffer, FIELD_OFFSET_KEY + keyLengthRO.limit(), FIELD_OFFSET_KEY + keyLengthRO.limit() + keyLength());
        valueLengthRO.wrap(buffer, FIELD_OFFSET_VALUE_LENGTH + keyRO.limit(), maxLimit);
        // A null value (-1) is wrapped with zero length, so the header's limit stays at the end of
        // the value length varint.
        valueRO.wrap(buffer, FIELD_OFFSET_VALUE + valueLengthRO.limit(), FIELD_OFFSET_VALUE + valueLengthRO.limit() + (valueLength() == -1 ? 0 : valueLength()));


        // The key and value views are bounded by their own computed ends rather than by maxLimit,
        // so this line is where the overall end is compared with maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MessageHeaderFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Follows the same walk as wrap but returns null at the first step that does not fit
        // within maxLimit instead of throwing.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == keyLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY_LENGTH, maxLimit))
        {
            return null;
        }

        // The key's computed end is compared with maxLimit before wrapping, because the key view
        // is given that end as its own bound.
        int limit = FIELD_OFFSET_KEY + keyLengthRO.limit() + keyLength();
        if (limit > maxLimit ||
            null == keyRO.tryWrap(buffer, FIELD_OFFSET_KEY + keyLengthRO.limit(), limit))
        {
            return null;
        }

        if (null == valueLengthRO.tryWrap(buffer, FIELD_OFFSET_VALUE_LENGTH + keyRO.limit(), maxLimit))
        {
            return null;
        }

        // The same check for the value bytes; a null value adds zero bytes, so its end is the end
        // of the value length varint.
        limit = FIELD_OFFSET_VALUE + valueLengthRO.limit() + (valueLength() == -1 ? 0 : valueLength());
        if (limit > maxLimit ||
            null == valueRO.tryWrap(buffer, FIELD_OFFSET_VALUE + valueLengthRO.limit(), limit))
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
        // The header ends where the value bytes end; for a null value that is the end of the value
        // length varint.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MESSAGE_HEADER [keyLength=%s, key=%s, valueLength=%s, value=%s]",
                             keyLength(), key(), valueLength(), value());
    }

    /**
     * Appends the four fields at the builder's current limit; lastFieldSet tracks progress, and
     * the assert checks hold the order only when assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<MessageHeaderFW>
    {
        private static final int INDEX_KEY_LENGTH = 0;

        public static final int DEFAULT_KEY_LENGTH = 0;

        private static final int INDEX_KEY = 1;

        private static final int INDEX_VALUE_LENGTH = 2;

        public static final int DEFAULT_VALUE_LENGTH = 0;

        private static final int INDEX_VALUE = 3;

        private static final int FIELD_COUNT = 4;

        /**
         * Key length from the most recent keyLength call; every key setter compares the bytes it
         * writes against this number.
         */
        private int dynamicValueKeyLength;

        private final Varint32FW.Builder keyLengthRW = new Varint32FW.Builder();

        private final OctetsFW.Builder keyRW = new OctetsFW.Builder();

        /**
         * Value length from the most recent valueLength call, which may be -1 to declare a null
         * value.
         */
        private int dynamicValueValueLength;

        private final Varint32FW.Builder valueLengthRW = new Varint32FW.Builder();

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        /**
         * -1 means nothing has been written since the last wrap or build; otherwise it holds the
         * INDEX_ constant of the field appended last.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MessageHeaderFW());
        }

        public MessageHeaderFW.Builder keyLength(
            int value)
        {
            assert lastFieldSet == -1;
            // Encodes the varint at the current limit and moves the limit past its encoded bytes.
            Varint32FW.Builder keyLengthRW = this.keyLengthRW.wrap(buffer(), limit(), maxLimit());
            keyLengthRW.set(value);
            dynamicValueKeyLength = value;
            limit(keyLengthRW.build().limit());
            lastFieldSet = INDEX_KEY_LENGTH;
            return this;
        }

        public MessageHeaderFW.Builder keyLength(
            Varint32FW field)
        {
            assert lastFieldSet == -1;
            // Copies an already encoded varint byte for byte rather than re-encoding it, reading
            // its value only to remember the declared key length.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueKeyLength = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_KEY_LENGTH;
            return this;
        }

        private OctetsFW.Builder key()
        {
            // Writing the key with no length set first writes the default length of 0, so a key
            // written this way must be empty or the length check throws.
            if (lastFieldSet < INDEX_KEY_LENGTH)
            {
                keyLength(DEFAULT_KEY_LENGTH);
            }
            assert lastFieldSet == INDEX_KEY_LENGTH;
            return keyRW.wrap(buffer(), limit(), maxLimit());
        }

        public MessageHeaderFW.Builder key(
            OctetsFW value)
        {
            int newLimit;
            int sizeDelta;
            OctetsFW.Builder keyRW = key();
            if (value == null)
            {
                // Unlike the value, the key has no null form, so a null argument is rejected
                // outright.
                throw new IllegalArgumentException(
                    "value cannot be null for field \"key\" that does not default to null");
            }
            else
            {
                keyRW.set(value);
                newLimit = keyRW.build().limit();
            }
            sizeDelta = newLimit - limit();
            // The builder's limit has not moved yet, so sizeDelta is the number of key bytes just
            // written; e.g. keyLength(3) followed by a 5-byte key throws here.
            if (sizeDelta != dynamicValueKeyLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        sizeDelta, dynamicValueKeyLength, "keyLength"));
            }
            // The limit and progress move only after the check passes; on failure the bytes remain
            // in the buffer but limit and lastFieldSet are unchanged.
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public MessageHeaderFW.Builder key(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder keyRW = key();
            // The mutator writes through the wrapped key builder; the length check then runs on
            // whatever it wrote.
            mutator.accept(keyRW);
            int newLimit = keyRW.build().limit();
            int sizeDelta = newLimit - limit();
            if (sizeDelta != dynamicValueKeyLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        sizeDelta, dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public MessageHeaderFW.Builder key(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder keyRW = key();
            keyRW.set(buffer, offset, length);
            int newLimit = keyRW.build().limit();
            int sizeDelta = newLimit - limit();
            if (sizeDelta != dynamicValueKeyLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        sizeDelta, dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public MessageHeaderFW.Builder valueLength(
            int value)
        {
            // Must follow the key; calling it straight after keyLength trips the assert because
            // the key step was skipped.
            assert lastFieldSet == INDEX_KEY;
            Varint32FW.Builder valueLengthRW = this.valueLengthRW.wrap(buffer(), limit(), maxLimit());
            valueLengthRW.set(value);
            // Storing -1 here is what later lets value(null) pass its length check.
            dynamicValueValueLength = value;
            limit(valueLengthRW.build().limit());
            lastFieldSet = INDEX_VALUE_LENGTH;
            return this;
        }

        public MessageHeaderFW.Builder valueLength(
            Varint32FW field)
        {
            assert lastFieldSet == INDEX_KEY;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueValueLength = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_VALUE_LENGTH;
            return this;
        }

        private OctetsFW.Builder value()
        {
            if (lastFieldSet < INDEX_VALUE_LENGTH)
            {
                // Defaulting the value length to 0 means a value written without an explicit
                // valueLength must be empty.
                valueLength(DEFAULT_VALUE_LENGTH);
            }
            assert lastFieldSet == INDEX_VALUE_LENGTH;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public MessageHeaderFW.Builder value(
            OctetsFW value)
        {
            OctetsFW.Builder valueRW = value();
            int newLimit;
            int sizeDelta;
            // A null value writes nothing and counts as -1 bytes, so it passes only when
            // valueLength(-1) was declared; after valueLength(0) it throws.
            if (value == null)
            {
                newLimit = limit();
                sizeDelta = -1;
            }
            else
            {
                valueRW.set(value);
                newLimit = valueRW.build().limit();
                sizeDelta = newLimit - limit();
            }
            if (sizeDelta != dynamicValueValueLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        sizeDelta, dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public MessageHeaderFW.Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder valueRW = value();
            mutator.accept(valueRW);
            // The builder's limit is still the start of the value, so the difference counts
            // exactly the bytes the mutator wrote.
            int newLimit = valueRW.build().limit();
            int sizeDelta = newLimit - limit();
            if (sizeDelta != dynamicValueValueLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        sizeDelta, dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public MessageHeaderFW.Builder value(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            int newLimit = valueRW.build().limit();
            int sizeDelta = newLimit - limit();
            if (sizeDelta != dynamicValueValueLength)
            {
                throw new IllegalStateException(
                    String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        sizeDelta, dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        @Override
        public MessageHeaderFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets progress so one builder can encode successive headers, with the limit
            // restarting at the wrap offset.
            this.lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public MessageHeaderFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            this.lastFieldSet = -1;
            return this;
        }

        @Override
        public MessageHeaderFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public MessageHeaderFW build()
        {
            // Missing fields are filled in order; if a key length other than 0, or a value length
            // other than -1, was set without its bytes, the matching fill-in call throws its
            // length mismatch.
            if (lastFieldSet < INDEX_VALUE)
            {
                if (lastFieldSet < INDEX_KEY)
                {
                    // A zero-length copy from the builder's own buffer at the current limit writes
                    // no bytes; it runs the key step, including the default key length and its
                    // check.
                    key(buffer(), limit(), 0);
                }
                // an unset value is encoded as null (length -1)
                if (lastFieldSet < INDEX_VALUE_LENGTH)
                {
                    valueLength(-1);
                }
                value((OctetsFW) null);
            }
            assert lastFieldSet == INDEX_VALUE;
            // Resets progress so the same builder can start a new header.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
