/*
 * Reads and writes an extension record laid out as a 4-byte type id followed by four strings in a
 * fixed order: protocol, scheme, authority and path. The reader wraps a buffer region and
 * positions each string flyweight at the limit of the one before it, so the record's size depends
 * on its contents. The nested Builder writes the same layout in place. Its setters must be called
 * in field order, tracked by an index that assertions check, and build() needs all five fields to
 * have been written.
 */
package org.zenlavo.nukleus.ws.internal.types.stream;

import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.ws.internal.types.Flyweight;
import org.zenlavo.nukleus.ws.internal.types.StringFW;

public final class WsBeginExFW extends Flyweight
{
    /**
     * The type id takes 4 bytes, so the protocol string always starts at offset + 4.
     */
    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_TYPE_ID = 0;

    public static final int FIELD_OFFSET_PROTOCOL = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    /**
     * Scheme, authority and path have offset 0 because they are measured from the end of the
     * string before them, not from the record start. For example, if protocol ends at offset + 9,
     * scheme begins exactly there.
     */
    public static final int FIELD_OFFSET_SCHEME = 0;

    public static final int FIELD_OFFSET_AUTHORITY = 0;

    public static final int FIELD_OFFSET_PATH = 0;


    /**
     * These views are created once and rewrapped on every wrap call, so the same instances are
     * handed out each time.
     */
    private final StringFW protocolRO = new StringFW();

    private final StringFW schemeRO = new StringFW();

    private final StringFW authorityRO = new StringFW();

    private final StringFW pathRO = new StringFW();

    public int typeId()
    {
        // Read from the buffer on each call rather than cached, so it always reflects whatever the
        // region holds now.
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public StringFW protocol()
    {
        // The returned flyweight is shared and only valid until this object is wrapped again.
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

    @Override
    public WsBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap runs first so that buffer() and offset() are set for typeId().
        super.wrap(buffer, offset, maxLimit);

        // These wraps must run in this order, because each string's start is taken from the
        // previous string's limit().
        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        schemeRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SCHEME, maxLimit);
        authorityRO.wrap(buffer, schemeRO.limit() + FIELD_OFFSET_AUTHORITY, maxLimit);
        pathRO.wrap(buffer, authorityRO.limit() + FIELD_OFFSET_PATH, maxLimit);

        // limit() is the end of path, so this compares the whole record against maxLimit once
        // every field is positioned.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public WsBeginExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same steps as wrap, but any field that does not fit yields null instead of leaving a
        // half-wrapped object, so callers can probe untrusted lengths.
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

        // The nested tryWraps each passed, but the total end is still checked against maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record ends where its last variable-length field ends.
        return pathRO.limit();
    }

    @Override
    public String toString()
    {
        // Each string is decoded with asString for display, and typeId is printed in decimal.
        return String.format("WS_BEGIN_EX [typeId=%d, protocol=%s, scheme=%s, authority=%s, path=%s]",
                typeId(), protocolRO.asString(), schemeRO.asString(), authorityRO.asString(), pathRO.asString());
    }

    /**
     * Writes the record field by field straight into a mutable buffer, advancing limit() after
     * each field.
     */
    public static final class Builder extends Flyweight.Builder<WsBeginExFW>
    {
        private static final int INDEX_TYPE_ID = 0;

        private static final int INDEX_PROTOCOL = 1;

        private static final int INDEX_SCHEME = 2;

        private static final int INDEX_AUTHORITY = 3;

        private static final int INDEX_PATH = 4;

        private static final int FIELD_COUNT = 5;

        private final StringFW.Builder protocolRW = new StringFW.Builder();

        private final StringFW.Builder schemeRW = new StringFW.Builder();

        private final StringFW.Builder authorityRW = new StringFW.Builder();

        private final StringFW.Builder pathRW = new StringFW.Builder();

