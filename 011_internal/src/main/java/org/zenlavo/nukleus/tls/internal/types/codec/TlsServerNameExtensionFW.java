/*
 * Views a server-name extension body as a single TlsVector16FW holding the server name list at
 * offset 0. The extension's limit, and so its size, is exactly that of the vector. The Builder
 * either fills the vector through a mutator or copies an already encoded vector byte for byte.
 * build writes an empty vector when none was set, so a built extension always holds one.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;

public final class TlsServerNameExtensionFW extends Flyweight
{
    public static final int FIELD_OFFSET_SERVER_NAMES = 0;

    /**
     * Reused view, rewrapped on each wrap, so a returned serverNames() is only valid until the
     * next wrap.
     */
    private final TlsVector16FW serverNamesRO = new TlsVector16FW();

    public TlsVector16FW serverNames()
    {
        return serverNamesRO;
    }

    @Override
    public TlsServerNameExtensionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The vector gets the whole range up to maxLimit and its own wrap decides where it ends.
        // checkLimit then rejects an end beyond maxLimit.
        serverNamesRO.wrap(buffer, offset + FIELD_OFFSET_SERVER_NAMES, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsServerNameExtensionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // A vector that cannot be read within maxLimit makes the whole extension unreadable, so
        // the result is null.
        if (null == serverNamesRO.tryWrap(buffer, offset + FIELD_OFFSET_SERVER_NAMES, maxLimit))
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
        return serverNamesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_SERVER_NAME_EXTENSION [serverNames=%s]",
            serverNames());
    }

    public static final class Builder extends Flyweight.Builder<TlsServerNameExtensionFW>
    {
        private final TlsVector16FW.Builder serverNamesRW = new TlsVector16FW.Builder();

        private static final int INDEX_SERVER_NAMES = 0;

        private static final int FIELD_COUNT = 1;

        /**
         * -1 means the vector has not been written yet, 0 means it has.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsServerNameExtensionFW());
        }

        public Builder serverNames(
            Consumer<TlsVector16FW.Builder> mutator)
        {
            assert lastFieldSet == -1;
            // The vector builder starts at the current limit and may use all remaining space. The
            // extension's limit then moves to wherever the built vector ends.
            final TlsVector16FW.Builder serverNamesRW = this.serverNamesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(serverNamesRW);
            final TlsVector16FW field = serverNamesRW.build();
            limit(field.limit());
            lastFieldSet = INDEX_SERVER_NAMES;
            return this;
        }

        public Builder serverNames(
            TlsVector16FW field)
        {
            assert lastFieldSet == -1;
            // Copies sizeof bytes unchanged from the source vector's buffer, so a 7-byte vector
            // written at limit 20 moves the limit to 27.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SERVER_NAMES;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            this.lastFieldSet = -1;
            // Writing starts at the wrap offset.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsServerNameExtensionFW>, ? extends Flyweight.Builder<TlsServerNameExtensionFW>,
                TlsServerNameExtensionFW> array)
        {
            super.wrap(array);
            this.lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public TlsServerNameExtensionFW build()
        {
            // A no-op mutator writes an empty vector, so build works even when serverNames was
            // never called.
            if (lastFieldSet < INDEX_SERVER_NAMES)
            {
                serverNames(b -> {});
            }
            assert lastFieldSet == INDEX_SERVER_NAMES;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
