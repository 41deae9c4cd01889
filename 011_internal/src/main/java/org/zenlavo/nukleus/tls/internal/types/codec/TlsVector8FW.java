/*
 * Reads and writes a byte vector prefixed by a single unsigned length byte, so it holds at most
 * 255 bytes. Reading wraps an OctetsFW view over the bytes that follow the prefix, and the
 * vector's limit is that view's limit. Building writes a zero length byte first, writes the
 * payload through the data builder, then returns to the prefix to store the measured size. The
 * vector's limit is left at the end of the payload.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

public final class TlsVector8FW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = 1;

    public static final int FIELD_OFFSET_DATA = FIELD_SIZE_LENGTH;

    private final OctetsFW dataRO = new OctetsFW();

    public int length()
    {
        // Masking with 0xFF makes the byte unsigned, so 0xFF reads as 255 instead of -1.
        return (buffer().getByte(offset() + FIELD_OFFSET_LENGTH) & 0xFF);
    }

    public OctetsFW data()
    {
        return dataRO;
    }

    @Override
    public TlsVector8FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The data begins one byte after offset: offset 4 with length 2 spans 5 up to 7.
        dataRO.wrap(buffer, offset + FIELD_SIZE_LENGTH, offset + FIELD_SIZE_LENGTH + length());

        // limit() is taken from the data view, so this throws when the declared length runs past
        // maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsVector8FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Null when not even the one prefix byte fits, before length() reads it.
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_SIZE_LENGTH > maxLimit)
        {
            return null;
        }

        // The end is derived from the prefix before wrapping, so an oversized declared length
        // returns null instead of throwing.
        final int limit = offset + FIELD_SIZE_LENGTH + length();
        if (limit > maxLimit)
        {
            return null;
        }

        if (null == dataRO.tryWrap(buffer, offset + FIELD_SIZE_LENGTH, limit))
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
        // Derived from dataRO, so it has no meaning before a wrap.
        return dataRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_VECTOR8 [length=%d, data=%s]", length(), data());
    }

    public static final class Builder extends Flyweight.Builder<TlsVector8FW>
    {
        public static final int DEFAULT_LENGTH = 0x00;

        private static final int INDEX_DATA = 0;

        private static final int FIELD_COUNT = INDEX_DATA + 1;

        /**
         * Where the prefix byte was last written, so the setters can overwrite the placeholder
         * there; -1 after wrap.
         */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder dataRW = new OctetsFW.Builder();

        /**
         * -1 before data is written and INDEX_DATA after; the assertions in data() and build()
         * rely on it.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsVector8FW());
        }

        /**
         * Values outside 0..255 throw before writing; otherwise one byte is written at the limit
         * and its position is recorded.
         */
        private Builder length(
            int value)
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

        private OctetsFW.Builder data()
        {
            // A zero placeholder reserves the prefix byte until the payload size is known.
            length(DEFAULT_LENGTH);

            // With assertions enabled, setting data twice without rewrapping or building trips
            // this.
            assert lastFieldSet == -1;
            return dataRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder data(
            OctetsFW value)
        {
            OctetsFW.Builder dataRW = data();
            if (value == null)
            {
                throw new IllegalArgumentException(
                    "value cannot be null for field \"data\" that does not default to null");
            }

            dataRW.set(value);
            final OctetsFW result = dataRW.build();
            final int newLimit = result.limit();
            // Measured from just after the prefix: prefix at 4 and data ending at 7 gives size 2.
            final int size = newLimit - limit();
            // The limit returns to the prefix so length(size) overwrites the placeholder, then
            // moves back to the data end; a size over 255 throws after the payload is already
            // written.
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_DATA;
            return this;
        }

        public Builder data(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder dataRW = data();
            // The mutator's writes set the payload and therefore the stored length.
            mutator.accept(dataRW);
            final OctetsFW result = dataRW.build();
            final int newLimit = result.limit();
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_DATA;
            return this;
        }

        public Builder data(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder dataRW = data();
            dataRW.set(buffer, offset, length);
            final OctetsFW result = dataRW.build();
            final int newLimit = result.limit();
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);
            lastFieldSet = INDEX_DATA;
            return this;
        }

        @Override
        public TlsVector8FW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            // The prefix byte goes at offset, so building starts there.
            limit(offset);

            return this;
        }

        @Override
        public TlsVector8FW.Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsVector8FW>,
            ? extends Flyweight.Builder<TlsVector8FW>,
            TlsVector8FW> array)
        {
            super.wrap(array);

            dynamicOffsetLength = -1;
            // Field state is reset; the start position is left to super.wrap(array).
            lastFieldSet = -1;

            return this;
        }

        @Override
        public TlsVector8FW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public TlsVector8FW build()
        {
            assert lastFieldSet == INDEX_DATA;
            // Reset so that a reused builder passes the assertion in data().
            lastFieldSet = -1;
            return super.build();
        }
    }
}