        /**
         * Index of the last field written, or -1 when none. Each setter asserts that it directly
         * follows the previous field, so fields cannot be skipped or repeated while assertions are
         * enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new WsBeginExFW());
        }

        public Builder typeId(
            int typeId)
        {
            assert lastFieldSet == INDEX_TYPE_ID - 1;
            // The new limit is computed and checked before the int is written, so an overflow is
            // caught without touching the buffer. For example, after a wrap at offset 16 the id
            // fills bytes 16 to 19 and the limit becomes 20.
            int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), typeId);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        /**
         * Wraps the shared string builder at the current limit so protocol starts right after the
         * type id. The assertion requires the type id to have been written.
         */
        private StringFW.Builder protocol()
        {
            assert lastFieldSet == INDEX_PROTOCOL - 1;
            return protocolRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder protocol(String protocol)
        {
            StringFW.Builder protocolRW = protocol();
            protocolRW.set(protocol, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_PROTOCOL;
            // The built string's limit becomes this builder's limit, and that is where scheme will
            // start.
            limit(protocolRW.build().limit());
            return this;
        }

        public Builder protocol(StringFW protocol)
        {
            final StringFW.Builder protocolRW = protocol();
            protocolRW.set(protocol);
            lastFieldSet = INDEX_PROTOCOL;
            limit(protocolRW.build().limit());
            return this;
        }

        /**
         * Copies length bytes from the given buffer region as the string content.
         */
        public Builder protocol(DirectBuffer buffer, int offset, int length)
        {
            final StringFW.Builder protocolRW = protocol();
            protocolRW.set(buffer, offset, length);
            lastFieldSet = INDEX_PROTOCOL;
            limit(protocolRW.build().limit());
            return this;
        }

        /**
         * Requires protocol to be written already; scheme is placed at the current limit.
         */
        private StringFW.Builder scheme()
        {
            assert lastFieldSet == INDEX_SCHEME - 1;
            return schemeRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder scheme(String scheme)
        {
            StringFW.Builder schemeRW = scheme();
            schemeRW.set(scheme, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        public Builder scheme(StringFW scheme)
        {
            final StringFW.Builder schemeRW = scheme();
            schemeRW.set(scheme);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        public Builder scheme(DirectBuffer buffer, int offset, int length)
        {
            final StringFW.Builder schemeRW = scheme();
            schemeRW.set(buffer, offset, length);
            lastFieldSet = INDEX_SCHEME;
            limit(schemeRW.build().limit());
            return this;
        }

        /**
         * Requires scheme first; authority starts where scheme ended.
         */
        private StringFW.Builder authority()
        {
            assert lastFieldSet == INDEX_AUTHORITY - 1;
            return authorityRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder authority(String authority)
        {
            StringFW.Builder authorityRW = authority();
            authorityRW.set(authority, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        public Builder authority(StringFW authority)
        {
            final StringFW.Builder authorityRW = authority();
            authorityRW.set(authority);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        public Builder authority(DirectBuffer buffer, int offset, int length)
        {
            final StringFW.Builder authorityRW = authority();
            authorityRW.set(buffer, offset, length);
            lastFieldSet = INDEX_AUTHORITY;
            limit(authorityRW.build().limit());
            return this;
        }

        /**
         * Requires authority first; path is the last field and its end becomes the record's end.
         */
        private StringFW.Builder path()
        {
            assert lastFieldSet == INDEX_PATH - 1;
            return pathRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder path(String path)
        {
            StringFW.Builder pathRW = path();
            pathRW.set(path, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        public Builder path(StringFW path)
        {
            final StringFW.Builder pathRW = path();
            pathRW.set(path);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        public Builder path(DirectBuffer buffer, int offset, int length)
        {
            final StringFW.Builder pathRW = path();
            pathRW.set(buffer, offset, length);
            lastFieldSet = INDEX_PATH;
            limit(pathRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the order to "nothing written" and the limit to offset, so a partly filled
            // builder can be restarted on a new region.
            lastFieldSet = INDEX_TYPE_ID - 1;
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

        @Override
        public WsBeginExFW build()
        {
            // build() requires path, the final field. Clearing lastFieldSet to -1 means setters
            // assert-fail until wrap is called again.
            assert lastFieldSet == INDEX_PATH;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
