/*
 * Reads and writes one header entry: a varint key length, that many key bytes, a varint value
 * length, then that many value bytes. Each field starts where the previous one ends. HeaderFW
 * views an existing buffer without copying: wrap or tryWrap point its four child flyweights at
 * consecutive spans, and the accessors read through them. The nested Builder writes the same
 * layout into a mutable buffer one field at a time. It tracks the fixed order in lastFieldSet and
 * checks that each byte field's size equals the length written before it.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

public final class HeaderFW extends Flyweight
{
    /**
     * All four field offsets are zero, so each field begins exactly at the limit of the field
     * before it, with no gap between fields.
     */
    public static final int FIELD_OFFSET_KEY_LEN = 0;

    public static final int FIELD_OFFSET_KEY = 0;

    public static final int FIELD_OFFSET_VALUE_LEN = 0;

    public static final int FIELD_OFFSET_VALUE = 0;

    /**
     * The child flyweights are created once and re-pointed on every wrap, so one HeaderFW can be
     * moved along a buffer to read header after header.
     */
    private final Varint32FW keyLenRO = new Varint32FW();

    private final OctetsFW keyRO = new OctetsFW();

    private final Varint32FW valueLenRO = new Varint32FW();

    private final OctetsFW valueRO = new OctetsFW();

    public int keyLen()
    {
        // Decoded from the varint that wrap placed at the start of the header, so it only holds a
        // meaningful number after a successful wrap or tryWrap.
        return keyLenRO.value();
    }

    public OctetsFW key()
    {
        // Returns the shared keyRO instance, so a caller holding it sees different bytes after the
        // next wrap of this HeaderFW.
        return keyRO;
    }

    public int valueLen()
    {
        return valueLenRO.value();
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    @Override
    public HeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Positions are chained: the key starts at keyLenRO.limit(), the value length at
        // keyRO.limit(), and the value at valueLenRO.limit(). A varint's end is only known once it
        // is wrapped, which is why the fields are wrapped in this order.
        keyLenRO.wrap(buffer, offset + FIELD_OFFSET_KEY_LEN, maxLimit);
        // The key's end comes from its decoded length; for example, a key length varint ending at
        // offset 11 with keyLen 4 gives a key span from 11 to 15.
        keyRO.wrap(buffer, keyLenRO.limit() + FIELD_OFFSET_KEY, keyLenRO.limit() + FIELD_OFFSET_KEY + keyLen());
        valueLenRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit);
        valueRO.wrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE,
                valueLenRO.limit() + FIELD_OFFSET_VALUE + valueLen());
        // Final check that the header's end, valueRO.limit(), does not pass maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Follows the same walk as wrap, but returns null as soon as a field cannot be wrapped or
     * would run past maxLimit. This lets callers probe a buffer that may hold only part of a
     * header.
     */
    @Override
    public HeaderFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == keyLenRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY_LEN, maxLimit))
        {
            return null;
        }

        // The key's end is computed and compared with maxLimit before wrapping, so a large decoded
        // length gives null rather than a span past the readable region. For example, keyLenRO
        // ending at 20 with keyLen 50 and maxLimit 60 gives 70 > 60, so the result is null.
        int limit = keyLenRO.limit() + FIELD_OFFSET_KEY + keyLen();
        if (limit > maxLimit || null == keyRO.tryWrap(buffer, keyLenRO.limit() + FIELD_OFFSET_KEY, limit))
        {
            return null;
        }

        if (null == valueLenRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit))
        {
            return null;
        }

        // Same bound check for the value span, reusing the limit variable.
        limit = valueLenRO.limit() + FIELD_OFFSET_VALUE + valueLen();
        if (limit > maxLimit || null == valueRO.tryWrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE, limit))
        {
            return null;
        }

        // limit() here is valueRO.limit(), which the check above already bounded; this mirrors
        // wrap's final checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The header ends where the value bytes end, so a following header can be wrapped at this
        // position.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("HEADER [keyLen=%s, key=%s, valueLen=%s, value=%s]", keyLen(),
                key(), valueLen(), value());
    }

    /**
     * Writes the fields in the order keyLen, key, valueLen, value. lastFieldSet holds the index of
     * the last field written, and the asserts in each setter enforce the order only when
     * assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<HeaderFW>
    {
        /**
         * Step indexes compared with lastFieldSet. The DEFAULT_ lengths are written when a byte
         * field is set before its length has been.
         */
        private static final int INDEX_KEY_LEN = 0;

        private static final int DEFAULT_KEY_LEN = 0;

        private static final int INDEX_KEY = 1;

        private static final int INDEX_VALUE_LEN = 2;

        private static final int DEFAULT_VALUE_LEN = 0;

        private static final int INDEX_VALUE = 3;

        private static final int FIELD_COUNT = 4;

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder keyLenRW = new Varint32FW.Builder();

        /**
         * The key length last written by keyLen, kept so the key setters can compare the number of
         * bytes they wrote against it.
         */
        private int dynamicValueKeyLen;

        @SuppressWarnings("unchecked")
        private final OctetsFW.Builder keyRW = new OctetsFW.Builder();

        @SuppressWarnings("unchecked")
        private final Varint32FW.Builder valueLenRW = new Varint32FW.Builder();

        private int dynamicValueValueLen;

        @SuppressWarnings("unchecked")
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        /**
         * -1 means no field has been written since wrap or the last build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new HeaderFW());
        }

        public Builder keyLen(
            int value)
        {
            // keyLen must be the first field written after wrap.
            assert lastFieldSet == -1;
            // The varint builder is wrapped at the current write position. The builder's limit
            // then moves past the encoded varint, so the next field is written directly after it.
            Varint32FW.Builder builder = keyLenRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            dynamicValueKeyLen = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_KEY_LEN;
            return this;
        }

        /**
         * Shared by the key setters. It writes a zero key length if keyLen was skipped, then
         * positions keyRW at the current limit.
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
            // The null check runs after key(), so a default key length may already be in the
            // buffer when this throws.
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"key\" that does not default to null");
            }
            builder.set(value);
            final int limit = builder.build().limit();
            // Counts the bytes written for the key from the builder's limit, which has not
            // advanced yet. For example, keyLen(3) followed by a 5-byte key gives size 5, which
            // does not match 3, so it throws and the limit stays before the key.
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

        public Builder key(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder builder = key();
            // The mutator may write any number of bytes; the check below accepts only exactly the
            // declared key length.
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
            // The key must already be written; unlike key(), valueLen supplies no default for the
            // previous field.
            assert lastFieldSet == INDEX_KEY;
            Varint32FW.Builder builder = valueLenRW.wrap(this.buffer(), limit(), maxLimit());
            builder.set(value);
            dynamicValueValueLen = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_VALUE_LEN;
            return this;
        }

        /**
         * Writes a zero value length when valueLen was skipped. That default passes valueLen's
         * assertion only if the key has been written.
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
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"value\" that does not default to null");
            }
            else
            {
                builder.set(value);
            }

            final int limit = builder.build().limit();
            final int size = limit - limit();
            // For example, after valueLen(0), an empty value gives size 0 and passes; any other
            // size throws and leaves the limit before the value.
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


        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting the step marker lets the same builder start a new header at keyLen.
            lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            // The write position starts at offset, and each setter moves it forward by the bytes
            // it writes.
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
        public HeaderFW build()
        {
            // A header is complete only once its value is written. Resetting lastFieldSet means
            // the next header starts again from keyLen.
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = -1;
            return super.build();
        }

    }
}
