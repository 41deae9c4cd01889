/*
 * Reads and writes a small fixed-start record over an Agrona buffer: a 4-byte type id at offset 0,
 * a flags byte at offset 4 and a capabilities value at offset 5. The record ends where the
 * capabilities flyweight ends. Because every field has a fixed start, the reader computes each
 * offset directly from offset() instead of chaining child limits. The nested Builder writes the
 * three fields in order, tracks the last one written, and fills skipped flags and capabilities
 * with defaults.
 */
package org.zenlavo.nukleus.mqtt.internal.types.stream;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.MqttCapabilities;
import org.zenlavo.nukleus.mqtt.internal.types.MqttCapabilitiesFW;

public final class MqttFlushExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_FLAGS = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    private static final int FIELD_SIZE_FLAGS = Byte.BYTES;

    public static final int FIELD_OFFSET_CAPABILITIES = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;

    /**
     * Reused across wraps; capabilities() returns this same instance.
     */
    private MqttCapabilitiesFW capabilitiesRO = new MqttCapabilitiesFW();

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public int flags()
    {
        // Masked with 0xff so the stored byte reads back as 0..255.
        return buffer().getByte(offset() + FIELD_OFFSET_FLAGS) & 0xff;
    }

    public MqttCapabilitiesFW capabilities()
    {
        return capabilitiesRO;
    }

    @Override
    public MqttFlushExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Only the capabilities field can vary in size, so wrapping it fixes limit(), which is
        // then checked against maxLimit.
        capabilitiesRO.wrap(buffer, offset + FIELD_OFFSET_CAPABILITIES, maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttFlushExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Returns null rather than failing when the base wrap or the capabilities do not fit, or
        // when the resulting end passes maxLimit.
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
        // The record ends where its capabilities field ends.
        return capabilitiesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_FLUSH_EX [typeId=%d, flags=%d, capabilities=%s]",
                typeId(), flags(), capabilities());
    }

    /**
     * Fields are written in index order. typeId must come first, because it has no default and
     * flags asserts that it was the last write.
     */
    public static final class Builder extends Flyweight.Builder<MqttFlushExFW>
    {
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_FLAGS = INDEX_TYPE_ID + 1;
        public static final int DEFAULT_FLAGS = 0;
        private static final int INDEX_CAPABILITIES = INDEX_FLAGS + 1;
        public static final MqttCapabilities DEFAULT_CAPABILITIES = MqttCapabilities.PUBLISH_AND_SUBSCRIBE;
        private static final int FIELD_COUNT = INDEX_CAPABILITIES + 1;

        private final MqttCapabilitiesFW.Builder capabilitiesRW = new MqttCapabilitiesFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttFlushExFW());
        }

        public Builder typeId(
            int typeId)
        {
            final int FIELD_SIZE = FIELD_SIZE_TYPE_ID;
            assert lastFieldSet == INDEX_TYPE_ID - 1;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), typeId);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder flags(
            int flags)
        {
            // Only 0..255 fits the one-byte field; for example, -1 throws "too low" before
            // anything is written.
            if (flags < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", flags));
            }

            if (flags > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", flags));
            }

            final int FIELD_SIZE = FIELD_SIZE_FLAGS;
            // Unlike the data-extension builder, flags writes no default type id; it only asserts
            // that typeId was just written.
            assert lastFieldSet == INDEX_FLAGS - 1;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(flags & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder capabilities(
            Consumer<MqttCapabilitiesFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_FLAGS)
            {
                flags(DEFAULT_FLAGS);
            }
            assert lastFieldSet == INDEX_FLAGS;
            // The mutator sets the child builder placed at the current limit, and the child's
            // build() returns the new write position.
            final MqttCapabilitiesFW.Builder capabilitiesRW = this.capabilitiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(capabilitiesRW);
            limit(capabilitiesRW.build().limit());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        public Builder capabilities(
            MqttCapabilitiesFW value)
        {
            if (lastFieldSet < INDEX_FLAGS)
            {
                flags(DEFAULT_FLAGS);
            }
            assert lastFieldSet == INDEX_FLAGS;
            // Copies the encoded capabilities as raw bytes after checking the new end against
            // maxLimit.
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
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

            lastFieldSet = -1;

            // Writing starts at offset, and the field order starts over for a new record.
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
        public MqttFlushExFW build()
        {
            // After typeId alone, this writes flags 0 through capabilities() and then the
            // PUBLISH_AND_SUBSCRIBE capabilities.
            if (lastFieldSet < INDEX_CAPABILITIES)
            {
                capabilities(
                        cc -> cc.set(
                                DEFAULT_CAPABILITIES));
            }
            assert lastFieldSet == INDEX_CAPABILITIES;
            // Reset before the base build so the next record again starts from typeId.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
