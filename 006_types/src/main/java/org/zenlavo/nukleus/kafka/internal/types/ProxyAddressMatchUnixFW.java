/*
 * Reads and writes a record of three fields laid end to end in a buffer: a protocol, then a source
 * range, then a destination range. Each field starts where the previous one ends, so the reader
 * wraps them in order and takes each next start from the prior field's limit. The record ends
 * where the destination ends. The builder writes the fields in the same order and tracks the last
 * one written. destination() inserts an empty source if it was skipped, and build() inserts an
 * empty destination, but protocol must always be written first.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressMatchUnixFW extends Flyweight
{
    /**
     * The offsets are zero because each field begins at the previous field's limit rather than at
     * a fixed position in the record.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    /**
     * These readers are reused and re-pointed on every wrap, and the accessors return them
     * directly, so their values hold only until the next wrap of this flyweight.
     */
    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();

    private final ProxyAddressRangeUnixFW sourceRO = new ProxyAddressRangeUnixFW();

    private final ProxyAddressRangeUnixFW destinationRO = new ProxyAddressRangeUnixFW();

    public ProxyAddressProtocolFW protocol()
    {
        return protocolRO;
    }

    public ProxyAddressRangeUnixFW source()
    {
        return sourceRO;
    }

    public ProxyAddressRangeUnixFW destination()
    {
        return destinationRO;
    }

    @Override
    public ProxyAddressMatchUnixFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        // The source's start depends on the protocol's limit and the destination's start on the
        // source's limit, so these three wraps must run in this order.
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit);

        // Rejects a record whose computed end, the destination's limit, lies beyond maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyAddressMatchUnixFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Performs the same walk as wrap, but any field that does not fit yields null, so a caller
        // can probe a buffer that may hold only part of a record.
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

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Nothing follows the destination, so its end is the record's end; for example, if the
        // source ends at 20 and the destination occupies 9 bytes, the limit is 29.
        return destinationRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_MATCH_UNIX [protocol=%s, source=%s, destination=%s]", protocol(), source(), destination());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressMatchUnixFW>
    {
        /**
         * These indexes are compared with lastFieldSet to enforce the write order protocol,
         * source, destination.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = 1;
        private static final int INDEX_DESTINATION = 2;
        private static final int FIELD_COUNT = 3;

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();
        private final ProxyAddressRangeUnixFW.Builder sourceRW = new ProxyAddressRangeUnixFW.Builder();
        private final ProxyAddressRangeUnixFW.Builder destinationRW = new ProxyAddressRangeUnixFW.Builder();

        /**
         * A value of -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressMatchUnixFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting the order state and the write position lets one builder instance encode
            // successive records.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the order state is reset here; the write position is left to the superclass
            // wrap.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        public Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            assert lastFieldSet == -1;
            // The nested builder writes directly into this buffer at the current end, bounded by
            // this builder's maxLimit, and its built limit becomes the new end of this record.
            ProxyAddressProtocolFW.Builder protocolRW = this.protocolRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(protocolRW);
            limit(protocolRW.build().limit());
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        public Builder protocol(
            ProxyAddressProtocolFW field)
        {
            assert lastFieldSet == -1;
            // Copies already-encoded protocol bytes verbatim; for example, at limit 40 a 2-byte
            // field moves the limit to 42.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        public Builder source(
            Consumer<ProxyAddressRangeUnixFW.Builder> mutator)
        {
            // The order assertion is checked only when assertions are enabled.
            assert lastFieldSet == INDEX_PROTOCOL;
            ProxyAddressRangeUnixFW.Builder sourceRW = this.sourceRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sourceRW);
            limit(sourceRW.build().limit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(
            ProxyAddressRangeUnixFW field)
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder destination(
            Consumer<ProxyAddressRangeUnixFW.Builder> mutator)
        {
            // A skipped source is written with an empty mutator so the destination lands after
            // one; this still needs the protocol to be set, because source() asserts it.
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE;
            ProxyAddressRangeUnixFW.Builder destinationRW = this.destinationRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(destinationRW);
            limit(destinationRW.build().limit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public Builder destination(
            ProxyAddressRangeUnixFW field)
        {
            if (lastFieldSet < INDEX_SOURCE)
            {
                source(b -> {});
            }
            assert lastFieldSet == INDEX_SOURCE;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        @Override
        public ProxyAddressMatchUnixFW build()
        {
            // Filling a default destination lets a record be built after only protocol, or only
            // protocol and source, have been written.
            if (lastFieldSet < INDEX_DESTINATION)
            {
                destination(b -> {});
            }
            assert lastFieldSet == INDEX_DESTINATION;
            // Resetting the order state lets the next record written through this builder start
            // again from protocol.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
