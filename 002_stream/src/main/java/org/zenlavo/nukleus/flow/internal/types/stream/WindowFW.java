/*
 * Reads and writes a fixed-size 61-byte window frame in an Agrona buffer without copying. The
 * frame holds six 8-byte longs, three 4-byte ints and a one-byte capabilities field. Accessors
 * read each field at offset() plus a constant offset, and limit() is always offset() + 61, so
 * wrapping only has to check that the whole frame fits under maxLimit. The nested Builder appends
 * fields in declaration order and records the last one written in lastFieldSet. Before continuing,
 * it writes defaults for skipped timestamp, traceId, authorization, minimum and capabilities
 * fields.
 */
package org.zenlavo.nukleus.flow.internal.types.stream;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.flow.internal.types.ArrayFW;
import org.zenlavo.nukleus.flow.internal.types.Flyweight;

public final class WindowFW extends Flyweight
{

    /**
     * Offsets are relative to offset(), each being the previous offset plus that field's size:
     * routeId 0, streamId 8, timestamp 16, traceId 24, authorization 32, budgetId 40, credit 48,
     * padding 52, minimum 56, capabilities 60.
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

    public static final int FIELD_OFFSET_BUDGET_ID = FIELD_OFFSET_AUTHORIZATION + FIELD_SIZE_AUTHORIZATION;

    private static final int FIELD_SIZE_BUDGET_ID = 1 * 8;

    public static final int FIELD_OFFSET_CREDIT = FIELD_OFFSET_BUDGET_ID + FIELD_SIZE_BUDGET_ID;

    private static final int FIELD_SIZE_CREDIT = 1 * 4;

    public static final int FIELD_OFFSET_PADDING = FIELD_OFFSET_CREDIT + FIELD_SIZE_CREDIT;

    private static final int FIELD_SIZE_PADDING = 1 * 4;

    public static final int FIELD_OFFSET_MINIMUM = FIELD_OFFSET_PADDING + FIELD_SIZE_PADDING;

    private static final int FIELD_SIZE_MINIMUM = 1 * 4;

    public static final int FIELD_OFFSET_CAPABILITIES = FIELD_OFFSET_MINIMUM + FIELD_SIZE_MINIMUM;

    private static final int FIELD_SIZE_CAPABILITIES = 1 * 1;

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

    public long budgetId()
    {
        return buffer().getLong(offset() + FIELD_OFFSET_BUDGET_ID);
    }

    public int credit()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_CREDIT);
    }

    public int padding()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_PADDING);
    }

    public int minimum()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_MINIMUM);
    }

    public int capabilities()
    {
        // The byte is masked to the range 0..255, so a stored 0xFF reads as 255 rather than -1.
        return buffer().getByte(offset() + FIELD_OFFSET_CAPABILITIES) & 0xff;
    }

    public static final int TYPE_ID = 0x40000002;

    public int typeId()
    {
        return TYPE_ID;
    }

    @Override
    public WindowFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Because limit() is fixed, this check rejects any region with fewer than 61 bytes between
        // offset and maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public WindowFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null instead of throwing when the 61-byte frame would end past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The frame has no variable part, so the end never depends on buffer contents: offset + 60
        // + 1.
        return offset() + FIELD_OFFSET_CAPABILITIES + FIELD_SIZE_CAPABILITIES;
    }

    @Override
    public String toString()
    {
        return String.format("WINDOW [routeId=%d, streamId=%d, timestamp=%d, traceId=%d, authorization=%d, budgetId=%d, credit=%d, " +
                             "padding=%d, minimum=%d, capabilities=%d]",
                             routeId(), streamId(), timestamp(), traceId(), authorization(), budgetId(),
                             credit(), padding(), minimum(), capabilities());
    }

    /**
     * Fields must be written in the order routeId, streamId, timestamp, traceId, authorization,
     * budgetId, credit, padding, minimum, capabilities. Each setter asserts that its predecessor
     * was the last field written, and those checks only run when Java assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<WindowFW>
    {
        private static final int INDEX_ROUTE_ID = 0;

        private static final int INDEX_STREAM_ID = 1;

        private static final int INDEX_TIMESTAMP = 2;
        public static final long DEFAULT_TIMESTAMP = 0L;

        private static final int INDEX_TRACE_ID = 3;
        public static final long DEFAULT_TRACE_ID = 0L;

        private static final int INDEX_AUTHORIZATION = 4;
        public static final long DEFAULT_AUTHORIZATION = 0L;

        private static final int INDEX_BUDGET_ID = 5;

        private static final int INDEX_CREDIT = 6;

        private static final int INDEX_PADDING = 7;

        private static final int INDEX_MINIMUM = 8;
        public static final int DEFAULT_MINIMUM = 0;

        private static final int INDEX_CAPABILITIES = 9;
        public static final int DEFAULT_CAPABILITIES = 0x00;

        private static final int FIELD_COUNT = INDEX_CAPABILITIES + 1;

        /**
         * -1 means nothing has been written yet; both wrap and build reset it to this value.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new WindowFW());
        }

        public Builder routeId(
            long routeId)
        {
            assert lastFieldSet == -1;
            // The new limit is computed and checked against maxLimit() before writing at the
            // current limit. The limit is then advanced so the next field follows directly.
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
            // If timestamp was skipped, the default 0 is written first so that traceId still lands
            // at offset 24.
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

        public Builder budgetId(
            long budgetId)
        {
            // After only routeId and streamId, budgetId(7) calls authorization(0), which calls
            // traceId(0), which calls timestamp(0). The frame then holds zeros at offsets 16, 24
            // and 32, and 7 at offset 40.
            if (lastFieldSet < INDEX_AUTHORIZATION)
            {
                authorization(DEFAULT_AUTHORIZATION);
            }
            assert lastFieldSet == INDEX_AUTHORIZATION;
            int newLimit = limit() + FIELD_SIZE_BUDGET_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), budgetId);
            lastFieldSet = INDEX_BUDGET_ID;
            limit(newLimit);
            return this;
        }

        public Builder credit(
            int credit)
        {
            // credit has no default, so budgetId must be the last field written before it.
            assert lastFieldSet == INDEX_BUDGET_ID;
            int newLimit = limit() + FIELD_SIZE_CREDIT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), credit);
            lastFieldSet = INDEX_CREDIT;
            limit(newLimit);
            return this;
        }

        public Builder padding(
            int padding)
        {
            // padding has no default either; credit must come directly before it.
            assert lastFieldSet == INDEX_CREDIT;
            int newLimit = limit() + FIELD_SIZE_PADDING;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), padding);
            lastFieldSet = INDEX_PADDING;
            limit(newLimit);
            return this;
        }

        public Builder minimum(
            int minimum)
        {
            assert lastFieldSet == INDEX_PADDING;
            int newLimit = limit() + FIELD_SIZE_MINIMUM;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), minimum);
            lastFieldSet = INDEX_MINIMUM;
            limit(newLimit);
            return this;
        }

        public Builder capabilities(
            int capabilities)
        {
            // The range is checked before any default is written. A value such as 256 or -1
            // therefore throws IllegalArgumentException and leaves the buffer, the limit and
            // lastFieldSet untouched.
            if (capabilities < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"capabilities\"", capabilities));
            }
            if (capabilities > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"capabilities\"", capabilities));
            }
            // minimum defaults to 0 only when it was skipped, and padding must already have been
            // written, since minimum() asserts that.
            if (lastFieldSet < INDEX_MINIMUM)
            {
                minimum(DEFAULT_MINIMUM);
            }
            assert lastFieldSet == INDEX_MINIMUM;
            int newLimit = limit() + FIELD_SIZE_CAPABILITIES;
            checkLimit(newLimit, maxLimit());
            // Only the low 8 bits are stored, which after the range check is the whole value.
            buffer().putByte(limit(), (byte)(capabilities & 0xff));
            lastFieldSet = INDEX_CAPABILITIES;
            limit(newLimit);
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
            // routeId() must be the next call.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<WindowFW>, ? extends Flyweight.Builder<WindowFW>, WindowFW> array)
        {
            super.wrap(array);
            // Only lastFieldSet is reset in this method; the limit is not set here.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            // lastFieldSet is left unchanged; after build() it is already -1, so the next frame
            // can start with routeId().
            super.rewrap();
            return this;
        }

        @Override
        public WindowFW build()
        {
            // If capabilities is missing, build writes the default 0x00, which also writes minimum
            // 0 when that was skipped. The smallest complete call sequence is therefore routeId,
            // streamId, budgetId, credit, padding, then build.
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(DEFAULT_CAPABILITIES);
            }
            assert lastFieldSet == INDEX_CAPABILITIES;

            // Resetting to -1 lets the same builder, once rewrapped, write another frame starting
            // with routeId().
            lastFieldSet = -1;
            return super.build();
        }
    }

}
