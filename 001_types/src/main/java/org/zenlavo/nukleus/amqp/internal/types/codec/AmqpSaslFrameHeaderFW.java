/*
 * Reads and writes a fixed SASL frame header: a 4-byte big-endian size, a one-byte doff, a
 * one-byte type, two ignored bytes, and then a security field encoded by AmqpSecurityFW. The
 * offset constants chain from size, which places doff at 4, type at 5, ignored at 6 and security
 * at 8. Reading takes the fixed fields straight from the buffer and wraps a security view at
 * offset 8, whose end becomes the header's limit. The Builder writes fields strictly in order and
 * fills any skipped doff, type, ignored or security with defaults; size has no default and must be
 * written first.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSaslFrameHeaderFW extends Flyweight
{

    public static final int FIELD_OFFSET_SIZE = 0;

    private static final int FIELD_SIZE_SIZE = BitUtil.SIZE_OF_INT;

    /**
     * Each offset is the previous offset plus that field's width, so changing one width shifts
     * every later field.
     */
    public static final int FIELD_OFFSET_DOFF = FIELD_OFFSET_SIZE + FIELD_SIZE_SIZE;

    private static final int FIELD_SIZE_DOFF = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_TYPE = FIELD_OFFSET_DOFF + FIELD_SIZE_DOFF;

    private static final int FIELD_SIZE_TYPE = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_IGNORED = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    private static final int FIELD_SIZE_IGNORED = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_SECURITY = FIELD_OFFSET_IGNORED + FIELD_SIZE_IGNORED;

    /**
     * Reused view that wrap positions at offset plus 8; security() returns it without reading
     * again.
     */
    private final AmqpSecurityFW securityRO = new AmqpSecurityFW();

    public long size()
    {
        // Masking into a long reads size as unsigned: bytes FF FF FF FF give 4294967295 instead of
        // -1.
        return buffer().getInt(offset() + FIELD_OFFSET_SIZE, ByteOrder.BIG_ENDIAN) & 0xFFFF_FFFFL;
    }

    public int doff()
    {
        // Masking with 0xFF yields 0 to 255 rather than a signed byte.
        return buffer().getByte(offset() + FIELD_OFFSET_DOFF) & 0xFF;
    }

    public int type()
    {
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE) & 0xFF;
    }

    public int ignored()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_IGNORED, ByteOrder.BIG_ENDIAN) & 0xFFFF;
    }

    public AmqpSecurityFW security()
    {
        return securityRO;
    }

    @Override
    public AmqpSaslFrameHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Only the security field is wrapped; the fixed fields before it are read on demand, and
        // checkLimit covers the whole header because limit() is the end of the security field.
        securityRO.wrap(buffer, offset + FIELD_OFFSET_SECURITY, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpSaslFrameHeaderFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Any failure, including a security field that runs past maxLimit, yields null instead of
        // a partly wrapped header.
        if (null == securityRO.tryWrap(buffer, offset + FIELD_OFFSET_SECURITY, maxLimit))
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
        return securityRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_SASL_FRAME_HEADER [size=%d, doff=%d, type=%d, ignored=%d, security=%s]",
            size(), doff(), type(), ignored(), security());
    }

    public static final class Builder extends Flyweight.Builder<AmqpSaslFrameHeaderFW>
    {

        private static final int INDEX_SIZE = 0;
        private static final int INDEX_DOFF = 1;
        /**
         * Defaults used when a later field is written before doff, type or ignored; each setter
         * pads only the field just before it, so padding cascades backwards as far as doff.
         */
        public static final int DEFAULT_DOFF = 2;
        private static final int INDEX_TYPE = 2;
        public static final int DEFAULT_TYPE = 1;
        private static final int INDEX_IGNORED = 3;
        public static final int DEFAULT_IGNORED = 0;
        private static final int INDEX_SECURITY = 4;
        private static final int FIELD_COUNT = 5;

        private final AmqpSecurityFW.Builder securityRW = new AmqpSecurityFW.Builder();

        /**
         * Index of the last field written, -1 before size; each setter asserts that it equals the
         * index of the preceding field.
         */
        private int lastFieldSet;

        {
            lastFieldSet = -1;
        }

        public Builder()
        {
            super(new AmqpSaslFrameHeaderFW());
        }

        public Builder size(
            long value)
        {
            // Restricts the value to the unsigned 32-bit range 0 to 4294967295.
            if (value < 0L)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"size\"", value));
            }
            if (value > 0xffff_ffffL)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"size\"", value));
            }

            // size must be the first call after wrap; any other order trips this assertion when
            // assertions are enabled.
            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_SIZE;
            checkLimit(newLimit, maxLimit());
            // The range is already checked, so the cast keeps the low 32 bits; 4294967295 is
            // stored as FF FF FF FF.
            buffer().putInt(limit(), (int)(value & 0xFFFFFFFF), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_SIZE;
            limit(newLimit);
            return this;
        }

        public Builder doff(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"doff\"", value));
            }
            if (value > 0xff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"doff\"", value));
            }

            // Requires size to have been written last, which is why a header cannot skip size and
            // start with doff, type or later fields.
            assert lastFieldSet == 0;
            int newLimit = limit() + FIELD_SIZE_DOFF;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_DOFF;
            limit(newLimit);
            return this;
        }

        public Builder type(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"type\"", value));
            }
            if (value > 0xff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"type\"", value));
            }

            // Example: after size(n), calling type(t) first writes doff 2 and then t, leaving the
            // limit 6 bytes past the start.
            if (lastFieldSet < INDEX_DOFF)
            {
                doff(DEFAULT_DOFF);
            }

            assert lastFieldSet == 1;
            int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_TYPE;
            limit(newLimit);
            return this;
        }

        public Builder ignored(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"ignored\"", value));
            }
            if (value > 0xffff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"ignored\"", value));
            }

            // Padding type with 1 also pads doff with 2 when doff is missing.
            if (lastFieldSet < INDEX_TYPE)
            {
                type(DEFAULT_TYPE);
            }

            assert lastFieldSet == INDEX_TYPE;
            int newLimit = limit() + FIELD_SIZE_IGNORED;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short)(value & 0xFFFF), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_IGNORED;
            limit(newLimit);
            return this;
        }

        public Builder security(
            Consumer<AmqpSecurityFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_IGNORED)
            {
                ignored(DEFAULT_IGNORED);
            }

            assert lastFieldSet == INDEX_IGNORED;
            // The security builder writes directly into this buffer at the current limit, and its
            // built limit becomes the header's new limit.
            final AmqpSecurityFW.Builder securityRW = this.securityRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(securityRW);
            limit(securityRW.build().limit());
            lastFieldSet = INDEX_SECURITY;
            return this;
        }

        public Builder security(AmqpSecurityFW field)
        {
            if (lastFieldSet < INDEX_IGNORED)
            {
                ignored(DEFAULT_IGNORED);
            }

            assert lastFieldSet == INDEX_IGNORED;
            // Copies sizeof() bytes of the given security field verbatim, without re-encoding
            // them.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SECURITY;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts at offset, so the first field lands at FIELD_OFFSET_SIZE.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field order is reset here; the write position comes from the base wrap.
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
        public AmqpSaslFrameHeaderFW build()
        {
            // A header built without a security field gets one from an empty mutator, and earlier
            // defaults are filled in through the cascade.
            if (lastFieldSet < INDEX_SECURITY)
            {
                security(b -> {});
            }
            assert lastFieldSet == INDEX_SECURITY;

            // Reset after build, so that later writes on this builder must start again from size.
            lastFieldSet = -1;

            return super.build();
        }

    }

}
