/*
 * Reads and writes a Kafka data extension laid out as a 4-byte typeId, then a 1-byte kind, then
 * one variant payload chosen by that kind: produce, fetch, meta, describe or merged. Wrapping
 * reads the kind byte and wraps only the matching nested flyweight at offset+5. limit() then
 * delegates to that nested flyweight, so the variant decides the record's size. The nested read
 * and write flyweights are created on first use and reused across wraps. The Builder takes typeId
 * first and then a variant setter, and each variant setter writes the kind byte before its
 * payload.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;

public final class KafkaDataExFW extends Flyweight
{
    /**
     * The typeId is a 4-byte int stored first, so with the record at offset 100 it fills bytes 100
     * to 103.
     */
    private static final int FIELD_SIZE_TYPE_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_KIND = Byte.BYTES;

    /**
     * Kind sits directly after typeId, at relative offset 4.
     */
    private static final int FIELD_OFFSET_KIND =
            FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    /**
     * KIND_MERGED is 255, which kind() can return only because it masks the byte to an unsigned
     * value; a signed read of that byte would give -1.
     */
    public static final int KIND_MERGED = 255;

    /**
     * Every variant starts at relative offset 5 (4-byte typeId plus 1-byte kind), so all five
     * variant offsets share this value.
     */
    public static final int FIELD_OFFSET_MERGED =
            FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_META = 3;

    public static final int FIELD_OFFSET_META =
            FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_DESCRIBE = 32;

    public static final int FIELD_OFFSET_DESCRIBE =
            FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_FETCH = 1;

    public static final int FIELD_OFFSET_FETCH =
            FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_PRODUCE = 0;

    public static final int FIELD_OFFSET_PRODUCE =
            FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * Nested read flyweights, created lazily by their accessors; only the one matching kind() is
     * positioned by the most recent wrap or tryWrap.
     */
    private KafkaMergedDataExFW mergedRO;
    private KafkaMetaDataExFW metaRO;
    private KafkaDescribeDataExFW describeRO;
    private KafkaFetchDataExFW fetchRO;
    private KafkaProduceDataExFW produceRO;

    public int kind()
    {
        // Masks with 0xff so that a stored byte 0xFF reads as 255 and matches KIND_MERGED.
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xff;
    }

    public int typeId()
    {
        // Masking to an unsigned long and casting back to int leaves the 32 bits unchanged, so
        // stored values above Integer.MAX_VALUE come back negative.
        return (int)(buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID) & 0xffff_ffffL);
    }

    /**
     * Returns the shared flyweight without wrapping it; its contents mean something only after
     * wrap or tryWrap saw KIND_MERGED.
     */
    public KafkaMergedDataExFW merged()
    {
        if (mergedRO == null)
        {
            mergedRO = new KafkaMergedDataExFW();
        }
        return mergedRO;
    }

    public KafkaMetaDataExFW meta()
    {
        if (metaRO == null)
        {
            metaRO = new KafkaMetaDataExFW();
        }
        return metaRO;
    }

    public KafkaDescribeDataExFW describe()
    {
        if (describeRO == null)
        {
            describeRO = new KafkaDescribeDataExFW();
        }
        return describeRO;
    }

    public KafkaFetchDataExFW fetch()
    {
        if (fetchRO == null)
        {
            fetchRO = new KafkaFetchDataExFW();
        }
        return fetchRO;
    }

    public KafkaProduceDataExFW produce()
    {
        if (produceRO == null)
        {
            produceRO = new KafkaProduceDataExFW();
        }
        return produceRO;
    }

    @Override
    public KafkaDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base tryWrap must succeed first so that buffer() and offset() point at this record
        // before kind() reads the kind byte.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // Only the variant named by the kind byte is wrapped; any other kind value wraps nothing
        // and goes straight to the limit check with the default limit.
        switch (kind())
        {
        case KIND_PRODUCE:
            if (produce().tryWrap(buffer, offset + FIELD_OFFSET_PRODUCE, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_FETCH:
            if (fetch().tryWrap(buffer, offset + FIELD_OFFSET_FETCH, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_META:
            if (meta().tryWrap(buffer, offset + FIELD_OFFSET_META, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_DESCRIBE:
            if (describe().tryWrap(buffer, offset + FIELD_OFFSET_DESCRIBE, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_MERGED:
            if (merged().tryWrap(buffer, offset + FIELD_OFFSET_MERGED, maxLimit) == null)
            {
                return null;
            }
            break;
        }
        // For a known kind, limit() is the variant's end; for any other kind, this is the only
        // check that the typeId fits within maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public KafkaDataExFW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        // Unlike tryWrap, this path reports an overrun through the wrap calls and checkLimit
        // instead of returning null.
        super.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case KIND_PRODUCE:
            produce().wrap(buffer, offset + FIELD_OFFSET_PRODUCE, maxLimit);
            break;
        case KIND_FETCH:
            fetch().wrap(buffer, offset + FIELD_OFFSET_FETCH, maxLimit);
            break;
        case KIND_META:
            meta().wrap(buffer, offset + FIELD_OFFSET_META, maxLimit);
            break;
        case KIND_DESCRIBE:
            describe().wrap(buffer, offset + FIELD_OFFSET_DESCRIBE, maxLimit);
            break;
        case KIND_MERGED:
            merged().wrap(buffer, offset + FIELD_OFFSET_MERGED, maxLimit);
            break;
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // The record ends where the active variant ends; with the record at offset 100, a produce
        // payload starting at 105 determines the end.
        switch (kind())
        {
        case KIND_PRODUCE:
            return produce().limit();
        case KIND_FETCH:
            return fetch().limit();
        case KIND_META:
            return meta().limit();
        case KIND_DESCRIBE:
            return describe().limit();
        case KIND_MERGED:
            return merged().limit();
        default:
            // For an unrecognised kind the limit stops after the 4-byte typeId: offset 100 gives
            // 104.
            return offset() + FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;
        }
    }

    @Override
    public String toString()
    {
        // Prints typeId together with the active variant's own text; an unrecognised kind prints
        // only typeId.
        switch (kind())
        {
        case KIND_PRODUCE:
            return String.format("KAFKA_DATA_EX [typeId=%d, produce=%s]", typeId(), produce());
        case KIND_FETCH:
            return String.format("KAFKA_DATA_EX [typeId=%d, fetch=%s]", typeId(), fetch());
        case KIND_META:
            return String.format("KAFKA_DATA_EX [typeId=%d, meta=%s]", typeId(), meta());
        case KIND_DESCRIBE:
            return String.format("KAFKA_DATA_EX [typeId=%d, describe=%s]", typeId(), describe());
        case KIND_MERGED:
            return String.format("KAFKA_DATA_EX [typeId=%d, merged=%s]", typeId(), merged());
        default:
            return String.format("KAFKA_DATA_EX [typeId=%d]", typeId());
        }
    }

    /**
     * Writes a record in place: typeId first, then one variant setter, then build. The variant
     * setters leave lastFieldSet at INDEX_TYPE_ID, so build's assertion passes after a variant is
     * written.
     */
    public static final class Builder extends Flyweight.Builder<KafkaDataExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private KafkaMergedDataExFW.Builder mergedRW;
        private KafkaMetaDataExFW.Builder metaRW;
        private KafkaDescribeDataExFW.Builder describeRW;
        private KafkaFetchDataExFW.Builder fetchRW;
        private KafkaProduceDataExFW.Builder produceRW;
        /**
         * -1 means nothing has been written since wrap; 0 means typeId is set.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaDataExFW());
        }

        public Builder typeId(
            int value)
        {
            // typeId must be the first write after wrap; with assertions enabled, a second call
            // fails here.
            assert lastFieldSet == -1;
            // Checks that the 4 bytes fit, writes them at the current limit, then moves the limit
            // past them.
            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = 0;
            limit(newLimit);
            return this;
        }

        public Builder kind(
            int value)
        {
            // Every variant setter calls this, so each one requires typeId to be written already.
            assert lastFieldSet == INDEX_TYPE_ID : "Field \"typeId\" is not set";
            // The kind byte goes to the fixed position offset+4 whatever the current limit is, and
            // the limit then moves to offset+5, where the variant or copied field is written.
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte) (value & 0xff));
            limit(offset() + FIELD_OFFSET_KIND + FIELD_SIZE_KIND);
            return this;
        }

        private KafkaMergedDataExFW.Builder merged()
        {
            // The nested builder may use everything up to this builder's maxLimit; the caller
            // reads the real end back from build().limit().
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (mergedRW == null)
            {
                mergedRW = new KafkaMergedDataExFW.Builder();
            }
            // The reused nested builder is rewrapped on every call, so it always starts fresh at
            // offset+5.
            return mergedRW.wrap(buffer(), offset() + FIELD_OFFSET_MERGED, newLimit);
        }

        public Builder merged(
            Consumer<KafkaMergedDataExFW.Builder> mutator)
        {
            // The kind is set first so the mutator writes into the payload slot; after the mutator
            // returns, the limit becomes the end of the built merged payload.
            kind(KIND_MERGED);
            final KafkaMergedDataExFW.Builder merged = merged();
            mutator.accept(merged);
            limit(merged.build().limit());
            return this;
        }

        public Builder merged(
            KafkaMergedDataExFW field)
        {
            kind(KIND_MERGED);
            // Copies the encoded merged bytes unchanged, starting at offset+5 (the limit kind()
            // left), after checkLimit confirms they fit within maxLimit.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private KafkaMetaDataExFW.Builder meta()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (metaRW == null)
            {
                metaRW = new KafkaMetaDataExFW.Builder();
            }
            return metaRW.wrap(buffer(), offset() + FIELD_OFFSET_META, newLimit);
        }

        public Builder meta(
            Consumer<KafkaMetaDataExFW.Builder> mutator)
        {
            // Same steps as merged: kind 3 is written, then the meta payload is built in place at
            // offset+5.
            kind(KIND_META);
            final KafkaMetaDataExFW.Builder meta = meta();
            mutator.accept(meta);
            limit(meta.build().limit());
            return this;
        }

        public Builder meta(
            KafkaMetaDataExFW field)
        {
            // Copies an encoded meta payload unchanged after the kind byte.
            kind(KIND_META);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private KafkaDescribeDataExFW.Builder describe()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (describeRW == null)
            {
                describeRW = new KafkaDescribeDataExFW.Builder();
            }
            return describeRW.wrap(buffer(), offset() + FIELD_OFFSET_DESCRIBE, newLimit);
        }

        public Builder describe(
            Consumer<KafkaDescribeDataExFW.Builder> mutator)
        {
            // Kind 32 is written, then the describe payload is built in place at offset+5.
            kind(KIND_DESCRIBE);
            final KafkaDescribeDataExFW.Builder describe = describe();
            mutator.accept(describe);
            limit(describe.build().limit());
            return this;
        }

        public Builder describe(
            KafkaDescribeDataExFW field)
        {
            // Copies an encoded describe payload unchanged after the kind byte.
            kind(KIND_DESCRIBE);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private KafkaFetchDataExFW.Builder fetch()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (fetchRW == null)
            {
                fetchRW = new KafkaFetchDataExFW.Builder();
            }
            return fetchRW.wrap(buffer(), offset() + FIELD_OFFSET_FETCH, newLimit);
        }

        public Builder fetch(
            Consumer<KafkaFetchDataExFW.Builder> mutator)
        {
            // Kind 1 is written, then the fetch payload is built in place at offset+5.
            kind(KIND_FETCH);
            final KafkaFetchDataExFW.Builder fetch = fetch();
            mutator.accept(fetch);
            limit(fetch.build().limit());
            return this;
        }

        public Builder fetch(
            KafkaFetchDataExFW field)
        {
            // Copies an encoded fetch payload unchanged after the kind byte.
            kind(KIND_FETCH);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private KafkaProduceDataExFW.Builder produce()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (produceRW == null)
            {
                produceRW = new KafkaProduceDataExFW.Builder();
            }
            return produceRW.wrap(buffer(), offset() + FIELD_OFFSET_PRODUCE, newLimit);
        }

        public Builder produce(
            Consumer<KafkaProduceDataExFW.Builder> mutator)
        {
            // Kind 0 is written, then the produce payload is built in place at offset+5.
            kind(KIND_PRODUCE);
            final KafkaProduceDataExFW.Builder produce = produce();
            mutator.accept(produce);
            limit(produce.build().limit());
            return this;
        }

        public Builder produce(
            KafkaProduceDataExFW field)
        {
            // Copies an encoded produce payload unchanged after the kind byte.
            kind(KIND_PRODUCE);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        @Override
        public KafkaDataExFW build()
        {
            // Only typeId is asserted here; nothing checks that a variant setter was called.
            assert lastFieldSet == INDEX_TYPE_ID : "Field \"typeId\" is not set";
            return super.build();
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the field-order state so a reused builder accepts typeId again for the next
            // record.
            lastFieldSet = -1;
            return this;
        }
    }
}
