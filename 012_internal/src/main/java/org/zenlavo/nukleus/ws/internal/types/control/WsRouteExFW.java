/*
 * Reads and writes a route extension made of four StringFW values, protocol, scheme, authority and
 * path, stored one after another in that order. The reader places each string at the limit of the
 * string before it, so where a field starts depends on how long every earlier field is, and the
 * record ends where path ends. The nested Builder writes the same four fields in the same order.
 * Each setter puts its string at the current limit and then moves the limit past it, and
 * lastFieldSet lets assertions catch a field that is skipped, repeated or out of order.
 */
package org.zenlavo.nukleus.ws.internal.types.control;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.ws.internal.types.Flyweight;
import org.zenlavo.nukleus.ws.internal.types.StringFW;

public final class WsRouteExFW extends Flyweight
{

    /**
     * The string fields have no fixed position, so every offset is zero. Protocol's is added to
     * the record offset, and each later one is added to the limit of the field before it, which
     * means each field starts exactly where the previous one ends.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;
    public static final int FIELD_OFFSET_SCHEME = 0;
    public static final int FIELD_OFFSET_AUTHORITY = 0;
    public static final int FIELD_OFFSET_PATH = 0;

    /**
     * The four read-only string flyweights are reused on every wrap. The accessors below return
     * these same instances, which point at whatever record was wrapped last.
     */
    private final StringFW protocolRO = new StringFW();
    private final StringFW schemeRO = new StringFW();
    private final StringFW authorityRO = new StringFW();
    private final StringFW pathRO = new StringFW();

    public StringFW protocol()
    {
        return protocolRO;
    }

    public StringFW scheme()
    {
        return schemeRO;
    }

    public StringFW authority()
    {
        return authorityRO;
    }

    public StringFW path()
    {
        return pathRO;
    }

