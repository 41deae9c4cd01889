/*
 * Reads and writes an abort frame: five 8-byte longs (routeId, streamId, timestamp, traceId,
 * authorization) followed by an OctetsFW extension of variable length. The reader takes the longs
 * straight from the buffer at fixed offsets and wraps the extension right after them, so the frame
 * ends where the extension ends. The Builder writes the fields in the same order and tracks the
 * last one written. When timestamp, traceId, authorization or the extension is skipped, the next
 * later setter or build writes it first, using zero for the longs or an extension built by a
 * mutator that does nothing. routeId and streamId get no such filling.
 */
package org.zenlavo.nukleus.ws.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.ws.internal.types.Flyweight;
import org.zenlavo.nukleus.ws.internal.types.OctetsFW;

public final class AbortFW extends Flyweight
{
    /**
     * Each offset is the previous offset plus that field's size, giving 0, 8, 16, 24 and 32 for
     * the longs and 40 for the extension.
     */
    public static final int FIELD_OFFSET_ROUTE_ID = 0;

    private static final int FIELD_SIZE_ROUTE_ID = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_STREAM_ID = FIELD_OFFSET_ROUTE_ID + FIELD_SIZE_ROUTE_ID;

    private static final int FIELD_SIZE_STREAM_ID = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_STREAM_ID + FIELD_SIZE_STREAM_ID;

    private static final int FIELD_SIZE_TIMESTAMP = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_TRACE_ID = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    private static final int FIELD_SIZE_TRACE_ID = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_AUTHORIZATION = FIELD_OFFSET_TRACE_ID + FIELD_SIZE_TRACE_ID;

    private static final int FIELD_SIZE_AUTHORIZATION = BitUtil.SIZE_OF_LONG;

    public static final int FIELD_OFFSET_EXTENSION = FIELD_OFFSET_AUTHORIZATION + FIELD_SIZE_AUTHORIZATION;

    /**
     * typeId returns this constant without reading the buffer.
     */
    public static final int TYPE_ID = 0x04;

    private final OctetsFW extensionRO = new OctetsFW();

    public int typeId()
    {
        return TYPE_ID;
    }

