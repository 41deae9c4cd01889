/*
 * Reads and writes a fixed-order IPv4 match record made of five consecutive fields: a protocol,
 * source and destination address ranges, and source and destination port ranges. Each field starts
 * where the previous one ends, so wrap and tryWrap walk the fields in order from offset, and the
 * record's limit is the end of the destination port range. The Builder appends the fields in that
 * same order, tracking the last one written in lastFieldSet. The protocol must be written
 * explicitly first; later setters fill any skipped predecessor with an empty mutator, and build()
 * does the same for any trailing fields.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressMatchInet4FW extends Flyweight
{
    /**
     * Gap between each field and the end of the one before it; all are zero, so the fields are
     * packed back to back with no padding.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;
    public static final int FIELD_OFFSET_SOURCE = 0;
    public static final int FIELD_OFFSET_DESTINATION = 0;
    public static final int FIELD_OFFSET_SOURCE_PORT = 0;
    public static final int FIELD_OFFSET_DESTINATION_PORT = 0;

    /**
     * Field readers owned by this flyweight; the accessors return these same instances, which show
     * whatever the last wrap or tryWrap positioned them on.
     */
    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();
    private final ProxyAddressRangeInet4FW sourceRO = new ProxyAddressRangeInet4FW();
    private final ProxyAddressRangeInet4FW destinationRO = new ProxyAddressRangeInet4FW();
    private final ProxyPortRangeFW sourcePortRO = new ProxyPortRangeFW();
    private final ProxyPortRangeFW destinationPortRO = new ProxyPortRangeFW();

    public ProxyAddressProtocolFW protocol()
    {
        return protocolRO;
    }

    public ProxyAddressRangeInet4FW source()
    {
        return sourceRO;
    }

    public ProxyAddressRangeInet4FW destination()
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
    public ProxyAddressMatchInet4FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The order of these calls is required: sourceRO starts at protocolRO.limit(),
        // destinationRO at sourceRO.limit(), and so on, so a field whose encoded length varies
        // shifts every field after it.
        super.wrap(buffer, offset, maxLimit);
        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit);
        sourcePortRO.wrap(buffer, destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT, maxLimit);
        destinationPortRO.wrap(buffer, sourcePortRO.limit() + FIELD_OFFSET_DESTINATION_PORT, maxLimit);

        // limit() is the destination port's end, which is the end of the whole record.
        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * Returns null at the first field that cannot be wrapped within maxLimit; the fields after it
     * are not rewrapped and keep whatever position an earlier wrap gave them.
     */
    @Override
    public ProxyAddressMatchInet4FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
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

        // Final bound on the whole record, measured at the destination port's end.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        return destinationPortRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_MATCH_INET4 [protocol=%s, source=%s, destination=%s, sourcePort=%s, destinationPort=%s]",
            protocol(), source(), destination(), sourcePort(), destinationPort());
    }

    /**
     * Appends the five fields in order starting at the wrapped offset; the asserts, checked only
     * when Java assertions are enabled, reject writing a field out of order or writing the same
     * field twice, since a repeat leaves lastFieldSet past the value the setter expects.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddressMatchInet4FW>
    {
        /**
         * Positions of the fields in write order, compared with lastFieldSet to decide which
         * predecessors still need filling.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = 1;
        private static final int INDEX_DESTINATION = 2;
        private static final int INDEX_SOURCE_PORT = 3;
        private static final int INDEX_DESTINATION_PORT = 4;
        private static final int FIELD_COUNT = 5;

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();
        private final ProxyAddressRangeInet4FW.Builder sourceRW = new ProxyAddressRangeInet4FW.Builder();
        private final ProxyAddressRangeInet4FW.Builder destinationRW = new ProxyAddressRangeInet4FW.Builder();
        private final ProxyPortRangeFW.Builder sourcePortRW = new ProxyPortRangeFW.Builder();
        private final ProxyPortRangeFW.Builder destinationPortRW = new ProxyPortRangeFW.Builder();

        /**
         * Index of the last field written, -1 before any; reset by wrap and build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressMatchInet4FW());
        }

        /**
         * Must come first: asserts that nothing has been written yet, lets the mutator fill the
         * protocol builder wrapped at the current limit, and advances the limit to where that
         * protocol ends.
         */
        public ProxyAddressMatchInet4FW.Builder protocol(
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
         * Copies an encoded protocol verbatim at the current limit; the bound is checked against
         * maxLimit before any byte is written, and the limit grows by exactly field.sizeof().
         */
        public ProxyAddressMatchInet4FW.Builder protocol(
            ProxyAddressProtocolFW field)
        {
            assert lastFieldSet == -1;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_PROTOCOL;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder source(
            Consumer<ProxyAddressRangeInet4FW.Builder> mutator)
        {
            // Unlike the later fields, source does not fill a missing predecessor: the protocol
            // must already be written, otherwise this assert fails.
            assert lastFieldSet == INDEX_PROTOCOL;

            ProxyAddressRangeInet4FW.Builder sourceRW = this.sourceRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sourceRW);

            limit(sourceRW.build().limit());

            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder source(
            ProxyAddressRangeInet4FW field)
        {
            assert lastFieldSet == INDEX_PROTOCOL;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder destination(
            Consumer<ProxyAddressRangeInet4FW.Builder> mutator)
        {
            // Fills a skipped source with whatever an untouched range builder produces, so the
            // destination lands after a complete source; if the protocol is missing too, the
            // nested source call's assert fails.
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> { });
            }
            assert lastFieldSet == INDEX_SOURCE;

            ProxyAddressRangeInet4FW.Builder destinationRW = this.destinationRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(destinationRW);

            limit(destinationRW.build().limit());

            lastFieldSet = INDEX_DESTINATION;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder destination(
            ProxyAddressRangeInet4FW field)
        {
            // Copy form of destination, with the same fill-in of a skipped source before the bytes
            // are appended.
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> { });
            }
            assert lastFieldSet == INDEX_SOURCE;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_DESTINATION;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder sourcePort(
            Consumer<ProxyPortRangeFW.Builder> mutator)
        {
            // Fill-in cascades: with only the protocol written (lastFieldSet 0), destination(b ->
            // { }) first writes an empty source, then an empty destination, leaving lastFieldSet
            // at 2 before the source port is written.
            if (lastFieldSet < INDEX_DESTINATION)
            {
                destination(b -> { });
            }
            assert lastFieldSet == INDEX_DESTINATION;

            ProxyPortRangeFW.Builder sourcePortRW = this.sourcePortRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sourcePortRW);

            limit(sourcePortRW.build().limit());

            lastFieldSet = INDEX_SOURCE_PORT;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder sourcePort(
            ProxyPortRangeFW field)
        {
            if (lastFieldSet < INDEX_DESTINATION)
            {
                destination(b -> { });
            }
            assert lastFieldSet == INDEX_DESTINATION;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_SOURCE_PORT;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder destinationPort(
            Consumer<ProxyPortRangeFW.Builder> mutator)
        {
            // Fills any skipped source port, which in turn fills earlier skipped fields, then
            // writes the destination port, the record's last field.
            if (lastFieldSet < INDEX_SOURCE_PORT)
            {
                sourcePort(b -> { });
            }
            assert lastFieldSet == INDEX_SOURCE_PORT;

            ProxyPortRangeFW.Builder destinationPortRW = this.destinationPortRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(destinationPortRW);

            limit(destinationPortRW.build().limit());

            lastFieldSet = INDEX_DESTINATION_PORT;

            return this;
        }

        public ProxyAddressMatchInet4FW.Builder destinationPort(
            ProxyPortRangeFW field)
        {
            // Copy form of the last field, with the same cascade for skipped predecessors.
            if (lastFieldSet < INDEX_SOURCE_PORT)
            {
                sourcePort(b -> { });
            }
            assert lastFieldSet == INDEX_SOURCE_PORT;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_DESTINATION_PORT;

            return this;
        }

        @Override
        public ProxyAddressMatchInet4FW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Starts a new record: clears the field tracking and puts the write position at offset
            // so the protocol is written there.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public ProxyAddressMatchInet4FW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Clears the field tracking for a record written through an array builder; the
            // starting limit comes from the base wrap.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public ProxyAddressMatchInet4FW.Builder rewrap()
        {
            // Leaves lastFieldSet as it is; the reset happens only in wrap and build.
            super.rewrap();
            return this;
        }

        @Override
        public ProxyAddressMatchInet4FW build()
        {
            // Completes the record before building: any trailing fields not yet written are filled
            // empty through the destinationPort cascade, so after protocol and source
            // (lastFieldSet 1) it writes an empty destination, source port and destination port in
            // that order.
            if (lastFieldSet < INDEX_DESTINATION_PORT)
            {
                destinationPort(b -> { });
            }
            assert lastFieldSet == INDEX_DESTINATION_PORT;

            // Resets tracking so the next record must start again with the protocol.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
