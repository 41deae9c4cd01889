/*
 * Reads and writes a fixed-layout record: a ProxyAddressProtocolFW followed by two byte fields of
 * exactly 108 bytes each, source and then destination. Every offset constant is zero, so each
 * field starts where the previous one ends, and the record's limit is the end of the destination
 * view. wrap and tryWrap walk the same chain, but wrap throws on overrun and tryWrap returns null.
 * The Builder enforces the order protocol, source, destination, build through lastFieldSet
 * assertions. Each byte field must be filled to exactly 108 bytes or its setter throws.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressUnixFW extends Flyweight
{

    /**
     * These offsets are added to the previous field's limit rather than to the record start; being
     * zero, they leave no gap between fields.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = FIELD_OFFSET_PROTOCOL;

    public static final int FIELD_OFFSET_DESTINATION = FIELD_OFFSET_PROTOCOL;

    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();

    private final OctetsFW sourceRO = new OctetsFW();

    private final OctetsFW destinationRO = new OctetsFW();

    public ProxyAddressProtocolFW protocol()
    {
        return protocolRO;
    }

    public OctetsFW source()
    {
        return sourceRO;
    }

    public OctetsFW destination()
    {
        return destinationRO;
    }

    @Override
    public ProxyAddressUnixFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The protocol is bounded only by maxLimit because its size comes from its own encoding;
        // its limit then positions the source field.
        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);

        // Source always spans 108 bytes after the protocol, whatever those bytes contain, and
        // destination follows it the same way.
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE,
                protocolRO.limit() + FIELD_OFFSET_SOURCE + 108);

        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION,
                sourceRO.limit() + FIELD_OFFSET_DESTINATION + 108);

        // The record ends at the destination view's end, so this catches a protocol long enough to
        // push the fixed fields past maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddressUnixFW tryWrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        int limit = offset;

        if (null == protocolRO.tryWrap(buffer, limit + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }

        // Each fixed field's end is computed and compared with maxLimit before it is wrapped; e.g.
        // a protocol ending at 5 puts source at 5..113 and destination at 113..221.
        limit = protocolRO.limit() + FIELD_OFFSET_PROTOCOL + 108;
        if (limit > maxLimit ||
                null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, limit))
        {
            return null;
        }

        limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + 108;
        if (limit > maxLimit ||
                null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit))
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
        return destinationRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_UNIX [protocol=%s, source=%s, destination=%s]", protocol(), source(), destination());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressUnixFW>
    {

        /**
         * Field indices stored in lastFieldSet; each setter asserts that the field before it was
         * the last one written.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = 1;
        private static final int INDEX_DESTINATION = 2;

        private static final int FIELD_COUNT = 3;

        /**
         * These sub-builders are reused for every record this Builder writes and are wrapped in
         * place at the current limit.
         */
        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();
        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();
        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressUnixFW());
        }

        public Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            // Protocol must be the first field after wrap; calling it again without rewrapping
            // fails the assertion when assertions are enabled.
            assert lastFieldSet == -1;
            ProxyAddressProtocolFW.Builder protocolRW = this.protocolRW.wrap(
                buffer(),
                limit(),
                maxLimit());
            mutator.accept(protocolRW);
            // The limit advances to wherever the mutator's protocol encoding ended, which sets
            // where the source slot begins.
            limit(protocolRW.build().limit());
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        public Builder protocol(
            ProxyAddressProtocolFW field)
        {
            assert lastFieldSet == -1;
            // The field's sizeof() bytes are copied verbatim from its own buffer once the space
            // has been checked, without being re-encoded.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROTOCOL;
            return this;
        }

        private OctetsFW.Builder source()
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            // Reserves exactly 108 bytes after the protocol; checkLimit throws if the wrapped
            // region has fewer left, and the sub-builder is bounded at the slot end.
            int newLimit = limit() + 108;
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder source(
            OctetsFW value)
        {
            final OctetsFW.Builder sourceRW = source();
            sourceRW.set(value);
            // The expected end is the slot end, so any shortfall throws with counts measured from
            // the slot start; e.g. writing 100 bytes reports "100 instead of 108".
            final int expectedLimit = sourceRW.maxLimit();
            final int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                    String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(),
                        expectedLimit - limit()));
            }
            // At this point the built limit equals the slot end, so the limit moves a full 108
            // bytes.
            limit(sourceRW.maxLimit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder sourceRW = source();
            mutator.accept(sourceRW);
            final int expectedLimit = sourceRW.maxLimit();
            final int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                    String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(),
                        expectedLimit - limit()));
            }
            limit(sourceRW.maxLimit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder sourceRW = source();
            // The raw-buffer variant checks the length before copying, so a wrong length throws
            // IllegalArgumentException and nothing is written to the slot.
            int fieldSize = sourceRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(
                    String.format("Invalid length %d for field \"source\", expected %d", length, fieldSize));
            }
            sourceRW.set(buffer, offset, length);
            limit(sourceRW.build().limit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        private OctetsFW.Builder destination()
        {
            // Destination may only follow source and reserves its own 108-byte slot right after
            // it.
            assert lastFieldSet == INDEX_SOURCE;
            int newLimit = limit() + 108;
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder destination(
                OctetsFW value)
        {
            final OctetsFW.Builder destinationRW = destination();
            destinationRW.set(value);
            final int expectedLimit = destinationRW.maxLimit();
            final int actualLimit = destinationRW.build().limit();
            // As with source, a partly filled destination slot is rejected, so the record always
            // keeps its fixed size.
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"destination\"",
                                actualLimit - limit(),
                                expectedLimit - limit()));
            }
            limit(destinationRW.maxLimit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public Builder destination(
                Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder destinationRW = destination();
            mutator.accept(destinationRW);
            final int expectedLimit = destinationRW.maxLimit();
            final int actualLimit = destinationRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"destination\"",
                                actualLimit - limit(),
                                expectedLimit - limit()));
            }
            limit(destinationRW.maxLimit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public Builder destination(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            OctetsFW.Builder destinationRW = destination();
            // fieldSize is always 108 here, because the slot's maxLimit was set to limit() + 108.
            int fieldSize = destinationRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(
                        String.format("Invalid length %d for field \"destination\", expected %d", length, fieldSize));
            }
            destinationRW.set(buffer, offset, length);
            limit(destinationRW.build().limit());
            lastFieldSet = INDEX_DESTINATION;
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
            // The limit restarts at offset so that the protocol is written first.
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
        public ProxyAddressUnixFW build()
        {
            // Build requires all three fields to be written in order; resetting the marker allows
            // the builder to be wrapped again.
            assert lastFieldSet == INDEX_DESTINATION;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
