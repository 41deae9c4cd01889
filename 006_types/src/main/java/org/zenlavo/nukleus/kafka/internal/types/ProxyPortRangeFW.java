/*
 * Reads and writes a fixed-size port range: two unsigned 16-bit values, low then high, stored back
 * to back. The reader decodes both fields at fixed offsets with no length prefix, so its limit is
 * always four bytes past its offset. The Builder writes the fields strictly in that order and
 * tracks its progress in lastFieldSet; the asserts check this order only when assertions are
 * enabled.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A flyweight for port range.
 *
 */
public final class ProxyPortRangeFW extends Flyweight
{
    public static final int FIELD_OFFSET_LOW = 0;

    private static final int FIELD_SIZE_LOW = BitUtil.SIZE_OF_SHORT;

    /**
     * High follows low directly, at byte offset 2.
     */
    public static final int FIELD_OFFSET_HIGH = FIELD_OFFSET_LOW + FIELD_SIZE_LOW;

    private static final int FIELD_SIZE_HIGH = BitUtil.SIZE_OF_SHORT;


    public int low()
    {
        // The mask turns the signed short into its unsigned value; for example, stored bits 0xffff
        // read as -1 and become 65535.
        return buffer().getShort(offset() + FIELD_OFFSET_LOW) & 0xffff;
    }

    public int high()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_HIGH) & 0xffff;
    }


    @Override
    public ProxyPortRangeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyPortRangeFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The layout has a fixed size, so the only extra check is that all four bytes fit within
        // maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Always four bytes: two shorts with no header.
        return offset() + FIELD_SIZE_LOW + FIELD_SIZE_HIGH;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_PORT_RANGE [low=%d, high=%d]", low(), high());
    }

    /**
     * Flyweight builder for {@link ProxyPortRangeFW}
     * 
     * @see org.zenlavo.nukleus.kafka.internal.types.ProxyPortRangeFW
     */
    public static final class Builder extends Flyweight.Builder<ProxyPortRangeFW>
    {
        /**
         * Field indexes compared against lastFieldSet; -1 means nothing has been written yet, and
         * FIELD_COUNT - 1 means the range is complete.
         */
        private static final int INDEX_LOW = 0;
        private static final int INDEX_HIGH = 1;
        private static final int FIELD_COUNT = 2;

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyPortRangeFW());
        }

        public ProxyPortRangeFW.Builder low(int low)
        {
            // The range 0..65535 is enforced up front because the value is stored as an unsigned
            // short; for example, 70000 is rejected instead of being silently truncated.
            if (low < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"low\"", low));
            }
            if (low > 0xffff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"low\"", low));
            }
            // Low must be the first field written after wrap; with assertions disabled, the call
            // simply writes at the current limit.
            assert lastFieldSet == (INDEX_LOW - 1);
            // Writes at limit(), which wrap sets to offset, so low lands at FIELD_OFFSET_LOW.
            final int newLimit = limit() + FIELD_SIZE_LOW;
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (low & 0xffff));
            lastFieldSet = INDEX_LOW;
            limit(newLimit);
            return this;
        }

        public ProxyPortRangeFW.Builder high(int high)
        {
            if (high < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"high\"", high));
            }
            if (high > 0xffff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"high\"", high));
            }
            // High may only follow low, which leaves it at FIELD_OFFSET_HIGH.
            assert lastFieldSet == (INDEX_HIGH - 1);
            final int newLimit = limit() + FIELD_SIZE_HIGH;
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (high & 0xffff));
            lastFieldSet = INDEX_HIGH;
            limit(newLimit);
            return this;
        }

        @Override
        public ProxyPortRangeFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the field order and starts writing at offset, so one builder can be reused
            // for many ranges.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public ProxyPortRangeFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            // Only the field order is reset here; positioning comes from super.wrap(array).
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public ProxyPortRangeFW.Builder rewrap()
        {
            // Unlike wrap, lastFieldSet is left as it is.
            super.rewrap();
            return this;
        }

        @Override
        public ProxyPortRangeFW build()
        {
            // Both fields must be written before build; resetting the counter lets the next range
            // start again with low.
            assert lastFieldSet == (FIELD_COUNT - 1);
            lastFieldSet = -1;
            return super.build();
        }
    }
}
