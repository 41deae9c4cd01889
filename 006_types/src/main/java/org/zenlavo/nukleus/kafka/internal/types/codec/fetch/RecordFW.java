/*
 * Reads and writes the fixed part of one record: a varint length, one attributes byte, varint
 * timestamp and offset deltas, a varint key length with its key bytes, a varint value length with
 * its value bytes, and a varint header count. RecordFW wraps consecutive child flyweights over an
 * existing buffer, each starting at the previous one's limit. Its own limit ends after the header
 * count. A key or value length of -1 stands for a null field with no bytes. The nested Builder
 * writes the same sequence in order, tracks progress in lastFieldSet, and fills in null key or
 * value lengths when those steps are skipped.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

public final class RecordFW extends Flyweight
{
    /**
     * Zero offsets mean each field starts right at the previous field's limit.
     */
    public static final int FIELD_OFFSET_LENGTH = 0;

    public static final int FIELD_OFFSET_ATTRIBUTES = 0;

    /**
     * The attributes field is one byte read straight from the buffer, so it needs no child
     * flyweight and only its size is used to skip past it.
     */
    private static final int FIELD_SIZE_ATTRIBUTES = Byte.BYTES;

    public static final int FIELD_OFFSET_TIMESTAMP_DELTA = 1;

    public static final int FIELD_OFFSET_OFFSET_DELTA = 0;

    public static final int FIELD_OFFSET_KEY_LEN = 0;

    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_VALUE_LEN = 0;

    public static final int FIELD_OFFSET_VALUE = 0;

    public static final int FIELD_OFFSET_HEADER_COUNT = 0;

    /**
     * One reusable child view per varint field; wrap re-points them each time, so values read
     * through them follow the latest wrap.
     */
    private final Varint32FW lengthRO = new Varint32FW();

    private final Varint32FW timestampDeltaRO = new Varint32FW();

    private final Varint32FW offsetDeltaRO = new Varint32FW();

    private final Varint32FW keyLenRO = new Varint32FW();

    private OctetsFW keyRO = new OctetsFW();

    private final Varint32FW valueLenRO = new Varint32FW();

    private OctetsFW valueRO = new OctetsFW();

    private final Varint32FW headerCountRO = new Varint32FW();

    public int length()
    {
        return lengthRO.value();
    }

    public byte attributes()
    {
        // Read at lengthRO.limit(), the byte right after the length varint. It is not cached, so
        // it always reflects the buffer's current content.
        return buffer().getByte(lengthRO.limit() + FIELD_OFFSET_ATTRIBUTES);
    }

    public int timestampDelta()
    {
        return timestampDeltaRO.value();
    }

    public int offsetDelta()
    {
        return offsetDeltaRO.value();
    }

    public int keyLen()
    {
        return keyLenRO.value();
    }

    public OctetsFW key()
    {
        // A key length of -1 marks a null key, so null is returned instead of the empty keyRO
        // view.
        return keyLen() == -1 ? null : keyRO;
    }

    public int valueLen()
    {
        return valueLenRO.value();
    }

    public OctetsFW value()
    {
        // As with key(), a value length of -1 yields null instead of the empty valueRO view.
        return valueLen() == -1 ? null : valueRO;
    }

    public int headerCount()
    {
        return headerCountRO.value();
    }

    @Override
    public RecordFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        lengthRO.wrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit);
        // The timestamp delta starts one byte past the length varint, skipping over the attributes
        // byte.
        timestampDeltaRO.wrap(buffer, lengthRO.limit() + FIELD_SIZE_ATTRIBUTES, maxLimit);
        offsetDeltaRO.wrap(buffer, timestampDeltaRO.limit() + FIELD_OFFSET_OFFSET_DELTA, maxLimit);
        keyLenRO.wrap(buffer, offsetDeltaRO.limit() + FIELD_OFFSET_KEY_LEN, maxLimit);
        // A -1 key length counts as zero bytes, so keyRO is empty and the value length follows the
        // key length varint directly. For example, keyLenRO ending at 9 with keyLen -1 gives a key
        // span from 9 to 9.
        keyRO.wrap(buffer, keyLenRO.limit() + FIELD_OFFSET_KEY,
                keyLenRO.limit() + FIELD_OFFSET_KEY + (keyLen() == -1 ? 0 : keyLen()));
        valueLenRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit);
        valueRO.wrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE,
                valueLenRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen()));
        // The header count is the last field wrapped, and its limit becomes the record's limit.
        headerCountRO.wrap(buffer, valueRO.limit() + FIELD_OFFSET_HEADER_COUNT, maxLimit);
        // Final check that the end of the header count does not pass maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Follows the same walk as wrap, but returns null as soon as a field cannot be wrapped or its
     * computed end passes maxLimit, such as when the buffer holds only part of a record.
     */
    @Override
    public RecordFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == lengthRO.tryWrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit))
        {
            return null;
        }

        if (null == timestampDeltaRO.tryWrap(buffer, lengthRO.limit() + FIELD_SIZE_ATTRIBUTES, maxLimit))
        {
            return null;
        }

        if (null == offsetDeltaRO.tryWrap(buffer, timestampDeltaRO.limit() + FIELD_OFFSET_OFFSET_DELTA, maxLimit))
        {
            return null;
        }

        if (null == keyLenRO.tryWrap(buffer, offsetDeltaRO.limit() + FIELD_OFFSET_KEY_LEN, maxLimit))
        {
            return null;
        }

        // Computed before wrapping the key, so an oversized decoded length gives null instead of a
        // span past maxLimit. A null key (-1) adds no bytes.
        int limit = keyLenRO.limit() + FIELD_OFFSET_KEY + (keyLen() == -1 ? 0 : keyLen());
        if (limit > maxLimit ||
            null == keyRO.tryWrap(buffer, keyLenRO.limit() + FIELD_OFFSET_KEY, limit))
        {
            return null;
        }

        if (null == valueLenRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit))
        {
            return null;
        }

        // Same bound for the value span; a null value (-1) adds no bytes.
        limit = valueLenRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen());
        if (limit > maxLimit ||
            null == valueRO.tryWrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE, limit))
        {
            return null;
        }

        if (null == headerCountRO.tryWrap(buffer, valueRO.limit() + FIELD_OFFSET_HEADER_COUNT, maxLimit))
        {
            return null;
        }

        // limit() is headerCountRO.limit(), checked once more against maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Nothing after the header count is covered by this flyweight, so the record's region ends
        // here.
        return headerCountRO.limit();
    }

    @Override
    public String toString()
    {
        // key() and value() may be null here; String.format prints a null %s argument as "null".
        return String.format("RECORD [length=%s, attributes=%d, timestampDelta=%s, offsetDelta=%s, keyLen=%s, key=%s, valueLen=%s, value=%s, headerCount=%s]",
                length(), attributes(), timestampDelta(), offsetDelta(), keyLen(),
                key(), valueLen(), value(), headerCount());
    }

    /**
     * Fields must be written in this order: length, attributes, timestampDelta, offsetDelta,
     * keyLen, key, valueLen, value, headerCount. Asserts check each step when enabled. The key and
     * value steps may be skipped, and valueLen and headerCount then write -1 lengths that mark
     * those fields as null.
     */
    public static final class Builder extends Flyweight.Builder<RecordFW>
    {
        /**
         * Step indexes compared with lastFieldSet to tell which field was written last.
         */
        private static final int INDEX_LENGTH = 0;

        private static final int INDEX_ATTRIBUTES = 1;

        private static final int INDEX_TIMESTAMP_DELTA = 2;

        private static final int INDEX_OFFSET_DELTA = 3;

        private static final int INDEX_KEY_LEN = 4;

        /**
         * Written by key() or value() when a byte setter runs before its length. Zero means an
         * empty field, not a null one.
         */
        private static final int DEFAULT_KEY_LEN = 0;

        private static final int INDEX_KEY = 5;

        private static final int INDEX_VALUE_LEN = 6;

        private static final int DEFAULT_VALUE_LEN = 0;

        private static final int INDEX_VALUE = 7;

        private static final int INDEX_HEADER_COUNT = 8;

        private static final int FIELD_COUNT = 9;

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder lengthRW = new Varint32FW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder timestampDeltaRW = new Varint32FW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder offsetDeltaRW = new Varint32FW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder keyLenRW = new Varint32FW.Builder();

        /**
         * The declared key length, kept so the written key bytes can be checked against it. -1
         * means a null key.
         */
        private int dynamicValueKeyLen;

        @SuppressWarnings("unchecked")
        private final OctetsFW.Builder keyRW = new OctetsFW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder valueLenRW = new Varint32FW.Builder();

        /**
         * The declared value length, used the same way for value bytes, with -1 meaning a null
         * value.
         */
        private int dynamicValueValueLen;

        @SuppressWarnings("unchecked")
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder headerCountRW = new Varint32FW.Builder();

        /**
         * -1 means nothing has been written since wrap or the last build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new RecordFW());
        }

        public Builder length(
            int length)
        {
            // The length is written exactly as given. Nothing in this builder compares it with the
            // bytes written afterwards, so the caller supplies the correct figure.
            assert lastFieldSet == -1;
            Varint32FW.Builder builder = lengthRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(length);
            limit(builder.build().limit());
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        public Builder attributes(
            byte value)
        {
            assert lastFieldSet == INDEX_LENGTH;
            // byteOffset equals limit() because the attributes offset is zero. checkLimit confirms
            // the single byte fits before putByte writes it, and then the limit moves one byte on.
            final int byteOffset = limit() + FIELD_OFFSET_ATTRIBUTES;
            checkLimit(byteOffset + FIELD_SIZE_ATTRIBUTES, maxLimit());
            buffer().putByte(limit(), value);
            lastFieldSet = INDEX_ATTRIBUTES;
            this.limit(byteOffset + FIELD_SIZE_ATTRIBUTES);
            return this;
        }

        public Builder timestampDelta(
            int value)
        {
            // Must directly follow attributes; like the other varint setters, it advances the
            // limit by the encoded size.
            assert lastFieldSet == INDEX_ATTRIBUTES;
            Varint32FW.Builder builder = timestampDeltaRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            limit(builder.build().limit());
            lastFieldSet = INDEX_TIMESTAMP_DELTA;
            return this;
        }

        public Builder offsetDelta(
            int value)
        {
            assert lastFieldSet == INDEX_TIMESTAMP_DELTA;
            Varint32FW.Builder builder = offsetDeltaRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            limit(builder.build().limit());
            lastFieldSet = INDEX_OFFSET_DELTA;
            return this;
        }

        public Builder keyLen(
            int value)
        {
            // Requires offsetDelta to have been written just before, either by the caller or
            // indirectly through valueLen or headerCount filling in a null key.
            assert lastFieldSet == INDEX_OFFSET_DELTA;
            Varint32FW.Builder builder = keyLenRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            dynamicValueKeyLen = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_KEY_LEN;
            return this;
        }

        /**
         * If keyLen was skipped, this writes keyLen 0. A key set without an explicit length is
         * therefore a non-null key whose byte count must be zero.
         */
        private OctetsFW.Builder key()
        {
            if (lastFieldSet < INDEX_KEY_LEN)
            {
                keyLen(DEFAULT_KEY_LEN);
            }
            assert lastFieldSet == INDEX_KEY_LEN;
            return keyRW.wrap(this.buffer(), limit(), maxLimit());
        }

        public Builder key(
            OctetsFW value)
        {
            final OctetsFW.Builder builder = key();
            final int size;
            final int limit;
            // A null key writes no bytes and counts as size -1, so it passes only after
            // keyLen(-1); after keyLen(0), key(null) throws. The limit does not move.
            if (value == null)
            {
                size = -1;
                limit = limit();
            }
            else
            {
                builder.set(value);
                limit = builder.build().limit();
                // Measured from limit() before it advances. For example, keyLen(4) with a 4-byte
                // key gives size 4 and moves the limit four bytes on.
                size = limit - limit();
            }

            if (size != dynamicValueKeyLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        size, dynamicValueKeyLen, "keyLen"));
            }
            limit(limit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder builder = key();
            // The mutator may write any number of bytes; only the declared key length is accepted,
            // and the limit moves only on success.
            mutator.accept(builder);
            int limit = builder.build().limit();
            int size = limit - limit();
            if (size != dynamicValueKeyLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        size, dynamicValueKeyLen, "keyLen"));
            }
            this.limit(limit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder builder = key();
            builder.set(buffer, offset, length);
            final int limit = builder.build().limit();
            final int size = limit - limit();

            if (size != dynamicValueKeyLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"key\", does not match value %d set in %s",
                        size, dynamicValueKeyLen, "keyLen"));
            }
            limit(limit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder valueLen(
            int value)
        {
            // If the key step was skipped, a null key is implied: keyLen(-1) is written when no
            // key length exists, and the marker then jumps to INDEX_KEY. If keyLen was already
            // written, only the marker advances and no key bytes are written.
            if (lastFieldSet < INDEX_KEY)
            {
                if (lastFieldSet < INDEX_KEY_LEN)
                {
                    keyLen(-1);
                }
                lastFieldSet = INDEX_KEY;
            }
            assert lastFieldSet == INDEX_KEY;
            Varint32FW.Builder builder = valueLenRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            dynamicValueValueLen = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_VALUE_LEN;
            return this;
        }

        /**
         * Writes valueLen 0 if it was skipped. valueLen may fill in a null key first, so a value
         * can follow offsetDelta directly.
         */
        private OctetsFW.Builder value()
        {
            if (lastFieldSet < INDEX_VALUE_LEN)
            {
                valueLen(DEFAULT_VALUE_LEN);
            }
            assert lastFieldSet == INDEX_VALUE_LEN;
            return valueRW.wrap(this.buffer(), limit(), maxLimit());
        }

        public Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder builder = value();
            final int size;
            final int limit;
            // Same null handling as for the key: size -1 with no bytes written, accepted only
            // after valueLen(-1).
            if (value == null)
            {
                size = -1;
                limit = limit();
            }
            else
            {
                builder.set(value);
                limit = builder.build().limit();
                size = limit - limit();
            }

            if (size != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        size, dynamicValueValueLen, "valueLen"));
            }
            limit(limit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder builder = value();
            mutator.accept(builder);
            int limit = builder.build().limit();
            int size = limit - limit();
            if (size != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        size, dynamicValueValueLen, "valueLen"));
            }
            this.limit(limit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder builder = value();
            builder.set(buffer, offset, length);
            final int limit = builder.build().limit();
            // For example, valueLen(2) with length 2 gives size 2 and passes, while length 3
            // throws and leaves the limit before the value.
            final int size = limit - limit();

            if (size != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                        "%d bytes have been set for field \"value\", does not match value %d set in %s",
                        size, dynamicValueValueLen, "valueLen"));
            }
            limit(limit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder headerCount(
            int value)
        {
            // Skipping the value step implies a null value: valueLen(-1) is written when absent,
            // and that call may in turn write keyLen(-1). So after offsetDelta a caller can go
            // straight to headerCount, and the trace 3 to 4 to 6 to 7 to 8 gives a record with a
            // null key and a null value.
            if (lastFieldSet < INDEX_VALUE)
            {
                if (lastFieldSet < INDEX_VALUE_LEN)
                {
                    valueLen(-1);
                }
                lastFieldSet = INDEX_VALUE;
            }
            assert lastFieldSet == INDEX_VALUE;
            Varint32FW.Builder builder = headerCountRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            // The header count is the builder's last field; the count is written as given and no
            // header entries are written here.
            limit(builder.build().limit());
            lastFieldSet = INDEX_HEADER_COUNT;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting the step marker lets the builder start a new record at length.
            lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            // The write position starts at offset.
            limit(offset);
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public RecordFW build()
        {
            // A record is complete only once its header count is written. Resetting lastFieldSet
            // means the next record begins with length.
            assert lastFieldSet == INDEX_HEADER_COUNT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
