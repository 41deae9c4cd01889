/*
 * Decodes and encodes a produce request header made of a String16FW transactional id, a
 * ProduceAckFW acks field, a big-endian 4-byte timeout and a 4-byte topic count. Where each field
 * starts depends on the end of the field before it, so wrapping chains nested flyweights.
 * transactionalIdRO is wrapped at offset, acksRO at its limit, and the two fixed fields are then
 * found relative to acksRO.limit(). Those two nested flyweights are shared state, so accessors are
 * valid only after a successful wrap or tryWrap. The Builder appends the fields in the same order,
 * using nested builders for the first two and lastFieldSet asserts to enforce the order.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class ProduceRequestFW extends Flyweight
{
    // sizes
    private static final int FIELD_SIZE_TIMEOUT = BitUtil.SIZE_OF_INT;
    private static final int FIELD_SIZE_TOPIC_COUNT = BitUtil.SIZE_OF_INT;

    // offsets
    public static final int FIELD_OFFSET_TRANSACTIONAL_ID = 0;
    /**
     * The acks field begins directly at the transactional id's limit; these offsets are measured
     * from the end of the preceding field, not from offset().
     */
    public static final int FIELD_OFFSET_ACKS =           FIELD_OFFSET_TRANSACTIONAL_ID;
    /**
     * The timeout is likewise 0 bytes past acksRO.limit(), and the topic count begins 4 bytes
     * after that.
     */
    public static final int FIELD_OFFSET_TIMEOUT =        FIELD_OFFSET_ACKS;
    public static final int FIELD_OFFSET_TOPIC_COUNT =    FIELD_OFFSET_TIMEOUT         + FIELD_SIZE_TIMEOUT;

    private final String16FW transactionalIdRO = new String16FW(BIG_ENDIAN);
    private final ProduceAckFW acksRO = new ProduceAckFW();

    public String16FW transactionalId()
    {
        // Returns the shared nested flyweight, which is repositioned each time this flyweight is
        // wrapped again.
        return transactionalIdRO;
    }

    public ProduceAckFW acks()
    {
        return acksRO;
    }

    public int timeout()
    {
        // The position depends on acksRO, so acksRO must already be wrapped over the current
        // buffer.
        return buffer().getInt(acksRO.limit() + FIELD_OFFSET_TIMEOUT, BIG_ENDIAN);
    }

    public int topicCount()
    {
        return buffer().getInt(acksRO.limit() + FIELD_OFFSET_TOPIC_COUNT, BIG_ENDIAN);
    }

    @Override
    public ProduceRequestFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        transactionalIdRO.wrap(buffer, offset + FIELD_OFFSET_TRANSACTIONAL_ID, maxLimit);
        // The order matters: acksRO cannot be placed until transactionalIdRO is wrapped and its
        // limit is known.
        acksRO.wrap(buffer, transactionalIdRO.limit() + FIELD_OFFSET_ACKS, maxLimit);
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProduceRequestFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Any failed nested tryWrap stops the chain, because each later position depends on an
        // earlier limit.
        if (null == transactionalIdRO.tryWrap(buffer, offset + FIELD_OFFSET_TRANSACTIONAL_ID, maxLimit))
        {
            return null;
        }

        if (null == acksRO.tryWrap(buffer, transactionalIdRO.limit() + FIELD_OFFSET_ACKS, maxLimit))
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
        // Example: if the acks field ends at byte 20, the timeout occupies bytes 20 to 23, the
        // topic count bytes 24 to 27, and limit is 28.
        return acksRO.limit() + FIELD_OFFSET_TOPIC_COUNT + FIELD_SIZE_TOPIC_COUNT;
    }

    @Override
    public String toString()
    {
        return String.format("PRODUCE_REQUEST [transactionalId=%s, acks=%s, timeout=%d, topicCount=%d]",
                transactionalIdRO.asString(), acks(), timeout(), topicCount());
    }

    public static final class Builder extends Flyweight.Builder<ProduceRequestFW>
    {
        private static final int INDEX_TRANSACTIONAL_ID = 0;
        private static final int INDEX_ACKS = 1;
        private static final int INDEX_TIMEOUT = 2;
        private static final int INDEX_TOPIC_COUNT = 3;
        private static final int FIELD_COUNT = 4;

        private final String16FW.Builder transactionalIdRW = new String16FW.Builder(BIG_ENDIAN);
        private final ProduceAckFW.Builder acksRW = new ProduceAckFW.Builder();

        /**
         * Index of the last field appended, or -1 before any. The setters assert it to keep the
         * four fields in order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProduceRequestFW());
        }

        /**
         * Positions the nested string builder at the current limit; this is valid only when no
         * field has been written yet.
         */
        private String16FW.Builder transactionalId()
        {
            assert lastFieldSet == -1;
            return transactionalIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder transactionalId(
            String value)
        {
            String16FW.Builder transactionalIdRW = transactionalId();
            transactionalIdRW.set(value, UTF_8);
            lastFieldSet = INDEX_TRANSACTIONAL_ID;
            // Building the nested string fixes its encoded length, and its limit becomes this
            // builder's next write position.
            limit(transactionalIdRW.build().limit());
            return this;
        }

        public Builder transactionalId(
            String16FW value)
        {
            String16FW.Builder transactionalIdRW = transactionalId();
            transactionalIdRW.set(value);
            lastFieldSet = INDEX_TRANSACTIONAL_ID;
            limit(transactionalIdRW.build().limit());
            return this;
        }

        public Builder transactionalId(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder transactionalIdRW = transactionalId();
            transactionalIdRW.set(buffer, offset, length);
            lastFieldSet = INDEX_TRANSACTIONAL_ID;
            limit(transactionalIdRW.build().limit());
            return this;
        }

        public Builder acks(
            Consumer<ProduceAckFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_TRANSACTIONAL_ID;
            // The mutator fills the acks field in place at the current limit, and its built limit
            // becomes the next write position.
            final ProduceAckFW.Builder acksRW = this.acksRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(acksRW);
            limit(acksRW.build().limit());
            lastFieldSet = INDEX_ACKS;
            return this;
        }

        public Builder acks(
            ProduceAckFW field)
        {
            assert lastFieldSet == INDEX_TRANSACTIONAL_ID;
            // Copies the already encoded field's bytes verbatim, sized by its sizeof(), after
            // checking that they fit.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_ACKS;
            return this;
        }

        public Builder timeout(
            int value)
        {
            assert lastFieldSet == INDEX_ACKS;
            final int newLimit = limit() + FIELD_SIZE_TIMEOUT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
            lastFieldSet = INDEX_TIMEOUT;
            limit(newLimit);
            return this;
        }

        public Builder topicCount(
            int value)
        {
            // topicCount must directly follow timeout, so it is the last field written.
            assert lastFieldSet == INDEX_TIMEOUT;
            final int newLimit = limit() + FIELD_SIZE_TOPIC_COUNT;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, BIG_ENDIAN);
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

            lastFieldSet = -1;
            // Resetting the limit to offset makes writing start again at the wrap position.
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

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
        public ProduceRequestFW build()
        {
            // All four fields must be written before building. The reset lets the builder be
            // reused.
            assert lastFieldSet == INDEX_TOPIC_COUNT;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
