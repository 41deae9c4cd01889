/*
 * Reads and writes a produce data extension made of four fixed-width numbers followed by two
 * variable-length parts. The layout is a 4-byte deferred value at offset 0, an 8-byte timestamp at
 * 4, a 4-byte sequence at 12 and a 4-byte crc32c at 16, then a key at 20 and a header array
 * starting right where the key ends. Reading wraps the key and then the header flyweight over the
 * same buffer, because the header position is only known from the key's limit, and the message
 * ends where the header array ends. The nested Builder writes the same fields strictly in order,
 * tracking the last one written so that skipping ahead fills earlier fields with defaults.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaHeaderFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaKeyFW;

public final class KafkaProduceDataExFW extends Flyweight
{
    public static final int FIELD_OFFSET_DEFERRED = 0;

    private static final int FIELD_SIZE_DEFERRED = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;

    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_SEQUENCE = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    private static final int FIELD_SIZE_SEQUENCE = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_CRC32C = FIELD_OFFSET_SEQUENCE + FIELD_SIZE_SEQUENCE;

    private static final int FIELD_SIZE_CRC32C = BitUtil.SIZE_OF_INT;

    /**
     * The key begins after the fixed 20-byte prefix: 0 + 4 (deferred) + 8 (timestamp) + 4
     * (sequence) + 4 (crc32c).
     */
    public static final int FIELD_OFFSET_KEY = FIELD_OFFSET_CRC32C + FIELD_SIZE_CRC32C;

    /**
     * This is relative to the key's limit, not to offset(), so headers follow the key with no gap.
     */
    public static final int FIELD_OFFSET_HEADERS = 0;

    /**
     * These are reusable views that every wrap re-points, so objects returned earlier by key() or
     * headers() reflect only the most recent wrap.
     */
    private final KafkaKeyFW keyRO = new KafkaKeyFW();
    private final Array32FW<KafkaHeaderFW> headersRO = new Array32FW<>(new KafkaHeaderFW());

    public int deferred()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_DEFERRED);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public int sequence()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_SEQUENCE);
    }

    /**
     * The value is stored as a 32-bit int but returned as an unsigned long by masking, so stored
     * bits 0xFFFFFFFF read back as 4294967295 rather than -1.
     */
    public long crc32c()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CRC32C) & 0xffff_ffffL;
    }

    public KafkaKeyFW key()
    {
        return keyRO;
    }

    public Array32FW<KafkaHeaderFW> headers()
    {
        return headersRO;
    }

    @Override
    public KafkaProduceDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The key must be wrapped before the headers, because headersRO's start is taken from
        // keyRO.limit().
        keyRO.wrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit);
        headersRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_HEADERS, maxLimit);

        // limit() delegates to headersRO, so this checks the end of the whole message against
        // maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaProduceDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // This follows the same order as wrap, but returns null as soon as any part does not fit
        // within maxLimit; the header start still depends on the key having been wrapped first.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == keyRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit))
        {
            return null;
        }

        if (null == headersRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_HEADERS, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * The message ends at the end of the trailing header array, so this is only meaningful after a
     * wrap.
     */
    @Override
    public int limit()
    {
        return headersRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_PRODUCE_DATA_EX [deferred=%d, timestamp=%d, sequence=%d, crc32c=%d, key=%s, headers=%s]",
                             deferred(), timestamp(), sequence(), crc32c(), key(), headers());
    }

    public static final class Builder extends Flyweight.Builder<KafkaProduceDataExFW>
    {
        /**
         * Field indexes give the write order; lastFieldSet is compared against them to decide what
         * has been written.
         */
        private static final int INDEX_DEFERRED = 0;

        public static final int DEFAULT_DEFERRED = 0;

        private static final int INDEX_TIMESTAMP = INDEX_DEFERRED + 1;

        public static final long DEFAULT_TIMESTAMP = 0L;

        private static final int INDEX_SEQUENCE = INDEX_TIMESTAMP + 1;

        /**
         * Unlike the other defaults, an unset sequence is written as -1.
         */
        public static final int DEFAULT_SEQUENCE = -1;

        private static final int INDEX_CRC32C = INDEX_SEQUENCE + 1;

        public static final long DEFAULT_CRC32C = 0L;

        private static final int INDEX_KEY = INDEX_CRC32C + 1;

        private static final int INDEX_HEADERS = INDEX_KEY + 1;

        private static final int FIELD_COUNT = INDEX_HEADERS + 1;

        private final KafkaKeyFW.Builder keyRW = new KafkaKeyFW.Builder();
        private final Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
            new Array32FW.Builder<>(new KafkaHeaderFW.Builder(), new KafkaHeaderFW());

        /**
         * The value -1 means nothing is written yet. Each setter asserts that its predecessor was
         * the last field written, so setting a field twice or going backwards trips the assertion
         * when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaProduceDataExFW());
        }

        public Builder deferred(
            int value)
        {
            // deferred is the first field, so it can only be written into a builder with nothing
            // written yet.
            assert lastFieldSet == -1;

            // Each fixed field is written at the current limit, and the limit then advances by the
            // field size; checkLimit runs first against maxLimit.
            final int newLimit = limit() + FIELD_SIZE_DEFERRED;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_DEFERRED;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            long value)
        {
            // Skipped earlier fields are back-filled: calling timestamp(t) on a fresh builder
            // first writes deferred 0 at offset, then t at offset+4.
            if (lastFieldSet < INDEX_DEFERRED)
            {
                deferred(DEFAULT_DEFERRED);
            }

            assert lastFieldSet == INDEX_DEFERRED;

            final int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public Builder sequence(
            int value)
        {
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }

            assert lastFieldSet == INDEX_TIMESTAMP;

            final int newLimit = limit() + FIELD_SIZE_SEQUENCE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_SEQUENCE;
            limit(newLimit);
            return this;
        }

        public Builder crc32c(
            long value)
        {
            // Only values that fit an unsigned 32-bit int are accepted, 0 through 4294967295.
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"crc32c\"", value));
            }

            if (value > 0xffff_ffffL)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"crc32c\"", value));
            }

            // Calling crc32c first on a fresh builder cascades through deferred(0), timestamp(0)
            // and sequence(-1), writing 16 bytes before the checksum.
            if (lastFieldSet < INDEX_SEQUENCE)
            {
                sequence(DEFAULT_SEQUENCE);
            }

            assert lastFieldSet == INDEX_SEQUENCE;

            final int newLimit = limit() + FIELD_SIZE_CRC32C;
            checkLimit(newLimit, maxLimit());
            // The mask keeps the low 32 bits, so 4294967295 is stored as int -1 and read back by
            // crc32c() as 4294967295.
            buffer().putInt(limit(), (int) (value & 0xffff_ffffL));
            lastFieldSet = INDEX_CRC32C;
            limit(newLimit);
            return this;
        }

        public Builder key(
            Consumer<KafkaKeyFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_CRC32C)
            {
                crc32c(DEFAULT_CRC32C);
            }

            assert lastFieldSet == INDEX_CRC32C;

            // The key builder is positioned at the current limit, the caller's mutator fills it,
            // and its built limit becomes this builder's limit.
            KafkaKeyFW.Builder keyRW = this.keyRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(keyRW);
            limit(keyRW.build().limit());
            lastFieldSet = INDEX_KEY;

            return this;
        }

        public Builder key(
            KafkaKeyFW field)
        {
            if (lastFieldSet < INDEX_CRC32C)
            {
                crc32c(DEFAULT_CRC32C);
            }

            assert lastFieldSet == INDEX_CRC32C;

            // This copies an already-encoded key verbatim: sizeof() bytes from the source buffer.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder headers(
            Consumer<Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW>> mutator)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                // An unset key is written through an empty mutator, which first writes crc32c(0)
                // and the earlier defaults.
                key((b) -> {});
            }

            assert lastFieldSet == INDEX_KEY;

            Array32FW.Builder<KafkaHeaderFW.Builder, KafkaHeaderFW> headersRW =
                this.headersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(headersRW);
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;

            return this;
        }

        public Builder headers(
            Array32FW<KafkaHeaderFW> field)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                key((b) -> {});
            }

            assert lastFieldSet == INDEX_KEY;

            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_HEADERS;
            return this;
        }

        public Builder headersItem(
            Consumer<KafkaHeaderFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_KEY)
            {
                key((b) -> {});
            }

            // This uses >= rather than ==, since repeated item calls arrive with lastFieldSet
            // already at INDEX_HEADERS.
            assert lastFieldSet >= INDEX_KEY;

            // Only the first item wraps the header array builder at the current limit; later items
            // append to that same builder, and rebuilding after each item keeps this builder's
            // limit at the array's end.
            if (lastFieldSet < INDEX_HEADERS)
            {
                headersRW.wrap(buffer(), limit(), maxLimit());
            }

            headersRW.item(mutator);
            limit(headersRW.build().limit());
            lastFieldSet = INDEX_HEADERS;

            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;

            // Writing starts at offset, and each setter advances the limit from here.
            limit(offset);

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

        @Override
        public Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public KafkaProduceDataExFW build()
        {
            // An unset header array is written as empty, which in turn fills any earlier unset
            // fields, so build() on a freshly wrapped builder yields deferred 0, timestamp 0,
            // sequence -1, crc32c 0, an empty key and empty headers.
            if (lastFieldSet < INDEX_HEADERS)
            {
                headers((b) -> {});
            }

            assert lastFieldSet == INDEX_HEADERS;

            // Resetting lets the next message start again from deferred.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
