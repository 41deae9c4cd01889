/*
 * Reads and writes an UNSUBACK-style packet with five fields in order: a one-byte type-and-flags
 * field, a variable-width remaining-length integer, a two-byte big-endian packet id, a properties
 * block and a trailing payload. The reader finds each field by walking the earlier ones, because
 * each nested view starts at the previous view's limit. The nested Builder appends the fields in
 * that same order and uses lastFieldSet to track progress. When a caller skips the properties or
 * the payload, the Builder writes them empty.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttUnsubackFW extends Flyweight {



    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = Byte.BYTES;

    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    /**
     * Relative to the end of the variable-width remaining-length field; packetId() adds this to
     * remainingLengthRO.limit().
     */
    public static final int FIELD_OFFSET_PACKET_ID = 0;

    private static final int FIELD_SIZE_PACKET_ID = Short.BYTES;

    /**
     * Properties start two bytes after the end of the remaining length, right past the packet id.
     */
    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_PACKET_ID + FIELD_SIZE_PACKET_ID;

    /**
     * Relative to the end of the properties block, so the payload begins exactly where the
     * properties end.
     */
    public static final int FIELD_OFFSET_PAYLOAD = 0;

    /**
     * Reused views that each wrap or tryWrap repoints, so they always describe the buffer wrapped
     * last.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    private final OctetsFW payloadRO = new OctetsFW();

    public int typeAndFlags()
    {
        // Masking gives 0..255; for example, a stored 0xB0 reads as -80 from getByte and 176 after
        // the mask.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff;
    }

    public int remainingLength()
    {
        return remainingLengthRO.value();
    }

    public int packetId()
    {
        // With offset 0 and a two-byte remaining length at bytes 1 and 2, the id is read from
        // bytes 3 and 4; the mask turns a raw short of -1 into 65535.
        return buffer().getShort(remainingLengthRO.limit() + FIELD_OFFSET_PACKET_ID, ByteOrder.BIG_ENDIAN) & 0xFFFF;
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
    public MqttUnsubackFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Each nested field is wrapped at the previous one's limit, so this order cannot change.
        // The payload view is bounded by maxLimit rather than by the decoded remaining length.
        super.wrap(buffer, offset, maxLimit);
        remainingLengthRO.wrap(buffer, offset + + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        this.payloadRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit);
        // limit() is the payload's end, so this throws if the packet as a whole passes maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttUnsubackFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap but reports a field that does not fit by returning null, and stops at the
        // first failure.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == remainingLengthRO.tryWrap(buffer, offset + + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }
        if (null == propertiesRO.tryWrap(buffer, remainingLengthRO.limit()
                + FIELD_OFFSET_PROPERTIES, maxLimit))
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
        // The packet ends with its payload, so the payload's limit is the packet's limit.
        return payloadRO.limit();
    }

    @Override
    public String toString()
    {
         return String.format(
                 "MQTT_UNSUBACK [typeAndFlags=%d, remainingLength=%s, packetId=%d, properties=%s, payload=%s]",
                 typeAndFlags(), remainingLength(), packetId(), properties(), payload());
    }

    public static final class Builder extends Flyweight.Builder<MqttUnsubackFW>
    {

        /**
         * Field indexes in wire order; lastFieldSet is the index of the last field written, or -1
         * before any.
         */
        private static final int INDEX_TYPE_AND_FLAGS = 0;

        private static final int INDEX_REMAINING_LENGTH = INDEX_TYPE_AND_FLAGS + 1;

        private static final int INDEX_PACKET_ID = INDEX_REMAINING_LENGTH + 1;

        private static final int INDEX_PROPERTIES = INDEX_PACKET_ID + 1;

        private static final int INDEX_PAYLOAD = INDEX_PROPERTIES + 1;

        private static final int FIELD_COUNT = INDEX_PAYLOAD + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        private final OctetsFW.Builder  payloadRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttUnsubackFW());
        }

        public MqttUnsubackFW.Builder typeAndFlags(
            int value)
        {
            // These range checks always run, while the order assertion below runs only with
            // assertions enabled.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"%s\"",
                        value, "typeAndFlags"));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"%s\"",
                        value, "typeAndFlags"));
            }
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS - 1;
            int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            MqttUnsubackFW.checkLimit(newLimit, maxLimit());
            // The byte is written at the current limit, which wrap set to the start offset.
            buffer().putByte(limit(), (byte) (value & 0xFF));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }

        public MqttUnsubackFW.Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // Encodes at the current limit and advances by the encoded width, which depends on the
            // value.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public MqttUnsubackFW.Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // Copies an encoded value byte for byte, so field must already hold a complete
            // encoding.
            int newLimit = limit() + field.sizeof();
            MqttUnsubackFW.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public MqttUnsubackFW.Builder packetId(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"%s\"",
                        value, "packetId"));
            }
            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"%s\"",
                        value, "packetId"));
            }
            assert lastFieldSet == INDEX_REMAINING_LENGTH;
            int newLimit = limit() + FIELD_SIZE_PACKET_ID;
            MqttUnsubackFW.checkLimit(newLimit, maxLimit());
            // Big-endian, to match packetId(); for example, 0x00FF is written as 0x00 then 0xFF.
            buffer().putShort(limit(), (short) (value & 0xFFFF), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PACKET_ID;
            limit(newLimit);
            return this;
        }

        public MqttUnsubackFW.Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_PACKET_ID;
            // The mutator fills the properties in place; the nested builder's build() gives the
            // offset just past them.
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public MqttUnsubackFW.Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_PACKET_ID;
            int newLimit = limit() + field.sizeof();
            MqttUnsubackFW.checkLimit(newLimit, maxLimit());
            // Copies an existing properties block verbatim; its sizeof() decides how far the limit
            // moves.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        private OctetsFW.Builder payload()
        {
            // Writes an empty properties block when the caller skipped it, so the payload always
            // follows a properties field; packetId must already be set, or the properties
            // assertion fails.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            return payloadRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttUnsubackFW.Builder payload(
            OctetsFW value)
        {
            OctetsFW.Builder payloadRW = this.payload();
            // The octets go at the current limit, and the payload builder's limit becomes the end
            // of the packet.
            payloadRW.set(value);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }

        public MqttUnsubackFW.Builder payload(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder payloadRW = this.payload();
            mutator.accept(payloadRW);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }

        public MqttUnsubackFW.Builder payload(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder payloadRW = this.payload();
            payloadRW.set(buffer, offset, length);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }


        @Override
        public MqttUnsubackFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets order tracking and starts at offset, so typeAndFlags must be the next call.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public MqttUnsubackFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public MqttUnsubackFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public MqttUnsubackFW build()
        {
            // Fills in an empty payload, and empty properties too if those were skipped, so a
            // packet that stopped after packetId still builds.
            if (lastFieldSet < INDEX_PAYLOAD)
            {
                payload(b -> {});
            }
            assert lastFieldSet == INDEX_PAYLOAD;
            // Reset so that the next packet has to start again from typeAndFlags.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
