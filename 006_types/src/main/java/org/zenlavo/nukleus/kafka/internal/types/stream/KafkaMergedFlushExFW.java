/*
 * Reads and writes a Kafka merged-stream flush extension made of three back-to-back
 * variable-length parts: a progress array of offsets, a capabilities value and a filter array.
 * Reading wraps each part at the limit of the part before it, so the filter array's limit ends the
 * extension. The Builder writes the parts in that order and tracks the last one written in
 * lastFieldSet. Jumping ahead writes a progress array with no items, or the default capabilities,
 * for skipped parts. build() appends a filter array with no items when none was written.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.KafkaCapabilities;
import org.zenlavo.nukleus.kafka.internal.types.KafkaCapabilitiesFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaFilterFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaOffsetFW;

public final class KafkaMergedFlushExFW extends Flyweight
{
    /**
     * A zero offset means each part begins exactly where the previous part ends. Nothing is placed
     * at a fixed position.
     */
    public static final int FIELD_OFFSET_PROGRESS = 0;

    public static final int FIELD_OFFSET_CAPABILITIES = 0;

    public static final int FIELD_OFFSET_FILTERS = 0;

    /**
     * These reader flyweights are reused and re-pointed on every wrap. The accessors return them
     * directly, so their contents follow the most recent wrap.
     */
    private final Array32FW<KafkaOffsetFW> progressRO = new Array32FW<>(new KafkaOffsetFW());

    private KafkaCapabilitiesFW capabilitiesRO = new KafkaCapabilitiesFW();

    private final Array32FW<KafkaFilterFW> filtersRO = new Array32FW<>(new KafkaFilterFW());

    public Array32FW<KafkaOffsetFW> progress()
    {
        return progressRO;
    }

    public KafkaCapabilitiesFW capabilities()
    {
        return capabilitiesRO;
    }

    public Array32FW<KafkaFilterFW> filters()
    {
        return filtersRO;
    }

    @Override
    public KafkaMergedFlushExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The order matters: capabilities can only be located after the progress array's length is
        // known, and filters only after capabilities.
        progressRO.wrap(buffer, offset + FIELD_OFFSET_PROGRESS, maxLimit);
        capabilitiesRO.wrap(buffer, progressRO.limit() + FIELD_OFFSET_CAPABILITIES, maxLimit);
        filtersRO.wrap(buffer, capabilitiesRO.limit() + FIELD_OFFSET_FILTERS, maxLimit);
        checkLimit(this.limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaMergedFlushExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null as soon as any part, or the final total limit, does not fit within
        // maxLimit. Parts wrapped before that point stay re-pointed at the new buffer.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == progressRO.tryWrap(buffer, offset + FIELD_OFFSET_PROGRESS, maxLimit))
        {
            return null;
        }

        if (null == capabilitiesRO.tryWrap(buffer, progressRO.limit() + FIELD_OFFSET_CAPABILITIES, maxLimit))
        {
            return null;
        }

        if (null == filtersRO.tryWrap(buffer, capabilitiesRO.limit() + FIELD_OFFSET_FILTERS, maxLimit))
        {
            return null;
        }

        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The filter array is the last part, so its limit marks the end of the extension.
        return filtersRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_MERGED_FLUSH_EX [progress=%s, capabilities=%s, filters=%s]", progress(), capabilities(), filters());
    }

    public static final class Builder extends Flyweight.Builder<KafkaMergedFlushExFW>
    {
        /**
         * lastFieldSet is compared against these indexes to decide which earlier parts must be
         * written with defaults.
         */
        private static final int INDEX_PROGRESS = 0;

        private static final int INDEX_CAPABILITIES = INDEX_PROGRESS + 1;

        /**
         * Used only when filters are written before capabilities. In that case capabilities are
         * written explicitly with this value rather than left to the builder.
         */
        public static final KafkaCapabilities DEFAULT_CAPABILITIES = KafkaCapabilities.PRODUCE_AND_FETCH;

        private static final int INDEX_FILTERS = INDEX_CAPABILITIES + 1;

        private static final int FIELD_COUNT = INDEX_FILTERS + 1;

        private final Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> progressRW =
                new Array32FW.Builder<>(new KafkaOffsetFW.Builder(), new KafkaOffsetFW());

        private final KafkaCapabilitiesFW.Builder capabilitiesRW = new KafkaCapabilitiesFW.Builder();

        private final Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW =
            new Array32FW.Builder<>(new KafkaFilterFW.Builder(), new KafkaFilterFW());

        /**
         * A value of -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaMergedFlushExFW());
        }

        public Builder progress(
            Consumer<Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW>> mutator)
        {
            // Progress is the first part, so it must be written straight after wrap and at most
            // once.
            assert lastFieldSet == -1;
            final Array32FW.Builder<KafkaOffsetFW.Builder, KafkaOffsetFW> progressRW = this.progressRW.wrap(buffer(), limit(),
                    maxLimit());
            mutator.accept(progressRW);
            limit(progressRW.build().limit());
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        public Builder progress(
            Array32FW<KafkaOffsetFW> field)
        {
            assert lastFieldSet == -1;
            // The source flyweight's bytes are copied as they are. The new end is checked against
            // maxLimit before the copy.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        /**
         * The first call, made while lastFieldSet is still -1, starts the progress array at the
         * current limit. Later calls append to that same array, and the limit moves to the array's
         * end after each item.
         */
        public Builder progressItem(
            Consumer<KafkaOffsetFW.Builder> builder)
        {
            assert lastFieldSet >= (INDEX_PROGRESS - 1);

            if (lastFieldSet < INDEX_PROGRESS)
            {
                progressRW.wrap(buffer(), limit(), maxLimit());
            }
            progressRW.item(builder);
            limit(progressRW.build().limit());
            lastFieldSet = INDEX_PROGRESS;
            return this;
        }

        public Builder capabilities(
                Consumer<KafkaCapabilitiesFW.Builder> mutator)
        {
            // When progress was skipped, a progress array with no items is written first so that
            // capabilities follow it.
            if (lastFieldSet < INDEX_PROGRESS)
            {
                progress(p -> { });
            }
            assert lastFieldSet == INDEX_PROGRESS;
            // The capabilities builder is wrapped at the current limit. Its built limit becomes
            // the position where filters will start.
            final KafkaCapabilitiesFW.Builder capabilitiesRW = this.capabilitiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(capabilitiesRW);
            limit(capabilitiesRW.build().limit());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        public Builder capabilities(
                KafkaCapabilitiesFW field)
        {
            if (lastFieldSet < INDEX_PROGRESS)
            {
                progress(p -> { });
            }
            assert lastFieldSet == INDEX_PROGRESS;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        public Builder filters(
            Consumer<Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW>> mutator)
        {
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                // A skipped capabilities part is written with DEFAULT_CAPABILITIES, which also
                // writes the progress array first if that is missing.
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            Array32FW.Builder<KafkaFilterFW.Builder, KafkaFilterFW> filtersRW = this.filtersRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(filtersRW);
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        public Builder filters(
            Array32FW<KafkaFilterFW> field)
        {
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        /**
         * The first call starts the filter array at the current limit. Each further call appends
         * one filter and refreshes the limit from the array's build().
         */
        public Builder filtersItem(
            Consumer<KafkaFilterFW.Builder> builder)
        {
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }

            assert lastFieldSet >= INDEX_CAPABILITIES;

            if (lastFieldSet < INDEX_FILTERS)
            {
                filtersRW.wrap(buffer(), limit(), maxLimit());
            }
            filtersRW.item(builder);
            limit(filtersRW.build().limit());
            lastFieldSet = INDEX_FILTERS;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Restarts writing at offset with no parts recorded.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the part tracking is reset here; the array builder's handling in super.wrap
            // sets the position.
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
        public KafkaMergedFlushExFW build()
        {
            // Completes any missing parts, ending with a filter array with no items. lastFieldSet
            // is then cleared so a later wrap starts fresh.
            if (lastFieldSet < INDEX_FILTERS)
            {
                filters(f -> { });
            }
            assert lastFieldSet == INDEX_FILTERS;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
