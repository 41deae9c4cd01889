/*
 * Reads and writes a route extension made of three back-to-back fields: a String16FW topic, a
 * KafkaDeltaTypeFW and a KafkaOffsetTypeFW. Wrapping places each field at the end of the one
 * before it, so the record's limit is simply the end of the last field. The Builder writes fields
 * in that order from its current limit, tracking progress in lastFieldSet; fields left unset are
 * filled with defaults, so a caller can set only the topic and call build.
 */
package org.zenlavo.nukleus.kafka.internal.types.control;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaTypeFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetTypeFW;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaRouteExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TOPIC = 0;

    /**
     * Both this offset and the next are relative to the end of the preceding field, not to the
     * record start.
     */
    public static final int FIELD_OFFSET_DELTA_TYPE = 0;

    public static final int FIELD_OFFSET_DEFAULT_OFFSET = 0;

    /**
     * Reusable views repositioned by each wrap; their contents describe whichever record was
     * wrapped last.
     */
    private final String16FW topicRO = new String16FW();
    private KafkaDeltaTypeFW deltaTypeRO = new KafkaDeltaTypeFW();
    private KafkaOffsetTypeFW defaultOffsetRO = new KafkaOffsetTypeFW();

    public String16FW topic()
    {
        return topicRO;
    }

    public KafkaDeltaTypeFW deltaType()
    {
        return deltaTypeRO;
    }

    public KafkaOffsetTypeFW defaultOffset()
    {
        return defaultOffsetRO;
    }

    @Override
    public KafkaRouteExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);
        // Each field starts at the previous field's limit, so the topic must be wrapped before the
        // delta type and the delta type before the default offset.
        deltaTypeRO.wrap(buffer, topicRO.limit() + FIELD_OFFSET_DELTA_TYPE, maxLimit);
        defaultOffsetRO.wrap(buffer, deltaTypeRO.limit() + FIELD_OFFSET_DEFAULT_OFFSET, maxLimit);

        // limit() reads the end of the last field, so this check covers all three fields together.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaRouteExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first field that does not fit, so callers can check for a complete
        // record in a partly filled buffer.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit))
        {
            return null;
        }

        if (null == deltaTypeRO.tryWrap(buffer, topicRO.limit() + FIELD_OFFSET_DELTA_TYPE, maxLimit))
        {
            return null;
        }

        if (null == defaultOffsetRO.tryWrap(buffer, deltaTypeRO.limit() + FIELD_OFFSET_DEFAULT_OFFSET, maxLimit))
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
        // The default offset is the last field, so its end is the end of the whole record.
        return defaultOffsetRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_ROUTE_EX [topic=%s, deltaType=%s, defaultOffset=%s]",
            topicRO.asString(), deltaType(), defaultOffset());
    }

    public static final class Builder extends Flyweight.Builder<KafkaRouteExFW>
    {
        private static final int INDEX_TOPIC = 0;

        private static final int INDEX_DELTA_TYPE = 1;

        /**
         * Written by the defaultOffset setters when the delta type was skipped.
         */
        public static final KafkaDeltaType DEFAULT_DELTA_TYPE = KafkaDeltaType.NONE;

        private static final int INDEX_DEFAULT_OFFSET = 2;

        /**
         * Written by build when the default offset was never set.
         */
        public static final KafkaOffsetType DEFAULT_DEFAULT_OFFSET = KafkaOffsetType.HISTORICAL;

        private static final int FIELD_COUNT = 3;

        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final KafkaDeltaTypeFW.Builder deltaTypeRW = new KafkaDeltaTypeFW.Builder();
        private final KafkaOffsetTypeFW.Builder defaultOffsetRW = new KafkaOffsetTypeFW.Builder();

        /**
         * -1 before any field, then the index of the most recent field written; the setters and
         * build compare it to decide which defaults to fill in.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaRouteExFW());
        }

        /**
         * Shared by the topic setters; the assertion, active only when assertions are enabled,
         * allows the topic only as the first field after wrap or build.
         */
        private String16FW.Builder topic()
        {
            assert lastFieldSet == -1;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(String value)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            // Moves the write position past the encoded topic so the delta type follows it
            // directly.
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(String16FW value)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(value);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder topicRW = topic();
            topicRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        /**
         * The mutator writes the delta type through a builder positioned at the current limit; the
         * limit then advances to whatever that builder built.
         */
        public Builder deltaType(
            Consumer<KafkaDeltaTypeFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_TOPIC;

            KafkaDeltaTypeFW.Builder deltaTypeRW = this.deltaTypeRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(deltaTypeRW);
            limit(deltaTypeRW.build().limit());
            lastFieldSet = INDEX_DELTA_TYPE;
            return this;
        }

        /**
         * Copies sizeof() raw bytes from the given field's buffer, so the field must already hold
         * a complete encoded delta type.
         */
        public Builder deltaType(
            KafkaDeltaTypeFW field)
        {
            assert lastFieldSet == INDEX_TOPIC;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DELTA_TYPE;
            return this;
        }

        public Builder defaultOffset(
            Consumer<KafkaOffsetTypeFW.Builder> mutator)
        {
            // If only the topic was written, the delta type is filled with DEFAULT_DELTA_TYPE
            // first, keeping the fields in layout order.
            if (lastFieldSet < INDEX_DELTA_TYPE)
            {
                deltaType(t -> t.set(DEFAULT_DELTA_TYPE));
            }
            assert lastFieldSet == INDEX_DELTA_TYPE;

            KafkaOffsetTypeFW.Builder defaultOffsetRW = this.defaultOffsetRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(defaultOffsetRW);
            limit(defaultOffsetRW.build().limit());
            lastFieldSet = INDEX_DEFAULT_OFFSET;
            return this;
        }

        /**
         * Copies an already encoded offset type byte for byte, with the same delta-type defaulting
         * as the mutator form.
         */
        public Builder defaultOffset(
            KafkaOffsetTypeFW field)
        {
            if (lastFieldSet < INDEX_DELTA_TYPE)
            {
                deltaType(t -> t.set(DEFAULT_DELTA_TYPE));
            }
            assert lastFieldSet == INDEX_DELTA_TYPE;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DEFAULT_OFFSET;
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
            // The write position restarts at offset so the topic is written first.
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
        public KafkaRouteExFW build()
        {
            // Defaults cascade: after only topic("t"), build calls defaultOffset, which first
            // writes DEFAULT_DELTA_TYPE, then DEFAULT_DEFAULT_OFFSET, leaving lastFieldSet at
            // INDEX_DEFAULT_OFFSET.
            if (lastFieldSet < INDEX_DEFAULT_OFFSET)
            {
                defaultOffset(d -> d.set(DEFAULT_DEFAULT_OFFSET));
            }
            assert lastFieldSet == INDEX_DEFAULT_OFFSET;

            // Reset so a new topic can be written after build.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
