/*
 * Reads and writes a record holding one KafkaConditionFW placed at the record start, so the
 * record's extent is exactly the condition's extent. The Builder writes that one condition, either
 * through a mutator or by copying an encoded one, and build writes a condition from an empty
 * mutator if none was set.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaNotFW extends Flyweight
{
    public static final int FIELD_OFFSET_CONDITION = 0;

    private final KafkaConditionFW conditionRO = new KafkaConditionFW();

    /**
     * Returns the shared child reader, which is re-pointed on every wrap.
     */
    public KafkaConditionFW condition()
    {
        return conditionRO;
    }

    @Override
    public KafkaNotFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The condition determines its own length within maxLimit, and this record's limit is
        // taken from it.
        conditionRO.wrap(buffer, offset + FIELD_OFFSET_CONDITION, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaNotFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == conditionRO.tryWrap(buffer, offset + FIELD_OFFSET_CONDITION, maxLimit))
        {
            return null;
        }

        // Guards against the condition's computed end passing maxLimit and reports that as null
        // rather than throwing.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        return conditionRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_NOT [condition=%s]",
                condition());
    }

    public static final class Builder extends Flyweight.Builder<KafkaNotFW>
    {
        private static final int INDEX_CONDITION = 0;

        private static final int FIELD_COUNT = INDEX_CONDITION + 1;

        private final KafkaConditionFW.Builder conditionRW = new KafkaConditionFW.Builder();

        /**
         * Index of the last field written, or -1; only one field exists, so each record accepts
         * exactly one condition call.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaNotFW());
        }

        /**
         * Wraps the condition builder at the current limit; the mutator decides which condition is
         * written.
         */
        public Builder condition(Consumer<KafkaConditionFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_CONDITION - 1;
            final KafkaConditionFW.Builder conditionRW = this.conditionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(conditionRW);
            limit(conditionRW.build().limit());
            lastFieldSet = INDEX_CONDITION;
            return this;
        }

        /**
         * Copies an encoded condition byte for byte, so its size is field.sizeof().
         */
        public Builder condition(KafkaConditionFW field)
        {
            assert lastFieldSet == INDEX_CONDITION - 1;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CONDITION;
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
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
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

        /**
         * If nothing was set, the condition is built from an empty mutator, and whatever that
         * produces is accepted.
         */
        @Override
        public KafkaNotFW build()
        {
            if (lastFieldSet < INDEX_CONDITION)
            {
                condition(b -> { });
            }
            assert lastFieldSet == FIELD_COUNT - 1;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
