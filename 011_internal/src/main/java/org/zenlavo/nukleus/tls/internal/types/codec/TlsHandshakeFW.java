/*
 * Reads and writes a TLS handshake message header in place over an Agrona buffer: one unsigned
 * type byte, a 24-bit big-endian length, then that many body octets exposed through a reused
 * OctetsFW view. The reader takes everything from the wrapped bytes, so the body bounds and
 * limit() both come from length(). The Builder writes the type, writes a placeholder length,
 * writes the body, and then goes back to overwrite the length with the real body size. Builder
 * calls must run type, then body, then build, and asserts on lastFieldSet check that order.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

public final class TlsHandshakeFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE = 0;

    private static final int FIELD_SIZE_TYPE = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    private static final int FIELD_SIZE_LENGTH = 3;

    /**
     * Body starts 4 bytes in: one type byte plus three length bytes.
     */
    public static final int FIELD_OFFSET_BODY = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    /**
     * Single reused view over the body, rewrapped on every wrap, so a returned body() is only
     * valid until the next wrap.
     */
    private final OctetsFW bodyRO = new OctetsFW();

    public int type()
    {
        // The mask turns the signed byte into 0..255, so a stored byte 0xFF reads as 255 rather
        // than -1.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE) & 0xFF;
    }

    public int length()
    {
        final int offset = offset() + FIELD_OFFSET_LENGTH;
        // Joins the three bytes most significant first, so bytes 00 01 02 give 258 and the range
        // is 0..16777215.
        return ((buffer().getByte(offset    ) & 0xFF) << 16) |
            ((buffer().getByte(offset + 1) & 0xFF) << 8) |
            ((buffer().getByte(offset + 2) & 0xFF) << 0);
    }

    public OctetsFW body()
    {
        return bodyRO;
    }

    @Override
    public TlsHandshakeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The body ends at offset + 4 + length(), so offset 10 with length 5 gives body bytes
        // 14..18 and a limit of 19. The length is read from the buffer itself, and checkLimit
        // below then rejects a declared length that runs past maxLimit.
        bodyRO.wrap(buffer, offset + FIELD_OFFSET_BODY, offset + FIELD_OFFSET_BODY + length());

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsHandshakeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_OFFSET_BODY > maxLimit)
        {
            return null;
        }

        // The end is computed from the declared length and compared with maxLimit before the body
        // is wrapped, so a truncated message yields null instead of an exception.
        final int limit = offset + FIELD_OFFSET_BODY + length();
        if (limit > maxLimit || null == bodyRO.tryWrap(buffer, offset + FIELD_OFFSET_BODY, limit))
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
        // The message ends where the body ends, so sizeof covers the 4 header bytes plus the body.
        return bodyRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_HANDSHAKE [type=%d, length=%d, body=%s]",
            type(), length(), body());
    }

    public static final class Builder extends Flyweight.Builder<TlsHandshakeFW>
    {
        private final OctetsFW.Builder bodyRW = new OctetsFW.Builder();

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_TYPE = 0;

        private static final int INDEX_BODY = 1;

        private static final int FIELD_COUNT = 2;

        /**
         * Position of the three length bytes, recorded by length() so the body setters can rewind
         * and overwrite the placeholder with the real size.
         */
        private int dynamicOffsetLength;

        /**
         * -1 means nothing written, 0 means type written, 1 means body written; the asserts use
         * this to keep the field order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsHandshakeFW());
        }

        public Builder type(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"type\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"type\"", value));
            }
            assert lastFieldSet == -1;
            // The type takes one byte at the current limit.
            final int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xff));
            lastFieldSet = INDEX_TYPE;
            limit(newLimit);
            return this;
        }

        /**
         * Private because the length is never set directly; only the body setters write it, first
         * as a placeholder and then with the measured size.
         */
        private Builder length(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }

            if (value > 0xFFFFFF)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            // Writes the 24 bits big-endian. For example, 258 is written as 00 01 02.
            buffer().putByte(limit(), (byte) (value >> 16));
            buffer().putByte(limit() + 1, (byte) (value >> 8));
            buffer().putByte(limit() + 2, (byte) value);
            // Remembers where these bytes went so a later call can write over them.
            dynamicOffsetLength = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder body()
        {
            // Writes a zero placeholder and moves the limit past the 3 length bytes, so the body
            // starts at offset + 4.
            length(DEFAULT_LENGTH);

            assert lastFieldSet == INDEX_TYPE;

            // The body writer gets all remaining space up to maxLimit; its real size is measured
            // after it is built.
            bodyRW.wrap(buffer(), limit(), maxLimit());

            return bodyRW;
        }

        public Builder body(
            OctetsFW value)
        {
            final OctetsFW.Builder bodyRW = body();
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"body\" that does not default to null");
            }
            bodyRW.set(value);
            final OctetsFW body = bodyRW.build();
            final int newLimit = body.limit();
            // Body size is the body end minus the body start, so a body written from 14 to 19
            // gives 5.
            final int bodySize = newLimit - limit();
            // The limit is rewound to the placeholder because length() writes at limit() and
            // advances it by 3. It is then restored to the body end. Without this rewind, the
            // length would be written after the body.
            limit(dynamicOffsetLength);
            length(bodySize);
            limit(newLimit);
            lastFieldSet = INDEX_BODY;
            return this;
        }

        public Builder body(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder bodyRW = body();
            // The mutator may write any number of octets; the size is measured afterwards rather
            // than declared.
            mutator.accept(bodyRW);
            final OctetsFW body = bodyRW.build();
            final int newLimit = body.limit();
            final int bodySize = newLimit - limit();
            limit(dynamicOffsetLength);
            length(bodySize);
            limit(newLimit);
            lastFieldSet = INDEX_BODY;
            return this;
        }

        public Builder body(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder bodyRW = body();
            // Copies exactly length bytes from the source buffer into the body.
            bodyRW.set(buffer, offset, length);
            final OctetsFW body = bodyRW.build();
            final int newLimit = body.limit();
            final int bodySize = newLimit - limit();
            limit(dynamicOffsetLength);
            length(bodySize);
            limit(newLimit);
            lastFieldSet = INDEX_BODY;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Clears positions left from a previous message, and starts the limit at the wrap
            // offset.
            this.dynamicOffsetLength = -1;
            this.lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsHandshakeFW>, ? extends Flyweight.Builder<TlsHandshakeFW>, TlsHandshakeFW> array)
        {
            // Resets field tracking but leaves the limit as super.wrap(array) set it.
            super.wrap(array);
            this.dynamicOffsetLength = -1;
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
        public TlsHandshakeFW build()
        {
            // The body must be the last field written. The tracking is then cleared so the builder
            // starts fresh on its next wrap.
            assert lastFieldSet == INDEX_BODY;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
