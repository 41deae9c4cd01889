/*
 * Reads and writes a length-prefixed identity: an unsigned 16-bit byte count followed by that many
 * value bytes. Reading takes the count from the buffer and wraps the value over exactly that many
 * bytes, so the structure ends at the value's limit. The Builder first writes a zero placeholder
 * count, lets the value be written after it, then goes back and overwrites the count with the
 * number of bytes actually written.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyIdentityFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

    public static final int FIELD_OFFSET_VALUE = 2;

    private final OctetsFW valueRO = new OctetsFW();

    public int length()
    {
        // The count is read unsigned, so it ranges over 0..65535.
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH) & 0xFFFF;
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    @Override
    public ProxyIdentityFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Example: at offset 10 with a stored length of 5, the value is wrapped over bytes 12..17.
        valueRO.wrap(buffer, offset + FIELD_OFFSET_VALUE, offset + FIELD_OFFSET_VALUE + length());

        checkLimit(limit(), maxLimit);

        return this;
    }

    public ProxyIdentityFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // The two header bytes must fit within maxLimit before length() reads them from the
        // buffer.
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_OFFSET_VALUE > maxLimit)
        {
            return null;
        }
        // Returns null when the declared count reaches past maxLimit; for example, offset 10,
        // count 100 and maxLimit 50 give 112, which exceeds 50.
        int limit = offset + FIELD_OFFSET_VALUE + length();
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
         * Records where the length header was written so the real count can be written back there
         * later; it is -1 after wrap.
         */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyIdentityFW());
        }
        private ProxyIdentityFW.Builder length(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }

            // Advances the limit past the two header bytes and remembers where they start. The
            // value setters also call this to rewrite the header and then restore the limit
            // themselves.
            int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());

            buffer().putShort(limit(), (short) (value & 0xFFFF));
            dynamicOffsetLength = limit();
            limit(newLimit);

            return this;
        }

        private OctetsFW.Builder value()
        {
            // A zero placeholder is written first because the value size is not known until the
            // value has been written.
            length(DEFAULT_LENGTH);
            assert lastFieldSet == -1;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public ProxyIdentityFW.Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder builder = value();

            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"value\" that does not default to null");
            }
            builder.set(value);

            // Example: with the header at 20, the value is written from 22 to 29, so size is 7.
            // The limit moves back to 20 so that length rewrites the header with 7, and it is then
            // set to 29. A value over 65535 bytes makes length throw IllegalArgumentException.
            int newLimit  = builder.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyIdentityFW.Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder builder = value();
            mutator.accept(builder);

            // Back-patches the header the same way as the OctetsFW setter.
            int newLimit  = builder.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyIdentityFW.Builder value(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder builder = value();
            builder.set(buffer, offset, length);

            // Back-patches the header with the count of bytes actually copied, in the same way as
            // the other setters.
            int newLimit  = builder.build().limit();
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_VALUE;

            return this;
        }

        @Override
        public ProxyIdentityFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Clears the header position and field order; encoding restarts at offset.
            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public ProxyIdentityFW.Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyIdentityFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public ProxyIdentityFW build()
        {
            // Requires a value to have been written, which also means the header holds the real
            // size rather than the placeholder.
            assert lastFieldSet == INDEX_VALUE;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
