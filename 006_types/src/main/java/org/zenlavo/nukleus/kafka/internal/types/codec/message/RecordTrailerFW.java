/*
 * Reads and writes a record trailer that holds only a variable-length header count, so the
 * flyweight's limit is the end of that varint. The Builder writes the count once, either by
 * encoding an int or by copying an existing varint, and build asserts it was written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.message;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

public final class RecordTrailerFW extends Flyweight
{
    public static final int FIELD_OFFSET_HEADER_COUNT = 0;
    private final Varint32FW headerCountRO = new Varint32FW();

    public int headerCount()
    {
        return headerCountRO.value();
    }

    @Override
    public RecordTrailerFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The varint's own encoded length sets the limit, and checkLimit confirms that it ends by
        // maxLimit.
        headerCountRO.wrap(buffer, offset + FIELD_OFFSET_HEADER_COUNT, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public RecordTrailerFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null instead of throwing when the count cannot be read within maxLimit.
        if (null == headerCountRO.tryWrap(buffer, offset + FIELD_OFFSET_HEADER_COUNT, maxLimit))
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
        return headerCountRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("RECORD_TRAILER [headerCount=%s]", headerCount());
    }

    public static final class Builder extends Flyweight.Builder<RecordTrailerFW>
    {
        private static final int INDEX_HEADER_COUNT = 0;
        private static final int FIELD_COUNT = 1;

        private final Varint32FW.Builder headerCountRW = new Varint32FW.Builder();

        /**
         * Stays -1 until the header count is written; build asserts the count was set, and these
         * asserts run only when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new RecordTrailerFW());
        }

        public Builder headerCount(int value)
        {
            assert lastFieldSet == -1;
            Varint32FW.Builder headerCountRW = this.headerCountRW.wrap(buffer(), limit(), maxLimit());
            headerCountRW.set(value);
            limit(headerCountRW.build().limit());
            lastFieldSet = INDEX_HEADER_COUNT;
            return this;
        }

        public Builder headerCount(
            Varint32FW field)
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());

            // Copies the encoded varint byte for byte after the room check, keeping its original
            // size.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            limit(newLimit);
            lastFieldSet = INDEX_HEADER_COUNT;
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
            // Starts a new trailer at offset with the order state cleared.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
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
        public RecordTrailerFW build()
        {
            assert lastFieldSet == INDEX_HEADER_COUNT;
            // Cleared so the builder can be wrapped and used for another trailer.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
