/*
 * Reads and writes the one-byte wire code of a ProxySecureInfoType. It is laid out like the other
 * single-byte enum fields: limit() is fixed at offset + 1 and get() reads that byte unsigned. The
 * Builder writes value() into it. A writer must call set() between wrap() and build(), or build()
 * throws IllegalStateException.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * One byte holding the wire code (value()) of a ProxySecureInfoType.
 */
public final class ProxySecureInfoTypeFW extends Flyweight
{
    private static final int FIELD_SIZE_VALUE = Byte.BYTES;

    @Override
    public int limit()
    {
        return offset() + FIELD_SIZE_VALUE;
    }

    public ProxySecureInfoType get()
    {
        // Masking with 0xFF turns the signed byte into 0 to 255 before valueOf looks up the
        // constant.
        return ProxySecureInfoType.valueOf(buffer().getByte(offset()) & 0xFF);
    }

    @Override
    public ProxySecureInfoTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Because the size is fixed, one comparison of offset + 1 against maxLimit decides whether
        // the region fits.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public ProxySecureInfoTypeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<ProxySecureInfoTypeFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new ProxySecureInfoTypeFW());
        }

        @Override
        public ProxySecureInfoTypeFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // The flag belongs to this builder, not to the buffer, so it must be cleared whenever
            // the builder moves to a new region.
            valueSet = false;
            return this;
        }

        public ProxySecureInfoTypeFW.Builder set(
            ProxySecureInfoType value)
        {
            final int newLimit = offset() + FIELD_SIZE_VALUE;
            checkLimit(newLimit, maxLimit());
            // The stored byte is value() truncated to 8 bits; the secure code 0x22 checked in
            // ProxyTypesTest survives the cast unchanged.
            buffer().putByte(offset(), (byte) value.value());
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public ProxySecureInfoTypeFW build()
        {
            // Without this check, build() could expose whatever byte the buffer already held at
            // offset().
            if (!valueSet)
            {
                throw new IllegalStateException("ProxySecureInfoType not set");
            }
            return super.build();
        }
    }
}
