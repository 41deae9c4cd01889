/*
 * Reads and writes a fixed header made of one type-and-flags byte followed by a remaining-length
 * field held by a nested Varbyteuint32FW. The reader wraps that nested field right after the first
 * byte and takes its own limit from it, so the header size is whatever that field occupies. The
 * Builder must go wrap, typeAndFlags, remainingLength, build; lastFieldSet checks this order only
 * when assertions are enabled.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttPacketFixedHeaderFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    public int typeAndFlags()
    {
        // Masking with 0xFF undoes sign extension, so a stored byte 0x82 reads as 130 rather than
        // -126.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xFF;
    }

    public int remainingLength()
    {
        return remainingLengthRO.value();
    }

    @Override
    public MqttPacketFixedHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The nested field has to be wrapped before checkLimit, because limit() is derived from
        // it; checking first would use the state of a previous wrap.
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttPacketFixedHeaderFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == remainingLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }

        // This path reports an end past maxLimit by returning null instead of going through
        // checkLimit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        return remainingLengthRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_PACKET_FIXED_HEADER [typeAndFlags=%d, remainingLength=%s]",
                typeAndFlags(), remainingLength());
    }

    public static final class Builder extends Flyweight.Builder<MqttPacketFixedHeaderFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        private static final int INDEX_REMAINING_LENGTH = INDEX_TYPE_AND_FLAGS + 1;
        private static final int FIELD_COUNT = INDEX_REMAINING_LENGTH + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        /**
         * Index of the last field written, or -1 when none; each setter asserts that it equals its
         * own index minus one.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttPacketFixedHeaderFW());
        }

        public Builder typeAndFlags(
            int value)
        {
            // These range checks run whether or not assertions are enabled, so values outside
            // 0..255 always throw before anything is written.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }
            if (value > 0xff)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS - 1;

            // The byte goes at the current limit, which wrap set to the start offset, and the
            // limit advances by one only after checkLimit has been given the new end.
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xff));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_REMAINING_LENGTH - 1;
            // The nested builder writes at the current limit, and its built limit becomes this
            // builder's limit, so the header length follows the encoded size of value; unlike
            // typeAndFlags, no range check is done here.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        @Override
        public Builder wrap(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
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
        public MqttPacketFixedHeaderFW build()
        {
            // The assertion requires remainingLength to have been written; resetting lastFieldSet
            // to -1 lets a following typeAndFlags call pass its own assertion.
            assert lastFieldSet == INDEX_REMAINING_LENGTH;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
