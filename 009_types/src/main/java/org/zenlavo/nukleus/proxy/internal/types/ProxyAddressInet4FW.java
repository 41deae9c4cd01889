/*
 * Reads and writes a proxy address record laid out as a protocol field, a 4-byte source, a 4-byte
 * destination, and then two 2-byte ports. The read side wraps child flyweights over a buffer and
 * places each later field at the previous child's limit, so the total size follows from wherever
 * the protocol field ends. The nested Builder writes the same layout forward from its current
 * limit. Fields must be written in declaration order: protocol, source, destination, source port,
 * destination port, and then build.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressInet4FW extends Flyweight
{

    /**
     * These offsets are added to the limit of the preceding field, not to the record start. Both
     * port offsets are measured from the end of the destination field, which is why the
     * destination port sits at 2, just after the 2-byte source port.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    public static final int FIELD_OFFSET_SOURCE_PORT = 0;

    private static final int FIELD_SIZE_SOURCE_PORT = 2;

    public static final int FIELD_OFFSET_DESTINATION_PORT = 2;

    private static final int FIELD_SIZE_DESTINATION_PORT = 2;


    /**
     * The child flyweights are created once and re-pointed on every wrap. Objects returned by
     * protocol(), source() and destination() therefore show the new record after this flyweight is
     * rewrapped.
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
        // The port is read at the end of the destination field. Masking with 0xffff turns the
        // signed short into the range 0..65535; for example, a stored (short) -1 reads back as
        // 65535.
        return buffer().getShort(
                destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT) & 0xffff;
    }

    public int destinationPort()
    {
        // This port sits 2 bytes after the source port, so it is also located from the
        // destination's limit rather than from the source port's position.
        return buffer().getShort(
                destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT) & 0xffff;
    }

    @Override
    public ProxyAddressInet4FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each child's start comes from the previous child's limit. The protocol field gets the
        // caller's maxLimit, because its size is decided by its own flyweight.
        super.wrap(buffer, offset, maxLimit);

        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        // Source and destination are bounded exactly 4 bytes past their start, whatever maxLimit
        // is. The caller's maxLimit is therefore only compared for them through the final
        // checkLimit.
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, protocolRO.limit() + FIELD_OFFSET_SOURCE + (3 + 1));
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, sourceRO.limit() + FIELD_OFFSET_DESTINATION + (3 + 1));

        // limit() includes the ports. If the protocol ends at 11, the source spans 11-15, the
        // destination spans 15-19, the ports span 19-23, and 23 is checked against maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddressInet4FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // This follows the same walk as wrap, but returns null at the first field that does not
        // fit or fails to wrap.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == protocolRO.tryWrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }
        // The bound is computed before wrapping, so a record that is cut off inside the source
        // returns null instead of being wrapped past maxLimit.
        int limit = protocolRO.limit() + FIELD_OFFSET_SOURCE + (3 + 1);

        if (limit > maxLimit ||
            null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, limit))
        {
            return null;
        }

        // The destination starts where the source actually ended and again needs 4 bytes within
        // maxLimit.
        limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + (3 + 1);
        if (limit > maxLimit ||
            null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit))
        {
            return null;
        }

        // The ports have no child flyweight. This last check covers the 4 port bytes after the
        // destination.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The total size is the destination end plus the destination port offset (2) plus its size
        // (2), i.e. destination limit + 4.
        return destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT + FIELD_SIZE_DESTINATION_PORT;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_INET4 [protocol=%s, source=%s, destination=%s, sourcePort=%d, destinationPort=%d]",
        protocol(), source(), destination(), sourcePort(), destinationPort());
    }


    public static final class Builder extends Flyweight.Builder<ProxyAddressInet4FW>
    {

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();

        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();

        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();


        /**
         * The indexes give the required write order. Each setter asserts that lastFieldSet equals
         * its own index minus one.
         */
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SOURCE = INDEX_PROTOCOL + 1;
        private static final int INDEX_DESTINATION = INDEX_SOURCE + 1;
        private static final int INDEX_SOURCE_PORT = INDEX_DESTINATION + 1;
        private static final int INDEX_DESTINATION_PORT = INDEX_SOURCE_PORT + 1;
        private static final int FIELD_COUNT = INDEX_DESTINATION_PORT + 1;

        /**
         * This holds the index of the last field written, or -1 when none has been. It is checked
         * only by assert statements, so the order is enforced only when assertions are enabled.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new ProxyAddressInet4FW());
            this.lastFieldSet = -1;
        }

        public Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            int fieldIndex = INDEX_PROTOCOL;
            assert lastFieldSet == fieldIndex - 1;

            // The protocol builder is given all space up to maxLimit, because the mutator decides
            // its size. This builder's limit then moves to where the protocol build ended.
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

            // The given field's bytes are copied verbatim, sizeof() bytes, after confirming they
            // fit.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);

            lastFieldSet = fieldIndex;
            return this;
        }

        /**
         * This reserves exactly 4 bytes: the octets builder's maxLimit is limit() + 4, so writes
         * cannot spill further. This builder's own limit is not moved here; callers move it after
         * validating.
         */
        private OctetsFW.Builder source()
        {
            int fieldIndex = INDEX_SOURCE;
            assert lastFieldSet == fieldIndex - 1;

            int newLimit = limit() + (3 + 1);
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder source(
            OctetsFW value)
        {
            OctetsFW.Builder sourceRW = source();
            sourceRW.set(value);
            // Exactly 4 bytes must have been written. The counts in the message are relative to
            // limit(), which has not advanced yet. For example, with limit 11 and a 3-byte value,
            // the built limit is 14 against 15, giving "3 instead of 4".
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

        /**
         * The same exact-size check applies to whatever the mutator wrote.
         */
        public Builder source(
            Consumer<OctetsFW.Builder> mutator)
        {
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
            // The length is checked before any copy. fieldSize is limit() + 4 - limit(), so only a
            // length of 4 is accepted.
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
         * This reserves exactly 4 bytes for the destination, starting at the source's end, without
         * moving this builder's limit.
         */
        private OctetsFW.Builder destination()
        {
            int fieldIndex = INDEX_DESTINATION;
            assert lastFieldSet == fieldIndex - 1;

            int newLimit = limit() + (3 + 1);
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder destination(
            OctetsFW value)
        {
            OctetsFW.Builder destinationRW = destination();
            destinationRW.set(value);
            // A value shorter than 4 bytes leaves actualLimit below expectedLimit and throws, so
            // the ports cannot be placed at the wrong offset.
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
            // As with source, only a length of exactly 4 passes, and the check runs before the
            // bytes are copied.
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
            // The range is validated before the order assertion, so an out-of-range value throws
            // even when it was called out of order.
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
            // For example, 65535 is stored as (short) -1, and sourcePort() masks it back to 65535.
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
            // This is written 2 bytes after the source port, matching
            // FIELD_OFFSET_DESTINATION_PORT on the read side.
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
            // Resetting lastFieldSet and setting the limit to offset lets the builder be reused,
            // with the protocol landing at offset.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the field order is reset here; the limit is whatever super.wrap(array) sets.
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
        public ProxyAddressInet4FW build()
        {
            // All five fields must have been written. The reset means the next record on the same
            // builder starts again from protocol.
            assert lastFieldSet == INDEX_DESTINATION_PORT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
