/*
 * Reads and writes an MQTT CONNECT packet in place over an Agrona buffer, without copying it into
 * objects. The reader's wrap or tryWrap chains reusable child flyweights, each placed at the limit
 * of the one before. The fields are the type-and-flags byte, the remaining length, the protocol
 * name, three fixed fields (version, flags, keep-alive), the properties, the client id and the
 * payload. The fixed-field accessors compute their position from the protocol name's limit on
 * every call, so they only mean something after a wrap. The nested Builder writes the same fields
 * front to back and tracks the last field written, so calls must come in layout order.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

/**
 * MQTT CONNECT control packet
 */
public final class MqttConnectFW extends Flyweight
{
    /**
     * Absolute offset from offset(). This is the only field at a fixed position; every later field
     * is located relative to the end of the field before it.
     */
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    /**
     * Offsets from here down are relative. The protocol name starts at remainingLengthRO.limit()
     * plus this value, and version, flags and keep-alive are measured from protocolNameRO.limit().
     */
    public static final int FIELD_OFFSET_PROTOCOL_NAME = 0;

    public static final int FIELD_OFFSET_PROTOCOL_VERSION = FIELD_OFFSET_PROTOCOL_NAME;

    private static final int FIELD_SIZE_PROTOCOL_VERSION = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_FLAGS = FIELD_OFFSET_PROTOCOL_VERSION + FIELD_SIZE_PROTOCOL_VERSION;

    private static final int FIELD_SIZE_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_KEEP_ALIVE = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;

    private static final int FIELD_SIZE_KEEP_ALIVE = BitUtil.SIZE_OF_SHORT;

    /**
     * Works out to 4 bytes past the protocol name's limit (1 version + 1 flags + 2 keep-alive).
     * wrap and tryWrap add up the same sizes inline rather than using this constant.
     */
    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_KEEP_ALIVE + FIELD_SIZE_KEEP_ALIVE;

    /**
     * Relative to propertiesRO.limit(). The payload in turn starts at clientIdRO.limit() with no
     * gap.
     */
    public static final int FIELD_OFFSET_CLIENT_ID = 0;

    public static final int FIELD_OFFSET_PAYLOAD = FIELD_OFFSET_CLIENT_ID;

    /**
     * Child flyweights are created once and rewrapped on each wrap. References returned by the
     * accessors therefore keep pointing at whichever packet was wrapped last.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    private final String16FW protocolNameRO = new String16FW(BIG_ENDIAN);

    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    private final String16FW clientIdRO = new String16FW(BIG_ENDIAN);

    private final OctetsFW payloadRO = new OctetsFW();

    public int typeAndFlags()
    {
        // Masked with 0xff so a stored byte such as 0xF0 comes back as 240 rather than -16.
        return (buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff);
    }

    public int remainingLength()
    {
        // Decoded value only. The reader never uses it to place or bound any field; the packet
        // ends where payloadRO ends.
        return remainingLengthRO.value();
    }

    public String16FW protocolName()
    {
        return protocolNameRO;
    }

    public int protocolVersion()
    {
        // Reads the byte right after the protocol name. For example, if the name ends at position
        // 10, the version is at 10, flags at 11, and keep-alive spans 12 and 13.
        return buffer().getByte(protocolNameRO.limit() + FIELD_OFFSET_PROTOCOL_VERSION) & 0xff;
    }

    public int flags()
    {
        return buffer().getByte(protocolNameRO.limit() + FIELD_OFFSET_FLAGS) & 0xff;
    }

    public int keepAlive()
    {
        // Read big-endian and masked to 16 bits, giving 0..65535; a stored 0xFFFF yields 65535,
        // not -1.
        return buffer().getShort(protocolNameRO.limit() + FIELD_OFFSET_KEEP_ALIVE, BIG_ENDIAN) & 0xffff;
    }

    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }

    public String16FW clientId()
    {
        return clientIdRO;
    }

    public OctetsFW payload()
    {
        return payloadRO;
    }

    @Override
    public MqttConnectFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Children are wrapped in layout order because each child's start is the previous child's
        // limit. Calling them in another order would place fields at stale positions.
        super.wrap(buffer, offset, maxLimit);
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        protocolNameRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROTOCOL_NAME, maxLimit);
        // Skips the protocol version, flags and keep-alive bytes, which have no child flyweight of
        // their own.
        propertiesRO.wrap(buffer,
                protocolNameRO.limit() + FIELD_OFFSET_PROTOCOL_VERSION + FIELD_SIZE_PROTOCOL_VERSION + FIELD_SIZE_FLAGS
                        + FIELD_SIZE_KEEP_ALIVE, maxLimit);
        clientIdRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_CLIENT_ID, maxLimit);
        payloadRO.wrap(buffer, clientIdRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit);
        // limit() is payloadRO.limit(), so this checks the whole packet against maxLimit once
        // every child is placed.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttConnectFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same chain as wrap, but each step reports failure by returning null instead of throwing.
        // Children wrapped before a failing step stay wrapped over the new buffer.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == remainingLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }
        if (null == protocolNameRO.tryWrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROTOCOL_NAME, maxLimit))
        {
            return null;
        }
        if (null == propertiesRO.tryWrap(buffer,
                protocolNameRO.limit() + FIELD_OFFSET_PROTOCOL_VERSION
                        + FIELD_SIZE_PROTOCOL_VERSION + FIELD_SIZE_FLAGS + FIELD_SIZE_KEEP_ALIVE,
                maxLimit))
        {
            return null;
        }
        if (null == clientIdRO.tryWrap(buffer, propertiesRO.limit() + FIELD_OFFSET_CLIENT_ID, maxLimit))
        {
            return null;
        }
        if (null == payloadRO.tryWrap(buffer, clientIdRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit))
        {
            return null;
        }
        // Final bound check on the complete packet, matching checkLimit in wrap.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // The payload is the last field, so its end is the end of the packet.
        return payloadRO.limit();
    }

    @Override
    public String toString()
    {
        // Protocol name and client id are rendered through asString, and the remaining length
        // through its decoded value.
        return String.format(
                "MQTT_CONNECT [typeAndFlags=%d, remainingLength=%s, protocolName=%s, " +
                        "protocolVersion=%d, flags=%d, keepAlive=%d, properties=%s, clientId=%s, payload=%s]",
                typeAndFlags(), remainingLength(), protocolNameRO.asString(),
                protocolVersion(), flags(), keepAlive(), properties(), clientIdRO.asString(), payload());
    }

    /**
     * Writes fields strictly in layout order starting at the wrapped offset. Each setter asserts
     * the previous field's index in lastFieldSet, writes at limit(), then advances limit() past
     * what it wrote. The asserts run only with JVM assertions enabled; with them off, an
     * out-of-order call is not rejected and simply writes at the current limit().
     */
    public static final class Builder extends Flyweight.Builder<MqttConnectFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;

