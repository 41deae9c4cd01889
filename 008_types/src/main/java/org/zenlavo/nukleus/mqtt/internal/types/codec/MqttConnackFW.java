/*
 * Reads and writes an MQTT CONNACK packet laid out as a type-and-flags byte, a variable-length
 * remaining-length integer, a flags byte, a reason code byte and a properties block. Only the
 * first two fields sit at fixed positions. The flags, reason code and properties are placed
 * relative to where the remaining length ends, so the reader wraps the remaining length first and
 * derives the rest from its limit. The Builder writes the fields strictly in that order, tracking
 * the last one written in lastFieldSet, and build() adds an empty properties block when none was
 * set.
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
 * A Flyweight for an MQTT CONNACK packet.
 * It contains a type and flags, remaining length, flags, reason code and a properties part.
 *
 */
public final class MqttConnackFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;

    /**
     * The remaining length starts one byte in, right after the type-and-flags byte.
     */
    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    /**
     * Offsets from here on are relative to the end of the remaining length, not to the packet
     * start.
     */
    public static final int FIELD_OFFSET_FLAGS = 0;

    private static final int FIELD_SIZE_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_REASON_CODE = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;

    private static final int FIELD_SIZE_REASON_CODE = BitUtil.SIZE_OF_BYTE;

    /**
     * Properties start two bytes after the remaining length ends.
     */
    public static final int FIELD_OFFSET_PROPERTIES = FIELD_OFFSET_REASON_CODE + FIELD_SIZE_REASON_CODE;

    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    public int typeAndFlags()
    {
        // The shift pair drops sign extension so the byte reads as 0..255; a stored 0x20 reads as
        // 32 and 0xFF reads as 255.
        return (buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) << 24) >>> 24;
    }

    public int remainingLength()
    {
        return (remainingLengthRO.value());
    }

    public int flags()
    {
        // Example: if the remaining length takes one byte at offset 1, its limit is 2, so flags is
        // read at 2 and the reason code at 3.
        return (buffer().getByte(remainingLengthRO.limit() + FIELD_OFFSET_FLAGS) << 24) >>> 24;
    }

    public int reasonCode()
    {
        return (buffer().getByte(remainingLengthRO.limit() + FIELD_OFFSET_REASON_CODE) << 24) >>> 24;
    }

    public MqttPropertiesFW properties()
    {
        return propertiesRO;
    }

    @Override
    public MqttConnackFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);

        // Properties can only be placed after the remaining length is wrapped, since their offset
        // depends on its limit.
        propertiesRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);

        // The bound is checked against the end of the properties block; the decoded remaining
        // length value is not compared with it here.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttConnackFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Each step returns null on failure, and later steps rely on the remaining length having
        // wrapped so that its limit is valid.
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
        // The packet ends where the properties block ends.
        return propertiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_CONNACK [typeAndFlags=%d, remainingLength=%s, flags=%d, reasonCode=%d, properties=%s]",
                             typeAndFlags(),
                             remainingLength(),
                             flags(),
                             reasonCode(),
                             properties());
    }

    public static final class Builder extends Flyweight.Builder<MqttConnackFW>
    {
        /**
         * Field indexes in write order; lastFieldSet holds the index of the last field written,
         * and each setter asserts that its predecessor came just before.
         */
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        private static final int INDEX_REMAINING_LENGTH = INDEX_TYPE_AND_FLAGS + 1;
        private static final int INDEX_FLAGS = INDEX_REMAINING_LENGTH + 1;
        private static final int INDEX_REASON_CODE = INDEX_FLAGS + 1;
        private static final int INDEX_PROPERTIES = INDEX_REASON_CODE + 1;
        private static final int FIELD_COUNT = INDEX_PROPERTIES + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        private int lastFieldSet;

        public Builder()
        {
            super(new MqttConnackFW());
            lastFieldSet = -1;
        }

        public MqttConnackFW.Builder typeAndFlags(
            int value)
        {
            // Values outside one unsigned byte throw IllegalArgumentException before anything is
            // written.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }
            // This must be the first field after wrap; the check only runs with assertions
            // enabled.
            assert lastFieldSet == -1;
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_TYPE_AND_FLAGS;
            limit(newLimit);

            return this;
        }

        public MqttConnackFW.Builder remainingLength(int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            // The value is encoded as given at the current limit; the builder does not compute it
            // from the fields written later.
            final Varbyteuint32FW.Builder builder = remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            builder.set(value);
            final Varbyteuint32FW field = builder.build();
            limit(field.limit());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public MqttConnackFW.Builder remainingLength(Varbyteuint32FW field)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the field's already encoded bytes verbatim instead of re-encoding its value.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            lastFieldSet = INDEX_REMAINING_LENGTH;
            limit(newLimit);
            return this;
        }

        public MqttConnackFW.Builder flags(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", value));
            }
            // Flags may only follow the remaining length, and they land right where it ended.
            assert lastFieldSet == INDEX_REMAINING_LENGTH;
            final int newLimit = limit() + FIELD_SIZE_FLAGS;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);

            return this;
        }

        public MqttConnackFW.Builder reasonCode(int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"reasonCode\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"reasonCode\"", value));
            }
            assert lastFieldSet == INDEX_FLAGS;
            final int newLimit = limit() + FIELD_SIZE_REASON_CODE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_REASON_CODE;
            limit(newLimit);

            return this;
        }

        public MqttConnackFW.Builder properties(Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_REASON_CODE;
            // The mutator writes the properties in place right after the reason code, and the
            // limit then jumps to where that block ended.
            final MqttPropertiesFW.Builder builder = propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(builder);
            final MqttPropertiesFW field = builder.build();
            limit(field.limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public MqttConnackFW.Builder properties(MqttPropertiesFW field)
        {
            assert lastFieldSet == INDEX_REASON_CODE;
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies the whole encoded properties block, sized by sizeof(), right after the reason
            // code.
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            lastFieldSet = INDEX_PROPERTIES;
            limit(newLimit);
            return this;
        }

        @Override
        public MqttConnackFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // Writing restarts at offset with field tracking cleared, so typeAndFlags must come
            // first again.
            final int newLimit = offset;
            limit(newLimit);

            return this;
        }

        @Override
        public MqttConnackFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;

            return this;
        }

        @Override
        public MqttConnackFW.Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public MqttConnackFW build()
        {
            // An unset properties field is filled with an empty block by a no-op mutator. That
            // call itself asserts that the reason code was the last field set, so a builder
            // stopped earlier still fails when assertions are on.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(b -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
