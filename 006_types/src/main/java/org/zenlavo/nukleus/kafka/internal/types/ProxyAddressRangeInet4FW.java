/*
 * Reads and writes a fixed 5-byte address range: a 4-byte prefix followed by a one-byte unsigned
 * length. The reader views the prefix as exactly four octets and reads the length from the byte
 * just past it. The builder must receive the prefix, exactly 4 bytes long, before the length.
 * build() requires both fields and supplies no defaults.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressRangeInet4FW extends Flyweight
{
    /**
     * Both offsets are zero because the prefix starts at the record start and the length starts
     * right at the prefix's end.
     */
    public static final int FIELD_OFFSET_PREFIX = 0;

    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_BYTE;

    /**
     * This octet view is re-pointed on each wrap and returned directly by prefix().
     */
    private final OctetsFW prefixRO = new OctetsFW();

    public OctetsFW prefix()
    {
        return prefixRO;
    }

    public int length()
    {
        // Masking with 0xff turns the signed byte into 0..255, so a stored 0x80 reads as 128
        // rather than -128.
        return buffer().getByte(prefixRO.limit() + FIELD_OFFSET_LENGTH) & 0xff;
    }

    @Override
    public ProxyAddressRangeInet4FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The prefix view ends at offset + 4 rather than at maxLimit, so it never spans more than
        // four bytes; for example, offset 100 wraps bytes 100..104 and the length sits at 104.
        prefixRO.wrap(buffer, offset + FIELD_OFFSET_PREFIX, offset + FIELD_OFFSET_PREFIX + 4);

        // The whole record, ending at offset + 5, must fit within maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyAddressRangeInet4FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The 4-byte prefix is checked against maxLimit before wrapping so that a short buffer
        // yields null; the length byte is covered by the limit() check below.
        final int limit = offset + FIELD_OFFSET_PREFIX + 4;

        if (limit > maxLimit ||
            null == prefixRO.tryWrap(buffer, offset + FIELD_OFFSET_PREFIX, limit))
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
        // The record ends at the prefix's end plus one length byte; with the prefix ending at 104,
        // this gives 105.
        return prefixRO.limit() + FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_RANGE_INET4 [prefix=%s, length=%d]", prefix(), length());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressRangeInet4FW>
    {
        private static final int INDEX_PREFIX = 0;
        private static final int INDEX_LENGTH = 1;
        private static final int FIELD_COUNT = 2;

        private final OctetsFW.Builder prefixRW = new OctetsFW.Builder();

        /**
         * A value of -1 means no field has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressRangeInet4FW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        private OctetsFW.Builder prefix()
        {
            // Reserves exactly four bytes by bounding the octet builder at limit + 4; the public
            // setters rely on this bound to detect a wrong size.
            assert lastFieldSet == -1;
            final int newLimit = limit() + 4;
            checkLimit(newLimit, maxLimit());
            return prefixRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder prefix(
            OctetsFW value)
        {
            OctetsFW.Builder prefixRW = prefix();
            prefixRW.set(value);
            // A value shorter than 4 bytes leaves the built limit below the reserved end, and this
            // is reported; for example, at limit 50, writing 3 bytes ends at 53 instead of 54,
            // giving "3 instead of 4".
            final int expectedLimit = prefixRW.maxLimit();
            final int actualLimit = prefixRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"prefix\"",
                                      actualLimit - limit(),
                                      expectedLimit - limit()));
            }
            limit(prefixRW.maxLimit());
            lastFieldSet = INDEX_PREFIX;
            return this;
        }

        public Builder prefix(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder prefixRW = prefix();
            // The mutator may write up to the four reserved bytes, and any amount other than
            // exactly four is rejected after build.
            mutator.accept(prefixRW);
            final int expectedLimit = prefixRW.maxLimit();
            final int actualLimit = prefixRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(
                        String.format("%d instead of %d bytes have been set for field \"prefix\"",
                                       actualLimit - limit(),
                                       expectedLimit - limit()));
            }
            limit(prefixRW.maxLimit());
            lastFieldSet = INDEX_PREFIX;
            return this;
        }

        public Builder prefix(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder prefixRW = prefix();
            // fieldSize is 4 here because the octet builder was bounded at limit + 4.
            final int fieldSize = prefixRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(
                        String.format("Invalid length %d for field \"prefix\", expected %d", length, fieldSize));
            }
            prefixRW.set(buffer, offset, length);
            limit(prefixRW.build().limit());
            lastFieldSet = INDEX_PREFIX;
            return this;
        }

        public Builder length(
            int value)
        {
            // The range 0..255 matches the single unsigned byte that holds the value; these checks
            // run before the order assertion.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }
            assert lastFieldSet == INDEX_PREFIX;
            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            // The byte is written before the limit advances, and the record ends one byte past the
            // prefix.
            buffer().putByte(limit(), (byte)(value & 0xff));
            lastFieldSet = INDEX_LENGTH;
            limit(newLimit);
            return this;
        }

        @Override
        public ProxyAddressRangeInet4FW build()
        {
            // Both prefix and length must have been written; unlike the match record's builder,
            // nothing is filled in by default.
            assert lastFieldSet == INDEX_LENGTH;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