    /**
     * The fields must be wrapped in order because each start is known only once the previous
     * string is wrapped. For example, with the record at offset 100 and a protocol string whose
     * limit is 110, scheme is wrapped at 110. The end of path is then checked against maxLimit
     * through checkLimit.
     */
    @Override
    public WsRouteExFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        schemeRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SCHEME, maxLimit);
        authorityRO.wrap(buffer, schemeRO.limit() + FIELD_OFFSET_AUTHORITY, maxLimit);
        pathRO.wrap(buffer, authorityRO.limit() + FIELD_OFFSET_PATH, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Walks the fields just as wrap does, but returns null as soon as one of them does not fit.
     * This lets a caller probe a buffer that may hold only part of a record and test the result
     * for null.
     */
    @Override
    public WsRouteExFW tryWrap(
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

        if (null == schemeRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SCHEME, maxLimit))
        {
            return null;
        }

        if (null == authorityRO.tryWrap(buffer, schemeRO.limit() + FIELD_OFFSET_AUTHORITY, maxLimit))
        {
            return null;
        }

        if (null == pathRO.tryWrap(buffer, authorityRO.limit() + FIELD_OFFSET_PATH, maxLimit))
        {
            return null;
        }

        // Even when every string fit on its own, the record's combined end is checked once more
        // against maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * No fixed part follows the strings, so the record's end is path's limit, and it has meaning
     * only after a wrap or tryWrap.
     */
    @Override
    public int limit()
    {
        return pathRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("WS_ROUTE_EX [protocol=%s, scheme=%s, authority=%s, path=%s]",
                             protocolRO.asString(),
                             schemeRO.asString(),
                             authorityRO.asString(),
                             pathRO.asString());
    }

    /**
     * Writes a route extension into a mutable buffer. Call wrap, then protocol, scheme, authority
     * and path exactly in that order, then build.
     */
    public static final class Builder extends Flyweight.Builder<WsRouteExFW>
    {
        private static final int INDEX_PROTOCOL = 0;
        private static final int INDEX_SCHEME = 1;
        private static final int INDEX_AUTHORITY = 2;
        private static final int INDEX_PATH = 3;
        private static final int FIELD_COUNT = 4;

        private final StringFW.Builder protocolRW = new StringFW.Builder();
        private final StringFW.Builder schemeRW = new StringFW.Builder();
        private final StringFW.Builder authorityRW = new StringFW.Builder();
        private final StringFW.Builder pathRW = new StringFW.Builder();

        /**
         * Index of the last field written, or -1 before the first. Each field helper asserts the
         * index it expects, so an out-of-order call trips an assertion when assertions are
         * enabled.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new WsRouteExFW());
            lastFieldSet = -1;
        }

        /**
         * Requires that nothing has been written yet, then wraps the protocol builder at the
         * current limit, which is the record offset right after wrap.
         */
        private StringFW.Builder protocol()
        {
            assert lastFieldSet == -1;
            return protocolRW.wrap(buffer(), limit(), maxLimit());
        }

        /**
         * Encodes the text as UTF-8 into the protocol slot. It then sets the builder's limit to
         * the end of the built string, so scheme begins right after it.
         */
        public Builder protocol(
            final String protocol)
        {
            final StringFW.Builder protocolRW = protocol();
            protocolRW.set(protocol, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_PROTOCOL;
            limit(protocolRW.build().limit());
            return this;
        }

        public Builder protocol(
            final StringFW protocol)
        {
            final StringFW.Builder protocolRW = protocol();
            protocolRW.set(protocol);
            lastFieldSet = INDEX_PROTOCOL;
            limit(protocolRW.build().limit());
            return this;
        }

        /**
         * Takes the protocol bytes from length bytes of buffer starting at offset, then advances
         * the limit past the resulting string.
         */
        public Builder protocol(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final StringFW.Builder protocolRW = protocol();
            protocolRW.set(buffer, offset, length);
            lastFieldSet = INDEX_PROTOCOL;
            limit(protocolRW.build().limit());
            return this;
        }

        /**
         * Requires protocol to be the last field written, so scheme always lands directly after
         * it.
         */
        private StringFW.Builder scheme()
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            return schemeRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder scheme(
            final String scheme)
        {
            final StringFW.Builder schemeRW = scheme();
            schemeRW.set(scheme, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        public Builder scheme(
            final StringFW scheme)
        {
            final StringFW.Builder schemeRW = scheme();
            schemeRW.set(scheme);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        public Builder scheme(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final StringFW.Builder schemeRW = scheme();
            schemeRW.set(buffer, offset, length);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        private StringFW.Builder authority()
        {
            assert lastFieldSet == INDEX_SCHEME;
            return authorityRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder authority(
            final String authority)
        {
            final StringFW.Builder authorityRW = authority();
            authorityRW.set(authority, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        public Builder authority(
            final StringFW authority)
        {
            final StringFW.Builder authorityRW = authority();
            authorityRW.set(authority);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        public Builder authority(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final StringFW.Builder authorityRW = authority();
            authorityRW.set(buffer, offset, length);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        /**
         * Requires authority to be the last field written. Path is the final field, and its end
         * becomes the record's limit.
         */
        private StringFW.Builder path()
        {
            assert lastFieldSet == INDEX_AUTHORITY;
            return pathRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder path(
            final String path)
        {
            final StringFW.Builder pathRW = path();
            pathRW.set(path, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        public Builder path(
            final StringFW path)
        {
            final StringFW.Builder pathRW = path();
            pathRW.set(path);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        public Builder path(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final StringFW.Builder pathRW = path();
            pathRW.set(buffer, offset, length);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resets the ordering state so protocol can be written first again, even if an earlier
            // record was left unfinished.
            lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            limit(offset);

            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        /**
         * No field has a default, so build asserts that path, the fourth and last field, was
         * written.
         */
        @Override
        public WsRouteExFW build()
        {
            assert lastFieldSet == INDEX_PATH;
            // Clearing the index lets the same builder be wrapped again for the next record.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