        private static final int INDEX_REMAINING_LENGTH = 1;

        private static final int INDEX_PROTOCOL_NAME = 2;

        private static final int INDEX_PROTOCOL_VERSION = 3;

        private static final int INDEX_FLAGS = 4;

        private static final int INDEX_KEEP_ALIVE = 5;

        private static final int INDEX_PROPERTIES = 6;

        private static final int INDEX_CLIENT_ID = 7;

        private static final int INDEX_PAYLOAD = 8;

        private static final int FIELD_COUNT = INDEX_PAYLOAD + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        private final String16FW.Builder protocolNameRW = new String16FW.Builder(BIG_ENDIAN);

        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        private final String16FW.Builder clientIdRW = new String16FW.Builder(BIG_ENDIAN);

        private final OctetsFW.Builder payloadRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, or -1 before typeAndFlags. Each setter asserts it
         * equals the index of the field just before its own.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttConnectFW());
        }

        @Override
        public MqttConnectFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts at offset. limit() is the cursor that every setter writes at.
            limit(offset);
            return this;
        }

        @Override
        public MqttConnectFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Resets the field order so the next call must again be typeAndFlags.
            lastFieldSet = -1;
            return this;
        }

        @Override
        public MqttConnectFW.Builder rewrap()
        {
            // Unlike the wrap overloads, this leaves lastFieldSet unchanged.
            super.rewrap();
            return this;
        }

        public MqttConnectFW.Builder typeAndFlags(
            int value)
        {

            // Rejects values outside one unsigned byte before anything is written; for example,
            // 256 or -1 throws here.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }

            assert lastFieldSet == -1;
            int nextLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            // The end of the new field is checked against maxLimit before the byte is written.
            checkLimit(nextLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(nextLimit);
            return this;
        }

        public MqttConnectFW.Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            // Encodes through the child builder at the current limit and takes its built limit as
            // the new one, since the child decides the encoded size.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            // Written as given. Nothing in this builder computes the value from the fields that
            // follow, so the caller supplies it.
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;

            return this;
        }

        public MqttConnectFW.Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            int nextLimit = limit() + field.sizeof();
            checkLimit(nextLimit, maxLimit());

            // Copies the field's already-encoded bytes verbatim, sizeof() of them, instead of
            // re-encoding its value.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_REMAINING_LENGTH;
            limit(nextLimit);
            return this;
        }

        private String16FW.Builder protocolName()
        {
            assert lastFieldSet == INDEX_REMAINING_LENGTH;

            // Shared by the three protocolName overloads: enforces the order and positions the
            // string builder at the current limit.
            return this.protocolNameRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttConnectFW.Builder protocolName(
            String value)
        {
            String16FW.Builder protocolNameRW = protocolName();
            // The string is encoded as UTF-8 before being written.
            protocolNameRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_PROTOCOL_NAME;

            // The string builder decides the encoded size, so its built limit becomes this
            // builder's limit.
            limit(protocolNameRW.build().limit());

            return this;
        }

        public MqttConnectFW.Builder protocolName(
            String16FW value)
        {
            String16FW.Builder protocolNameRW = protocolName();
            protocolNameRW.set(value);

            lastFieldSet = INDEX_PROTOCOL_NAME;

            limit(protocolNameRW.build().limit());

            return this;
        }

        public MqttConnectFW.Builder protocolName(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder protocolNameRW = protocolName();
            protocolNameRW.set(buffer, offset, length);

            lastFieldSet = INDEX_PROTOCOL_NAME;

            limit(protocolNameRW.build().limit());

            return this;
        }

        public MqttConnectFW.Builder protocolVersion(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"protocolVersion\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"protocolVersion\"", value));
            }

            // Must follow the protocol name, since the reader expects the version byte directly
            // after the name's encoded bytes.
            assert lastFieldSet == INDEX_PROTOCOL_NAME;
            int nextLimit = limit() + FIELD_SIZE_PROTOCOL_VERSION;
            checkLimit(nextLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_PROTOCOL_VERSION;
            limit(nextLimit);
            return this;
        }

        public MqttConnectFW.Builder flags(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", value));
            }

            assert lastFieldSet == INDEX_PROTOCOL_VERSION;
            int nextLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(nextLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_FLAGS;
            limit(nextLimit);
            return this;
        }

        public MqttConnectFW.Builder keepAlive(
            int value)
        {

            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"keepAlive\"", value));
            }
            // Two-byte field, so the upper bound is 65535 instead of 255.
            if (value > 65535)
            {
                throw new IllegalArgumentException(
                        String.format("Value %d too high for field \"keepAlive\"", value));
            }

            assert lastFieldSet == INDEX_FLAGS;
            int nextLimit = limit() + FIELD_SIZE_KEEP_ALIVE;
            checkLimit(nextLimit, maxLimit());

            // Big-endian, matching how keepAlive() reads it on the reader side.
            buffer().putShort(limit(), (short) (value & 0xffff), BIG_ENDIAN);

            lastFieldSet = INDEX_KEEP_ALIVE;
            limit(nextLimit);
            return this;
        }

        public MqttConnectFW.Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_KEEP_ALIVE;
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            // The caller fills the properties through the wrapped child builder. build() on that
            // child is then used only to learn where the properties end.
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        public MqttConnectFW.Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_KEEP_ALIVE;

            int nextLimit = limit() + field.sizeof();
            checkLimit(nextLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_PROPERTIES;
            limit(nextLimit);
            return this;
        }

        private String16FW.Builder clientId()
        {
            // Properties may be skipped. If they were not written, an empty properties block goes
            // in first so the client id lands after a properties block, where the reader looks for
            // it. The fill-in asserts keepAlive was last: after keepAlive (index 5), 5 < 6, so
            // empty properties are written and lastFieldSet becomes 6.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(p -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            return this.clientIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttConnectFW.Builder clientId(
            String value)
        {
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_CLIENT_ID;

            limit(clientIdRW.build().limit());

            return this;
        }

        public MqttConnectFW.Builder clientId(
            String16FW value)
        {
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(value);

            lastFieldSet = INDEX_CLIENT_ID;

            limit(clientIdRW.build().limit());

            return this;
        }

        public MqttConnectFW.Builder clientId(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder clientIdRW = clientId();
            clientIdRW.set(buffer, offset, length);

            lastFieldSet = INDEX_CLIENT_ID;

            limit(clientIdRW.build().limit());

            return this;
        }

        private OctetsFW.Builder payload()
        {
            // Unlike clientId(), nothing here fills in a skipped earlier field; the client id must
            // already have been written.
            assert lastFieldSet == INDEX_CLIENT_ID;

            return this.payloadRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttConnectFW.Builder payload(
            OctetsFW payload)
        {
            OctetsFW.Builder payloadRW = payload();
            // Copies the given octets at the current limit.
            payloadRW.set(payload);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;

            return this;
        }

        public MqttConnectFW.Builder payload(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder payloadRW = payload();
            // The caller writes through the octets builder, and the built limit marks the end of
            // the packet.
            mutator.accept(payloadRW);
            limit(payloadRW.build().limit());
            lastFieldSet = INDEX_PAYLOAD;

            return this;
        }

        public MqttConnectFW.Builder payload(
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

        @Override
        public MqttConnectFW build()
        {
            // An unset payload is written as an empty one. That path asserts the client id was
            // written; properties left unset are filled in only when a clientId setter ran.
            if (lastFieldSet < INDEX_PAYLOAD)
            {
                payload(p -> {});
            }
            assert lastFieldSet == INDEX_PAYLOAD;
            // Resets order tracking to -1 so that a later typeAndFlags call passes its assert.
            lastFieldSet = -1;
            return super.build();
        }
    }

}
