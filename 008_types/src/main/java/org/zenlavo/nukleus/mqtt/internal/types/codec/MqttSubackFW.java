/*
 * Reads and writes an MQTT SUBACK packet in place over an Agrona buffer. The packet is a
 * type-and-flags byte, a variable-length remaining-length integer, a big-endian two-byte packet
 * id, a properties block and an octets payload. wrap and tryWrap chain the nested views, each
 * starting where the previous one ends, and limit() takes the payload's end as the end of the
 * packet. The Builder writes the fields in that order, with lastFieldSet guarding the sequence.
 * Any payload setter, and build, first fill in an empty properties block or payload that the
 * caller skipped.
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

public final class MqttSubackFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;
    
    private static final int FIELD_SIZE_TYPE_AND_FLAGS = 1;
    
    public static final int FIELD_OFFSET_REMAINING_LENGTH = 1;
    
    /**
     * Offsets from here on are relative to the end of a variable-sized field. The packet id and
     * properties offsets count from the end of the remaining length, and the payload offset counts
     * from the end of the properties. For example, if the remaining length ends at 12, the packet
     * id uses 12 and 13, properties start at 14, and the payload starts wherever the properties
     * end.
     */
    public static final int FIELD_OFFSET_PACKET_ID = 0;
    
    private static final int FIELD_SIZE_PACKET_ID = 2;
    
    public static final int FIELD_OFFSET_PROPERTIES = 2;
    
    public static final int FIELD_OFFSET_PAYLOAD = 0;
    
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();
    
    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();
    
    /**
     * Reused payload view; it is wrapped with the same maxLimit as the rest of the packet.
     */
    private final OctetsFW payloadRO = new OctetsFW();
    
    public int typeAndFlags()
    {
        return (buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff);
    }
    
    public int remainingLength()
    {
        return remainingLengthRO.value();
    }
    
    public int packetId()
    {
        // The 0xffff mask turns a stored FF FF into 65535 rather than -1.
        return (buffer().getShort(remainingLengthRO.limit() + FIELD_OFFSET_PACKET_ID, ByteOrder.BIG_ENDIAN) & 0xffff);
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
    public MqttSubackFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Each view is positioned from the previous view's limit, so the wraps must happen in this
        // order.
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        payloadRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit);
        // limit() is the payload's end, so this checks that the whole packet fits.
        checkLimit(limit(), maxLimit);
        return this;
    }
    
    @Override
    public MqttSubackFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Runs the same chain as wrap but returns null at the first view that does not fit,
        // instead of throwing.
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
        // The payload is the last field, so its limit is the packet's limit.
        return payloadRO.limit();
    }
    
    @Override
    public String toString()
    {
        return String.format(
                "MQTT_SUBACK [typeAndFlags=%d, remainingLength=%s, packetId=%d, properties=%s, payload=%s]",
                typeAndFlags(), remainingLength(), packetId(), properties(), payload());
    }
    
    public static final class Builder extends Flyweight.Builder<MqttSubackFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        
        private static final int INDEX_REMAINING_LENGTH = 1;
        
        private static final int INDEX_PACKET_ID = 2;
        
        private static final int INDEX_PROPERTIES = 3;
        
        private static final int INDEX_PAYLOAD = 4;
        
        private static final int FIELD_COUNT = 5;
        
        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();
        
        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();
        
        private final OctetsFW.Builder payloadRW = new OctetsFW.Builder();
        
        /**
         * Index of the last field written, or -1. Setters assert their predecessor, and these
         * checks run only with assertions enabled.
         */
        private int lastFieldSet;
        
        public Builder()
        {
            super(new MqttSubackFW());
            lastFieldSet = -1;
        }
        
        public MqttSubackFW.Builder typeAndFlags(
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
            // The byte is written at the old limit before limit is advanced past it.
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xff));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);
            return this;
        }
        
        public MqttSubackFW.Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // The shared remaining-length builder writes at the current limit; its encoded length
            // decides how far limit advances.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }
        
        public MqttSubackFW.Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // Copies field's sizeof() bytes unchanged, keeping whatever encoding it already has.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }
        
        public MqttSubackFW.Builder packetId(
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
            // Written high byte first to match the big-endian read in packetId().
            buffer().putShort(limit(), (short) (value & 0xffff), ByteOrder.BIG_ENDIAN);
            lastFieldSet = INDEX_PACKET_ID;
            limit(newLimit);
            return this;
        }
        
        public MqttSubackFW.Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_PACKET_ID;
            // The mutator fills the properties in place, and the properties builder's built limit
            // becomes this builder's limit.
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }
        
        public MqttSubackFW.Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_PACKET_ID;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }
        
        public MqttSubackFW.Builder payload(
            OctetsFW value)
        {
            // payload() takes care of the properties block and field order, so this setter and its
            // two siblings differ only in how they fill the octets.
            OctetsFW.Builder payloadRW = payload();
            payloadRW.set(value);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }
        
        public MqttSubackFW.Builder payload(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder payloadRW = payload();
            mutator.accept(payloadRW);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }
        
        public MqttSubackFW.Builder payload(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder payloadRW = payload();
            payloadRW.set(buffer, offset, length);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;
            return this;
        }
        
        /**
         * If the properties were skipped, an empty block is written first. That step asserts
         * packetId was the last field set, so the packet id is still required. The method then
         * asserts that properties were the last field written, so a second payload call trips that
         * assertion.
         */
        private OctetsFW.Builder payload()
        {
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            // The payload builder is positioned at the current limit, directly after the
            // properties.
            return payloadRW.wrap(buffer(), limit(), maxLimit());
        }
        
        @Override
        public MqttSubackFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Clearing both lastFieldSet and limit lets a reused builder begin a fresh packet at
            // offset.
            lastFieldSet = -1;
            limit(offset);
            return this;
        }
        
        @Override
        public MqttSubackFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field sequence is reset; the start position comes from the superclass.
            lastFieldSet = -1;
            return this;
        }
        
        @Override
        public MqttSubackFW.Builder rewrap()
        {
            // lastFieldSet is kept unchanged.
            super.rewrap();
            return this;
        }
        
        @Override
        public MqttSubackFW build()
        {
            // A missing payload is written from an untouched octets builder. Through payload(),
            // that also adds empty properties if they were skipped.
            if (lastFieldSet < INDEX_PAYLOAD)
            {
                payload(b -> {});
            }
            assert lastFieldSet == INDEX_PAYLOAD;
            // Reset so a newly wrapped builder can start again with typeAndFlags.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
