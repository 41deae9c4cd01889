/*
 * Reads and writes a record made of an int type id followed by a capabilities value. The reader
 * wraps the capabilities flyweight right after the 4-byte type id, and the record's limit is the
 * limit of that capabilities value. The Builder writes the type id first and then the
 * capabilities. If the caller never sets capabilities, build() writes SEND_AND_RECEIVE.
 */
package org.zenlavo.nukleus.amqp.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.AmqpCapabilities;
import org.zenlavo.nukleus.amqp.internal.types.AmqpCapabilitiesFW;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpFlushExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;
    private static final int FIELD_SIZE_TYPE_ID = BitUtil.SIZE_OF_INT;
    public static final int FIELD_OFFSET_CAPABILITIES = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    /**
     * Reused on every wrap, so the object returned by capabilities() is only valid until the next
     * wrap.
     */
    private AmqpCapabilitiesFW capabilitiesRO = new AmqpCapabilitiesFW();

    public int typeId()
    {
        // Read with Agrona's default byte order, matching how the Builder writes it.
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public AmqpCapabilitiesFW capabilities()
    {
        return capabilitiesRO;
    }

    @Override
    public AmqpFlushExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Capabilities start right after the 4-byte type id, at offset + 4.
        capabilitiesRO.wrap(buffer, offset + FIELD_OFFSET_CAPABILITIES, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpFlushExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null if either the base wrap or the capabilities wrap does not fit, or the
        // resulting limit passes maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == capabilitiesRO.tryWrap(buffer, offset + FIELD_OFFSET_CAPABILITIES, maxLimit))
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
        // Capabilities is the final field, so its limit is also the record's limit.
        return capabilitiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_FLUSH_EX [typeId=%d, capabilities=%s]",
            typeId(), capabilities());
    }

    public static final class Builder extends Flyweight.Builder<AmqpFlushExFW>
    {
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_CAPABILITIES = 1;
        public static final AmqpCapabilities DEFAULT_CAPABILITIES = AmqpCapabilities.SEND_AND_RECEIVE;
        private static final int FIELD_COUNT = 2;

        private final AmqpCapabilitiesFW.Builder capabilitiesRW = new AmqpCapabilitiesFW.Builder();
        /**
         * Index of the last field written, with -1 meaning none; asserts use it to keep the type
         * id before capabilities.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpFlushExFW());
        }

        public Builder typeId(
            int value)
        {
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_TYPE_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder capabilities(
            Consumer<AmqpCapabilitiesFW.Builder> mutator)
        {
            // Requires the type id to be written first; the mutator sets the value in place at the
            // current limit.
            assert lastFieldSet == INDEX_TYPE_ID;
            final AmqpCapabilitiesFW.Builder value = capabilitiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(value);
            limit(value.build().limit());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        public Builder capabilities(
            AmqpCapabilitiesFW value)
        {
            assert lastFieldSet == INDEX_TYPE_ID;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies an already encoded capabilities value using its sizeof.
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resets the field order and starts writing at the given offset.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(ArrayFW.Builder<?, ?, ?> array)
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
        public AmqpFlushExFW build()
        {
            // When capabilities were not set, SEND_AND_RECEIVE is written, which still needs the
            // type id to be written first; lastFieldSet is then reset for reuse.
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(b -> b.set(DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
