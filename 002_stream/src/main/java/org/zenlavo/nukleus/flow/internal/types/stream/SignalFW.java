/*
 * Reads and writes a signal frame in an Agrona buffer without copying: seven fixed fields taking
 * 52 bytes, followed by a variable octets extension. Each accessor reads its field at offset()
 * plus a constant offset. The extension view is rewrapped on every wrap, so limit() follows the
 * end of the frame. The nested Builder appends fields in declaration order and records the last
 * one written in lastFieldSet. When optional fields are skipped, it writes their defaults before
 * continuing, and each field call moves the builder limit so the next field follows directly.
 */
package org.zenlavo.nukleus.flow.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.flow.internal.types.ArrayFW;
import org.zenlavo.nukleus.flow.internal.types.Flyweight;
import org.zenlavo.nukleus.flow.internal.types.OctetsFW;

public final class SignalFW extends Flyweight
{
    /**
     * Offsets are relative to offset(), and each is the previous offset plus that field's size:
     * routeId 0, streamId 8, timestamp 16, traceId 24, authorization 32, cancelId 40, signalId 48
     * and extension 52.
     */
    public static final int FIELD_OFFSET_ROUTE_ID = 0;

    private static final int FIELD_SIZE_ROUTE_ID = 1 * 8;

    public static final int FIELD_OFFSET_STREAM_ID = FIELD_OFFSET_ROUTE_ID + FIELD_SIZE_ROUTE_ID;

    private static final int FIELD_SIZE_STREAM_ID = 1 * 8;

    public static final int FIELD_OFFSET_TIMESTAMP = FIELD_OFFSET_STREAM_ID + FIELD_SIZE_STREAM_ID;

    private static final int FIELD_SIZE_TIMESTAMP = 1 * 8;

    public static final int FIELD_OFFSET_TRACE_ID = FIELD_OFFSET_TIMESTAMP + FIELD_SIZE_TIMESTAMP;

    private static final int FIELD_SIZE_TRACE_ID = 1 * 8;

    public static final int FIELD_OFFSET_AUTHORIZATION = FIELD_OFFSET_TRACE_ID + FIELD_SIZE_TRACE_ID;

    private static final int FIELD_SIZE_AUTHORIZATION = 1 * 8;

    public static final int FIELD_OFFSET_CANCEL_ID = FIELD_OFFSET_AUTHORIZATION + FIELD_SIZE_AUTHORIZATION;

    private static final int FIELD_SIZE_CANCEL_ID = 1 * 8;

    public static final int FIELD_OFFSET_SIGNAL_ID = FIELD_OFFSET_CANCEL_ID + FIELD_SIZE_CANCEL_ID;

    private static final int FIELD_SIZE_SIGNAL_ID = 1 * 4;

    public static final int FIELD_OFFSET_EXTENSION = FIELD_OFFSET_SIGNAL_ID + FIELD_SIZE_SIGNAL_ID;

    /**
     * Shared view over the extension, rewrapped on each wrap or tryWrap; extension() returns this
     * same object, so after a rewrap it shows the new frame's extension.
     */
    private final OctetsFW extensionRO = new OctetsFW();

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

