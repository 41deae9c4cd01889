/*
 * Reads and writes one broker entry, laid out big-endian as a four-byte node id, a host string, a
 * four-byte port and a rack string. The reader resolves both strings at wrap time through reusable
 * String16FW views. It finds the port and rack from where the host string ends, so the entry ends
 * wherever the rack string ends. The nested Builder appends the same fields in that order into a
 * mutable buffer. It records the last field written, so that with assertions enabled an
 * out-of-order call fails.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class BrokerMetadataFW extends Flyweight
{
    public static final int FIELD_OFFSET_NODE_ID = 0;

    private static final int FIELD_SIZE_NODE_ID = Integer.BYTES;

    /**
     * The host string starts right after the node id, at relative offset 4.
     */
    public static final int FIELD_OFFSET_HOST = FIELD_OFFSET_NODE_ID + FIELD_SIZE_NODE_ID;

    /**
     * The port and rack offsets are relative to the end of the host string, not to the start of
     * the entry, because the host has variable length.
     */
    public static final int FIELD_OFFSET_PORT = 0;

    private static final int FIELD_SIZE_PORT = Integer.BYTES;

    public static final int FIELD_OFFSET_RACK = FIELD_OFFSET_PORT + FIELD_SIZE_PORT;

    /**
     * These read-only views are reused and repositioned by every wrap, so the objects returned by
     * host() and rack() show new content after this flyweight is wrapped again.
     */
    private final String16FW hostRO = new String16FW(ByteOrder.BIG_ENDIAN);

    private final String16FW rackRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public int nodeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_NODE_ID, ByteOrder.BIG_ENDIAN);
    }

    public String16FW host()
    {
        return hostRO;
    }

    public int port()
    {
        // Example: for an entry at offset 100 whose host string ends at 110, the port occupies
        // bytes 110..113 and the rack string starts at 114.
        return buffer().getInt(hostRO.limit() + FIELD_OFFSET_PORT, ByteOrder.BIG_ENDIAN);
    }

    public String16FW rack()
    {
        return rackRO;
    }

    @Override
    public BrokerMetadataFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The host must be wrapped first, because the rack's position is computed from
        // hostRO.limit().
        hostRO.wrap(buffer, offset + FIELD_OFFSET_HOST, maxLimit);
        rackRO.wrap(buffer, hostRO.limit() + FIELD_OFFSET_RACK, maxLimit);

        // This check comes after both strings are wrapped, because limit() depends on the rack
        // view.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public BrokerMetadataFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null at the first part that cannot be wrapped, and returns null again at the end
        // if the whole entry would run past maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == hostRO.tryWrap(buffer, offset + FIELD_OFFSET_HOST, maxLimit))
        {
            return null;
        }

        if (null == rackRO.tryWrap(buffer, hostRO.limit() + FIELD_OFFSET_RACK, maxLimit))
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
        // Rack is the last field, so the entry ends where the rack string ends.
        return rackRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("BROKER_METADATA [nodeId=%d, host=%s, port=%d, rack=%s]",
                nodeId(), hostRO.asString(), port(), rackRO.asString());
    }

    /**
     * Each setter asserts the index of the field before it, so fields must come in the order
     * nodeId, host, port, rack. With assertions enabled, skipping or repeating a field fails, and
     * build() requires that rack has been written.
     */
    public static final class Builder extends Flyweight.Builder<BrokerMetadataFW>
    {
        private static final int INDEX_NODE_ID = 0;

        private static final int INDEX_HOST = 1;

        private static final int INDEX_PORT = 2;

        private static final int INDEX_RACK = 3;

        private static final int FIELD_COUNT = INDEX_RACK + 1;

        private final String16FW.Builder hostRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        private final String16FW.Builder rackRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        /**
         * Index of the last field written, or -1 before any field; wrap and build reset it.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new BrokerMetadataFW());
        }

        public Builder nodeId(
            int value)
        {
            assert lastFieldSet == INDEX_NODE_ID - 1;

            // The new end is computed and checked against maxLimit() before the int is written at
            // the current limit.
            final int newLimit = limit() + FIELD_SIZE_NODE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_NODE_ID;

            // Moving the limit last makes the next field start right after this one.
            limit(newLimit);

            return this;
        }

        /**
         * Asserts that nodeId was written, then places the host builder at the current limit,
         * directly after the node id.
         */
        private String16FW.Builder host()
        {
            assert lastFieldSet == INDEX_NODE_ID;

            return hostRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder host(String value)
        {
            String16FW.Builder hostRW = host();
            hostRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_HOST;

            // The host builder's built limit becomes this builder's limit, so the port is written
            // just past the encoded host.
            limit(hostRW.build().limit());
            return this;
        }

        public Builder host(String16FW value)
        {
            String16FW.Builder hostRW = host();
            hostRW.set(value);
            lastFieldSet = INDEX_HOST;

            limit(hostRW.build().limit());
            return this;
        }

        /**
         * Uses length bytes of buffer, starting at offset, as the host value.
         */
        public Builder host(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder hostRW = host();
            hostRW.set(buffer, offset, length);
            lastFieldSet = INDEX_HOST;

            limit(hostRW.build().limit());
            return this;
        }

        public Builder port(
            int value)
        {
            assert lastFieldSet == INDEX_HOST;

            final int newLimit = limit() + FIELD_SIZE_PORT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_PORT;

            limit(newLimit);

            return this;
        }

        /**
         * Asserts that port was written, then places the rack builder directly after it.
         */
        private String16FW.Builder rack()
        {
            assert lastFieldSet == INDEX_PORT;

            return rackRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder rack(String value)
        {
            String16FW.Builder rackRW = rack();
            rackRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_RACK;

            // Rack is the last field, so this limit is the end of the whole entry.
            limit(rackRW.build().limit());

            return this;
        }

        public Builder rack(String16FW value)
        {
            String16FW.Builder rackRW = rack();
            rackRW.set(value);
            lastFieldSet = INDEX_RACK;

            limit(rackRW.build().limit());

            return this;
        }

        public Builder rack(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder rackRW = rack();
            rackRW.set(buffer, offset, length);
            lastFieldSet = INDEX_RACK;

            limit(rackRW.build().limit());

            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // A fresh wrap starts a new entry: the field sequence is reset and writing begins at
            // offset.
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Resets the field sequence when the builder is aimed at an array element; positioning
            // the limit is left to the superclass.
            lastFieldSet = -1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            // Only narrows the return type; lastFieldSet keeps its value.
            super.rewrap();

            return this;
        }

        @Override
        public BrokerMetadataFW build()
        {
            // Clearing lastFieldSet lets the next nodeId call pass its assertion, which expects
            // -1.
            assert lastFieldSet == INDEX_RACK;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
