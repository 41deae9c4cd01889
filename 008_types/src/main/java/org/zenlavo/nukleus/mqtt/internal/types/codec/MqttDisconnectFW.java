/*
 * Reads and writes an MQTT DISCONNECT packet in place: a type-and-flags byte, a remaining length,
 * a one-byte reason code and a properties block. The reader wraps the remaining length at a fixed
 * offset, reads the reason code directly after it, and wraps the properties one byte later; the
 * end of the properties is the end of the packet. The nested Builder writes the same four fields
 * in order, asserting through lastFieldSet that each follows the previous one. Its build writes an
 * empty properties block if none was written.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

/**
 * MQTT DISCONNECT control packet
 */
public final class MqttDisconnectFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    /**
     * Relative to remainingLengthRO.limit(). The properties start one byte later, right after the
     * reason code.
     */
    public static final int FIELD_OFFSET_REASON_CODE = 0;

    private static final int FIELD_SIZE_REASON_CODE = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_REASON_CODE + FIELD_SIZE_REASON_CODE;

    /**
     * Reused across wraps; properties() returns this same instance each time, so it always views
     * the last wrapped packet.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    public int typeAndFlags()
    {
        return (buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff);
    }

    public int remainingLength()
    {
        return remainingLengthRO.value();
    }

    public int reasonCode()
    {
        // Read right after the remaining length and masked to 0..255. For example, if the
        // remaining length ends at position 2, the reason code is byte 2 and the properties begin
        // at 3.
        return buffer().getByte(remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE) & 0xff;
    }

    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }

    @Override
    public MqttDisconnectFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        // Skips the reason code byte, which has no child flyweight and is read on demand by
        // reasonCode().
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE + FIELD_SIZE_REASON_CODE, maxLimit);
        // limit() is the properties' limit, so this bounds the whole packet.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttDisconnectFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same steps as wrap, but returns null instead of throwing when a child or the final bound
        // fails.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == remainingLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }

        if (null == propertiesRO
                .tryWrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE + FIELD_SIZE_REASON_CODE, maxLimit))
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
        // Properties are the last field, so their end is the packet's end. The decoded remaining
        // length is not used to bound it.
        return propertiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format(
                "MQTT_DISCONNECT [typeAndFlags=%d, remainingLength=%s, reasonCode=%d, properties=%s]",
                typeAndFlags(), remainingLength(), reasonCode(), properties());
    }

    /**
     * Writes typeAndFlags, remainingLength, reasonCode and properties in that order at limit().
     * The asserts on lastFieldSet enforce this order only when JVM assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<MqttDisconnectFW>
    {
        private static final int INDEX_TYPE_AND_FLAGS = 0;

        private static final int INDEX_REMAINING_LENGTH = 1;

        private static final int INDEX_REASON_CODE = 2;

        private static final int INDEX_PROPERTIES = 3;

        private static final int FIELD_COUNT = INDEX_PROPERTIES + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        /**
         * -1 until typeAndFlags is written; afterwards it holds the index of the last field
         * written.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttDisconnectFW());
        }

        @Override
        public MqttDisconnectFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing starts at offset; every setter writes at the current limit().
            limit(offset);
            return this;
        }

        @Override
        public MqttDisconnectFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public MqttDisconnectFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        public MqttDisconnectFW.Builder typeAndFlags(
            int value)
        {

            // Rejects anything outside one unsigned byte before writing.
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
            checkLimit(nextLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(nextLimit);
            return this;
        }

        public MqttDisconnectFW.Builder remainingLength(
            int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            // The child builder decides the encoded size, so its built limit becomes the new
            // cursor. The value itself is written as given, not derived from the fields after it.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;

            return this;
        }

        public MqttDisconnectFW.Builder remainingLength(
            Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            int nextLimit = limit() + field.sizeof();
            checkLimit(nextLimit, maxLimit());

            // Copies the already-encoded bytes verbatim rather than re-encoding the value.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_REMAINING_LENGTH;
            limit(nextLimit);
            return this;
        }

        public MqttDisconnectFW.Builder reasonCode(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"reasonCode\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"reasonCode\"", value));
            }

            // Must come right after the remaining length, matching where reasonCode() reads it.
            assert lastFieldSet == INDEX_REMAINING_LENGTH;
            int nextLimit = limit() + FIELD_SIZE_REASON_CODE;
            checkLimit(nextLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_REASON_CODE;
            limit(nextLimit);
            return this;
        }

        public MqttDisconnectFW.Builder properties(
            Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_REASON_CODE;
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            // The caller fills the properties; building the child only yields where they end.
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        public MqttDisconnectFW.Builder properties(
            MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_REASON_CODE;

            int nextLimit = limit() + field.sizeof();
            checkLimit(nextLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());

            lastFieldSet = INDEX_PROPERTIES;
            limit(nextLimit);
            return this;
        }

        @Override
        public MqttDisconnectFW build()
        {
            // Properties are optional to the caller: an empty block is written if none was. That
            // path asserts the reason code was the last field written; the reason code itself is
            // never filled in.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(p -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            lastFieldSet = -1;
            return super.build();
        }
    }

}
