/*
 * Reads and writes one cache entry laid out in a flat buffer. The layout is a fixed 52-byte header
 * of longs and ints, then a variable-length key, then a 4-byte value length, then the value bytes,
 * then a header array. The reader positions the key, value and header flyweights one after another
 * in wrap or tryWrap, because each field's start is the previous field's limit. The nested Builder
 * writes fields strictly in layout order, tracked by lastFieldSet. It fills defaulted fields that
 * are skipped, and it back-patches the value length once the value's size is known.
 */
package org.zenlavo.nukleus.kafka.internal.types.cache;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaHeaderFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaKeyFW;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;

/**
 * Field getters read straight from the wrapped buffer, so they see later changes to those bytes;
 * key, value and headers return shared child flyweights that are re-pointed on every wrap.
 */
public final class KafkaCacheEntryFW extends Flyweight
{
    /**
     * Each fixed field's offset is the previous offset plus its size, giving 0, 8, 16, 24, 28, 36,
     * 44 and 48, with no alignment padding, so longs after the int sequence start at unaligned
     * offsets.
     */
    public static final int FIELD_OFFSET_OFFSET = 0;
    private static final int FIELD_SIZE_OFFSET = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_OFFSET + FIELD_SIZE_OFFSET;
    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_OWNER_ID = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;
    private static final int FIELD_SIZE_OWNER_ID = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_SEQUENCE = FIELD_OFFSET_OWNER_ID + FIELD_SIZE_OWNER_ID;
    private static final int FIELD_SIZE_SEQUENCE = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ANCESTOR = FIELD_OFFSET_SEQUENCE + FIELD_SIZE_SEQUENCE;
    private static final int FIELD_SIZE_ANCESTOR = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_DESCENDANT = FIELD_OFFSET_ANCESTOR + FIELD_SIZE_ANCESTOR;
    private static final int FIELD_SIZE_DESCENDANT = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_FLAGS = FIELD_OFFSET_DESCENDANT + FIELD_SIZE_DESCENDANT;
    private static final int FIELD_SIZE_FLAGS = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_DELTA_POSITION = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;
    private static final int FIELD_SIZE_DELTA_POSITION = BitUtil.SIZE_OF_INT;

    /**
     * The key begins 52 bytes after the entry start (48 plus the 4-byte deltaPosition).
     */
    public static final int FIELD_OFFSET_KEY = FIELD_OFFSET_DELTA_POSITION + FIELD_SIZE_DELTA_POSITION;

    /**
     * From here on, offsets are relative to the end of the preceding variable field: the value
     * length sits at keyRO.limit(), not at the entry start.
     */
    public static final int FIELD_OFFSET_VALUE_LEN = 0;
    private static final int FIELD_SIZE_VALUE_LEN = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_VALUE_LEN + FIELD_SIZE_VALUE_LEN;

    /**
     * Headers start immediately at the value's limit, with no length or gap between them.
     */
    public static final int FIELD_OFFSET_HEADERS = 0;

    /**
     * Reused read-only views; the objects returned by key(), value() and headers() stay valid only
     * until this flyweight is wrapped again.
     */
    private final KafkaKeyFW keyRO = new KafkaKeyFW();
    private OctetsFW valueRO = new OctetsFW();
    private final Array32FW<KafkaHeaderFW> headersRO = new Array32FW<>(new KafkaHeaderFW());

