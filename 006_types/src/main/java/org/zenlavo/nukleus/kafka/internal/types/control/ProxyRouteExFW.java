/*
 * Reads and writes a proxy route extension made of a ProxyAddressMatchFW address followed directly
 * by an Array32FW of ProxyInfoFW entries. Wrapping places the array at the address's limit, and
 * the record ends where the array ends. The Builder writes the address and then the infos from its
 * current limit, using lastFieldSet to keep that order; a missing address is written with an empty
 * mutator, and build writes an array with no items if infos were never set.
 */
package org.zenlavo.nukleus.kafka.internal.types.control;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressMatchFW;
import org.zenlavo.nukleus.kafka.internal.types.ProxyInfoFW;

public final class ProxyRouteExFW extends Flyweight
{
    public static final int FIELD_OFFSET_ADDRESS = 0;

    /**
     * Relative to the end of the address, whose length can vary.
     */
    public static final int FIELD_OFFSET_INFOS = 0;

    private final ProxyAddressMatchFW addressRO = new ProxyAddressMatchFW();
    /**
     * Reused views that each wrap repositions; they describe the most recently wrapped record.
     */
    private final Array32FW<ProxyInfoFW> infosRO = new Array32FW<ProxyInfoFW>(new ProxyInfoFW());

    public ProxyAddressMatchFW address()
    {
        return addressRO;
    }

    public Array32FW<ProxyInfoFW> infos()
    {
        return infosRO;
    }

    @Override
    public ProxyRouteExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        addressRO.wrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit);
        // The address must be wrapped first because the infos array begins at its limit.
        infosRO.wrap(buffer, addressRO.limit() + FIELD_OFFSET_INFOS, maxLimit);

        // limit() is the array's end, so this one check covers both fields.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyRouteExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first field that does not fit, letting callers test for a complete
        // record without handling a failure.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == addressRO.tryWrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit))
        {
            return null;
        }

        if (null == infosRO.tryWrap(buffer, addressRO.limit() + FIELD_OFFSET_INFOS, maxLimit))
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
        // The infos array is the last field, so its end is the end of the record.
        return infosRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ROUTE_EX [address=%s, infos=%s]",
            address(), infos());
    }

    public static final class Builder extends Flyweight.Builder<ProxyRouteExFW>
    {
        private static final int INDEX_ADDRESS = 0;

        private static final int INDEX_INFOS = 1;

        private static final int FIELD_COUNT = 2;

        private final ProxyAddressMatchFW.Builder addressRW = new ProxyAddressMatchFW.Builder();
        private final Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW> infosRW =
            new Array32FW.Builder<>(new ProxyInfoFW.Builder(), new ProxyInfoFW());

        /**
         * -1 before any field, INDEX_ADDRESS after the address, INDEX_INFOS once the array has
         * been started or written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyRouteExFW());
        }

        /**
         * The mutator fills an address builder positioned at the current limit; the limit then
         * moves to the end of what it built.
         */
        public Builder address(
            Consumer<ProxyAddressMatchFW.Builder> mutator)
        {
            assert lastFieldSet == -1;

            ProxyAddressMatchFW.Builder addressRW = this.addressRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(addressRW);
            limit(addressRW.build().limit());
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        /**
         * Copies sizeof() raw bytes from the given address, so it must already be fully encoded.
         */
        public Builder address(
            ProxyAddressMatchFW field)
        {
            assert lastFieldSet == -1;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        public Builder infos(
            Consumer<Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW>> mutator)
        {
            // With no address yet, one is written using an empty mutator so the array still
            // follows an address.
            if (lastFieldSet < INDEX_ADDRESS)
            {
                address(a -> {});
            }
            assert lastFieldSet == INDEX_ADDRESS;

            // Wrapping at the current limit starts the array directly after the address.
            Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW> infosRW = this.infosRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(infosRW);
            limit(infosRW.build().limit());
            lastFieldSet = INDEX_INFOS;
            return this;
        }

        public Builder infos(
            Array32FW<ProxyInfoFW> field)
        {
            if (lastFieldSet < INDEX_ADDRESS)
            {
                address(a -> {});
            }
            assert lastFieldSet == INDEX_ADDRESS;

            // Copies an already encoded array byte for byte, after the same address defaulting as
            // the mutator form.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_INFOS;
            return this;
        }

        /**
         * Appends one entry at a time: the first call wraps the array builder at the address's
         * end, and later calls reuse that builder so items accumulate in one array.
         */
        public Builder infosItem(
            Consumer<ProxyInfoFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_ADDRESS)
            {
                address(a -> {});
            }
            assert lastFieldSet >= INDEX_ADDRESS;

            // Skipping the wrap on later calls keeps earlier items; rewrapping would restart the
            // array at the current limit.
            if (lastFieldSet < INDEX_INFOS)
            {
                this.infosRW.wrap(buffer(), limit(), maxLimit());
            }

            this.infosRW.item(mutator);
            // Rebuilding after each item moves the record limit to the array's new end, so the
            // record is always complete between calls.
            limit(infosRW.build().limit());
            lastFieldSet = INDEX_INFOS;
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
        public ProxyRouteExFW build()
        {
            // If the infos were never touched, an array with no items is written; this also writes
            // an empty-mutator address when none was set.
            if (lastFieldSet < INDEX_INFOS)
            {
                infos(m -> {});
            }
            assert lastFieldSet == INDEX_INFOS;

            // Reset so the next record can start with an address after build.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