    /**
     * Each long getter reads at offset() plus the field's fixed offset. A frame wrapped at offset
     * 200, for example, has its streamId at 208 and its authorization at 232.
     */
    public long routeId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_ROUTE_ID);
    }

    public long streamId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_STREAM_ID);
    }

    public long timestamp()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TIMESTAMP);
    }

    public long traceId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_TRACE_ID);
    }

    public long authorization()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_AUTHORIZATION);
    }

    public OctetsFW extension()
    {
        return extensionRO;
    }

    /**
     * The fixed longs need no wrapping of their own. Only the extension is wrapped, at offset plus
     * 40, and the frame's end (the extension's limit) is then checked against maxLimit.
     */
    @Override
    public AbortFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        extensionRO.wrap(buffer, offset + FIELD_OFFSET_EXTENSION, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Returns null instead of going on when the base wrap fails, the extension does not fit, or
     * the frame's end passes maxLimit.
     */
    @Override
    public AbortFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == extensionRO.tryWrap(buffer, offset + FIELD_OFFSET_EXTENSION, maxLimit))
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
        return extensionRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("ABORT [routeId=%d, streamId=%d, timestamp=%d, traceId=%d, authorization=%d, extension=%s]",
                             routeId(),
                             streamId(),
                             timestamp(),
                             traceId(),
                             authorization(),
                             extension());
    }

    /**
     * Writes an abort frame. After wrap, routeId and streamId come first, then any later fields in
     * order, then build.
     */
    public static final class Builder extends Flyweight.Builder<AbortFW>
    {
        private static final int INDEX_ROUTE_ID = 0;
        private static final int INDEX_STREAM_ID = 1;
        private static final int INDEX_TIMESTAMP = 2;
        /**
         * Values written for fields the caller skips; all three are zero.
         */
        private static final long DEFAULT_TIMESTAMP = 0L;
        private static final int INDEX_TRACE_ID = 3;
        private static final long DEFAULT_TRACE_ID = 0L;
        private static final int INDEX_AUTHORIZATION = 4;
        private static final long DEFAULT_AUTHORIZATION = 0L;
        private static final int INDEX_EXTENSION = 5;
        private static final int FIELD_COUNT = 6;

        private final OctetsFW.Builder extensionRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, or -1. Setters compare it with their own index both to
         * assert order and to decide which skipped fields to fill.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new AbortFW());
            lastFieldSet = -1;
        }

        /**
         * Each long setter first works out the new end and checks it against maxLimit. Only then
         * does it write the long at the current limit and advance the limit by 8.
         */
        public Builder routeId(long routeId)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_ROUTE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), routeId);
            lastFieldSet = INDEX_ROUTE_ID;
            limit(newLimit);
            return this;
        }

        public Builder streamId(long streamId)
        {
            assert lastFieldSet == INDEX_ROUTE_ID;
            int newLimit = limit() + FIELD_SIZE_STREAM_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), streamId);
            lastFieldSet = INDEX_STREAM_ID;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(long timestamp)
        {
            assert lastFieldSet == INDEX_STREAM_ID;
            int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), timestamp);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        /**
         * If timestamp was skipped, a zero timestamp is written first so that traceId still lands
         * at byte 24 of the frame.
         */
        public Builder traceId(long traceId)
        {
            if (lastFieldSet < INDEX_TIMESTAMP)
            {
                timestamp(DEFAULT_TIMESTAMP);
            }
            assert lastFieldSet == INDEX_TIMESTAMP;
            int newLimit = limit() + FIELD_SIZE_TRACE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), traceId);
            lastFieldSet = INDEX_TRACE_ID;
            limit(newLimit);
            return this;
        }

        /**
         * A skipped traceId is filled by calling traceId, which can in turn fill timestamp, so the
         * defaults cascade back to the last field actually set.
         */
        public Builder authorization(long authorization)
        {
            if (lastFieldSet < INDEX_TRACE_ID)
            {
                traceId(DEFAULT_TRACE_ID);
            }
            assert lastFieldSet == INDEX_TRACE_ID;
            int newLimit = limit() + FIELD_SIZE_AUTHORIZATION;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), authorization);
            lastFieldSet = INDEX_AUTHORIZATION;
            limit(newLimit);
            return this;
        }

        /**
         * Fills in a zero authorization when it was skipped, which can also fill traceId and
         * timestamp, so the extension always starts at byte 40. For example, after only routeId
         * and streamId, zeros are written to bytes 16 to 39 first.
         */
        private OctetsFW.Builder extension()
        {
            if (lastFieldSet < INDEX_AUTHORIZATION)
            {
                authorization(DEFAULT_AUTHORIZATION);
            }
            assert lastFieldSet == INDEX_AUTHORIZATION;
            return extensionRW.wrap(buffer(), limit(), maxLimit());
        }

        public AbortFW.Builder extension(
            OctetsFW value)
        {
            OctetsFW.Builder extensionRW = extension();
            extensionRW.set(value);
            limit(extensionRW.build().limit());

            lastFieldSet = INDEX_EXTENSION;

            return this;
        }

        /**
         * Hands the wrapped extension builder to the caller to fill in place. The limit then moves
         * to the end of whatever the mutator built.
         */
        public AbortFW.Builder extension(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder extensionRW = extension();
            mutator.accept(extensionRW);
            limit(extensionRW.build().limit());

            lastFieldSet = INDEX_EXTENSION;

            return this;
        }

        public Builder extension(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder extensionRW = extension();
            extensionRW.set(buffer, offset, length);
            limit(extensionRW.build().limit());

            lastFieldSet = INDEX_EXTENSION;

            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resets the order so routeId is expected next, and sets the limit to the frame offset
            // where routeId will be written.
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

        @Override
        public AbortFW build()
        {
            // A frame with no extension set gets one built by a mutator that does nothing. Through
            // extension(), this also fills any skipped timestamp, traceId and authorization with
            // zeros.
            if (lastFieldSet < INDEX_EXTENSION)
            {
                extension(b -> {});
            }
            assert lastFieldSet == INDEX_EXTENSION;
            // Clearing the index lets the builder be wrapped again for the next frame.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