    public long offset$()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_OFFSET);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public long ownerId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_OWNER_ID);
    }

    public int sequence()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_SEQUENCE);
    }

    public long ancestor()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_ANCESTOR);
    }

    public long descendant()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_DESCENDANT);
    }

    public int flags()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_FLAGS);
    }

    public int deltaPosition()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_DELTA_POSITION);
    }

    public KafkaKeyFW key()
    {
        return keyRO;
    }

    /**
     * Depends on keyRO having been wrapped first, since the length slot's position is the key's
     * limit.
     */
    public int valueLen()
    {
        return buffer().getInt(keyRO.limit() + FIELD_OFFSET_VALUE_LEN);
    }

    /**
     * A stored length of -1 marks an absent value and yields null; a length of 0 is a present but
     * empty value.
     */
    public OctetsFW value()
    {
        return valueLen() == -1 ? null : valueRO;
    }

    public Array32FW<KafkaHeaderFW> headers()
    {
        return headersRO;
    }

    @Override
    public KafkaCacheEntryFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Children must be wrapped in this order because each start position comes from the
        // previous child's limit().
        super.wrap(buffer, offset, maxLimit);
        keyRO.wrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit);
        // The value's maxLimit is set to its exact end, so an absent value (-1) becomes a
        // zero-length view ending right after the length slot.
        valueRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE,
            keyRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen()));
        headersRO.wrap(buffer, valueRO.limit() + FIELD_OFFSET_HEADERS, maxLimit);
        // limit() is the headers' limit, so this checks the whole entry, including headers,
        // against maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaCacheEntryFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        if (keyRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit) == null)
        {
            return null;
        }
        // Confirms the 4-byte length slot lies within bounds before valueLen() reads it; without
        // this, the read below could run past maxLimit.
        if (keyRO.limit() + FIELD_SIZE_VALUE_LEN > maxLimit)
        {
            return null;
        }
        // For example, if the key ends at 100 and the length is 10, the value occupies 104..114
        // and limit is 114; a length of -1 gives 104.
        int limit = keyRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen());
        // The explicit limit > maxLimit test also catches a stored length large enough to overrun
        // the buffer before wrapping is attempted.
        if (limit > maxLimit || valueRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE, limit) == null)
        {
            return null;
        }
        if (headersRO.tryWrap(buffer, valueRO.limit() + FIELD_OFFSET_HEADERS, maxLimit) == null)
        {
            return null;
        }
        // Final guard on the complete entry extent, mirroring checkLimit in wrap but returning
        // null instead of throwing.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // The entry ends where the header array ends, because headers are the last field.
        return headersRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format(
            "KAFKA_CACHE_ENTRY [offset=%d, timestamp=%d, ownerId=%d, sequence=%d, ancestor=%d, descendant=%d, " +
             "flags=%d, deltaPosition=%d, key=%s, valueLen=%d, value=%s, headers=%s]",
        offset$(), timestamp(), ownerId(), sequence(), ancestor(), descendant(), flags(), deltaPosition(), key(), valueLen(),
        value(), headers());
    }

    public static final class Builder extends Flyweight.Builder<KafkaCacheEntryFW>
    {
        /**
         * Indexes follow the layout order; lastFieldSet holds the index of the last field written,
         * and each setter asserts that the previous index was just written.
         */
        private static final int INDEX_OFFSET = 0;
        private static final int INDEX_TIMESTAMP = 1;
        private static final int INDEX_OWNER_ID = 2;
        private static final int INDEX_SEQUENCE = 3;
        /**
         * Fields that have a DEFAULT_ constant, plus key, value and headers, are written
         * automatically when a later field is set first; offset$, timestamp, ownerId and
         * descendant have no default and must be set by the caller.
         */
        public static final int DEFAULT_SEQUENCE = -1;
        private static final int INDEX_ANCESTOR = 4;
        private static final int INDEX_DESCENDANT = 5;
        private static final int INDEX_FLAGS = 6;
        public static final int DEFAULT_FLAGS = 0;
        private static final int INDEX_DELTA_POSITION = 7;
        public static final int DEFAULT_DELTA_POSITION = -1;
        private static final int INDEX_KEY = 8;
        /**
         * Used as a placeholder length that is overwritten once the value's real size is known.
         */
        public static final int DEFAULT_VALUE_LEN = 0;
        private static final int INDEX_VALUE = 9;
        private static final int INDEX_HEADERS = 10;
        private static final int FIELD_COUNT = 11;

        private final KafkaKeyFW.Builder keyRW = new KafkaKeyFW.Builder();

        /**
         * Absolute buffer position of the value length slot, kept so the slot can be revisited
         * after the value bytes are written.
         */
        private int dynamicOffsetValueLen;
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private final Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
            new Array32FW.Builder<>(new KafkaHeaderFW.Builder(), new KafkaHeaderFW());

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaCacheEntryFW());
        }

        public KafkaCacheEntryFW.Builder offset$(
            long value)
        {
            assert lastFieldSet == INDEX_OFFSET - 1;
            int newLimit = limit() + FIELD_SIZE_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_OFFSET;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder timestamp(
            long value)
        {
            assert lastFieldSet == INDEX_TIMESTAMP - 1;
            int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder ownerId(
            long value)
        {
            assert lastFieldSet == INDEX_OWNER_ID - 1;
            int newLimit = limit() + FIELD_SIZE_OWNER_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_OWNER_ID;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder sequence(
            int value)
        {
            assert lastFieldSet == INDEX_SEQUENCE - 1;
            int newLimit = limit() + FIELD_SIZE_SEQUENCE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_SEQUENCE;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder ancestor(
            long value)
        {
            // Skipping sequence writes -1 for it, which only satisfies the next assertion if
            // ownerId was already set.
            if (lastFieldSet < INDEX_SEQUENCE)
            {
                sequence(DEFAULT_SEQUENCE);
            }
            assert lastFieldSet == INDEX_ANCESTOR - 1;
            int newLimit = limit() + FIELD_SIZE_ANCESTOR;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_ANCESTOR;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder descendant(
            long value)
        {
            assert lastFieldSet == INDEX_DESCENDANT - 1;
            int newLimit = limit() + FIELD_SIZE_DESCENDANT;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_DESCENDANT;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder flags(
            int value)
        {
            assert lastFieldSet == INDEX_FLAGS - 1;
            int newLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder deltaPosition(
            int value)
        {
            // Skipping flags writes 0 for it; deltaPosition itself defaults to -1 when key is set
            // first.
            if (lastFieldSet < INDEX_FLAGS)
            {
                flags(DEFAULT_FLAGS);
            }
            assert lastFieldSet == INDEX_DELTA_POSITION - 1;
            int newLimit = limit() + FIELD_SIZE_DELTA_POSITION;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_DELTA_POSITION;
            limit(newLimit);
            return this;
        }

        public KafkaCacheEntryFW.Builder key(
            Consumer<KafkaKeyFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_DELTA_POSITION)
            {
                deltaPosition(DEFAULT_DELTA_POSITION);
            }
            assert lastFieldSet == INDEX_KEY - 1;
            // The key is built in place at the current limit; the entry limit then advances to
            // wherever the key builder finished.
            KafkaKeyFW.Builder keyRW = this.keyRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(keyRW);
            limit(keyRW.build().limit());
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public KafkaCacheEntryFW.Builder key(
            KafkaKeyFW field)
        {
            if (lastFieldSet < INDEX_DELTA_POSITION)
            {
                deltaPosition(DEFAULT_DELTA_POSITION);
            }
            assert lastFieldSet == INDEX_KEY - 1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the key's raw bytes as they are, with no re-encoding, so the source flyweight
            // must be fully built.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        /**
         * Writes the length slot and records its position. When called again with limit rewound to
         * dynamicOffsetValueLen, it overwrites the same slot; the key check is then skipped
         * because lastFieldSet is already at least INDEX_KEY.
         */
        private KafkaCacheEntryFW.Builder valueLen(
            int value)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                key(b -> { });
            }
            int newLimit = limit() + FIELD_SIZE_VALUE_LEN;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            dynamicOffsetValueLen = limit();
            limit(newLimit);
            return this;
        }

        /**
         * Reserves the length slot with a 0 placeholder and returns the value builder positioned
         * just after it.
         */
        private OctetsFW.Builder value()
        {
            valueLen(DEFAULT_VALUE_LEN);
            assert lastFieldSet == INDEX_VALUE - 1;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public KafkaCacheEntryFW.Builder value(
            OctetsFW value)
        {
            // The placeholder slot is written here even for a null value and is then overwritten.
            OctetsFW.Builder valueRW = value();
            if (value == null)
            {
                int size = -1;
                int newLimit = limit();
                // Rewinds limit to the slot, rewrites it with -1, and restores limit, so no value
                // bytes follow and readers see value() as null.
                limit(dynamicOffsetValueLen);
                valueLen(size);
                limit(newLimit);
            }
            else
            {
                valueRW.set(value);
                // size is measured from just after the slot. For example, if the slot is at 100,
                // limit is 104 here; 10 value bytes give newLimit 114 and size 10, written back
                // into the slot at 100.
                int newLimit = valueRW.build().limit();
                int size = newLimit - limit();
                limit(dynamicOffsetValueLen);
                valueLen(size);
                limit(newLimit);
            }
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public KafkaCacheEntryFW.Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder valueRW = value();
            mutator.accept(valueRW);
            int newLimit = valueRW.build().limit();
            // Same back-patch as above: whatever the mutator wrote determines the stored length.
            int size = newLimit - limit();
            limit(dynamicOffsetValueLen);
            valueLen(size);
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public KafkaCacheEntryFW.Builder value(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            int newLimit = valueRW.build().limit();
            // length here is what the value builder is asked to copy; the stored size comes from
            // the built limit, not from this argument.
            int size = newLimit - limit();
            limit(dynamicOffsetValueLen);
            valueLen(size);
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public KafkaCacheEntryFW.Builder headers(
            Consumer<Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW>> mutator)
        {
            if (lastFieldSet < INDEX_VALUE)
            {
                // value not set: write an empty value marked as absent
                value(b -> { });
                // An omitted value is written as empty and then relabelled -1, so a skipped value
                // reads back as absent (null) rather than as an empty value.
                int limit = limit();
                limit(dynamicOffsetValueLen);
                valueLen(-1);
                limit(limit);
            }
            assert lastFieldSet == INDEX_HEADERS - 1;
            Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
                this.headersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(headersRW);
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        public KafkaCacheEntryFW.Builder headers(
            Array32FW<KafkaHeaderFW> field)
        {
            if (lastFieldSet < INDEX_VALUE)
            {
                // value not set: write an empty value marked as absent
                value(b -> { });
                int limit = limit();
                limit(dynamicOffsetValueLen);
                valueLen(-1);
                limit(limit);
            }
            assert lastFieldSet == INDEX_HEADERS - 1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the encoded array bytes, including its own count and length encoding, exactly
            // as they are.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        public KafkaCacheEntryFW.Builder headersItem(
            Consumer<KafkaHeaderFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_VALUE)
            {
                // value not set: write an empty value marked as absent
                value(b -> { });
                int limit = limit();
                limit(dynamicOffsetValueLen);
                valueLen(-1);
                limit(limit);
            }
            // Unlike headers(), repeated calls are allowed, so each call appends one item to the
            // same array.
            assert lastFieldSet >= INDEX_VALUE;
            if (lastFieldSet < INDEX_HEADERS)
            {
                // The array builder is wrapped only before the first item; later calls keep adding
                // to that same array instead of starting a new one.
                headersRW.wrap(buffer(), limit(), maxLimit());
            }
            headersRW.item(mutator);
            // Rebuilding after each item keeps the entry limit in step with the array's current
            // end.
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        @Override
        public KafkaCacheEntryFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets per-entry state so a reused builder starts a fresh entry at offset with no
            // fields written.
            dynamicOffsetValueLen = -1;
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public KafkaCacheEntryFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Resets the same per-entry state when the entry is an element of an enclosing array
            // builder; the start position comes from super.wrap.
            dynamicOffsetValueLen = -1;
            lastFieldSet = -1;
            return this;
        }

        @Override
        public KafkaCacheEntryFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public KafkaCacheEntryFW build()
        {
            if (lastFieldSet < INDEX_HEADERS)
            {
                // Missing headers are filled with an empty array. Through headers(), this also
                // fills an absent value and any defaulted fields before it.
                headers(b -> { });
            }
            assert lastFieldSet == INDEX_HEADERS;
            // Resetting lastFieldSet means another entry cannot be written without a fresh wrap,
            // because the offset$ assertion expects -1 but limit already sits past this entry.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
