/*
 * Reads and writes a block of binary data prefixed by a two-byte big-endian unsigned length. The
 * reader takes the length from the first two bytes and wraps an OctetsFW over exactly that many
 * bytes after it, and the block ends where those bytes end. The Builder first writes a zero length
 * as a placeholder and lets the caller write the bytes through an OctetsFW builder. It then goes
 * back and overwrites the placeholder with the real size. One bytes call is expected per wrap, and
 * build() asserts that it was made.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;

/**
 * A Flyweight that contains length for sequence of binary data
 * It contains a length part, and a bytes part.
 *
 */
public final class BinaryFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_BYTES = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW bytesRO = new OctetsFW();

    public int length()
    {
        // The mask turns the signed short into 0..65535, so a stored 0xFFFF reads as 65535, not
        // -1.
        return ((int) buffer().getShort(offset() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN)) & 0xFFFF;
    }

    public OctetsFW bytes()
    {
        return bytesRO;
    }

    @Override
    public BinaryFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Example: at offset 10 with length 5, the bytes view covers 12 up to 17, and 17 becomes
        // the limit.
        bytesRO.wrap(buffer, offset + FIELD_OFFSET_BYTES, offset + FIELD_OFFSET_BYTES + length());

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public BinaryFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Check that both length and bytes bytes are in bounds
        final int limit = offset + FIELD_OFFSET_BYTES + length();
        // The end is computed from the length before the bytes view is wrapped, so a length
        // reaching past maxLimit returns null instead of wrapping out of range.
        if (limit <= maxLimit && null != bytesRO.tryWrap(buffer, offset + FIELD_OFFSET_BYTES, limit))
        {
            if (limit() > maxLimit)
            {
                return null;
            }
            return this;
        }

        return null;
    }

    @Override
    public int limit()
    {
        // The end of the bytes view is the end of the whole block.
        return bytesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("BINARY [length=%d, bytes=%s]",
                             length(),
                             bytes());
    }

    public static final class Builder extends Flyweight.Builder<BinaryFW>
    {
        public static final int DEFAULT_LENGTH = 0;
        private static final int INDEX_BYTES = 0;
        private static final int FIELD_COUNT = INDEX_BYTES + 1;

        /** Offset is dynamic, so this value will be updated. */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder bytesRW = new OctetsFW.Builder();
        /**
         * Holds -1 after a wrap or build, and INDEX_BYTES once the bytes have been written.
         */
        private int lastFieldSet;

        public Builder()
        {
            super(new BinaryFW());
            lastFieldSet = -1;
        }

        private BinaryFW.Builder length(
            int value)
        {
            // Only 0..65535 fits the two-byte field; anything else throws
            // IllegalArgumentException.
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
            buffer().putShort(limit(), (short) (value & 0xFFFF), ByteOrder.BIG_ENDIAN);
            // Remembers where the length was written so a bytes call can come back and rewrite it.
            dynamicOffsetLength = limit();
            limit(newLimit);

            return this;
        }

        private OctetsFW.Builder bytes()
        {
            // Writes a zero length placeholder and wraps the OctetsFW builder right after it; with
            // assertions on, the assert allows bytes to be set only once per wrap.
            length(DEFAULT_LENGTH);
            assert lastFieldSet == -1;
            final OctetsFW.Builder builder = bytesRW.wrap(buffer(), limit(), maxLimit());
            return builder;
        }

        public BinaryFW.Builder bytes(
            OctetsFW value)
        {
            final OctetsFW.Builder bytesRW = bytes();
           
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"bytes\" that does not default to null");
            }
            bytesRW.set(value);
            // newLimit is where the octets ended while limit() is still just past the length
            // field, so their difference is the byte count. Example: a length at offset 0 followed
            // by three bytes gives 5 - 2 = 3; a count above 65535 makes length() throw.
            final int newLimit = bytesRW.build().limit();

            // Update length with size of dynamic part. Backup, update, restore to current.
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;

            return this;
        }

        public BinaryFW.Builder bytes(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder bytesRW = bytes();

            // The mutator writes directly into this builder's buffer after the length field.
            mutator.accept(bytesRW);
            final int newLimit = bytesRW.build().limit();

            // Update length with size of dynamic part. Backup, update, restore to current.
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;

            return this;
        }

        public BinaryFW.Builder bytes(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder bytesRW = bytes();

            bytesRW.set(buffer, offset, length);
            final int newLimit = bytesRW.build().limit();

            // Update length with size of dynamic part. Backup, update, restore to current.
            int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;

            return this;
        }

        @Override
        public BinaryFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // -1 marks that no length field has been written since this wrap.
            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            final int newLimit = offset;
            limit(newLimit);

            return this;
        }

        @Override
        public BinaryFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            return this;
        }

        @Override
        public BinaryFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public BinaryFW build()
        {
            // No default is written for bytes; with assertions on, building without a bytes call
            // fails here.
            assert lastFieldSet == INDEX_BYTES;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
