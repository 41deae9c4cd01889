/*
 * Reads and writes a TCP begin extension laid out as a 4-byte type id, a local address, a 2-byte
 * local port, a remote address and a 2-byte remote port. Because addresses vary in size, each
 * later field sits just after the limit of the address before it. Wrapping must therefore place
 * the local address first and the remote address from the local limit. The Builder writes the
 * fields strictly in that order at its running limit, and lastFieldSet tracks how far it has got.
 * build() expects all five fields to have been written.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.TcpAddressFW;

public final class TcpBeginExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;

    /**
     * The port and remote-address offsets below are relative to the limit of the address before
     * them, not to offset(). With both addresses IPv4 at offset 0: the type id is 0..3, the local
     * address 4..8, the local port 9..10, the remote address 11..15 and the remote port 16..17,
     * giving a limit of 18.
     */
    public static final int FIELD_OFFSET_LOCAL_ADDRESS = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    public static final int FIELD_OFFSET_LOCAL_PORT = 0;

    private static final int FIELD_SIZE_LOCAL_PORT = BitUtil.SIZE_OF_SHORT;

    public static final int FIELD_OFFSET_REMOTE_ADDRESS = FIELD_OFFSET_LOCAL_PORT + FIELD_SIZE_LOCAL_PORT;

    public static final int FIELD_OFFSET_REMOTE_PORT = 0;

    private static final int FIELD_SIZE_REMOTE_PORT = BitUtil.SIZE_OF_SHORT;


    private final TcpAddressFW localAddressRO = new TcpAddressFW();

    private final TcpAddressFW remoteAddressRO = new TcpAddressFW();

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public TcpAddressFW localAddress()
    {
        return localAddressRO;
    }

    public int localPort()
    {
        // The port is read as an unsigned 16-bit value at the end of the local address, so it only
        // makes sense after a wrap.
        return buffer().getShort(localAddressRO.limit() + FIELD_OFFSET_LOCAL_PORT) & 0xFFFF;
    }

    public TcpAddressFW remoteAddress()
    {
        return remoteAddressRO;
    }

    public int remotePort()
    {
        return buffer().getShort(remoteAddressRO.limit() + FIELD_OFFSET_REMOTE_PORT) & 0xFFFF;
    }

    @Override
    public TcpBeginExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The local address has to be wrapped before the remote one, because the remote position
        // is computed from the local limit.
        localAddressRO.wrap(buffer, offset + FIELD_OFFSET_LOCAL_ADDRESS, maxLimit);
        remoteAddressRO.wrap(buffer, localAddressRO.limit() + FIELD_OFFSET_REMOTE_ADDRESS, maxLimit);
        // The overall limit includes the remote port, which neither address wrap checked against
        // maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public TcpBeginExFW tryWrap(
        DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == localAddressRO.tryWrap(buffer, offset + FIELD_OFFSET_LOCAL_ADDRESS, maxLimit))
        {
            return null;
        }

        // The same ordering applies here: if the local address fails, null is returned before the
        // remote position is ever computed.
        if (null == remoteAddressRO.tryWrap(buffer, localAddressRO.limit() + FIELD_OFFSET_REMOTE_ADDRESS, maxLimit))
        {
            return null;
        }

        // The remote port lies after the remote address, so this is the only check that the last 2
        // bytes fit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Returns the end of the remote port: the remote address limit plus 2.
        return remoteAddressRO.limit() + FIELD_OFFSET_REMOTE_PORT + FIELD_SIZE_REMOTE_PORT;
    }

    @Override
    public String toString()
    {
        return String.format("TCP_BEGIN_EX [typeId=%d, localAddress=%s, localPort=%d, remoteAddress=%s, remotePort=%d]",
                typeId(), localAddress(), localPort(), remoteAddress(), remotePort());
    }

    public static final class Builder extends Flyweight.Builder<TcpBeginExFW>
    {
        /**
         * Field indexes in write order; lastFieldSet holds the index of the last one written, with
         * -1 meaning none.
         */
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_LOCAL_ADDRESS = INDEX_TYPE_ID + 1;
        private static final int INDEX_LOCAL_PORT = INDEX_LOCAL_ADDRESS + 1;
        private static final int INDEX_REMOTE_ADDRESS = INDEX_LOCAL_PORT + 1;
        private static final int INDEX_REMOTE_PORT = INDEX_REMOTE_ADDRESS + 1;
        private static final int FIELD_COUNT = INDEX_REMOTE_PORT + 1;

        private final TcpAddressFW.Builder localAddressRW = new TcpAddressFW.Builder();

        private final TcpAddressFW.Builder remoteAddressRW = new TcpAddressFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TcpBeginExFW());
        }

        public Builder typeId(
            int typeId)
        {
            // Writing fields out of order is caught only when Java assertions are enabled;
            // otherwise the field is simply written at the current limit.
            assert lastFieldSet == INDEX_TYPE_ID - 1;
            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), typeId);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder localAddress(
            Consumer<TcpAddressFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_LOCAL_ADDRESS - 1;
            // The nested builder is placed at the current limit, so the address starts right after
            // the type id.
            TcpAddressFW.Builder localAddressRW = this.localAddressRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(localAddressRW);
            limit(localAddressRW.build().limit());
            lastFieldSet = INDEX_LOCAL_ADDRESS;
            return this;
        }

        public Builder localAddress(
            TcpAddressFW field)
        {
            assert lastFieldSet == INDEX_LOCAL_ADDRESS - 1;
            // Copies the whole encoded address, kind byte included, from another buffer exactly as
            // it stands.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_LOCAL_ADDRESS;
            return this;
        }

        public Builder localPort(
            int localPort)
        {
            // Only values that fit an unsigned 16-bit field, 0..65535, are accepted; anything else
            // throws before a byte is written.
            if (localPort < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"localPort\"", localPort));
            }

            if (localPort > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"localPort\"", localPort));
            }

            final int previousFieldIndex = INDEX_LOCAL_PORT - 1;
            if (previousFieldIndex > lastFieldSet)
            {
                // If the local address was skipped, it is written here by running the address
                // builder with a mutator that sets nothing. The type id must still have been
                // written first.
                localAddress(b -> {});
            }
            assert lastFieldSet == INDEX_LOCAL_ADDRESS;
            final int newLimit = limit() + FIELD_SIZE_LOCAL_PORT;
            checkLimit(newLimit, maxLimit());
            // Values above 32767 keep their bit pattern in the short and read back unsigned
            // through localPort().
            buffer().putShort(limit(), (short)(localPort & 0xFFFF));
            lastFieldSet = INDEX_LOCAL_PORT;
            limit(newLimit);
            return this;
        }

        public Builder remoteAddress(
            Consumer<TcpAddressFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_REMOTE_ADDRESS - 1;
            // The remote address starts right after the 2 local port bytes, at the current limit.
            TcpAddressFW.Builder remoteAddressRW = this.remoteAddressRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(remoteAddressRW);
            limit(remoteAddressRW.build().limit());
            lastFieldSet = INDEX_REMOTE_ADDRESS;
            return this;
        }

        public Builder remoteAddress(
            TcpAddressFW field)
        {
            assert lastFieldSet == INDEX_REMOTE_ADDRESS - 1;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_REMOTE_ADDRESS;
            return this;
        }

        public Builder remotePort(
            int remotePort)
        {
            if (remotePort < 0)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too low for field \"remotePort\"", remotePort));
            }
            if (remotePort > 65535)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"remotePort\"", remotePort));
            }
            // As with the local port, a skipped remote address is written through an empty mutator
            // before the port.
            final int previousFieldIndex = INDEX_REMOTE_PORT - 1;
            if (previousFieldIndex > lastFieldSet)
            {
                remoteAddress(b -> {});
            }

            assert lastFieldSet == INDEX_REMOTE_ADDRESS;

            final int newLimit = limit() + FIELD_SIZE_REMOTE_PORT;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short)(remotePort & 0xFFFF));
            lastFieldSet = INDEX_REMOTE_PORT;
            limit(newLimit);
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the write order and starts the limit at offset, so the type id lands at the
            // start of the region.
            lastFieldSet = INDEX_TYPE_ID - 1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the write order is reset here; where writing begins is left to the base class.
            lastFieldSet = INDEX_TYPE_ID - 1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            // lastFieldSet is left unchanged, so writing resumes after the last field already set.
            super.rewrap();
            return this;
        }

        @Override
        public TcpBeginExFW build()
        {
            // All five fields must have been written. The reset afterwards lets the same builder
            // be wrapped again for the next extension.
            assert lastFieldSet == INDEX_REMOTE_PORT;
            lastFieldSet = INDEX_TYPE_ID - 1;
            return super.build();
        }
    }
}
