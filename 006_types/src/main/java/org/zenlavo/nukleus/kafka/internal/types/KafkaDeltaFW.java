/*
 * Reads and writes a record made of a delta type followed by an 8-byte ancestor offset in an
 * Agrona buffer. The reader wraps the nested type flyweight at the start of the record and reads
 * the long immediately after the point where that type ends, so the offset's position and the
 * record's limit both depend on the type's encoded size. The Builder writes the two fields
 * strictly in order and tracks its progress in lastFieldSet. build() fills any field left
 * unwritten with its default before returning the reader.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaDeltaFW extends Flyweight
{
	public static final int FIELD_OFFSET_TYPE = 0;
    /**
     * Offsets are relative to the end of the preceding field, not to the record start, so
     * ancestorOffset begins exactly where the type ends.
     */
    public static final int FIELD_OFFSET_ANCESTOR_OFFSET = 0;



	private static final int FIELD_SIZE_ANCESTOR_OFFSET = 8;

	/**
	 * type() returns this same instance, which each wrap re-points, so a returned view reflects
	 * only the most recently wrapped record.
	 */
	private KafkaDeltaTypeFW typeRO = new KafkaDeltaTypeFW();


	public KafkaDeltaTypeFW type()
	{
		return typeRO;
	}

	public long ancestorOffset()
	{
		// E.g. if the type ends at offset 11, the long is read from bytes 11 through 18 and
		// limit() is 19.
		return buffer().getLong(typeRO.limit() + FIELD_OFFSET_ANCESTOR_OFFSET);
	}

    @Override
	public KafkaDeltaFW wrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
		super.wrap(buffer, offset, maxLimit);
		// The type must be wrapped before limit() is consulted, because limit() is derived from
		// the type's own limit.
		typeRO.wrap(buffer, offset + FIELD_OFFSET_TYPE, maxLimit);

		checkLimit(limit(), maxLimit);

		return this;
	}

    @Override
    public KafkaDeltaFW tryWrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
        if (null == super.tryWrap(buffer, offset, maxLimit))
		{
			return null;
		}

        if (null == typeRO.tryWrap(buffer, offset + FIELD_OFFSET_TYPE, maxLimit))
		{
			return null;
		}

		// Catches a type that fits while the 8-byte offset after it would run past maxLimit.
		if (limit() > maxLimit)
		{
			return null;
		}

		return this;
	}

	@Override
	public int limit()
	{
		return typeRO.limit() + FIELD_OFFSET_ANCESTOR_OFFSET + FIELD_SIZE_ANCESTOR_OFFSET;
	}

	@Override
	public String toString()
	{
		return String.format("KAFKA_DELTA [type=%s, ancestorOffset=%d]", type(), ancestorOffset());
	}

    public static final class Builder extends Flyweight.Builder<KafkaDeltaFW>
	{
        private static final int INDEX_TYPE = 0;
        public static final KafkaDeltaType DEFAULT_TYPE = KafkaDeltaType.NONE;

        private static final int INDEX_ANCESTOR_OFFSET = 1;
        public static final long DEFAULT_ANCESTOR_OFFSET = -1L;

        private static final int FIELD_COUNT = 2;

        private final KafkaDeltaTypeFW.Builder typeRW = new KafkaDeltaTypeFW.Builder();

        /**
         * -1 means nothing has been written yet, 0 means the type is written and 1 means the
         * offset is written; the setters assert on it to enforce field order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaDeltaFW());
        }

        public KafkaDeltaFW.Builder type(Consumer<KafkaDeltaTypeFW.Builder> mutator)
        {
            assert lastFieldSet == -1;
            KafkaDeltaTypeFW.Builder typeRW = this.typeRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(typeRW);
            // Advances past whatever the nested builder wrote, so the offset lands directly after
            // the type.
            limit(typeRW.build().limit());
            lastFieldSet = INDEX_TYPE;
            return this;
        }

        public KafkaDeltaFW.Builder type(KafkaDeltaTypeFW field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_TYPE;
            return this;
        }

        public KafkaDeltaFW.Builder ancestorOffset(long value)
        {
            // Setting only the offset writes the NONE type first, so the layout stays type then
            // offset.
            if (lastFieldSet < INDEX_TYPE)
            {
                type(b -> b.set(DEFAULT_TYPE));
            }
            assert lastFieldSet == INDEX_TYPE;
            int newLimit = limit() + FIELD_SIZE_ANCESTOR_OFFSET;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value);
            lastFieldSet = INDEX_ANCESTOR_OFFSET;
            limit(newLimit);
            return this;
        }


        @Override
        public KafkaDeltaFW.Builder wrap(
			final MutableDirectBuffer buffer,
			final int offset,
			final int maxLimit)
		{
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing begins at offset, because the record has no header before its first field.
            limit(offset);

            return this;
        }

        @Override
        public KafkaDeltaFW.Builder wrap(
			final ArrayFW.Builder<?, ?, ?> array)
		{
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
		public KafkaDeltaFW.Builder rewrap()
		{
            super.rewrap();
            return this;
        }

        @Override
        public KafkaDeltaFW build()
		{
            // An untouched builder therefore yields type NONE and ancestorOffset -1.
            if (lastFieldSet < INDEX_ANCESTOR_OFFSET)
            {
                ancestorOffset(DEFAULT_ANCESTOR_OFFSET);
            }
            assert lastFieldSet == INDEX_ANCESTOR_OFFSET;
            // Resets progress so the builder can be wrapped again for another record.
            lastFieldSet = -1;
            return super.build();
        }


    }



}
