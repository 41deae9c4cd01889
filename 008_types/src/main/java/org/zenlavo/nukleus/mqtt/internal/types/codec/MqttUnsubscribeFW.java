/*
 * Reads and writes an MQTT unsubscribe packet held in a buffer. The packet is laid out as a
 * one-byte type-and-flags, a variable-length remaining length, a big-endian two-byte packet id, a
 * properties block and a trailing octets payload. Reading chains the child flyweights: each one is
 * wrapped at the previous one's limit, so wrap or tryWrap must run before any accessor, and the
 * packet ends where the payload ends. The Builder writes the same fields in that fixed order,
 * advancing its limit after each one. If properties or payload are skipped, it fills them through
 * an empty mutator before the next step.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttUnsubscribeFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;
    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;
    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;
    /**
     * Offsets after the remaining length are relative to the end of the field before them, not to
     * the packet start. The packet id sits right after the remaining length, and properties sit
     * two bytes after that.
     */
    public static final int FIELD_OFFSET_PACKET_ID = 0;
    private static final int FIELD_SIZE_PACKET_ID = BitUtil.SIZE_OF_SHORT;
    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_PACKET_ID + FIELD_SIZE_PACKET_ID;
    public static final int FIELD_OFFSET_PAYLOAD = 0;

    /**
     * These child flyweights are reused by every wrap, so an accessor's result points at whatever
     * buffer was wrapped last.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();
    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();
    private final OctetsFW payloadRO = new OctetsFW();

    public int typeAndFlags()
    {
        // Masking turns the signed byte into 0..255, so a stored 0xFF reads as 255 rather than -1.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xFF;
    }

    public int remainingLength()
    {
        return remainingLengthRO.value();
    }

    public int packetId()
    {
        // The short is masked so ids run 0..65535: bytes 0x80 0x01 read as -32767 and come out as
        // 32769.
        return (int)buffer().getShort(remainingLengthRO.limit() + FIELD_OFFSET_PACKET_ID, ByteOrder.BIG_ENDIAN) & 0xFFFF;
    }

    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }

    public OctetsFW payload()
    {
        return payloadRO;
    }

    @Override
    public MqttUnsubscribeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        // Properties start two bytes after the variable-length field ends, leaving room for the
        // packet id.
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        payloadRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit);
        // The end of the packet, which is the payload's limit, is checked against maxLimit after
        // every child is placed.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttUnsubscribeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // This follows the same chain as wrap, but returns null at the first part that does not
        // fit instead of going on.
        if (null == super.tryWrap(buffer, offset, maxLimit))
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

        if (null == payloadRO.tryWrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit))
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
        // The payload is the last field, so its limit is the limit of the whole packet.
        return payloadRO.limit();
    }

    @Override
    public String toString()
    {
        // Every accessor reads from the wrapped buffer, so this only gives sensible output after a
        // successful wrap.
        return String.format("MQTT_UNSUBSCRIBE [typeAndFlags=%d, remainingLength=%s, packetId=%d, properties=%s, payload=%s]",
                typeAndFlags(),
                remainingLength(),
                packetId(),
                properties(),
                payload());
    }

    /**
     * Fields must be written in index order, because each one is appended at the current limit and
     * lastFieldSet records the last one written.
     */
    public static final class Builder extends Flyweight.Builder<MqttUnsubscribeFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        private static final int INDEX_REMAINING_LENGTH = INDEX_TYPE_AND_FLAGS + 1;
        private static final int INDEX_PACKET_ID = INDEX_REMAINING_LENGTH + 1;
        private static final int INDEX_PROPERTIES = INDEX_PACKET_ID + 1;
        private static final int INDEX_PAYLOAD = INDEX_PROPERTIES + 1;
        private static final int FIELD_COUNT = INDEX_PAYLOAD + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();
        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();
        private final OctetsFW.Builder payloadRW = new OctetsFW.Builder();

        /**
         * -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttUnsubscribeFW());
        }

        public Builder typeAndFlags(
            int value)
        {
            // The range check always runs, but the order checks below are asserts and are only
            // enforced when assertions are enabled.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }

            assert lastFieldSet == INDEX_TYPE_AND_FLAGS - 1;

            // The new limit is checked before the byte is written, so nothing is stored past
            // maxLimit.
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));

            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            final Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            // The value is encoded exactly as given; it is not worked out from the size of the
            // fields that follow, so the caller must supply the right count.
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());

            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            // An already encoded field is copied byte for byte, sizeof() bytes in all, without
            // being re-encoded.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_REMAINING_LENGTH;
            limit(newLimit);
            return this;
        }

        public Builder packetId(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"packetId\"", value));
            }
            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"packetId\"", value));
            }

            assert lastFieldSet == INDEX_REMAINING_LENGTH;

            final int newLimit = limit() + FIELD_SIZE_PACKET_ID;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short)(value & 0xFFFF), ByteOrder.BIG_ENDIAN);

            lastFieldSet = INDEX_PACKET_ID;
            limit(newLimit);
            return this;
        }

        public Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_PACKET_ID;

            // The mutator writes the properties directly at the current limit, and the limit then
            // moves to the end of what it built.
            final MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());

            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_PACKET_ID;

            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_PROPERTIES;
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder payload()
        {
            // Skipped properties are written through an empty mutator, so the payload still lands
            // after a properties block. This only works when the packet id has just been set,
            // because the nested properties call asserts that.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            return payloadRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder payload(
            OctetsFW value)
        {
            final OctetsFW.Builder payloadRW = payload();
            payloadRW.set(value);
            // The limit moves to the payload's end, and that becomes the packet's end in build.
            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }

        public Builder payload(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder payloadRW = payload();
            mutator.accept(payloadRW);
            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }

        public Builder payload(
            DirectBuffer value,
            int offset,
            int length)
        {
            final OctetsFW.Builder payloadRW = payload();
            payloadRW.set(value, offset, length);
            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resetting the order lets a reused builder start again at typeAndFlags, writing from
            // the new offset.
            lastFieldSet = INDEX_TYPE_AND_FLAGS - 1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the field order is reset here; the starting position is left to the wrapped
            // array builder.
            lastFieldSet = INDEX_TYPE_AND_FLAGS - 1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public MqttUnsubscribeFW build()
        {
            // A missing payload is filled empty, which in turn fills missing properties. The order
            // is then reset so the builder can be wrapped and used again.
            if (lastFieldSet < INDEX_PAYLOAD)
            {
                payload(b -> {});
            }
            assert lastFieldSet == INDEX_PAYLOAD;
            lastFieldSet = INDEX_TYPE_AND_FLAGS - 1;

            return super.build();
        }
    }
}