    public long cancelId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_CANCEL_ID);
    }

    public int signalId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_SIGNAL_ID);
    }

    public OctetsFW extension()
    {
        return extensionRO;
    }

    public static final int TYPE_ID = 0x40000003;

    public int typeId()
    {
        return TYPE_ID;
    }

    @Override
    public SignalFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap comes first so that offset() is set. The extension is then wrapped at
        // offset + 52, and only then can limit(), which delegates to the extension, be checked
        // against maxLimit.
        super.wrap(buffer, offset, maxLimit);

        extensionRO.wrap(buffer, offset + FIELD_OFFSET_EXTENSION, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public SignalFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same steps as wrap, but each failure returns null instead of throwing: the base wrap
        // failing, the extension not fitting, or the frame ending past maxLimit.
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
        // The frame ends where the extension ends, so this value is only meaningful once wrap or
        // tryWrap has positioned extensionRO.
        return extensionRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("SIGNAL [routeId=%d, streamId=%d, timestamp=%d, traceId=%d, authorization=%d, cancelId=%d, signalId=%d, extension=%s]",
                             routeId(), streamId(), timestamp(), traceId(), authorization(), cancelId(), signalId(), extension());
    }

    /**
     * Fields must be written in the order routeId, streamId, timestamp, traceId, authorization,
     * cancelId, signalId, extension. Each setter asserts its predecessor, and those checks only
     * run when Java assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<SignalFW>
    {
        private static final int INDEX_ROUTE_ID = 0;

        private static final int INDEX_STREAM_ID = 1;

        private static final int INDEX_TIMESTAMP = 2;
        public static final long DEFAULT_TIMESTAMP = 0L;

        private static final int INDEX_TRACE_ID = 3;
        public static final long DEFAULT_TRACE_ID = 0L;

        private static final int INDEX_AUTHORIZATION = 4;
        public static final long DEFAULT_AUTHORIZATION = 0L;

        private static final int INDEX_CANCEL_ID = 5;

        private static final int INDEX_SIGNAL_ID = 6;

        private static final int INDEX_EXTENSION = 7;

        private static final int FIELD_COUNT = INDEX_EXTENSION + 1;

        private final OctetsFW.Builder extensionRW = new OctetsFW.Builder();

        /**
         * -1 means no field has been written yet; both wrap and build reset it to this value.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new SignalFW());
        }

        public Builder routeId(
            long routeId)
        {
            assert lastFieldSet == -1;
            // Each setter first computes the new limit and checks it against maxLimit(). It then
            // writes at the current limit and advances the limit, so the next field lands directly
            // after this one.
            int newLimit = limit() + FIELD_SIZE_ROUTE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), routeId);
            lastFieldSet = INDEX_ROUTE_ID;
            limit(newLimit);
            return this;
        }

        public Builder streamId(
            long streamId)
        {
            assert lastFieldSet == INDEX_ROUTE_ID;
            int newLimit = limit() + FIELD_SIZE_STREAM_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), streamId);
            lastFieldSet = INDEX_STREAM_ID;
            limit(newLimit);
            return this;
        }

        public Builder timestamp(
            long timestamp)
        {
            assert lastFieldSet == INDEX_STREAM_ID;
            int newLimit = limit() + FIELD_SIZE_TIMESTAMP;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), timestamp);
            lastFieldSet = INDEX_TIMESTAMP;
            limit(newLimit);
            return this;
        }

        public Builder traceId(
            long traceId)
        {
            // If timestamp was skipped, the default 0 is written first, so traceId still lands at
            // offset 24.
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

        public Builder authorization(
            long authorization)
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

        public Builder cancelId(
            long cancelId)
        {
            // Defaults chain: calling cancelId(5) right after streamId goes through
            // authorization(0), then traceId(0), then timestamp(0). This leaves zeros at offsets
            // 16, 24 and 32, and 5 at offset 40.
            if (lastFieldSet < INDEX_AUTHORIZATION)
            {
                authorization(DEFAULT_AUTHORIZATION);
            }
            assert lastFieldSet == INDEX_AUTHORIZATION;
            int newLimit = limit() + FIELD_SIZE_CANCEL_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), cancelId);
            lastFieldSet = INDEX_CANCEL_ID;
            limit(newLimit);
            return this;
        }

        public Builder signalId(
            int signalId)
        {
            // cancelId has no default, so it must be called explicitly before signalId.
            assert lastFieldSet == INDEX_CANCEL_ID;
            int newLimit = limit() + FIELD_SIZE_SIGNAL_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), signalId);
            lastFieldSet = INDEX_SIGNAL_ID;
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder extension()
        {
            assert lastFieldSet == INDEX_SIGNAL_ID;
            // The octets builder is wrapped at the current builder limit, which places the
            // extension right after signalId, 52 bytes from the frame start.
            return extensionRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder extension(
            OctetsFW extension)
        {
            final OctetsFW.Builder extensionRW = extension();
            extensionRW.set(extension);
            // The limit of the built octets becomes the builder limit, so the frame ends after the
            // extension bytes.
            limit(extensionRW.build().limit());
            lastFieldSet = INDEX_EXTENSION;
            return this;
        }

        public Builder extension(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder extensionRW = extension();
            // The caller fills the octets builder in place, and whatever it has written when
            // accept returns decides the new limit.
            mutator.accept(extensionRW);
            limit(extensionRW.build().limit());
            lastFieldSet = INDEX_EXTENSION;
            return this;
        }

        public Builder extension(
            DirectBuffer value,
            int offset,
            int length)
        {
            final OctetsFW.Builder extensionRW = extension();
            extensionRW.set(value, offset, length);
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
            // Resetting lastFieldSet and moving the limit to offset starts a fresh frame there, so
            // routeId() is the next allowed call.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<SignalFW>, ? extends Flyweight.Builder<SignalFW>, SignalFW> array)
        {
            super.wrap(array);
            // Only lastFieldSet is reset in this method; the limit is not set here.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            // lastFieldSet is left unchanged here; after build() it is already -1, so a new frame
            // can start with routeId().
            super.rewrap();
            return this;
        }

        @Override
        public SignalFW build()
        {
            // If no extension was written, empty octets are added so every built frame carries the
            // field. lastFieldSet is then reset so the builder can write another frame.
            if (lastFieldSet < INDEX_EXTENSION)
            {
                extension(b -> {});
            }
            assert lastFieldSet == INDEX_EXTENSION;

            lastFieldSet = -1;
            return super.build();
        }
    }

}
