/*
 * Reads and writes one delta-type byte: get passes the unsigned byte to KafkaDeltaType.valueOf,
 * and the Builder writes the constant's ordinal at its offset, refusing to build until set has
 * been called since the last wrap.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * The delta type as one byte, its ordinal.
 */
public final class KafkaDeltaTypeFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = 1;

    public KafkaDeltaType get()
    {
        // Masking with 0xff reads the byte as 0 to 255, so a stored 0x80 is 128 rather than -128.
        return KafkaDeltaType.valueOf(buffer().getByte(offset()) & 0xff);
    }

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    @Override
    public KafkaDeltaTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Checks that the byte fits; super.wrap only compared offset with maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaDeltaTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) || limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<KafkaDeltaTypeFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new KafkaDeltaTypeFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // A fresh wrap forgets an earlier set, so build needs a new set.
            valueSet = false;
            return this;
        }

        public Builder set(
            KafkaDeltaType value)
        {
            int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // The encoding is the enum ordinal, so reordering KafkaDeltaType's constants changes
            // what is written.
            buffer().putByte(offset(), (byte) value.ordinal());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public KafkaDeltaTypeFW build()
        {
            if (!valueSet)
            {
                throw new IllegalStateException("KafkaDeltaType not set");
            }
            return super.build();
        }
    }
}
