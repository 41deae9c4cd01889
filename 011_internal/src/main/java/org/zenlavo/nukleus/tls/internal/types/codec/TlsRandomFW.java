/*
 * Views a fixed 32-byte random value: a 4-byte big-endian unsigned epochSeconds followed by
 * exactly 28 opaque bytes. The reader never looks at a length field; it always spans offset to
 * offset + 32. The Builder writes epochSeconds, then randomBytes. Each randomBytes setter works
 * within a window sized to exactly 28 bytes and throws if any other count was written. build
 * asserts that both fields were written in that order.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

public final class TlsRandomFW extends Flyweight
{
    public static final int FIELD_OFFSET_EPOCH_SECONDS = 0;

    private static final int FIELD_SIZE_EPOCH_SECONDS = BitUtil.SIZE_OF_INT;

    /**
     * Random bytes start 4 bytes in, right after the epoch seconds.
     */
    public static final int FIELD_OFFSET_RANDOM_BYTES = FIELD_OFFSET_EPOCH_SECONDS + FIELD_SIZE_EPOCH_SECONDS;

    private final OctetsFW randomBytesRO = new OctetsFW();

    public long epochSeconds()
    {
        // Masking into a long keeps the value unsigned, so stored bytes FF FF FF FF read as
        // 4294967295 rather than -1.
        return buffer().getInt(offset() + FIELD_OFFSET_EPOCH_SECONDS, ByteOrder.BIG_ENDIAN)  & 0xFFFF_FFFFL;
    }

    public OctetsFW randomBytes()
    {
        return randomBytesRO;
    }

    @Override
    public TlsRandomFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The random bytes always span exactly 28 bytes from offset + 4, so the limit is offset +
        // 32 whatever the contents.
        randomBytesRO.wrap(buffer, offset + FIELD_OFFSET_RANDOM_BYTES, offset + FIELD_OFFSET_RANDOM_BYTES + 28);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsRandomFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // The fixed end is checked against maxLimit before wrapping, so a buffer shorter than 32
        // bytes gives null instead of an exception.
        final int limit = offset + FIELD_OFFSET_RANDOM_BYTES + 28;
        if (limit > maxLimit  || null == randomBytesRO.tryWrap(buffer, offset + FIELD_OFFSET_RANDOM_BYTES, limit))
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
        // Always offset + 32, because the random bytes field has a fixed size.
        return randomBytesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_RANDOM [epochSeconds=%d, randomBytes=%s]",
            epochSeconds(), randomBytes());
    }

    public static final class Builder extends Flyweight.Builder<TlsRandomFW>
    {
        private final OctetsFW.Builder randomBytesRW = new OctetsFW.Builder();

        private static final int INDEX_EPOCH_SECONDS = 0;

        private static final int INDEX_RANDOM_BYTES = 1;

        private static final int FIELD_COUNT = 2;

        /**
         * -1 means nothing written, 0 means epochSeconds written, 1 means randomBytes written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsRandomFW());
        }

        public Builder epochSeconds(
            long value)
        {
            // Only the unsigned 32-bit range 0..4294967295 is accepted.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"epochSeconds\"", value));
            }
            if (value > 0xFFFF_FFFFL)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"epochSeconds\"", value));
            }
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_EPOCH_SECONDS;
            checkLimit(newLimit, maxLimit());
            // The cast keeps the low 32 bits, so 4294967295 is written big-endian as FF FF FF FF.
            buffer().putInt(limit(), (int) (value & 0xFFFF_FFFFL), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_EPOCH_SECONDS;
            limit(newLimit);
            return this;
        }

        /**
         * The octet builder's maxLimit is exactly 28 bytes past the current limit, so it cannot
         * write more. The public setters then check that it wrote no fewer.
         */
        private OctetsFW.Builder randomBytes()
        {
            assert lastFieldSet == INDEX_EPOCH_SECONDS;
            final int newLimit = limit() + 28;
            checkLimit(newLimit, maxLimit());
            return randomBytesRW.wrap(buffer(), limit(), newLimit);
        }

        public Builder randomBytes(
            OctetsFW value)
        {
            final OctetsFW.Builder randomBytesRW = randomBytes();
            randomBytesRW.set(value);
            // The expected end is the 28-byte boundary. With limit 104, that is 132; a 20-byte
            // value would end at 124 and the message would report 20 instead of 28.
            final int expectedLimit = randomBytesRW.maxLimit();
            final int actualLimit = randomBytesRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"randomBytes\"",
                    actualLimit - limit(), expectedLimit - limit()));
            }
            // The builder's limit moves past the field only after the size has been confirmed.
            limit(randomBytesRW.maxLimit());
            lastFieldSet = INDEX_RANDOM_BYTES;
            return this;
        }

        public Builder randomBytes(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder randomBytesRW = randomBytes();
            // The mutator may write fewer than 28 bytes; the check below catches that.
            mutator.accept(randomBytesRW);
            final int expectedLimit = randomBytesRW.maxLimit();
            final int actualLimit = randomBytesRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"randomBytes\"",
                    actualLimit - limit(), expectedLimit - limit()));
            }
            limit(randomBytesRW.maxLimit());
            lastFieldSet = INDEX_RANDOM_BYTES;
            return this;
        }

        public Builder randomBytes(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder randomBytesRW = randomBytes();
            // fieldSize is always 28 here. The length is checked before copying, so nothing is
            // copied on a mismatch.
            final int fieldSize = randomBytesRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(String.format("Invalid length %d for field \"randomBytes\", expected %d",
                    length, fieldSize));
            }
            randomBytesRW.set(buffer, offset, length);
            limit(randomBytesRW.build().limit());
            lastFieldSet = INDEX_RANDOM_BYTES;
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
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsRandomFW>, ? extends Flyweight.Builder<TlsRandomFW>, TlsRandomFW> array)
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
        public TlsRandomFW build()
        {
            // Both fields must have been written, random bytes last; tracking is then cleared for
            // reuse.
            assert lastFieldSet == INDEX_RANDOM_BYTES;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
