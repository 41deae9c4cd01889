/*
 * Reads and writes a fixed 5-byte record: an unsigned client byte followed by an unsigned 32-bit
 * big-endian verify value. Both getters read straight from the buffer on each call, so wrap only
 * bounds-checks the fixed size, and limit() is always offset plus 5. tryWrap returns null instead
 * when those 5 bytes do not fit before maxLimit. The Builder writes client, then verify, then
 * build, checking each value's range before writing it.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ArrayFW;
import org.zenlavo.nukleus.proxy.internal.types.Flyweight;

public final class ProxyTlvSslFW extends Flyweight
{
    public static final int FIELD_OFFSET_CLIENT = 0;

    private static final int FIELD_SIZE_CLIENT = Byte.BYTES;

    /**
     * Verify starts at byte 1, right after the client byte, and takes 4 bytes.
     */
    public static final int FIELD_OFFSET_VERIFY = FIELD_OFFSET_CLIENT + FIELD_SIZE_CLIENT;

    private static final int FIELD_SIZE_VERIFY = 4;

    public int client()
    {
        return buffer().getByte(offset() + FIELD_OFFSET_CLIENT) & 0xFF;
    }

    public long verify()
    {
        // Masking into a long keeps values above 0x7FFFFFFF positive, so 0xFFFFFFFF reads as
        // 4294967295.
        return buffer().getInt(offset() + FIELD_OFFSET_VERIFY, ByteOrder.BIG_ENDIAN) & 0xFFFFFFFFL;
    }

    @Override
    public ProxyTlvSslFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // No field size varies, so this is the only bounds check; offset 20 needs a maxLimit of at
        // least 25.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyTlvSslFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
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
        return offset() + FIELD_OFFSET_VERIFY + FIELD_SIZE_VERIFY;
    }

    @Override
    public String toString()
    {
        return String.format(
                "PROXY_TLV_SSL " +
                "[client=%d, " +
                "verify=%d]",
                client(),
                verify());
    }

    public static final class Builder extends Flyweight.Builder<ProxyTlvSslFW>
    {
        private static final int INDEX_CLIENT = 0;

        private static final int INDEX_VERIFY = 1;

        private static final int FIELD_COUNT = 2;

        /**
         * Index of the last field written, -1 after wrap and build; the asserts that read it check
         * order only when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyTlvSslFW());
        }

        public ProxyTlvSslFW.Builder client(
            int value)
        {
            // client must fit one unsigned byte, 0 to 255.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"client\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"client\"",value));
            }
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_CLIENT;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0XFF));
            lastFieldSet = INDEX_CLIENT;

            limit(newLimit);
            return this;
        }

        public ProxyTlvSslFW.Builder verify(
            long value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"verify\"", value));
            }
            // The upper bound is the largest unsigned 32-bit value, so the cast to int below loses
            // no bits.
            if (value > 4294967295L)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"verify\"",value));
            }
            assert lastFieldSet == INDEX_CLIENT;

            final int newLimit = limit() + FIELD_SIZE_VERIFY;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), (int)(value & 0XFFFFFFFFL), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_VERIFY;

            limit(newLimit);
            return this;
        }


        @Override
        public ProxyTlvSslFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;
            // Writing starts at the wrap offset, where client belongs.
            limit(offset);
            return this;
        }

        @Override
        public ProxyTlvSslFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyTlvSslFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public ProxyTlvSslFW build()
        {
            // Building requires both fields; the reset allows reuse after the next wrap.
            assert lastFieldSet == INDEX_VERIFY;

            lastFieldSet = -1;

            return super.build();
        }
    }

}
