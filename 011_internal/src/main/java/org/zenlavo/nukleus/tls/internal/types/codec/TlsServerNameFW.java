/*
 * Views one server name entry: a kind byte, followed, when the kind is 0 (hostname), by a
 * big-endian String16FW. Every reader method switches on kind(), so for any other kind nothing
 * past the kind byte is wrapped. The Builder writes the kind at a fixed offset and the hostname
 * right after it. The hostname setters write the kind themselves, so a caller normally calls only
 * a hostname setter.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.String16FW;
import org.zenlavo.nukleus.tls.internal.types.StringFW;

public final class TlsServerNameFW extends Flyweight
{
    private static final int FIELD_SIZE_KIND = BitUtil.SIZE_OF_BYTE;

    private static final int FIELD_OFFSET_KIND = 0;

    public static final int KIND_HOSTNAME = 0;

    public static final int FIELD_OFFSET_HOSTNAME = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private final String16FW hostnameRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public int kind()
    {
        // The mask gives 0..255, matching the KIND_ constants.
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xFF;
    }

    public String16FW hostname()
    {
        return hostnameRO;
    }

    @Override
    public TlsServerNameFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null || offset + FIELD_OFFSET_HOSTNAME > maxLimit)
        {
            return null;
        }

        // Only kind 0 has a known layout; any other kind is accepted with nothing wrapped after
        // the kind byte.
        switch (kind())
        {
        case KIND_HOSTNAME:
            if (hostnameRO.tryWrap(buffer, offset + FIELD_OFFSET_HOSTNAME, maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public TlsServerNameFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        switch (kind())
        {
        case KIND_HOSTNAME:
            // The string view gets the whole range up to maxLimit and decides its own end;
            // checkLimit below rejects an end beyond maxLimit.
            hostnameRO.wrap(buffer, offset + FIELD_OFFSET_HOSTNAME, maxLimit);
            break;
        default:
            break;
        }

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public int limit()
    {
        switch (kind())
        {
        case KIND_HOSTNAME:
            return hostname().limit();
        default:
            // For kinds other than hostname, limit() falls back to offset(), so sizeof() is 0 for
            // them.
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case KIND_HOSTNAME:
            return String.format("TLS_SERVER_NAME [hostname=%s]", hostnameRO.asString());
        default:
            return String.format("TLS_SERVER_NAME [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<TlsServerNameFW>
    {
        private final String16FW.Builder hostnameRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        public Builder()
        {
            super(new TlsServerNameFW());
        }

        public Builder kind(
            int value)
        {
            // Writes at offset() rather than at the limit, and leaves the limit unchanged. The
            // hostname always goes one byte after it, at offset() + 1.
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte) (value & 0xFF));
            return this;
        }

        private String16FW.Builder hostname()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            // The string starts right after the kind byte and may use all space up to maxLimit.
            return hostnameRW.wrap(buffer(), offset() + FIELD_OFFSET_HOSTNAME, newLimit);
        }

        public Builder hostname(
            String value)
        {
            if (value == null)
            {
                // A null hostname moves the limit just past the kind byte, writes no string and
                // leaves the kind byte untouched.
                limit(offset() + FIELD_OFFSET_HOSTNAME);
            }
            else
            {
                // The kind is written first so a reader switches to the hostname layout for these
                // bytes.
                kind(KIND_HOSTNAME);
                final String16FW.Builder hostname = hostname();
                hostname.set(value, StandardCharsets.UTF_8);
                // The limit becomes the end of the encoded string, which is beyond offset() + 1 by
                // the string's prefix and content.
                limit(hostname.build().limit());
            }
            return this;
        }

        public Builder hostname(
            StringFW value)
        {
            if (value == null)
            {
                limit(offset() + FIELD_OFFSET_HOSTNAME);
            }
            else
            {
                // Same steps as the String overload, but the content is copied from an existing
                // StringFW.
                kind(KIND_HOSTNAME);
                final String16FW.Builder hostname = hostname();
                hostname.set(value);
                limit(hostname.build().limit());
            }
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
