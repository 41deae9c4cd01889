/*
 * Gives a zero-copy view of a match record in a buffer and builds such records. The record has
 * five consecutive parts: protocol, source and destination ranges of type ProxyAddressRangeInetFW,
 * then source and destination port ranges. Reading places each part at the limit of the part
 * before it, so the lengths of earlier parts decide where later parts sit, and the record ends at
 * the end of its last part. The Builder appends parts at a running limit in that same order and
 * records how far it has got in lastFieldSet. It writes empty builds for skipped parts after the
 * protocol, and build() completes the tail. Nested flyweights and builders are held once and
 * reused for each record.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressMatchInetFW extends Flyweight
{
    /**
     * Every part offset is zero, so each part begins right where the one before it ends; if source
     * ends at 44, destination starts at 44.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    public static final int FIELD_OFFSET_SOURCE_PORT = 0;

    public static final int FIELD_OFFSET_DESTINATION_PORT = 0;

    /**
     * Shared views repositioned by each wrap or tryWrap, so an accessor's result tracks whatever
     * record this flyweight currently wraps.
     */
    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();
    private final ProxyAddressRangeInetFW sourceRO = new ProxyAddressRangeInetFW();
    private final ProxyAddressRangeInetFW destinationRO = new ProxyAddressRangeInetFW();
    private final ProxyPortRangeFW sourcePortRO = new ProxyPortRangeFW();
    private final ProxyPortRangeFW destinationPortRO = new ProxyPortRangeFW();

    /**
     * Valid only once wrap or tryWrap has succeeded.
     */
    public ProxyAddressProtocolFW protocol()
    {
        return protocolRO;
    }

    public ProxyAddressRangeInetFW source()
    {
        return sourceRO;
    }

    public ProxyAddressRangeInetFW destination()
    {
        return destinationRO;
    }

    public ProxyPortRangeFW sourcePort()
    {
        return sourcePortRO;
    }

    public ProxyPortRangeFW destinationPort()
    {
        return destinationPortRO;
    }

    @Override
    public ProxyAddressMatchInetFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap records buffer, offset and maxLimit. The order of the part wraps that
        // follow matters, because each part's start is read from the previous part's limit().
        super.wrap(buffer, offset, maxLimit);

        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit);
        sourcePortRO.wrap(buffer, destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT, maxLimit);
        destinationPortRO.wrap(buffer, sourcePortRO.limit() + FIELD_OFFSET_DESTINATION_PORT, maxLimit);
        // One bound check at the end covers the whole record, whose end is the destination port
        // part's limit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyAddressMatchInetFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap, but every step can fail by returning null instead of checking limits; on
        // failure, parts already wrapped stay moved.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == protocolRO.tryWrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }

        if (null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit))
        {
            return null;
        }

        if (null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit))
        {
            return null;
        }

        if (null == sourcePortRO.tryWrap(buffer, destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT, maxLimit))
        {
            return null;
        }

        if (null == destinationPortRO.tryWrap(buffer, sourcePortRO.limit() + FIELD_OFFSET_DESTINATION_PORT, maxLimit))
        {
            return null;
        }

        // The total end must still lie within maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record's end is its last part's end, which is meaningful only after every part is
        // positioned.
        return destinationPortRO.limit();
    }

    @Override
    public String toString()
    {
        // Delegates each part's text to its own toString.
        return String.format("PROXY_ADDRESS_MATCH_INET [protocol=%s, source=%s, destination=%s, sourcePort=%s, destinationPort=%s]",
                             protocol(), source(), destination(), sourcePort(), destinationPort());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressMatchInetFW>
    {
        /**
         * Positions of the parts in write order, used as values of lastFieldSet; FIELD_COUNT - 1,
         * which is 4, marks a finished record.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = INDEX_PROTOCOL + 1;
        private static final int INDEX_DESTINATION = INDEX_SOURCE + 1;
        private static final int INDEX_SOURCE_PORT = INDEX_DESTINATION + 1;
        private static final int INDEX_DESTINATION_PORT = INDEX_SOURCE_PORT + 1;
        private static final int FIELD_COUNT = INDEX_DESTINATION_PORT + 1;

        /**
         * One nested builder per part, reused across records and wrapped at this builder's limit
         * when its part is written.
         */
        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();
        private final ProxyAddressRangeInetFW.Builder sourceRW = new ProxyAddressRangeInetFW.Builder();
        private final ProxyAddressRangeInetFW.Builder destinationRW = new ProxyAddressRangeInetFW.Builder();
        private final ProxyPortRangeFW.Builder sourcePortRW = new ProxyPortRangeFW.Builder();
        private final ProxyPortRangeFW.Builder destinationPortRW = new ProxyPortRangeFW.Builder();

        // index of the last field written, -1 when none
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressMatchInetFW());
        }

        /**
         * Only valid as the first write of a record, when lastFieldSet is -1. The nested builder
         * is wrapped at the current limit, filled by the mutator, and its built limit becomes this
         * builder's limit.
         */
        public Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            assert lastFieldSet == -1;
            ProxyAddressProtocolFW.Builder protocolRW = this.protocolRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(protocolRW);
            limit(protocolRW.build().limit());
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        /**
         * Appends a pre-encoded protocol by copying field.sizeof() bytes from field's buffer at
         * field.offset(); the new end is checked against maxLimit before the copy.
         */
        public Builder protocol(
            ProxyAddressProtocolFW field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        /**
         * Protocol must already be written; no empty protocol is filled in here or by any later
         * setter.
         */
        public Builder source(
            Consumer<ProxyAddressRangeInetFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            ProxyAddressRangeInetFW.Builder sourceRW = this.sourceRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sourceRW);
            limit(sourceRW.build().limit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(
            ProxyAddressRangeInetFW field)
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        /**
         * A missing source is written as an empty build first. Example: with lastFieldSet 0,
         * source(b -> {}) sets 1, then this write sets 2.
         */
        public Builder destination(
            Consumer<ProxyAddressRangeInetFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE;
            ProxyAddressRangeInetFW.Builder destinationRW = this.destinationRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(destinationRW);
            limit(destinationRW.build().limit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        /**
         * Applies the same gap fill as the mutator form, then copies field's encoded bytes in the
         * same way as the protocol copy setter.
         */
        public Builder destination(
            ProxyAddressRangeInetFW field)
        {
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        /**
         * The fill calls destination, which can itself fill source; from lastFieldSet 0 this
         * writes two empty parts and then this one, leaving 3.
         */
        public Builder sourcePort(
            Consumer<ProxyPortRangeFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_DESTINATION)
            {
                destination(b -> {});
            }
            assert lastFieldSet == INDEX_DESTINATION;
            ProxyPortRangeFW.Builder sourcePortRW = this.sourcePortRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sourcePortRW);
            limit(sourcePortRW.build().limit());
            lastFieldSet = INDEX_SOURCE_PORT;
            return this;
        }

        public Builder sourcePort(
            ProxyPortRangeFW field)
        {
            if (lastFieldSet < INDEX_DESTINATION)
            {
                destination(b -> {});
            }
            assert lastFieldSet == INDEX_DESTINATION;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SOURCE_PORT;
            return this;
        }

        /**
         * Final part; a missing sourcePort is filled in first, and that fill can reach back to
         * source.
         */
        public Builder destinationPort(
            Consumer<ProxyPortRangeFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_SOURCE_PORT)
            {
                sourcePort(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE_PORT;
            ProxyPortRangeFW.Builder destinationPortRW = this.destinationPortRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(destinationPortRW);
            limit(destinationPortRW.build().limit());
            lastFieldSet = INDEX_DESTINATION_PORT;
            return this;
        }

        public Builder destinationPort(
            ProxyPortRangeFW field)
        {
            if (lastFieldSet < INDEX_SOURCE_PORT)
            {
                sourcePort(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE_PORT;
            int newLimit = limit() + field.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DESTINATION_PORT;
            return this;
        }

        /**
         * Starting a record resets the sequence and moves the running limit to offset, so protocol
         * is written first at that position.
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

        /**
         * Begins a record inside the array builder; this override resets only lastFieldSet, and
         * super.wrap sets the position.
         */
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
            // Does not touch lastFieldSet, unlike the two wrap forms.
            super.rewrap();
            return this;
        }

        @Override
        public ProxyAddressMatchInetFW build()
        {
            // Writes empty builds for any trailing parts still missing, but never for protocol,
            // which must already be present. Resetting lastFieldSet to -1 lets the next record on
            // this builder begin with protocol.
            if (lastFieldSet < INDEX_DESTINATION_PORT)
            {
                destinationPort(b -> {});
            }
            assert lastFieldSet == FIELD_COUNT - 1;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
