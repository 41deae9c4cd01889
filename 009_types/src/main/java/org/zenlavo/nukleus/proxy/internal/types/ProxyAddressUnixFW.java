/*
 * Reads and writes an encoded unix proxy address: a protocol followed by two fixed 108-byte octet
 * blocks, one for source and one for destination. Reading wraps each part at the previous part's
 * limit, so the destination block begins where the source block ends, and the whole structure ends
 * at the destination's limit. The Builder writes the same three parts in order and records the
 * last field written. It rejects any source or destination that does not fill its block exactly,
 * so a successfully built address always has the same size after the protocol.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressUnixFW extends Flyweight
{
    /**
     * These zero offsets are relative to the preceding field's limit.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();

    /**
     * Source and destination are fixed 108-byte blocks rather than length-prefixed data; that size
     * appears as a literal in wrap, tryWrap and the builder.
     */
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
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        // Each block gets a window ending 108 bytes after its start, and that window is not
        // compared with maxLimit here.
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, protocolRO.limit() + FIELD_OFFSET_SOURCE + 108);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, sourceRO.limit() + FIELD_OFFSET_DESTINATION + 108);

        // Catches a destination block that runs past maxLimit, since the block windows above were
        // computed without reference to it.
        checkLimit(limit(), maxLimit);

        return this;
    }

    public ProxyAddressUnixFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == protocolRO.tryWrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }

        // Unlike wrap, the window end is compared with maxLimit before wrapping, so a buffer with
        // fewer than 108 bytes left yields null. Example: a protocol ending at 10 with maxLimit
        // 100 gives a window end of 118, which fails.
        int limit = protocolRO.limit() + FIELD_OFFSET_SOURCE + 108;
        if (limit > maxLimit || null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, limit))
        {
            return null;
        }

        // The destination window is computed from the source's limit in the same way.
        limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + 108;
        if (limit > maxLimit || null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    public int limit()
    {
        // No fixed fields follow, so the structure ends with the destination block; if each block
        // fills its window, that is the protocol's limit plus 216.
        return destinationRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_UNIX [protocol=%s, source=%s, destination=%s]", protocol(), source(), destination());
    }

    /**
     * Writes protocol, source and destination in that order, with lastFieldSet asserting the order
     * when assertions are enabled; build requires destination to be the last field written.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddressUnixFW>
    {
        private static final int INDEX_PROTOCOL = 0;

        private static final int INDEX_SOURCE = 1;

        private static final int INDEX_DESTINATION = 2;

        private static final int FIELD_COUNT = 3;

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();

        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();

        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressUnixFW());
        }

        public ProxyAddressUnixFW.Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            assert lastFieldSet == -1;

            final ProxyAddressProtocolFW.Builder field = protocolRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(field);
            limit(field.build().limit());

            lastFieldSet = INDEX_PROTOCOL;

            return this;
        }

        public ProxyAddressUnixFW.Builder protocol(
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
        /**
         * Checks that a full 108-byte block fits before maxLimit, then bounds the octets builder
         * to exactly that block, so the setters can compare what was written against the block
         * end.
         */
        private OctetsFW.Builder source()
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            int newLimit = limit() + 108;
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public ProxyAddressUnixFW.Builder source(
            OctetsFW value)
        {
            final OctetsFW.Builder builder = source();
            builder.set(value);
            // The block end is the expected limit, so writing fewer bytes fails. The builder's
            // limit is still at the field start here, which is why subtracting it yields byte
            // counts. Example: a 100-byte value starting at limit 10 gives an actual limit of 110
            // against an expected 118, reported as 100 instead of 108 bytes.
            int expectedLimit = builder.maxLimit();
            int actualLimit = builder.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            // The limit moves to the block end only after the size check passes, so a failed set
            // leaves the limit at the field start.
            limit(builder.maxLimit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public ProxyAddressUnixFW.Builder source(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder builder = source();
            // The mutator may write in several steps; only the final size is checked.
            mutator.accept(builder);
            int expectedLimit = builder.maxLimit();
            int actualLimit = builder.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(builder.maxLimit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public ProxyAddressUnixFW.Builder source(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder builder = source();
            // The length is checked before copying, so a wrong length throws
            // IllegalArgumentException without writing anything, whereas the other two setters
            // check after writing.
            int expectedSize = builder.maxLimit() - limit();
            if (length != expectedSize)
            {
                throw new IllegalArgumentException(
                        String.format("Invalid length %d for field \"source\", expected %d", length, expectedSize));
            }
            builder.set(buffer, offset, length);
            limit(builder.build().limit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        /**
         * Positions the builder the same way as for source, but requires source to be the last
         * field written.
         */
        private OctetsFW.Builder destination()
        {
            assert lastFieldSet == INDEX_SOURCE;
            int newLimit = limit() + 108;
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public ProxyAddressUnixFW.Builder destination(
            OctetsFW value)
        {
            final OctetsFW.Builder builder = destination();
            builder.set(value);
            // The same exact-size rule applies as for source: the destination must fill all 108
            // bytes of its block.
            int expectedLimit = builder.maxLimit();
            int actualLimit = builder.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(builder.maxLimit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public ProxyAddressUnixFW.Builder destination(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder builder = destination();
            mutator.accept(builder);
            int expectedLimit = builder.maxLimit();
            int actualLimit = builder.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(builder.maxLimit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public ProxyAddressUnixFW.Builder destination(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder builder = destination();
            // As with source, a wrong length is rejected before any bytes are copied.
            int expectedSize = builder.maxLimit() - limit();
            if (length != expectedSize)
            {
                throw new IllegalArgumentException(
                        String.format("Invalid length %d for field \"destination\", expected %d", length, expectedSize));
            }
            builder.set(buffer, offset, length);
            limit(builder.build().limit());
            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        @Override
        public ProxyAddressUnixFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Restarts field ordering and sets the encoding start to offset.
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public ProxyAddressUnixFW.Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyAddressUnixFW.Builder rewrap()
        {
            // Field ordering state is kept as it was.
            super.rewrap();

            return this;
        }

        @Override
        public ProxyAddressUnixFW build()
        {
            // Requires destination, the last field, to have just been written, then resets the
            // index for reuse.
            assert lastFieldSet == INDEX_DESTINATION;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
