/*
 * Reads and writes an MQTT PUBREL packet in place over an Agrona buffer. The packet is laid out as
 * a type-and-flags byte, a variable-length remaining-length integer, a big-endian two-byte packet
 * id, a one-byte reason code and a properties block. wrap or tryWrap positions the nested
 * remainingLengthRO and propertiesRO views. The getters compute positions from the end of the
 * remaining-length field, so they mean something only after a wrap has succeeded. The nested
 * Builder appends the same fields in that fixed order and records the last one written in
 * lastFieldSet; build adds an empty properties block when the caller stopped after the reason
 * code.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttPubrelFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;
    
    private static final int FIELD_SIZE_TYPE_AND_FLAGS = 1;
    
    public static final int FIELD_OFFSET_REMAINING_LENGTH = 1;
    
    /**
     * The offsets from here on count from the end of the remaining-length field, not from
     * offset(), because that field varies in size. For example, with offset 10 and a one-byte
     * remaining length ending at 12, the packet id occupies 12 and 13, the reason code 14, and
     * properties start at 15.
     */
    public static final int FIELD_OFFSET_PACKET_ID = 0;
    
    private static final int FIELD_SIZE_PACKET_ID = 2;
    
    public static final int FIELD_OFFSET_REASON_CODE = 2;
    
    private static final int FIELD_SIZE_REASON_CODE = 1;
    
    public static final int FIELD_OFFSET_PROPERTIES = 3;
    
    /**
     * These views are reused for every wrap, so the object returned by properties() describes only
     * the most recently wrapped packet.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();
    
    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();
    
    public int typeAndFlags()
    {
        // Masking with 0xff gives 0..255, so a stored 0xF0 reads as 240 instead of -16.
        return (buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff);
    }
    
    public int remainingLength()
    {
        return remainingLengthRO.value();
    }
    
    public int packetId()
    {
        // The 0xffff mask keeps the id in 0..65535: bytes FF FF, read as the short -1, come back
        // as 65535.
        return (buffer().getShort(remainingLengthRO.limit() + FIELD_OFFSET_PACKET_ID, ByteOrder.BIG_ENDIAN) & 0xffff);
    }
    
    public int reasonCode()
    {
        return (buffer().getByte(remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE) & 0xff);
    }
    
    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }
    
    @Override
    public MqttPubrelFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The remaining-length view must be wrapped first, because the properties position on the
        // next line is computed from its limit.
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        // limit() here is the end of the properties block, which is the end of the whole packet.
        checkLimit(limit(), maxLimit);
        return this;
    }
    
    @Override
    public MqttPubrelFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Runs the same stages as wrap but returns null at the first stage that does not fit, so a
        // partly received packet can be tested without an exception.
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
        
        if (limit() > maxLimit)
        {
            return null;
        }
        
        return this;
    }
    
    @Override
    public int limit()
    {
        // Nothing follows the properties block in this layout, so its end is the packet's end.
        return propertiesRO.limit();
    }
    
    @Override
    public String toString()
    {
        return String.format(
                "MQTT_PUBREL [typeAndFlags=%d, remainingLength=%s, packetId=%d, reasonCode=%d, properties=%s]",
                typeAndFlags(), remainingLength(), packetId(), reasonCode(), properties());
    }
    
    public static final class Builder extends Flyweight.Builder<MqttPubrelFW>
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
         * Index of the last field written, or -1 before any field. Each setter asserts that its
         * predecessor was the last one set, so fields go in declaration order and each is set
         * once. These are Java assert statements and are checked only when assertions are enabled.
         */
        private int lastFieldSet;
        
        public Builder()
        {
            super(new MqttPubrelFW());
            lastFieldSet = -1;
        }
        
        public MqttPubrelFW.Builder typeAndFlags(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }
            else if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }
            
            assert lastFieldSet == -1;
            // The byte is written at the old limit and only then is limit advanced; reversing
            // those steps would write one byte past the field.
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xff));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }
        
        public MqttPubrelFW.Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // The shared builder is wrapped at the current limit, and its built limit becomes
            // ours, so the bytes used follow the encoded size of value.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }
        
        public MqttPubrelFW.Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // Copies sizeof() raw bytes from field, keeping its existing encoding as is instead of
            // re-encoding a value.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }
        
        public MqttPubrelFW.Builder packetId(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too low for field \"packetId\"", value));
            }
            else if (value > 65535)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"packetId\"", value));
            }
            
            assert lastFieldSet == INDEX_REMAINING_LENGTH;
            final int newLimit = limit() + FIELD_SIZE_PACKET_ID;
            checkLimit(newLimit, maxLimit());
            // The mask and cast store 65535 as FF FF, high byte first, matching the big-endian
            // read in packetId().
            buffer().putShort(limit(), (short) (value & 0xffff), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PACKET_ID;
            limit(newLimit);
            return this;
        }
        
        public MqttPubrelFW.Builder reasonCode(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"reasonCode\"", value));
            }
            else if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"reasonCode\"", value));
            }
            
            assert lastFieldSet == INDEX_PACKET_ID;
            final int newLimit = limit() + FIELD_SIZE_REASON_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xff));
            lastFieldSet = INDEX_REASON_CODE;
            limit(newLimit);
            return this;
        }
        
        public MqttPubrelFW.Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_REASON_CODE;
            // The mutator writes straight into this buffer at the current limit; the properties
            // builder's built limit then becomes this builder's limit.
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }
        
        public MqttPubrelFW.Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_REASON_CODE;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }
        
        @Override
        public MqttPubrelFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting both lastFieldSet and limit to offset lets a reused builder start a new
            // packet there.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }
        
        @Override
        public MqttPubrelFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field sequence is reset here; the starting limit is left to the superclass.
            lastFieldSet = -1;
            return this;
        }
        
        @Override
        public MqttPubrelFW.Builder rewrap()
        {
            // lastFieldSet is left as it was.
            super.rewrap();
            return this;
        }
        
        @Override
        public MqttPubrelFW build()
        {
            // Writes whatever an untouched properties builder produces. Because properties asserts
            // that reasonCode was the last field set, every earlier field must still have been
            // written.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            // Reset so that, after a new wrap, typeAndFlags's assertion passes for the next
            // packet.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
