/*
 * Reads and writes the part of a metadata response made of a cluster id string, followed by a
 * big-endian four-byte controller id and a four-byte topic count. The cluster id sits at the start
 * and is wrapped by a reusable String16FW view. Both ints are located from where that string ends,
 * so the structure's size depends on the string. The Builder writes cluster id, controller id and
 * topic count in that order, and lastFieldSet with assertions enforces the sequence.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class MetadataResponsePart2FW extends Flyweight
{
    /**
     * The cluster id is at the start; the controller id and topic count offsets below are relative
     * to the end of the string.
     */
    public static final int FIELD_OFFSET_CLUSTER_ID = 0;

    public static final int FIELD_OFFSET_CONTROLLER_ID = 0;

    private static final int FIELD_SIZE_CONTROLLER_ID  = Integer.BYTES;

    public static final int FIELD_OFFSET_TOPIC_COUNT = FIELD_OFFSET_CONTROLLER_ID + FIELD_SIZE_CONTROLLER_ID;

    private static final int FIELD_SIZE_TOPIC_COUNT = Integer.BYTES;

    /**
     * A reused view that is repositioned on each wrap, so clusterId() reflects the latest wrapped
     * buffer.
     */
    private final String16FW clusterIdRO = new String16FW(ByteOrder.BIG_ENDIAN);

    public String16FW clusterId()
    {
        return clusterIdRO;
    }

    public int controllerId()
    {
        // Example: a cluster id ending at 20 puts the controller id at bytes 20..23 and the topic
        // count at 24..27.
        return buffer().getInt(clusterIdRO.limit() + FIELD_OFFSET_CONTROLLER_ID, ByteOrder.BIG_ENDIAN);
    }

    public int topicCount()
    {
        return buffer().getInt(clusterIdRO.limit() + FIELD_OFFSET_TOPIC_COUNT, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public MetadataResponsePart2FW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Wrapped first, because the position of every other field comes from its limit.
        clusterIdRO.wrap(buffer, offset + FIELD_OFFSET_CLUSTER_ID, maxLimit);

        // limit() depends on the cluster id view, so the check can only run after that view is
        // wrapped.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MetadataResponsePart2FW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Returns null when the string cannot be wrapped, before any int position is computed from
        // it.
        if (null == clusterIdRO.tryWrap(buffer, offset + FIELD_OFFSET_CLUSTER_ID, maxLimit))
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
        // In the same example, the limit is 20 + 4 + 4 = 28.
        return clusterIdRO.limit() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("METADATA_RESPONSE_PART2 [clusterId=%s, controllerId=%d, topicCount=%d]",
                clusterIdRO.asString(), controllerId(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<MetadataResponsePart2FW>
    {
        private static final int INDEX_CLUSTER_ID = 0;

        private static final int INDEX_CONTROLLER_ID = 1;

        private static final int INDEX_TOPIC_COUNT = 2;

        private static final int FIELD_COUNT = INDEX_TOPIC_COUNT + 1;

        private final String16FW.Builder clusterIdRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        /**
         * Holds -1 before any field, then 0, 1 and 2; build() requires 2.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MetadataResponsePart2FW());
        }

        /**
         * The cluster id must be the first field, so it is placed at the current limit, which
         * wrap(buffer, offset, maxLimit) sets to offset.
         */
        private String16FW.Builder clusterId()
        {
            assert lastFieldSet == -1;

            return clusterIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder clusterId(String value)
        {
            String16FW.Builder clusterIdRW = clusterId();
            clusterIdRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_CLUSTER_ID;

            // The string's built limit becomes the builder's limit, so the controller id follows
            // it directly.
            limit(clusterIdRW.build().limit());

            return this;
        }

        public Builder clusterId(String16FW value)
        {
            String16FW.Builder clusterIdRW = clusterId();
            clusterIdRW.set(value);
            lastFieldSet = INDEX_CLUSTER_ID;

            limit(clusterIdRW.build().limit());

            return this;
        }

        /**
         * Uses length bytes of buffer, starting at offset, as the cluster id.
         */
        public Builder clusterId(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder clusterIdRW = clusterId();
            clusterIdRW.set(buffer, offset, length);
            lastFieldSet = INDEX_CLUSTER_ID;

            limit(clusterIdRW.build().limit());
            return this;
        }

        public Builder controllerId(
            int value)
        {
            // The controller id is only valid right after the cluster id.
            assert lastFieldSet == INDEX_CLUSTER_ID;

            // The end is checked against maxLimit() before the int is written at the current
            // limit.
            final int newLimit = limit() + FIELD_SIZE_CONTROLLER_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_CONTROLLER_ID;

            limit(newLimit);

            return this;
        }

        public Builder topicCount(
            int value)
        {
            // The topic count must directly follow the controller id.
            assert lastFieldSet == INDEX_CONTROLLER_ID;

            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_TOPIC_COUNT;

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

            // A fresh wrap resets the sequence and begins writing at offset.
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Resets the field sequence for an array element; the superclass handles positioning.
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
        public MetadataResponsePart2FW build()
        {
            // All three fields must have been written. The reset lets the clusterId assertion,
            // which expects -1, pass on the next use.
            assert lastFieldSet == INDEX_TOPIC_COUNT;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
