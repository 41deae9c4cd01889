/*
 * Reads and writes, in place on an Agrona buffer, a packet made of five fields in order: a
 * type-and-flags byte, a variable-width remaining length, a two-byte packet id, a one-byte reason
 * code and a properties block. The reader's wrap places two nested flyweights, the
 * remaining-length reader and the properties reader. Every later accessor and limit() takes its
 * position from them, so wrap or a non-null tryWrap must come before any read. The nested Builder
 * writes the same fields strictly in that order and tracks its progress in lastFieldSet. Its build
 * finishes the packet by adding an empty properties block if none was written.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttPubackFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;
    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;
    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;
    /**
     * Offsets from here on count from the end of the remaining-length field, not from offset(),
     * because that field has variable width. For example, with offset() 10 and a one-byte
     * remaining length, packetId sits at 12 and 13, reasonCode at 14, and properties start at 15.
     */
    public static final int FIELD_OFFSET_PACKET_ID = 0;
    private static final int FIELD_SIZE_PACKET_ID = BitUtil.SIZE_OF_SHORT;
    public static final int FIELD_OFFSET_REASON_CODE = FIELD_OFFSET_PACKET_ID + FIELD_SIZE_PACKET_ID;
    private static final int FIELD_SIZE_REASON_CODE = BitUtil.SIZE_OF_BYTE;
    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_REASON_CODE + FIELD_SIZE_REASON_CODE;

    /**
     * These nested readers are reused across wraps, and their positions are valid only after the
     * latest wrap.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();
    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    public int typeAndFlags()
    {
        // Masking with 0xFF turns the signed byte into the range 0..255, so a stored 0xF0 reads as
        // 240 rather than -16.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xFF;
    }

    public int remainingLength()
    {
        return remainingLengthRO.value();
    }

    public int packetId()
    {
        // The value is read big-endian and masked to 0..65535; for example, the bytes 0x80 0x01
        // give 32769 instead of a negative short.
        return buffer().getShort(remainingLengthRO.limit() + FIELD_OFFSET_PACKET_ID, ByteOrder.BIG_ENDIAN) & 0xFFFF;
    }

    public int reasonCode()
    {
        return buffer().getByte(remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE) & 0xFF;
    }

    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }

    @Override
    public MqttPubackFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The remaining length must be wrapped first, because its limit() is the anchor from which
        // the properties position, and every later accessor, is computed.
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        // limit() is the end of the properties block, so this check bounds the whole packet
        // against maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttPubackFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each step reports an incomplete or overrunning packet as null rather than by exception,
        // and the remaining steps are skipped as soon as one fails.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (null == remainingLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }

        if (null == propertiesRO.tryWrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit))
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
        // The packet ends where the properties block ends, since no field follows it.
        return propertiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_PUBACK [typeAndFlags=%d, remainingLength=%s, packetId=%d, reasonCode=%d, properties=%s]",
                             typeAndFlags(), remainingLength(), packetId(), reasonCode(), properties());
    }

    /**
     * Appends fields at the current limit in declaration order, and each setter moves the limit
     * past what it wrote. The assertions on lastFieldSet check that order only when assertions are
     * enabled.
     */
    public static final class Builder extends Flyweight.Builder<MqttPubackFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        private static final int INDEX_REMAINING_LENGTH = 1;
        private static final int INDEX_PACKET_ID = 2;
        private static final int INDEX_REASON_CODE = 3;
        private static final int INDEX_PROPERTIES = 4;
        private static final int FIELD_COUNT = 5;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();
        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        /**
         * Holds the index of the last field written, and is -1 after wrap or build. Each setter
         * expects it to equal that setter's own index minus one.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttPubackFW());
        }

        @SuppressWarnings("unused")
        public Builder typeAndFlags(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }

            // Only 0..255 is accepted; for example, 256 throws here before anything is written to
            // the buffer.
            if (value > (1 << 8) - 1)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }

            assert lastFieldSet == INDEX_TYPE_AND_FLAGS - 1;

            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            // The bound is checked before the byte is stored, and the limit moves only after the
            // store.
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }

        @SuppressWarnings("unused")
        public Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_REMAINING_LENGTH - 1;
            // The remaining length is whatever the caller passes, and nothing here computes it
            // from the fields that follow. The nested builder is wrapped at the current limit, and
            // its built limit shows how many bytes the encoding took.
            final Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder remainingLength(
            Varbyteuint32FW value)
        {
            assert lastFieldSet == INDEX_REMAINING_LENGTH - 1;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the already-encoded bytes verbatim: sizeof() bytes taken from the source's
            // own offset.
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public Builder packetId(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"packetId\"", value));
            }

            if (value > (1 << 16) - 1)
            {
                // The largest accepted id is 65535, so 65536 throws.
                throw new IllegalArgumentException(String.format("Value %d too high for field \"packetId\"", value));
            }

            assert lastFieldSet == INDEX_PACKET_ID - 1;

            final int newLimit = limit() + FIELD_SIZE_PACKET_ID;
            checkLimit(newLimit, maxLimit());
            // The id is stored big-endian, matching how packetId() reads it back.
            buffer().putShort(limit(), (short)(value & 0xFFFF), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PACKET_ID;
            limit(newLimit);
            return this;
        }

        public Builder reasonCode(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"reasonCode\"", value));
            }

            if (value > (1 << 8) - 1)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"reasonCode\"", value));
            }

            assert lastFieldSet == INDEX_REASON_CODE - 1;

            final int newLimit = limit() + FIELD_SIZE_REASON_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_REASON_CODE;
            limit(newLimit);
            return this;
        }

        public Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_PROPERTIES - 1;
            final MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            // The mutator writes property entries straight into this buffer at the current
            // position, and building the nested builder reports where they end.
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder properties(
            MqttPropertiesFW value)
        {
            assert lastFieldSet == INDEX_PROPERTIES - 1;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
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
            // Writing restarts at offset, so the limit is reset to it along with the field order.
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
        public MqttPubackFW build()
        {
            // If properties were never set, an empty block is appended so the packet is complete.
            // That path still expects reasonCode to have been the last field written.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties((b) -> { });
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            // Resetting here lets the builder be wrapped again and reused for another packet.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
