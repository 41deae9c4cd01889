/*
 * Reads and writes a length-prefixed byte range: one unsigned byte holds a count, and that many
 * bytes follow as an OctetsFW view. The reader wraps the prefix view directly after the count byte
 * and takes its own limit from the end of that view, so the encoded size is 1 + count. The Builder
 * first writes a zero placeholder count and lets the caller fill the prefix bytes. It then goes
 * back to the remembered count position and patches in the real size. A Builder must be used as
 * wrap, then one prefix setter, then build.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressRangeUnixFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_PREFIX = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW prefixRO = new OctetsFW();

    public int length()
    {
        // Masking with 0xFF reads the byte as unsigned, so counts run 0..255 instead of going
        // negative above 127.
        return buffer().getByte(offset() + FIELD_OFFSET_LENGTH) & 0xFF;
    }

    public OctetsFW prefix()
    {
        return prefixRO;
    }

    @Override
    public ProxyAddressRangeUnixFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The prefix view covers exactly length() bytes after the count byte; e.g. a count of 5 at
        // offset 10 gives a view over 11..16.
        prefixRO.wrap(buffer, offset + FIELD_OFFSET_PREFIX, offset + FIELD_OFFSET_PREFIX + length());
        // This runs after the prefix is wrapped because limit() is the end of that view, so a
        // count that reaches past maxLimit throws here.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ProxyAddressRangeUnixFW tryWrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        int limit = offset;

        // The record's end is offset + 1 + count, and it is compared with maxLimit before the
        // prefix view is wrapped.
        limit += FIELD_OFFSET_PREFIX + length();
        if (limit > maxLimit || null == prefixRO.tryWrap(buffer, offset + FIELD_OFFSET_PREFIX, limit))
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
        // The record ends where the prefix bytes end; there is no trailing field.
        return prefixRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_RANGE_UNIX [length=%d, prefix=%s]", length(), prefix());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressRangeUnixFW>
    {

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_PREFIX = 0;
        private static final int FIELD_COUNT = 1;

        /**
         * Buffer position of the count byte, recorded by length() so each prefix setter can return
         * there and overwrite the placeholder; -1 right after wrap.
         */
        private int dynamicOffsetLength;
        private final OctetsFW.Builder prefixRW = new OctetsFW.Builder();

        /**
         * -1 until a prefix is written, then INDEX_PREFIX; the prefix() helper and build assert on
         * it to enforce the order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressRangeUnixFW());
        }

        /**
         * Rejects values outside 0..255, writes one byte at the current limit, records that
         * position and advances the limit by one.
         */
        private Builder length(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }

            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            dynamicOffsetLength = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder prefix()
        {
            // A zero count reserves the byte before the prefix size is known; it is overwritten
            // once the prefix has been built.
            length(DEFAULT_LENGTH);
            assert lastFieldSet == -1;
            return prefixRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder prefix(
            OctetsFW value)
        {
            // The placeholder is written before the null check, so a null value still advances the
            // limit by one byte before the exception.
            final OctetsFW.Builder prefixRW = prefix();
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null " +
                        "for field \"prefix\" that does not default to null");
            }
            else
            {
                prefixRW.set(value);
            }
            // newLimit is the end of the prefix bytes and limit() is still their start, so size is
            // the byte count. The limit is rewound to the count byte so length(size) overwrites
            // the placeholder, then it is restored. E.g. wrap at 0 with 3 bytes: count at 0,
            // prefix 1..4, size 3, byte 0 becomes 3, limit 4. A size above 255 throws in length()
            // after the bytes are already written.
            int newLimit = prefixRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_PREFIX;
            return this;
        }

        public Builder prefix(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder prefixRW = prefix();
            // The mutator may write any number of bytes; the count is derived afterwards from how
            // far the prefix builder advanced.
            mutator.accept(prefixRW);
            int newLimit = prefixRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_PREFIX;
            return this;
        }

        public Builder prefix(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder prefixRW = prefix();
            prefixRW.set(buffer, offset, length);
            int newLimit = prefixRW.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_PREFIX;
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
            // The limit restarts at offset so that the count byte is written first.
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
        public ProxyAddressRangeUnixFW build()
        {
            // Build is only valid once a prefix has been set; clearing the marker lets the builder
            // be wrapped again.
            assert lastFieldSet == INDEX_PREFIX;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
