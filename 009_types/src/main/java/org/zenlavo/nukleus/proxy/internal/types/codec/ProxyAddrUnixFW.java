/*
 * Reads and writes a fixed-size record with two 108-byte octet fields in a shared buffer: source
 * first, then destination. The reader wraps two reusable OctetsFW views and places destination at
 * the end of source, so the record ends 216 bytes past the wrap offset. tryWrap uses the same
 * layout but returns null instead of wrapping when a field would run past maxLimit. The nested
 * Builder writes the fields in place and uses lastFieldSet to require source, then destination,
 * then build. It rejects any field value that does not fill exactly 108 bytes.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ArrayFW;
import org.zenlavo.nukleus.proxy.internal.types.Flyweight;
import org.zenlavo.nukleus.proxy.internal.types.OctetsFW;

public final class ProxyAddrUnixFW extends Flyweight
{
    /**
     * Field offsets are relative: source sits at the wrap offset itself, and destination's zero
     * offset is added to the end of source rather than to the record start.
     */
    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    /**
     * Both views are created once and re-pointed on every wrap, so an OctetsFW returned by
     * source() or destination() follows this flyweight to whatever it wraps next.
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

    @Override
    public ProxyAddrUnixFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // With offset 10, source spans 10 to 118 and destination spans 118 to 226, so limit() is
        // 226.
        sourceRO.wrap(buffer, offset + FIELD_OFFSET_SOURCE, offset + FIELD_OFFSET_SOURCE + (108) );
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION,
            sourceRO.limit() + FIELD_OFFSET_DESTINATION + (108) );

        // Checked only after both fields are placed, since limit() is the destination's end; a
        // record that overruns maxLimit fails here.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyAddrUnixFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Each field's end is compared with maxLimit before that field is wrapped, so a short
        // buffer yields null rather than an exception.
        int limit = offset + FIELD_OFFSET_SOURCE + (108);
        if (limit > maxLimit)
        {
            return null;
        }
        if (null == sourceRO.tryWrap(buffer, offset + FIELD_OFFSET_SOURCE, limit ))
        {
            return null;
        }

        // Destination starts wherever the source view ended, which keeps the two fields
        // contiguous.
        limit = sourceRO.limit() + FIELD_OFFSET_DESTINATION + (108);
        if (limit > maxLimit)
        {
            return null;
        }
        if (null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, limit ))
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
        // The record ends where destination ends; nothing follows it.
        return destinationRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format(
                "PROXY_ADDR_UNIX " +
                "[source=%s, " +
                "destination=%s]",
                source(),
                destination());
    }

    /**
     * Writes a record in place: call wrap, then one source setter, then one destination setter,
     * then build.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddrUnixFW>
    {
        private static final int INDEX_SOURCE = 0;
        private static final int INDEX_DESTINATION = 1;
        private static final int FIELD_COUNT = 2;

        private final OctetsFW.Builder sourceRW = new OctetsFW.Builder();
        private final OctetsFW.Builder destinationRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, or -1 after wrap and build; the assertions that read it
         * enforce field order only when Java assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddrUnixFW());
        }

        /**
         * Opens a 108-byte window at the current limit for source, failing through checkLimit if
         * the buffer cannot hold it; the record's write limit is not advanced until a setter
         * succeeds.
         */
        private OctetsFW.Builder source()
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + (108);
            checkLimit(newLimit, maxLimit());
            return sourceRW.wrap(buffer(), limit(), newLimit);
        }

        public ProxyAddrUnixFW.Builder source(
            OctetsFW value)
        {
            final OctetsFW.Builder sourceRW = source();
            sourceRW.set(value);
            // The value must fill the window exactly. Because limit() still marks the field start,
            // the message reports bytes written against 108, for example 20 instead of 108.
            final int expectedLimit = sourceRW.maxLimit();
            final int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format(
                        "%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            // Advances past the whole field only after the size check has passed.
            limit(sourceRW.maxLimit());

            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        public ProxyAddrUnixFW.Builder source(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder sourceRW = source();
            // The mutator may write through the field builder however it likes, but the same
            // exact-fill check follows.
            mutator.accept(sourceRW);
            final int expectedLimit = sourceRW.maxLimit();
            final int actualLimit = sourceRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format(
                        "%d instead of %d bytes have been set for field \"source\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(sourceRW.maxLimit());

            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        public ProxyAddrUnixFW.Builder source(
            DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder sourceRW = source();
            // fieldSize is always 108 here, so a wrong length is rejected before any bytes are
            // copied.
            final int fieldSize = sourceRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(String.format(
                    "Invalid length %d for field \"source\", expected %d",
                    length, fieldSize));
            }
            sourceRW.set(buffer, offset, length);
            limit(sourceRW.build().limit());

            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        private OctetsFW.Builder destination()
        {
            // Destination may be written only right after source, so it lands at the end of the
            // source field.
            assert lastFieldSet == INDEX_SOURCE;
            final int newLimit = limit() + (108);
            checkLimit(newLimit, maxLimit());
            return destinationRW.wrap(buffer(), limit(), newLimit);
        }

        public ProxyAddrUnixFW.Builder destination(
            OctetsFW value)
        {
            final OctetsFW.Builder destinationRW = destination();
            destinationRW.set(value);
            final int expectedLimit = destinationRW.maxLimit();
            final int actualLimit = destinationRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format(
                        "%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(destinationRW.maxLimit());

            lastFieldSet = INDEX_DESTINATION;

            return this;
        }

        public ProxyAddrUnixFW.Builder destination(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder destinationRW = destination();
            mutator.accept(destinationRW);
            final int expectedLimit = destinationRW.maxLimit();
            final int actualLimit = destinationRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format(
                        "%d instead of %d bytes have been set for field \"destination\"",
                        actualLimit - limit(), expectedLimit - limit()));
            }
            limit(destinationRW.maxLimit());

            lastFieldSet = INDEX_DESTINATION;

            return this;
        }

        public ProxyAddrUnixFW.Builder destination(
            DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder destinationRW = destination();
            final int fieldSize = destinationRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(String.format(
                    "Invalid length %d for field \"destination\", expected %d",
                    length, fieldSize));
            }
            destinationRW.set(buffer, offset, length);
            limit(destinationRW.build().limit());

            lastFieldSet = INDEX_DESTINATION;

            return this;
        }


        @Override
        public ProxyAddrUnixFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resetting the write limit to offset puts source at the start of the new region, and
            // stale order state from an earlier use is cleared.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public ProxyAddrUnixFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the order state is reset here; where writing starts is left to the inherited
            // wrap.
            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyAddrUnixFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public ProxyAddrUnixFW build()
        {
            // Both fields must be written before building; the reset lets the builder be reused
            // after a fresh wrap.
            assert lastFieldSet == INDEX_DESTINATION;

            lastFieldSet = -1;

            return super.build();
        }
    }

}
