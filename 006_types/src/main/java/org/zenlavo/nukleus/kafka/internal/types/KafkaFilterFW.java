/*
 * Views and builds a filter whose only field is a 32-bit-counted array of condition flyweights in
 * an Agrona buffer. The reader delegates both bounds checking and limit to the array flyweight, so
 * the filter occupies exactly the array's bytes. The Builder can write the whole array through a
 * mutator, copy an existing encoded array, or append conditions one at a time. build() writes an
 * empty array if nothing was set.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaFilterFW extends Flyweight
{

	public static final int FIELD_OFFSET_CONDITIONS = 0;


    /**
     * conditions() returns this shared view, which each wrap re-points, so it reflects only the
     * most recently wrapped filter.
     */
    private final Array32FW<KafkaConditionFW> conditionsRO = new Array32FW<>(new KafkaConditionFW());

	public Array32FW<KafkaConditionFW> conditions()
	{
		return conditionsRO;
	}

    @Override
	public KafkaFilterFW wrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
		super.wrap(buffer, offset, maxLimit);
		// The array is wrapped first because limit() is simply the array's limit.
		conditionsRO.wrap(buffer, offset + FIELD_OFFSET_CONDITIONS, maxLimit);

		checkLimit(limit(), maxLimit);

		return this;
	}

    @Override
    public KafkaFilterFW tryWrap(
		final DirectBuffer buffer,
		final int offset,
		final int maxLimit)
	{
        if (null == super.tryWrap(buffer, offset, maxLimit))
		{
			return null;
		}

        // Any failure reported by the array flyweight rejects the whole filter.
        if (null == conditionsRO.tryWrap(buffer, offset + FIELD_OFFSET_CONDITIONS, maxLimit))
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
		return conditionsRO.limit();
	}

	@Override
	public String toString()
	{
		return String.format("KAFKA_FILTER [conditions=%s]", conditions());
	}

    public static final class Builder extends Flyweight.Builder<KafkaFilterFW>
	{

        private static final int INDEX_CONDITIONS = 0;

        private static final int FIELD_COUNT = 1;

        private final Array32FW.Builder<KafkaConditionFW.Builder, KafkaConditionFW> conditionsRW =
		    new Array32FW.Builder<>(new KafkaConditionFW.Builder(), new KafkaConditionFW());

        /**
         * Stays -1 until the conditions field is written, then becomes 0; build() reads it to
         * decide whether to write the default.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaFilterFW());
        }

        public KafkaFilterFW.Builder conditions(Consumer<Array32FW.Builder<KafkaConditionFW.Builder, KafkaConditionFW>> mutator)
        {
            assert lastFieldSet == -1;
            Array32FW.Builder<KafkaConditionFW.Builder, KafkaConditionFW> conditionsRW = this.conditionsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(conditionsRW);
            // Finishes the array, and its limit becomes the end of the filter.
            limit(conditionsRW.build().limit());
            lastFieldSet = INDEX_CONDITIONS;
            return this;
        }

        public KafkaFilterFW.Builder conditions(Array32FW<KafkaConditionFW> field)
        {
            assert lastFieldSet == -1;
            // Copies the field.sizeof() bytes of an already encoded array verbatim instead of
            // rebuilding it.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CONDITIONS;
            return this;
        }

        public KafkaFilterFW.Builder conditionsItem(Consumer<KafkaConditionFW.Builder> mutator)
        {
            assert lastFieldSet >= -1;
            // Only the first item wraps the array builder at the current limit, and later items
            // keep appending to that same array.
            if(lastFieldSet < INDEX_CONDITIONS)
            {
                conditionsRW.wrap(buffer(), limit(), maxLimit());
            }
            conditionsRW.item(mutator);
            // The array is rebuilt after every item, so the filter's limit always covers all items
            // added so far.
            limit(conditionsRW.build().limit());
            lastFieldSet = INDEX_CONDITIONS;
            return this;
        }

        @Override
        public KafkaFilterFW.Builder wrap(
			final MutableDirectBuffer buffer,
			final int offset,
			final int maxLimit)
		{
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public KafkaFilterFW.Builder wrap(
			final ArrayFW.Builder<?, ?, ?> array)
		{
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
		public KafkaFilterFW.Builder rewrap()
		{
            super.rewrap();
            return this;
        }

        @Override
        public KafkaFilterFW build()
		{
            if (lastFieldSet < INDEX_CONDITIONS)
            {
                // Writes an empty array, so a filter with no conditions is still a complete
                // encoding.
                conditions(b -> {});
            }
            assert lastFieldSet == INDEX_CONDITIONS;
            // Resets progress so the builder can be reused after build.
            lastFieldSet = -1;
            return super.build();
        }


    }



}
