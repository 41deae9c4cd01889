/*
 * Reads and writes a fixed 12-byte address record: a 4-byte source address, a 4-byte destination
 * address, then source and destination ports as unsigned 16-bit big-endian values. The reader
 * binds two OctetsFW views over the addresses and finds both ports and its own limit from where
 * the destination view ends, so wrap or tryWrap must succeed before any accessor is used. The
 * Builder writes the four fields strictly in that order, records progress in lastFieldSet, checks
 * it with assertions, and moves its limit forward after each field.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ArrayFW;
import org.zenlavo.nukleus.proxy.internal.types.Flyweight;
import org.zenlavo.nukleus.proxy.internal.types.OctetsFW;

public final class ProxyAddrInet4FW extends Flyweight
{
    /**
     * Offsets are relative to the end of the preceding field, not the record start, so all are
     * zero except the destination port, which follows the 2-byte source port.
     */
    public static final int FIELD_OFFSET_SOURCE = 0;
    public static final int FIELD_OFFSET_DESTINATION = 0;
    public static final int FIELD_OFFSET_SOURCE_PORT = 0;
    private static final int FIELD_SIZE_SOURCE_PORT = 2;

    public static final int FIELD_OFFSET_DESTINATION_PORT = FIELD_OFFSET_SOURCE_PORT + FIELD_SIZE_SOURCE_PORT;
    private static final int FIELD_SIZE_DESTINATION_PORT = 2;

    /**
     * Reusable views rebound on each wrap; source() and destination() hand out these same objects,
     * so a later wrap changes what earlier callers hold.
     */
    private final OctetsFW sourceRO = new OctetsFW();
    private final OctetsFW destinationRO = new OctetsFW();

    public OctetsFW source()
    {
        return sourceRO;
    }

    public OctetsFW destination()
    {
        return destinationRO;
    }

    /**
     * Reads the 2 bytes right after the destination address; the 0xffff mask keeps large ports
     * positive, so 0xC350 reads as 50000 rather than -15536.
     */
    public int sourcePort()
    {
        return buffer().getShort(destinationRO.limit()  + FIELD_OFFSET_SOURCE_PORT, ByteOrder.BIG_ENDIAN) & 0xffff;
    }

    public int destinationPort()
    {
        return buffer().getShort(destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT, ByteOrder.BIG_ENDIAN) & 0xffff;
    }

    @Override
    public ProxyAddrInet4FW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Destination starts where source ends; wrapped at offset 10, source spans 10 to 14,
        // destination 14 to 18, the ports 18 to 22, and limit() is 22.
        sourceRO.wrap(buffer, offset + FIELD_OFFSET_SOURCE, offset + FIELD_OFFSET_SOURCE + 4);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, sourceRO.limit() + FIELD_OFFSET_DESTINATION + 4);
        // Only the full record end is tested against maxLimit, after both views have been bound.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddrInet4FW tryWrap(final DirectBuffer buffer, final int offset, final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Each step checks its own end against maxLimit before wrapping, and any failure returns
        // null instead of throwing; the final limit() test covers the 4 port bytes.
        int limit = offset + FIELD_OFFSET_SOURCE + 4;
        if (limit <= maxLimit && null != sourceRO.tryWrap(buffer, offset + FIELD_OFFSET_SOURCE, limit))
        {
            limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + 4;
            if (limit <= maxLimit && null != destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit))
            {
                if (limit() > maxLimit)
                {
                    return null;
                }
                return this;
            }
        }

        return null;
    }

    @Override
    public int limit()
    {
        // Four bytes past the destination address, covering both ports; valid only once
        // destinationRO has been wrapped.
        return destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT + FIELD_SIZE_DESTINATION_PORT;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDR_INET4 [source=%s, destination=%s, sourcePort=%d, destinationPort=%d]",
                             source(), destination(), sourcePort(), destinationPort());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddrInet4FW>
    {
        private static final int INDEX_SOURCE = 0;
        private static final int INDEX_DESTINATION = 1;
        private static final int INDEX_SOURCE_PORT = 2;
        private static final int INDEX_DESTINATION_PORT = 3;
        private static final int FIELD_COUNT = INDEX_DESTINATION_PORT + 1;

        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();
        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, -1 before any; each setter asserts the expected
         * predecessor, so out-of-order calls are caught only when assertions are enabled.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new ProxyAddrInet4FW());
            this.lastFieldSet = -1;
        }

        /**
         * Asserts no field is set yet, checks that 4 bytes fit under the builder's maxLimit, and
         * binds sourceRW to exactly those 4 bytes at the current limit.
         */
        private OctetsFW.Builder source()
        {
            assert lastFieldSet == INDEX_SOURCE - 1;
            int newLimit = limit() + 4;
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder source(OctetsFW value)
        {
            final OctetsFW.Builder sourceRW = source();
            sourceRW.set(value);
            // The field's bound is its expected end, so any other built limit means the value was
            // not exactly 4 bytes; the builder's limit is still the field start, which makes the
            // message's differences byte counts.
            final int expectedLimit = sourceRW.maxLimit();
            final int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                    String.format("%d instead of %d bytes have been set for field \"source\"",
                                  actualLimit - limit(),
                                  expectedLimit - limit()));
            }
            // The builder limit moves past the field only after the check, so a failure leaves it
            // at the field start.
            limit(sourceRW.maxLimit());
            lastFieldSet = INDEX_SOURCE;
            return this;
        }

        public Builder source(Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder sourceRW = source();
            // The mutator fills sourceRW directly; the same exact-length check follows.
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

        public Builder source(DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder sourceRW = source();
            // The length must equal the 4-byte field size before anything is copied, so passing a
            // 16-byte address fails here with IllegalArgumentException.
            final int fieldSize = sourceRW.maxLimit() - limit();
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
         * Same as source() but asserts that the source address was written last.
         */
        private OctetsFW.Builder destination()
        {
            assert lastFieldSet == INDEX_DESTINATION - 1;
            int newLimit = limit() + 4;
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder destination(OctetsFW value)
        {
            final OctetsFW.Builder destinationRW = destination();
            destinationRW.set(value);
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

        public Builder destination(Consumer<OctetsFW.Builder> mutator)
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

        public Builder destination(DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder destinationRW = destination();
            final int fieldSize = destinationRW.maxLimit() - limit();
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

        /**
         * Rejects values outside 0 to 65535, then writes 2 big-endian bytes at the current limit;
         * 443 is stored as 0x01 0xBB.
         */
        public Builder sourcePort(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"sourcePort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"sourcePort\"", value));
            }

            // Range checks come first, so a bad value throws even when field order is also wrong.
            assert lastFieldSet == INDEX_DESTINATION;
            int newLimit = limit() + FIELD_SIZE_SOURCE_PORT;
            checkLimit(newLimit, maxLimit());
            buffer().putShort( limit(), (short)(value & 0xffff), ByteOrder.BIG_ENDIAN );
            lastFieldSet = INDEX_SOURCE_PORT;
            limit(newLimit);
            return this;
        }

        public Builder destinationPort(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"destinationPort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"destinationPort\"", value));
            }

            // Requires sourcePort to be the last field written; this final field's end becomes the
            // record's limit.
            assert lastFieldSet == INDEX_SOURCE_PORT;
            int newLimit = limit() + FIELD_SIZE_DESTINATION_PORT;
            checkLimit(newLimit, maxLimit());
            buffer().putShort( limit(), (short)(value & 0xffff), ByteOrder.BIG_ENDIAN );
            lastFieldSet = INDEX_DESTINATION_PORT;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            this.lastFieldSet = -1;
            // Writing starts at offset, and the reset order state means source must come first
            // again.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
        {
            // Resets field order only; where writing begins is left to the superclass.
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            // Delegates and narrows the return type; lastFieldSet is left as it is.
            super.rewrap();
            return this;
        }

        @Override
        public ProxyAddrInet4FW build()
        {
            // Asserts all four fields were written, then resets lastFieldSet so the setters expect
            // source again.
            assert lastFieldSet == INDEX_DESTINATION_PORT;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
