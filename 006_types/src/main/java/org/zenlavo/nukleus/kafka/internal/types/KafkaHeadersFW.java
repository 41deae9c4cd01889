/*
 * Reads and writes a header-match record over an Agrona buffer without copying it: a varint32 name
 * length, exactly that many name bytes, then an Array32FW of KafkaValueMatchFW entries. wrap and
 * tryWrap place three reusable child flyweights one after another, each starting at the previous
 * one's limit, so the whole record ends where the values array ends. The nested Builder appends
 * the same fields in the fixed order nameLen, name, values, and tracks its progress in
 * lastFieldSet. Accessors return the shared child flyweights, so their contents change whenever
 * this flyweight is wrapped again.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaHeadersFW extends Flyweight
{
    /**
     * Every FIELD_OFFSET constant is 0 and is added to the previous field's limit rather than to
     * the record start, because the fields before it have variable length.
     */
    public static final int FIELD_OFFSET_NAME_LEN = 0;

    public static final int FIELD_OFFSET_NAME = FIELD_OFFSET_NAME_LEN;

    public static final int FIELD_OFFSET_VALUES = FIELD_OFFSET_NAME;

    /**
     * These child readers are re-pointed on every wrap, so a reference returned by an accessor
     * shows whichever record was wrapped most recently.
     */
    private final Varint32FW nameLenRO = new Varint32FW();

    private final OctetsFW nameRO = new OctetsFW();

    private final Array32FW<KafkaValueMatchFW> valuesRO =
        new Array32FW<KafkaValueMatchFW>(new KafkaValueMatchFW());

    public int nameLen()
    {
        return nameLenRO.value();
    }

    public OctetsFW name()
    {
        return nameRO;
    }

    public Array32FW<KafkaValueMatchFW> values()
    {
        return valuesRO;
    }

    @Override
    public KafkaHeadersFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        nameLenRO.wrap(buffer, offset + FIELD_OFFSET_NAME_LEN, maxLimit);
        // The name window is exactly nameLen bytes long and starts right after the varint; for
        // example, a varint ending at 11 that holds 5 gives a name spanning [11, 16).
        nameRO.wrap(buffer, nameLenRO.limit() + FIELD_OFFSET_NAME, nameLenRO.limit() + FIELD_OFFSET_NAME + nameLen());
        // The values array starts where the name ends and may extend up to maxLimit; its own
        // encoded length decides where the record ends.
        valuesRO.wrap(buffer, nameRO.limit() + FIELD_OFFSET_VALUES, maxLimit);
        // The end is only known after all children are placed, so the bound against maxLimit is
        // checked last.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaHeadersFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == nameLenRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME_LEN, maxLimit))
        {
            return null;
        }
        // The computed end of the name both bounds the name window and lets an overrun be rejected
        // before the name is wrapped.
        int limit = nameLenRO.limit() + FIELD_OFFSET_NAME + nameLen();

        // Every failure here returns null instead of throwing, which lets callers probe a buffer
        // that may hold only part of a record.
        if (limit > maxLimit ||
            null == nameRO.tryWrap(buffer, nameLenRO.limit() + FIELD_OFFSET_NAME, limit))
        {
            return null;
        }

        if (null == valuesRO.tryWrap(buffer, nameRO.limit() + FIELD_OFFSET_VALUES, maxLimit))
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
        // No total length is stored, so the record's end is taken from its last field.
        return valuesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_HEADERS [nameLen=%s, name=%s, values=%s]",
                nameLen(), name(), values());
    }

    /**
     * Appends fields at limit() in the buffer it wraps; each setter advances limit() past what it
     * wrote.
     */
    public static final class Builder extends Flyweight.Builder<KafkaHeadersFW>
    {
        private static final int INDEX_NAME_LEN = 0;
        public static final int DEFAULT_NAME_LEN = 0;

        private static final int INDEX_NAME = 1;

        private static final int INDEX_VALUES = 2;

        private static final int FIELD_COUNT = INDEX_VALUES + 1;

        /**
         * Holds the declared name length so that every name setter can compare it with the number
         * of bytes actually written.
         */
        private int dynamicValueNameLen;

        private final Varint32FW.Builder nameLenRW = new Varint32FW.Builder();

        private final OctetsFW.Builder nameRW = new OctetsFW.Builder();

        private final Array32FW.Builder<KafkaValueMatchFW.Builder, KafkaValueMatchFW> valuesRW =
            new Array32FW.Builder<KafkaValueMatchFW.Builder, KafkaValueMatchFW>(
                new KafkaValueMatchFW.Builder(), new KafkaValueMatchFW());

        /**
         * Index of the last field written, or -1 for none; the asserts enforce field order only
         * when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaHeadersFW());
        }

        /**
         * Must be the first field; the value is also kept so the later name write can be checked
         * against it.
         */
        public Builder nameLen(int value)
        {
            assert lastFieldSet == INDEX_NAME_LEN - 1;
            final Varint32FW.Builder nameLenRW = this.nameLenRW.wrap(buffer(), limit(), maxLimit());
            nameLenRW.set(value);
            dynamicValueNameLen = value;
            limit(nameLenRW.build().limit());
            lastFieldSet = INDEX_NAME_LEN;
            return this;
        }

        /**
         * Copies an already-encoded varint byte for byte, so it takes field.sizeof() bytes and its
         * decoded value becomes the expected name length.
         */
        public Builder nameLen(Varint32FW field)
        {
            assert lastFieldSet == INDEX_NAME_LEN - 1;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueNameLen = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_NAME_LEN;
            return this;
        }

        /**
         * If nameLen was skipped, this writes the default 0 first, so only an empty name can then
         * pass the size check.
         */
        private OctetsFW.Builder name()
        {
            if (lastFieldSet < INDEX_NAME_LEN)
            {
                nameLen(DEFAULT_NAME_LEN);
            }
            assert lastFieldSet == INDEX_NAME_LEN;
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder name(OctetsFW value)
        {
            OctetsFW.Builder nameRW = name();
            int newLimit;
            // The null check runs after name() may already have written the default length into
            // the buffer.
            if (value == null)
            {
                throw new IllegalArgumentException(
                        "value cannot be null for field \"name\" that does not default to null");
            }
            else
            {
                nameRW.set(value);
                newLimit = nameRW.build().limit();
            }
            // For example, nameLen(4) followed by a 5-byte name gives size 5, which is not 4, so
            // this throws; the bytes remain in the buffer but limit() is not advanced.
            int size$ = newLimit - limit();
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s",
                    size$, dynamicValueNameLen, "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }

        public Builder name(Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder nameRW = name();
            mutator.accept(nameRW);
            int newLimit = nameRW.build().limit();
            int size$ = newLimit - limit();
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s",
                    size$, dynamicValueNameLen, "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }

        public Builder name(DirectBuffer buffer, int offset, int length)
        {
            OctetsFW.Builder nameRW = name();
            nameRW.set(buffer, offset, length);
            int newLimit = nameRW.build().limit();
            int size$ = newLimit - limit();
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s",
                    size$, dynamicValueNameLen, "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }

        /**
         * Wraps the array builder at the current limit and lets the mutator add the items; the
         * array must come directly after name.
         */
        public Builder values(
            Consumer<Array32FW.Builder<KafkaValueMatchFW.Builder, KafkaValueMatchFW>> mutator)
        {
            assert lastFieldSet == INDEX_VALUES - 1;
            final Array32FW.Builder<KafkaValueMatchFW.Builder, KafkaValueMatchFW> valuesRW =
                    this.valuesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(valuesRW);
            limit(valuesRW.build().limit());
            lastFieldSet = INDEX_VALUES;
            return this;
        }

        /**
         * Copies an encoded array verbatim, so its item count and items are taken exactly as they
         * are.
         */
        public Builder values(Array32FW<KafkaValueMatchFW> field)
        {
            assert lastFieldSet == INDEX_VALUES - 1;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_VALUES;
            return this;
        }

        /**
         * The first call opens the array at the current limit, and later calls keep appending to
         * that same array; the assert accepts both the state after name and the state after
         * values.
         */
        public Builder valuesItem(Consumer<KafkaValueMatchFW.Builder> mutator)
        {
            assert lastFieldSet >= INDEX_VALUES - 1;
            if (lastFieldSet < INDEX_VALUES)
            {
                valuesRW.wrap(buffer(), limit(), maxLimit());
            }
            valuesRW.item(mutator);
            limit(valuesRW.build().limit());
            lastFieldSet = INDEX_VALUES;
            return this;
        }

        /**
         * Starts a fresh record at offset and clears the field order, so the builder can be
         * reused.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the field order is reset here; where writing starts is left to the superclass.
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

        /**
         * Only values gets a default here, an empty array; name must already be written, or the
         * assert in values fails when assertions are enabled.
         */
        @Override
        public KafkaHeadersFW build()
        {
            if (lastFieldSet < INDEX_VALUES)
            {
                values(b -> { });
            }
            assert lastFieldSet == FIELD_COUNT - 1;
            // Clears the order state so the next record must start again with nameLen.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
