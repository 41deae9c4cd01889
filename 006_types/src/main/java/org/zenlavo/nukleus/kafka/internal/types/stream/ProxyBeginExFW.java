/*
 * Reads and writes a proxy begin extension: a 4-byte type id at offset 0, then a ProxyAddressFW at
 * offset 4, then an Array32FW of ProxyInfoFW entries beginning where the address ends. Because the
 * address varies in length, reading must wrap it before the info array, whose start is taken from
 * the address's limit. The message ends where the info array ends. The Builder writes type id,
 * address and infos in that order, tracking the last field written. A skipped address or info
 * array falls back to an empty value, but the type id has no default and must come first.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.ProxyAddressFW;
import org.zenlavo.nukleus.kafka.internal.types.ProxyInfoFW;

public final class ProxyBeginExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_ADDRESS = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    /**
     * This is relative to the address's limit, so infos follow the address with no gap.
     */
    public static final int FIELD_OFFSET_INFOS = 0;

    /**
     * These are reusable views over the wrapped buffer; each wrap re-points them, so objects
     * returned earlier by address() or infos() follow the latest wrap.
     */
    private final ProxyAddressFW addressRO = new ProxyAddressFW();
    private final Array32FW<ProxyInfoFW> infosRO = new Array32FW<>(new ProxyInfoFW());

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public ProxyAddressFW address()
    {
        return addressRO;
    }

    public Array32FW<ProxyInfoFW> infos()
    {
        return infosRO;
    }

    @Override
    public ProxyBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The address must be wrapped before infos, because the info array's start comes from
        // addressRO.limit().
        addressRO.wrap(buffer, offset + FIELD_OFFSET_ADDRESS, maxLimit);
        infosRO.wrap(buffer, addressRO.limit() + FIELD_OFFSET_INFOS, maxLimit);

        // limit() delegates to the info array, so this checks the end of the whole message.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // This follows the same order as wrap, returning null as soon as any part does not fit
        // within maxLimit.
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
        // The message ends at the info array's end, which is valid only after a wrap.
        return infosRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_BEGIN_EX [typeId=%d, address=%s, infos=%s]", typeId(), address(), infos());
    }

    public static final class Builder extends Flyweight.Builder<ProxyBeginExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private static final int INDEX_ADDRESS = INDEX_TYPE_ID + 1;

        private static final int INDEX_INFOS = INDEX_ADDRESS + 1;

        private static final int FIELD_COUNT = INDEX_INFOS + 1;

        private final ProxyAddressFW.Builder addressRW = new ProxyAddressFW.Builder();
        private final Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW> infosRW =
            new Array32FW.Builder<>(new ProxyInfoFW.Builder(), new ProxyInfoFW());

        /**
         * This holds the index of the last field written, or -1 when none is. Setters assert that
         * the field before them was last, so fields are written in order and once each per wrap.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyBeginExFW());
        }

        public Builder typeId(
            int value)
        {
            // The type id must be the first write after wrap.
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder address(
            Consumer<ProxyAddressFW.Builder> mutator)
        {
            // This requires the type id to have been written, since the address does not back-fill
            // it.
            assert lastFieldSet == INDEX_TYPE_ID;

            // The address builder is positioned at the current limit; after the mutator fills it,
            // its built limit becomes this builder's limit.
            ProxyAddressFW.Builder addressRW = this.addressRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(addressRW);
            limit(addressRW.build().limit());
            lastFieldSet = INDEX_ADDRESS;

            return this;
        }

        public Builder address(
            ProxyAddressFW field)
        {
            assert lastFieldSet == INDEX_TYPE_ID;

            // This copies sizeof() bytes of an already-encoded address verbatim.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        public Builder infos(
            Consumer<Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW>> mutator)
        {
            // A skipped address is written as an empty one, which still needs the type id to be
            // present.
            if (lastFieldSet < INDEX_ADDRESS)
            {
                address((b) -> {});
            }

            assert lastFieldSet == INDEX_ADDRESS;

            Array32FW.Builder<ProxyInfoFW.Builder, ProxyInfoFW> infosRW =
                this.infosRW.wrap(buffer(), limit(), maxLimit());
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
                address((b) -> {});
            }

            assert lastFieldSet == INDEX_ADDRESS;

            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_INFOS;
            return this;
        }

        public Builder infosItem(
            Consumer<ProxyInfoFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_ADDRESS)
            {
                address((b) -> {});
            }

            // This uses >= because later item calls find lastFieldSet already at INDEX_INFOS.
            assert lastFieldSet >= INDEX_ADDRESS;

            // Only the first item positions the info array builder at the current limit; later
            // items append to it, and rebuilding after each item moves this builder's limit to the
            // array's new end.
            if (lastFieldSet < INDEX_INFOS)
            {
                infosRW.wrap(buffer(), limit(), maxLimit());
            }

            infosRW.item(mutator);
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

            // Writing begins at offset.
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
        public ProxyBeginExFW build()
        {
            // This fills an empty info array, and an empty address before it if needed, so build()
            // after only typeId(id) yields the type id, an empty address and empty infos.
            if (lastFieldSet < INDEX_INFOS)
            {
                infos((b) -> {});
            }

            assert lastFieldSet == INDEX_INFOS;

            // Resetting lets the next message start again from the type id.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
