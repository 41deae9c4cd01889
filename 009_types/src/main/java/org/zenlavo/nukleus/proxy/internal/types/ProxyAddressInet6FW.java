/*
 * Reads and writes a proxy address record with a protocol field, a 16-byte source, a 16-byte
 * destination and two 2-byte ports, in that order. Child flyweights are wrapped one after another,
 * each starting at the previous one's limit, so the port positions depend on where the protocol
 * field ends. The nested Builder appends the fields from its current limit in the same fixed order
 * and checks that each address is exactly 16 bytes before moving on. build is expected only after
 * the destination port.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressInet6FW extends Flyweight
{

    /**
     * These offsets are relative to the preceding field's end. Both ports are located from the
     * destination's limit, with the destination port 2 bytes after the source port.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    public static final int FIELD_OFFSET_SOURCE_PORT = 0;

    private static final int FIELD_SIZE_SOURCE_PORT = 2;

    public static final int FIELD_OFFSET_DESTINATION_PORT = 2;

    private static final int FIELD_SIZE_DESTINATION_PORT = 2;


    /**
     * These read-side views are reused across wraps, so objects returned by the accessors follow
     * the most recent wrap.
     */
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

    public int sourcePort()
    {
        // The 2 bytes right after the destination are read and masked to an unsigned value; for
        // example, a stored (short) 0x8000 reads as 32768.
        return buffer().getShort(
                destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT) & 0xffff;
    }

    public int destinationPort()
    {
        // This is read at destination limit + 2, directly after the source port.
        return buffer().getShort(
                destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT) & 0xffff;
    }

    @Override
    public ProxyAddressInet6FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The protocol is wrapped with the full maxLimit, since its length is known only to its
        // own flyweight.
        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        // Each address gets a window of exactly 16 bytes, starting where the previous field ended;
        // the caller's maxLimit is not used for these windows.
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, protocolRO.limit() + FIELD_OFFSET_SOURCE + (15 + 1));
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, sourceRO.limit() + FIELD_OFFSET_DESTINATION + (15 + 1));

        // If the protocol ends at 5, the source spans 5-21, the destination spans 21-37, the ports
        // span 37-41, and 41 is checked against maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddressInet6FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The non-throwing variant: the same sequence, with null returned as soon as a field fails
        // or would pass maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == protocolRO.tryWrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }
        // The 16-byte end of the source is compared with maxLimit before wrapping, so a short
        // buffer returns null.
        int limit = protocolRO.limit() + FIELD_OFFSET_SOURCE + (15 + 1);

        if (limit > maxLimit ||
            null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, limit))
        {
            return null;
        }

        // The destination window starts at the source's actual end.
        limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + (15 + 1);
        if (limit > maxLimit ||
            null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit))
        {
            return null;
        }

        // This covers the 4 port bytes, which no child flyweight checks.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The size ends at destination limit + 4, the two 2-byte ports.
        return destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT + FIELD_SIZE_DESTINATION_PORT;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_INET6 [protocol=%s, source=%s, destination=%s, sourcePort=%d, destinationPort=%d]",
        protocol(), source(), destination(), sourcePort(), destinationPort());
    }


    public static final class Builder extends Flyweight.Builder<ProxyAddressInet6FW>
    {

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();

        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();

        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();


        /**
         * The indexes fix the write order. Each setter requires lastFieldSet to be its index minus
         * one.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = INDEX_PROTOCOL + 1;
        private static final int INDEX_DESTINATION = INDEX_SOURCE + 1;
        private static final int INDEX_SOURCE_PORT = INDEX_DESTINATION + 1;
        private static final int INDEX_DESTINATION_PORT = INDEX_SOURCE_PORT + 1;
        private static final int FIELD_COUNT = INDEX_DESTINATION_PORT + 1;

        /**
         * This is -1 before any field is written. It is verified only by assert statements, so the
         * order is checked only with assertions enabled.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new ProxyAddressInet6FW());
            this.lastFieldSet = -1;
        }

        public Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            int fieldIndex = INDEX_PROTOCOL;
            assert lastFieldSet == fieldIndex - 1;

            // The mutator may use all space up to maxLimit. This builder's limit then follows the
            // protocol's built limit.
            ProxyAddressProtocolFW.Builder protocolRW = this.protocolRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(protocolRW);
            limit(protocolRW.build().limit());
            lastFieldSet = fieldIndex;
            return this;
        }

        public Builder protocol(
            ProxyAddressProtocolFW field)
        {
            int fieldIndex = INDEX_PROTOCOL;
            assert lastFieldSet == fieldIndex - 1;

            // The field's sizeof() bytes are copied raw after a bounds check.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);

            lastFieldSet = fieldIndex;
            return this;
        }

        private OctetsFW.Builder source()
        {
            int fieldIndex = INDEX_SOURCE;
            assert lastFieldSet == fieldIndex - 1;

            // This opens a window of exactly 16 bytes at the current limit without advancing this
            // builder, so a write longer than 16 bytes cannot reach later fields.
            int newLimit = limit() + (15 + 1);
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder source(
            OctetsFW value)
        {
            OctetsFW.Builder sourceRW = source();
            sourceRW.set(value);
            // The built limit must reach the end of the 16-byte window. For example, with limit 5
            // and a 4-byte value, 9 is compared with 21, giving "4 instead of 16".
            int expectedLimit = sourceRW.maxLimit();
            int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            // The limit advances by the full 16 bytes only after validation passes.
            limit(sourceRW.maxLimit());

            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(
            Consumer<OctetsFW.Builder> mutator)
        {
            // The mutator's output gets the same exact-16-byte check.
            OctetsFW.Builder sourceRW = source();
            mutator.accept(sourceRW);
            int expectedLimit = sourceRW.maxLimit();
            int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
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
            // fieldSize always works out to 16, so any other length is rejected before copying.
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

        /**
         * This opens a 16-byte window for the destination after the source, leaving this builder's
         * limit in place.
         */
        private OctetsFW.Builder destination()
        {
            int fieldIndex = INDEX_DESTINATION;
            assert lastFieldSet == fieldIndex - 1;

            int newLimit = limit() + (15 + 1);
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder destination(
            OctetsFW value)
        {
            OctetsFW.Builder destinationRW = destination();
            destinationRW.set(value);
            // An underfilled destination throws here, which keeps the port offsets aligned with
            // what the read side expects.
            int expectedLimit = destinationRW.maxLimit();
            int actualLimit = destinationRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(destinationRW.maxLimit());

            lastFieldSet = INDEX_DESTINATION;
            return this;
        }

        public Builder destination(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder destinationRW = destination();
            mutator.accept(destinationRW);
            int expectedLimit = destinationRW.maxLimit();
            int actualLimit = destinationRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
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
            // Only length 16 passes; the check comes before any bytes are copied.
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

        public Builder sourcePort(
            int value)
        {
            // The range is checked before the order assertion, so invalid ports throw regardless
            // of call order.
            if (value < 0)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too low for field \"sourcePort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"sourcePort\"", value));
            }

            int fieldIndex = INDEX_SOURCE_PORT;
            assert lastFieldSet == fieldIndex - 1;

            int newLimit = limit() + FIELD_SIZE_SOURCE_PORT;
            checkLimit(newLimit, maxLimit());
            // For example, 443 is written as a short at the current limit, and the limit advances
            // by 2.
            buffer().putShort(limit(), (short)(value & 0xffff));
            lastFieldSet = fieldIndex;
            limit(newLimit);

            return this;
        }

        public Builder destinationPort(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too low for field \"destinationPort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"destinationPort\"", value));
            }

            int fieldIndex = INDEX_DESTINATION_PORT;
            assert lastFieldSet == fieldIndex - 1;

            int newLimit = limit() + FIELD_SIZE_DESTINATION_PORT;
            checkLimit(newLimit, maxLimit());
            // The destination port is written right after the source port, at destination end + 2.
            buffer().putShort(limit(), (short)(value & 0xffff));
            lastFieldSet = fieldIndex;
            limit(newLimit);

            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // This starts a new record at offset with no fields written.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the order state is reset; the position comes from super.wrap(array).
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
        public ProxyAddressInet6FW build()
        {
            // This requires that the destination port, the last field, was written. It then clears
            // the order state, so the next record on this builder starts again from protocol.
            assert lastFieldSet == INDEX_DESTINATION_PORT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
