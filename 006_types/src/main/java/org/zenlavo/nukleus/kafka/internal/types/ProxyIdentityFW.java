/*
 * Reads and writes a length-prefixed byte value: an unsigned 16-bit count followed by that many
 * bytes, exposed as an OctetsFW view. The reader places the value view right after the two count
 * bytes, and its limit is the end of that view, so the encoded size is 2 + count. The Builder
 * writes a zero placeholder count, lets the caller fill the value bytes, then rewinds to the count
 * position and patches in the real size. A Builder must be used as wrap, then one value setter,
 * then build.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyIdentityFW extends Flyweight
{

    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW valueRO = new OctetsFW();

    public int length()
    {
        // Masking with 0xFFFF reads the short as unsigned, so counts run 0..65535; the byte order
        // is the buffer's default for getShort, the same as putShort uses below.
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH) & 0xFFFF;
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    @Override
    public ProxyIdentityFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The value view covers exactly length() bytes after the two count bytes; e.g. a count of
        // 4 at offset 0 gives a view over 2..6.
        valueRO.wrap(buffer, offset + FIELD_OFFSET_VALUE, offset + FIELD_OFFSET_VALUE + length());
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyIdentityFW tryWrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        int limit = offset;

        // The record's end is offset + 2 + count, and it is checked against maxLimit before the
        // value view is wrapped.
        limit += FIELD_OFFSET_VALUE + length();
        if (limit > maxLimit || null == valueRO.tryWrap(buffer, offset + FIELD_OFFSET_VALUE, limit))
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
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_IDENTITY [length=%d, value=%s]", length(), value());
    }

    public static final class Builder extends Flyweight.Builder<ProxyIdentityFW>
    {

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_VALUE = 0;
        private static final int FIELD_COUNT = 1;

        /**
         * Buffer position of the count field, recorded by length() so each value setter can return
         * and overwrite the placeholder; -1 right after wrap.
         */
        private int dynamicOffsetLength;
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyIdentityFW());
        }

        /**
         * Rejects values outside 0..65535, writes two bytes at the current limit, records that
         * position and advances the limit by two.
         */
        private Builder length(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (value & 0xFFFF));
            dynamicOffsetLength = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder value()
        {
            // A zero count reserves the two bytes before the value size is known; the assertion
            // allows only one value per wrap.
            length(DEFAULT_LENGTH);
            assert lastFieldSet == -1;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder valueRW = value();
            // The placeholder count is already written when a null value throws, so the limit has
            // moved two bytes.
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null " +
                        "for field \"value\" that does not default to null");
            }
            else
            {
                valueRW.set(value);
            }
            // size is the number of value bytes written. The limit is rewound to the count field
            // so length(size) overwrites the placeholder, then restored to the value end. E.g.
            // wrap at 0 with 3 bytes: count at 0..2, value 2..5, the count becomes 3 and the limit
            // 5. A size above 65535 throws after the bytes are written.
            int newLimit = valueRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder valueRW = value();
            // The mutator may write any number of bytes; the count is taken afterwards from how
            // far the value builder advanced.
            mutator.accept(valueRW);
            int newLimit = valueRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            int newLimit = valueRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            // The limit restarts at offset so that the count is written first.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            dynamicOffsetLength = -1;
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
        public ProxyIdentityFW build()
        {
            // Build is only valid after a value has been set; clearing the marker lets the builder
            // be wrapped again.
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = -1;
            return super.build();
        }
    }

}
