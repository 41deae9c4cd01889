/*
 * Reads and writes the header that comes before a record's value bytes. Its fields come in a fixed
 * order: a variable-length total length, one attributes byte, variable-length timestamp and offset
 * deltas, a variable-length key length, the key bytes, and a variable-length value length. Reading
 * points one nested Varint32FW or OctetsFW at each field in turn, each starting at the previous
 * field's limit, so accessors give meaningful results only after wrap or a non-null tryWrap. The
 * Builder writes the same fields in that order and tracks the last field written, so each setter
 * can assert its predecessor and fill in skipped key fields. A key length of -1 means the key is
 * absent: no key bytes are present and key() returns null.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.message;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

public final class RecordHeaderFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    public static final int FIELD_OFFSET_ATTRIBUTES = 0;

    private static final int FIELD_SIZE_ATTRIBUTES = BitUtil.SIZE_OF_BYTE;

    /**
     * Field offsets are relative to the limit of the preceding field, not to the start of the
     * header, and only this one is non-zero, stepping over the single attributes byte; for
     * example, if the length varint ends at 12, attributes is read at 12 and timestampDelta starts
     * at 13.
     */
    public static final int FIELD_OFFSET_TIMESTAMP_DELTA = FIELD_OFFSET_ATTRIBUTES + FIELD_SIZE_ATTRIBUTES;

    public static final int FIELD_OFFSET_OFFSET_DELTA = 0;

    public static final int FIELD_OFFSET_KEY_LENGTH = 0;

    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_VALUE_LENGTH = 0;
    /**
     * One reusable nested reader per variable-size field; every wrap re-points them, so values
     * seen through an earlier wrap are replaced.
     */
    private final Varint32FW lengthRO = new Varint32FW();
    private final Varint32FW timestampDeltaRO = new Varint32FW();
    private final Varint32FW offsetDeltaRO = new Varint32FW();
    private final Varint32FW keyLengthRO = new Varint32FW();
    private OctetsFW keyRO = new OctetsFW();
    private final Varint32FW valueLengthRO = new Varint32FW();


    public int length()
    {
        return lengthRO.value();
    }

    public byte attributes()
    {
        // No nested flyweight holds attributes, so it is read straight from the buffer at the end
        // of the length varint.
        return buffer().getByte(lengthRO.limit() +FIELD_OFFSET_ATTRIBUTES);
    }

    public int timestampDelta()
    {
        return timestampDeltaRO.value();
    }

    public int offsetDelta()
    {
        return offsetDeltaRO.value();
    }

    public int keyLength()
    {
        return keyLengthRO.value();
    }

    public OctetsFW key()
    {
        // Returns the shared keyRO, which the next wrap of this flyweight re-points.
        return keyLength() == -1 ? null : keyRO;
    }

    public int valueLength()
    {
        return valueLengthRO.value();
    }

    @Override
    public RecordHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Each field begins where the previous one ended, so these wraps must run in this order
        // and a varint that decodes to a different size shifts every later field.
        lengthRO.wrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit);
        timestampDeltaRO.wrap(buffer, lengthRO.limit() + FIELD_OFFSET_TIMESTAMP_DELTA, maxLimit);
        offsetDeltaRO.wrap(buffer, timestampDeltaRO.limit() + FIELD_OFFSET_OFFSET_DELTA, maxLimit);
        keyLengthRO.wrap(buffer, offsetDeltaRO.limit() + FIELD_OFFSET_KEY_LENGTH, maxLimit);
        // The key span is bounded by its declared length rather than maxLimit; a -1 length gives
        // an empty span, so valueLength starts right after keyLength.
        keyRO.wrap(buffer, keyLengthRO.limit() + FIELD_OFFSET_KEY,
            keyLengthRO.limit() + FIELD_OFFSET_KEY + (keyLength() == -1 ? 0 : keyLength()));
        valueLengthRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LENGTH, maxLimit);

        // Because limit() is the end of the value length varint, this checks that the whole header
        // ends by maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public RecordHeaderFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same field sequence as wrap, but each step reports too little data by returning null
        // instead of throwing.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == lengthRO.tryWrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit))
        {
            return null;
        }
        if (null == timestampDeltaRO.tryWrap(buffer, lengthRO.limit() + FIELD_OFFSET_TIMESTAMP_DELTA, maxLimit))
        {
            return null;
        }
        if (null == offsetDeltaRO.tryWrap(buffer, timestampDeltaRO.limit() + FIELD_OFFSET_OFFSET_DELTA, maxLimit))
        {
            return null;
        }
        if (null == keyLengthRO.tryWrap(buffer, offsetDeltaRO.limit() + FIELD_OFFSET_KEY_LENGTH, maxLimit))
        {
            return null;
        }
        // End of the key, taken from its declared length and checked against maxLimit here because
        // keyRO.tryWrap is bounded by this end rather than maxLimit; e.g. a keyLength field ending
        // at 20 that declares 5 gives 25, which must not exceed maxLimit.
        int limit = keyLengthRO.limit() + FIELD_OFFSET_KEY + (keyLength() == -1 ? 0 : keyLength());
        if (limit <= maxLimit)
        {
            if (null == keyRO.tryWrap(buffer, keyLengthRO.limit() + FIELD_OFFSET_KEY, limit))
            {
                return null;
            }
            if (null == valueLengthRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LENGTH, maxLimit))
            {
                return null;
            }
            if (limit() > maxLimit)
            {
                return null;
            }

            return this;
        }
        else
        {
            return null;
        }
    }

    @Override
    public int limit()
    {
        // The header ends after the value length varint; the value bytes it counts start at this
        // limit and this flyweight does not read them.
        return valueLengthRO.limit();
    }

    @Override
    public String toString()
    {
        // key() prints as null when the key length is -1.
        return String.format(
                "RECORD_HEADER [length=%s, attributes=%d, timestampDelta=%s, offsetDelta=%s, keyLength=%s, key=%s, valueLength=%s]",
                length(), attributes(), timestampDelta(), offsetDelta(), keyLength(), key(), valueLength());
    }

    /**
     * Fields must be set in declaration order, and lastFieldSet holds the index of the last one
     * written; the order checks are asserts, so they run only when assertions are enabled. Each
     * setter writes at the current limit and moves the limit past what it wrote.
     */
    public static final class Builder extends Flyweight.Builder<RecordHeaderFW>
    {
        private static final int INDEX_LENGTH = 0;
        private static final int INDEX_ATTRIBUTES = 1;
        private static final int INDEX_TIMESTAMP_DELTA = 2;
        private static final int INDEX_OFFSET_DELTA = 3;
        private static final int INDEX_KEY_LENGTH = 4;
        public static final int DEFAULT_KEY_LENGTH = 0;
        private static final int INDEX_KEY = 5;
        private static final int INDEX_VALUE_LENGTH = 6;
        private static final int FIELD_COUNT = 7;

        private final Varint32FW.Builder lengthRW = new Varint32FW.Builder();
        private final Varint32FW.Builder timestampDeltaRW = new Varint32FW.Builder();
        private final Varint32FW.Builder offsetDeltaRW = new Varint32FW.Builder();
        /**
         * Key length most recently written, kept so each key setter can compare it with the number
         * of key bytes it actually wrote.
         */
        private int dynamicValueKeyLength;
        private final Varint32FW.Builder keyLengthRW = new Varint32FW.Builder();
        private final OctetsFW.Builder keyRW = new OctetsFW.Builder();
        private final Varint32FW.Builder valueLengthRW = new Varint32FW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new RecordHeaderFW());
        }

        /**
         * Encodes the int at the current limit with the nested varint builder, and that builder's
         * limit becomes the new header limit.
         */
        public Builder length(int value)
        {
            assert lastFieldSet == -1;
            Varint32FW.Builder lengthRW = this.lengthRW.wrap(buffer(), limit(), maxLimit());
            lengthRW.set(value);
            limit(lengthRW.build().limit());
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        /**
         * Copies an already encoded varint byte for byte after checking it fits, so its encoded
         * size is kept as given.
         */
        public Builder length(
            Varint32FW field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        public Builder attributes(byte value)
        {
            assert lastFieldSet == INDEX_LENGTH;
            int newLimit = limit() + BitUtil.SIZE_OF_BYTE;
            checkLimit(newLimit, maxLimit());

            buffer().putByte(limit(), value);

            lastFieldSet = INDEX_ATTRIBUTES;
            limit(newLimit);
            return this;
        }

        public Builder timestampDelta(int value)
        {
            assert lastFieldSet == INDEX_ATTRIBUTES;
            Varint32FW.Builder timestampDeltaRW = this.timestampDeltaRW.wrap(buffer(), limit(), maxLimit());
            timestampDeltaRW.set(value);
            limit(timestampDeltaRW.build().limit());
            lastFieldSet = INDEX_TIMESTAMP_DELTA;
            return this;
        }

        public Builder timestampDelta(
            Varint32FW field)
        {
            assert lastFieldSet == INDEX_ATTRIBUTES;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_TIMESTAMP_DELTA;
            return this;
        }

        public Builder offsetDelta(int value)
        {
            assert lastFieldSet == INDEX_TIMESTAMP_DELTA;
            Varint32FW.Builder offsetDeltaRW = this.offsetDeltaRW.wrap(buffer(), limit(), maxLimit());
            offsetDeltaRW.set(value);
            limit(offsetDeltaRW.build().limit());
            lastFieldSet = INDEX_OFFSET_DELTA;
            return this;
        }

        public Builder offsetDelta(
            Varint32FW field)
        {
            assert lastFieldSet == INDEX_TIMESTAMP_DELTA;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_OFFSET_DELTA;
            return this;
        }

        public Builder keyLength(int value)
        {
            assert lastFieldSet == INDEX_OFFSET_DELTA;
            Varint32FW.Builder keyLengthRW = this.keyLengthRW.wrap(buffer(), limit(), maxLimit());
            keyLengthRW.set(value);
            // Remembered so the key setters can check that the bytes they write match this
            // declared length.
            dynamicValueKeyLength = value;
            limit(keyLengthRW.build().limit());
            lastFieldSet = INDEX_KEY_LENGTH;
            return this;
        }

        public Builder keyLength(
            Varint32FW field)
        {
            assert lastFieldSet == INDEX_OFFSET_DELTA;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            // The decoded value of the copied varint is kept for the same key-length check.
            dynamicValueKeyLength = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_KEY_LENGTH;
            return this;
        }

        /**
         * Shared start of the key setters: if keyLength was skipped, it first writes a key length
         * of 0, so the key that follows must then be empty.
         */
        private OctetsFW.Builder key()
        {
            if (lastFieldSet < INDEX_KEY_LENGTH)
            {
                keyLength(DEFAULT_KEY_LENGTH);
            }
            assert lastFieldSet == INDEX_KEY_LENGTH;
            return keyRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder key(
            OctetsFW value)
        {
            OctetsFW.Builder keyRW = key();
            int newLimit;
            int size;
            // A null key writes nothing and counts as -1 bytes, so it passes only after
            // keyLength(-1); a non-null key must match the declared length, e.g. keyLength(3)
            // followed by a 4-byte key throws.
            if (value == null)
            {
                size = -1;
                newLimit = limit();
            }
            else
            {
                keyRW.set(value);
                newLimit = keyRW.build().limit();
                size = newLimit - limit();
            }
            if (size != dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"key\", "
                    + "does not match value %d set in %s", size, dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        /**
         * The mutator may write any number of bytes; the size is checked only afterwards, and on a
         * mismatch the limit is not advanced although the bytes are already in the buffer.
         */
        public Builder key(Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder keyRW = key();
            mutator.accept(keyRW);
            int newLimit = keyRW.build().limit();
            int size = newLimit - limit();
            if (size != dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"key\", "
                    + "does not match value %d set in %s", size, dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            DirectBuffer buffer, int offset, int length)
        {
            OctetsFW.Builder keyRW = key();
            keyRW.set(buffer, offset, length);
            int newLimit = keyRW.build().limit();
            int size = newLimit - limit();
            if (size != dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"key\", "
                    + "does not match value %d set in %s", size, dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        /**
         * Fills in skipped key fields: with no keyLength written it writes -1, meaning no key. If
         * keyLength was written but no key, it marks the key as done without writing any key
         * bytes.
         */
        public Builder valueLength(int value)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                if (lastFieldSet < INDEX_KEY_LENGTH)
                {
                    keyLength(-1);
                }
                lastFieldSet = INDEX_KEY;
            }
            assert lastFieldSet == INDEX_KEY;
            Varint32FW.Builder valueLengthRW = this.valueLengthRW.wrap(buffer(), limit(), maxLimit());
            valueLengthRW.set(value);
            limit(valueLengthRW.build().limit());
            lastFieldSet = INDEX_VALUE_LENGTH;
            return this;
        }

        public Builder valueLength(
            Varint32FW field)
        {
            // Same fill-in of skipped key fields as the int overload, followed by a verbatim copy
            // of the given varint.
            if (lastFieldSet < INDEX_KEY)
            {
                if (lastFieldSet < INDEX_KEY_LENGTH)
                {
                    keyLength(-1);
                }
                lastFieldSet = INDEX_KEY;
            }
            assert lastFieldSet == INDEX_KEY;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_VALUE_LENGTH;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resets the field order and starts a new header at offset.
            super.wrap(buffer, offset, maxLimit);
            this.lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            this.lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public RecordHeaderFW build()
        {
            // Requires valueLength to be the last field written, and resets the order state so the
            // builder can be wrapped again for another header.
            assert lastFieldSet == INDEX_VALUE_LENGTH;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
