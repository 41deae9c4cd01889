/*
 * Reads and writes a header record of four consecutive fields: a variable-length name length, that
 * many name bytes, a variable-length value length, and that many value bytes. A value length of -1
 * marks a null value that has no bytes. Each reader field is wrapped at the previous field's
 * limit, so positions depend on the varint sizes and the declared lengths, and the record ends
 * where the value ends. The Builder writes the fields strictly in order, remembers each declared
 * length, and throws IllegalStateException when the bytes written for name or value differ from
 * it. build() supplies an empty name and a null value for anything left unset.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaHeaderFW extends Flyweight
{
	public static final int FIELD_OFFSET_NAME_LEN = 0;
    public static final int FIELD_OFFSET_NAME = 0;
    public static final int FIELD_OFFSET_VALUE_LEN = 0;
    /**
     * All are zero because each field starts right at the previous field's limit; they are offsets
     * relative to that limit.
     */
    public static final int FIELD_OFFSET_VALUE = 0;


	private final Varint32FW nameLenRO = new Varint32FW();

    private final OctetsFW nameRO = new OctetsFW();

    private final Varint32FW valueLenRO = new Varint32FW();

	/**
	 * value() hides this shared view behind null when the declared length is -1.
	 */
	private OctetsFW valueRO = new OctetsFW();

	public int  nameLen()
	{
		return nameLenRO.value();
	}

    public OctetsFW name()
	{
		return nameRO;
	}

    public int valueLen()
	{
		return valueLenRO.value();
	}

    public OctetsFW value()
	{
		// A length of -1 means null, which differs from length 0, where an empty view is returned.
		return valueLen() == -1 ? null : valueRO;
	}

    @Override
	public KafkaHeaderFW wrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
		super.wrap(buffer, offset, maxLimit);
		nameLenRO.wrap(buffer, offset + FIELD_OFFSET_NAME_LEN, maxLimit);
		// The name view is bounded by the declared nameLen rather than maxLimit, so it covers
		// exactly those bytes.
		nameRO.wrap(buffer, nameLenRO.limit() + FIELD_OFFSET_NAME, nameLenRO.limit() + FIELD_OFFSET_NAME + nameLen());
		valueLenRO.wrap(buffer, nameRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit);
		// A length of -1 contributes zero bytes, so a null value ends the record right after its
		// length varint.
		valueRO.wrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE, valueLenRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen()));

		// limit() is the end of the value, so the whole record, including both declared lengths,
		// is compared against maxLimit.
		checkLimit(limit(), maxLimit);

		return this;
	}

    @Override
    public KafkaHeaderFW tryWrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
        if (null == super.tryWrap(buffer, offset, maxLimit))
		{
			return null;
		}

        if (null == nameLenRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME_LEN, maxLimit))
		{
			return null;
		}

		// The end is computed from the declared length and checked before wrapping, so a length
		// reaching past maxLimit returns null instead of producing a view beyond the bounds.
		int limit = nameLenRO.limit() + FIELD_OFFSET_NAME + nameLen();
		if (limit > maxLimit ||
		    null == nameRO.tryWrap(buffer, nameLenRO.limit() + FIELD_OFFSET_NAME, limit))
		{
		    return null;
		}


        if (null == valueLenRO.tryWrap(buffer, nameRO.limit() + FIELD_OFFSET_VALUE_LEN, maxLimit))
		{
			return null;
		}

		// Same check for the value; with a length of -1 the end equals the end of the length
		// varint.
		limit = valueLenRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen());
		if (limit > maxLimit ||
		    null == valueRO.tryWrap(buffer, valueLenRO.limit() + FIELD_OFFSET_VALUE, limit))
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
		return valueRO.limit();
	}

	@Override
	public String toString()
	{
		return String.format("KAFKA_HEADER [nameLen=%s, name=%s, valueLen=%s, value=%s]", nameLen(), name(), valueLen(), value());
	}

    public static final class Builder extends Flyweight.Builder<KafkaHeaderFW>
	{
        private static final int INDEX_NAME_LEN = 0;
        public static final int DEFAULT_NAME_LEN = 0;

        private static final int INDEX_NAME = 1;

        private static final int INDEX_VALUE_LEN = 2;
        public static final int DEFAULT_VALUE_LEN = 0;

        private static final int INDEX_VALUE = 3;

        private static final int FIELD_COUNT = 4;

        /**
         * The declared name length, kept so the name setters can verify how many bytes they wrote.
         */
        private int dynamicValueNameLen;
        private final Varint32FW.Builder nameLenRW = new Varint32FW.Builder();

        private final OctetsFW.Builder nameRW = new OctetsFW.Builder();

        /**
         * The declared value length, -1 for null, compared by the value setters.
         */
        private int dynamicValueValueLen;
        private final Varint32FW.Builder valueLenRW = new Varint32FW.Builder();

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        /**
         * -1 before any field, then 0 to 3 for nameLen, name, valueLen and value; asserts use it
         * to force that order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaHeaderFW());
        }

        public KafkaHeaderFW.Builder nameLen(int value)
        {
            assert lastFieldSet == -1;
            Varint32FW.Builder nameLenRW = this.nameLenRW.wrap(buffer(), limit(), maxLimit());
            nameLenRW.set(value);
            // The name written next must be exactly this many bytes.
            dynamicValueNameLen = value;
            limit(nameLenRW.build().limit());
            lastFieldSet = INDEX_NAME_LEN;
            return this;
        }

        public KafkaHeaderFW.Builder nameLen(Varint32FW field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueNameLen = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_NAME_LEN;
            return this;
        }


        /**
         * If nameLen was never set, 0 is written first, so any non-empty name written without a
         * nameLen fails the size check.
         */
        private OctetsFW.Builder name()
        {
            if(lastFieldSet < INDEX_NAME_LEN)
            {
                nameLen(DEFAULT_NAME_LEN);
            }
            assert lastFieldSet == INDEX_NAME_LEN;
            return nameRW.wrap(buffer(), limit(), maxLimit());
        }

        public KafkaHeaderFW.Builder name(OctetsFW value)
        {
            final OctetsFW.Builder nameRW = name();
            if (value == null)
            {
                // Unlike value, the name has no null encoding, so the shortest possible name is an
                // empty one.
                throw new IllegalArgumentException(
                    "value cannot be null for field \"name\" that does not default to null");
            }
            nameRW.set(value);
            final int newLimit = nameRW.build().limit();
            final int size$ = newLimit - limit();
            // E.g. nameLen(2) followed by a 3-byte name gives size$ 3 and throws, reporting 3
            // against 2. The bytes are already in the buffer, but limit is not advanced.
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s", size$, dynamicValueNameLen,
                    "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }
        public KafkaHeaderFW.Builder name(Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder nameRW = name();
            mutator.accept(nameRW);
            final int newLimit = nameRW.build().limit();
            final int size$ = newLimit - limit();
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s", size$, dynamicValueNameLen,
                    "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }

        public KafkaHeaderFW.Builder name(DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder nameRW = name();
            nameRW.set(buffer, offset, length);
            final int newLimit = nameRW.build().limit();
            final int size$ = newLimit - limit();
            if (size$ != dynamicValueNameLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"name\", does not match value %d set in %s", size$, dynamicValueNameLen,
                    "nameLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_NAME;
            return this;
        }


        public KafkaHeaderFW.Builder valueLen(int value)
        {
            // The name must already be written; setting nameLen alone is not enough.
            assert lastFieldSet == INDEX_NAME;
            Varint32FW.Builder valueLenRW = this.valueLenRW.wrap(buffer(), limit(), maxLimit());
            valueLenRW.set(value);
            dynamicValueValueLen = value;
            limit(valueLenRW.build().limit());
            lastFieldSet = INDEX_VALUE_LEN;
            return this;
        }

        public KafkaHeaderFW.Builder valueLen(Varint32FW field)
        {
            assert lastFieldSet == INDEX_NAME;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueValueLen = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_VALUE_LEN;
            return this;
        }


        private OctetsFW.Builder value()
        {
            if(lastFieldSet < INDEX_VALUE_LEN)
            {
                // Here the default is 0, which means an empty value, whereas build() writes -1,
                // which means null.
                valueLen(DEFAULT_VALUE_LEN);
            }
            assert lastFieldSet == INDEX_VALUE_LEN;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public KafkaHeaderFW.Builder value(OctetsFW value)
        {
            final OctetsFW.Builder valueRW = value();
            int size$;
            int newLimit;
            // A null value writes no bytes and counts as size -1, so it passes only when valueLen
            // was -1.
            if (value == null)
            {
                size$ = -1;
                newLimit = limit();
            }
            else
            {
                valueRW.set(value);
                newLimit = valueRW.build().limit();
                size$ = newLimit - limit();
            }
            // E.g. valueLen(4) followed by value(null) compares -1 against 4 and throws.
            if (size$ != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s", size$, dynamicValueValueLen,
                    "valueLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }
        public KafkaHeaderFW.Builder value(Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder valueRW = value();
            mutator.accept(valueRW);
            final int newLimit = valueRW.build().limit();
            final int size$ = newLimit - limit();
            if (size$ != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s", size$, dynamicValueValueLen,
                    "valueLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public KafkaHeaderFW.Builder value(DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            final int newLimit = valueRW.build().limit();
            final int size$ = newLimit - limit();
            if (size$ != dynamicValueValueLen)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s", size$, dynamicValueValueLen,
                    "valueLen"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }


        @Override
        public KafkaHeaderFW.Builder wrap(
			final MutableDirectBuffer buffer,
			final int offset,
			final int maxLimit)
		{
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts directly at offset, because the record has no fixed header.
            limit(offset);

            return this;
        }

        @Override
        public KafkaHeaderFW.Builder wrap(
			final ArrayFW.Builder<?, ?, ?> array)
		{
            super.wrap(array);
            // Only the field order is reset here; the start position comes from super.wrap.
            lastFieldSet = -1;
            return this;
        }

        @Override
		public KafkaHeaderFW.Builder rewrap()
		{
            super.rewrap();
            return this;
        }

        @Override
        public KafkaHeaderFW build()
		{
            if (lastFieldSet < INDEX_VALUE)
            {
                // The name is written as zero bytes copied from the current position, which passes
                // only if nameLen is 0. That holds when nameLen was also left unset.
                if (lastFieldSet < INDEX_NAME)
                {
                    name(buffer(), limit(), 0);
                }
                if (lastFieldSet < INDEX_VALUE_LEN)
                {
                    // An unset value length defaults to -1, so the record encodes a null value.
                    valueLen(-1);
                }
                // If valueLen was set to anything other than -1, this null write throws the size
                // mismatch.
                value((OctetsFW) null);
            }
            assert lastFieldSet == INDEX_VALUE;
            // Resets progress so the builder can be reused after build.
            lastFieldSet = -1;
            return super.build();
        }


    }



}
