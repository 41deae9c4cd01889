/*
 * Reads and writes the fixed request header that comes before every request in this codec. The
 * header holds a big-endian int length, a short apiKey, a short apiVersion and an int
 * correlationId, then a clientId string whose size varies. The reader wraps a DirectBuffer at an
 * offset and reads each fixed field on demand at offset plus a constant. The clientId view is
 * positioned once, during wrap, and its end is the end of the header. The nested Builder writes
 * the same fields in declaration order, advancing its limit after each one, and build expects
 * clientId to have been written last.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

/**
 * REQUEST HEADER:
 * (applies to every request)
 * <pre>
 *                                                  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          0      |                             length                            |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          4      |       apiKey                  |       apiVersion              |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          8      |                         correlationId                         |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                         12      / clientId                                                       /
 *                                                 /                                                                /
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public final class RequestHeaderFW extends Flyweight
{
    // static fields

    public static final int FIELD_OFFSET_LENGTH = 0;
    /**
     * Each offset is the previous offset plus the previous field's size, so length sits at 0,
     * apiKey at 4, apiVersion at 6, correlationId at 8 and clientId at 12, relative to the header
     * start.
     */
    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_INT;

    public static final int FIELD_OFFSET_API_KEY = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
    private static final int FIELD_SIZE_API_KEY = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_API_VERSION = FIELD_OFFSET_API_KEY + FIELD_SIZE_API_KEY;
    private static final int FIELD_SIZE_API_VERSION = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_CORRELATION_ID = FIELD_OFFSET_API_VERSION + FIELD_SIZE_API_VERSION;
    private static final int FIELD_SIZE_CORRELATION_ID = BitUtil.SIZE_OF_INT;

    /**
     * Only the start of clientId is fixed; its end depends on the encoded string, so nothing after
     * it has a constant offset.
     */
    public static final int FIELD_OFFSET_CLIENT_ID = FIELD_OFFSET_CORRELATION_ID + FIELD_SIZE_CORRELATION_ID;


    // instance fields

    private final String16FW clientIdRO = new String16FW(BIG_ENDIAN);

    // methods

    public int length()
    {
        // Every fixed field is read relative to offset() in big-endian order, so a header wrapped
        // at offset 100 reads length from bytes 100 to 103.
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH, BIG_ENDIAN);
    }

    public short apiKey()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_API_KEY, BIG_ENDIAN);
    }

    public short apiVersion()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_API_VERSION, BIG_ENDIAN);
    }

    public int correlationId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CORRELATION_ID, BIG_ENDIAN);
    }

    public String16FW clientId()
    {
        // Returns the one shared view, positioned by the last wrap or tryWrap, so a reference kept
        // from an earlier call follows any later wrap.
        return clientIdRO;
    }

    @Override
    public RequestHeaderFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The string view is placed directly after correlationId, at offset plus 12, and its limit
        // then sets the limit of the whole header.
        clientIdRO.wrap(buffer, offset + FIELD_OFFSET_CLIENT_ID, maxLimit);

        // The check runs only after clientId is wrapped, because the header's end is not known
        // until the string view is positioned.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public RequestHeaderFW tryWrap(
            final DirectBuffer buffer,
            final int offset,
            final int maxLimit)
    {
        // Each step returns null instead of going on, in the order base bounds, clientId, final
        // bound, so a caller can probe a buffer that may hold only part of a header.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == clientIdRO.tryWrap(buffer, offset + FIELD_OFFSET_CLIENT_ID, maxLimit))
        {
            return null;
        }

        // limit() is the clientId's end, an absolute position, compared here against the caller's
        // bound even after the string view itself was accepted.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The header ends where clientId ends; with the header wrapped at 100 and the clientId
        // view ending at 130, the header spans 30 bytes.
        return clientIdRO.limit();
    }

    @Override
    public String toString()
    {
        // Reads every field and the string, so the flyweight must already be wrapped over a
        // complete header.
        return String.format("REQUEST_HEADER [length=%d, apiKey=%d, apiVersion=%d, correlationId=%d, clientId=%s]",
                length(), apiKey(), apiVersion(), correlationId(), clientIdRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<RequestHeaderFW>
    {
        /**
         * These indices fix the write order; lastFieldSet holds the index of the last field
         * written, or -1 after wrap or build.
         */
        private static final int INDEX_LENGTH = 0;
        private static final int INDEX_API_KEY = INDEX_LENGTH + 1;
        private static final int INDEX_API_VERSION = INDEX_API_KEY + 1;
        private static final int INDEX_CORRELATION_ID = INDEX_API_VERSION + 1;
        private static final int INDEX_CLIENT_ID = INDEX_CORRELATION_ID + 1;

        private static final int FIELD_COUNT = INDEX_CLIENT_ID + 1;

        private final String16FW.Builder clientIdRW = new String16FW.Builder(BIG_ENDIAN);

        private int lastFieldSet = -1;


        public Builder()
        {
            super(new RequestHeaderFW());
        }

        public Builder length(int length)
        {
            // Field order is checked only by assertions, so with assertions disabled a setter
            // called out of turn writes wherever the current limit stands.
            assert lastFieldSet == -1;
            // Each fixed-size setter computes the new end and checks it against maxLimit before
            // writing at the current limit, and only then advances the limit.
            int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), length, BIG_ENDIAN);
            lastFieldSet = INDEX_LENGTH;
            limit(newLimit);
            return this;
        }

        public Builder apiKey(short apiKey)
        {
            assert lastFieldSet == INDEX_LENGTH;
            int newLimit = limit() + FIELD_SIZE_API_KEY;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), apiKey, BIG_ENDIAN);
            lastFieldSet = INDEX_API_KEY;
            limit(newLimit);
            return this;
        }

        public Builder apiVersion(short apiVersion)
        {
            assert lastFieldSet == INDEX_API_KEY;
            int newLimit = limit() + FIELD_SIZE_API_VERSION;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), apiVersion, BIG_ENDIAN);
            lastFieldSet = INDEX_API_VERSION;
            limit(newLimit);
            return this;
        }

        public Builder correlationId(int correlationId)
        {
            assert lastFieldSet == INDEX_API_VERSION;
            int newLimit = limit() + FIELD_SIZE_CORRELATION_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), correlationId, BIG_ENDIAN);
            lastFieldSet = INDEX_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        /**
         * Positions the string builder at the current limit, right after correlationId, bounded by
         * the same maxLimit as the header.
         */
        private String16FW.Builder clientId()
        {
            assert lastFieldSet == INDEX_CORRELATION_ID;
            return clientIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder clientId(String clientId)
        {
            // The three clientId overloads differ only in the source of the bytes: a Java string
            // encoded as UTF-8, another String16FW, or a range of a DirectBuffer.
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(clientId, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_CLIENT_ID;
            // The builder's limit moves to the end of the built string, which is also the end of
            // the whole header.
            limit(clientIdRW.build().limit());
            return this;
        }

        public Builder clientId(String16FW clientId)
        {
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(clientId);
            lastFieldSet = INDEX_CLIENT_ID;
            limit(clientIdRW.build().limit());
            return this;
        }

        public Builder clientId(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(buffer, offset, length);
            lastFieldSet = INDEX_CLIENT_ID;
            limit(clientIdRW.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
                MutableDirectBuffer buffer,
                int offset,
                int maxLimit)
        {
            // Clears the field order and starts writing at offset, an absolute position in the
            // buffer.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
                ArrayFW.Builder<?, ?, ?> arrayRW)
        {
            // Clears only the field order; the starting limit is left to the base wrap over the
            // array builder.
            super.wrap(arrayRW);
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
        public RequestHeaderFW build()
        {
            // Requires clientId to be the last field written, then resets the order so the builder
            // can be wrapped and used again.
            assert lastFieldSet == INDEX_CLIENT_ID;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
