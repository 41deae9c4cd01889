/*
 * Reads and writes a publish-style packet in place in a buffer: a one-byte type-and-flags field, a
 * variable-length remaining-length integer, a big-endian String16 topic name, a properties block
 * and an octets payload. The reader's wrap and tryWrap place each nested flyweight at the limit of
 * the one before it, so every field after the first byte is found by chaining limits rather than
 * by fixed offsets, and the packet ends where the payload ends. The Builder writes the same fields
 * in the same order, advancing its limit after each one and tracking the last field written so
 * that skipped optional parts can be filled in.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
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

public final class MqttPublishFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_AND_FLAGS = 0;

    private static final int FIELD_SIZE_TYPE_AND_FLAGS = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_REMAINING_LENGTH = FIELD_OFFSET_TYPE_AND_FLAGS + FIELD_SIZE_TYPE_AND_FLAGS;

    /**
     * Topic, properties and payload offsets are zero because each is added to the limit of the
     * field before it (see wrap), and that position depends on the encoded size of the earlier
     * field.
     */
    public static final int FIELD_OFFSET_TOPIC_NAME = 0;

    public static final int FIELD_OFFSET_PROPERTIES = 0;

    public static final int FIELD_OFFSET_PAYLOAD = 0;

    /**
     * Reusable nested readers, rewrapped on each wrap call; the accessors return these same
     * instances, so what they show changes when this flyweight is wrapped again.
     */
    private final Varbyteuint32FW remainingLengthRO = new Varbyteuint32FW();

    private final String16FW topicNameRO = new String16FW(ByteOrder.BIG_ENDIAN);

    private final MqttPropertiesFW propertiesRO = new MqttPropertiesFW();

    private final OctetsFW payloadRO = new OctetsFW();

    public int typeAndFlags()
    {
        // Masks with 0xff so a byte that reads as negative, such as 0xB3, comes back as 179 rather
        // than -77.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE_AND_FLAGS) & 0xff;
    }

    public int remainingLength()
    {
        // Decoded by the nested reader positioned in wrap, so it is meaningful only after a
        // successful wrap or tryWrap.
        return remainingLengthRO.value();
    }

    public String16FW topicName()
    {
        return topicNameRO;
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
    public MqttPublishFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Example: with offset 100 the remaining length starts at 101; if its encoding is one byte
        // its limit is 102 and the topic name begins there, the properties begin at the topic's
        // limit, and the payload begins at the properties' limit.
        remainingLengthRO.wrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit);
        topicNameRO.wrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_TOPIC_NAME, maxLimit);
        propertiesRO.wrap(buffer, topicNameRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        payloadRO.wrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit);

        // Checks the end of the payload, which limit() returns, against maxLimit once all nested
        // wraps are done.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttPublishFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same chaining as wrap, but each step returns null instead of throwing when its field
        // does not fit within maxLimit; the first failing step ends the chain, and nested readers
        // already wrapped keep their new positions.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == remainingLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_REMAINING_LENGTH, maxLimit))
        {
            return null;
        }

        if (null == topicNameRO.tryWrap(buffer, remainingLengthRO.limit() + FIELD_OFFSET_TOPIC_NAME, maxLimit))
        {
            return null;
        }

        if (null == propertiesRO.tryWrap(buffer, topicNameRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit))
        {
            return null;
        }

        if (null == payloadRO.tryWrap(buffer, propertiesRO.limit() + FIELD_OFFSET_PAYLOAD, maxLimit))
        {
            return null;
        }

        // Final guard on the payload's end, matching checkLimit in wrap.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The packet ends where the payload ends, so this holds only once wrap or tryWrap has
        // positioned payloadRO.
        return payloadRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_PUBLISH [typeAndFlags=%d, remainingLength=%s, topicName=%s, properties=%s, payload=%s]",
                typeAndFlags(), remainingLength(), topicNameRO.asString(), properties(), payload());
    }

    public static final class Builder extends Flyweight.Builder<MqttPublishFW>
    {
        /**
         * Field indices in write order; lastFieldSet holds the index of the last field written and
         * each setter asserts the one before it, so with assertions enabled the fields must be set
         * in this order.
         */
        private static final int INDEX_TYPE_AND_FLAGS = 0;
        private static final int INDEX_REMAINING_LENGTH = INDEX_TYPE_AND_FLAGS + 1;
        private static final int INDEX_TOPIC_NAME = INDEX_REMAINING_LENGTH + 1;
        private static final int INDEX_PROPERTIES = INDEX_TOPIC_NAME + 1;
        private static final int INDEX_PAYLOAD = INDEX_PROPERTIES + 1;
        private static final int FIELD_COUNT = INDEX_PAYLOAD + 1;

        private final Varbyteuint32FW.Builder remainingLengthRW = new Varbyteuint32FW.Builder();

        private final String16FW.Builder topicNameRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);

        private final MqttPropertiesFW.Builder propertiesRW = new MqttPropertiesFW.Builder();

        private final OctetsFW.Builder payloadRW = new OctetsFW.Builder();

        /**
         * -1 means nothing has been written yet; wrap and build reset it to this value.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttPublishFW());
        }

        public MqttPublishFW.Builder typeAndFlags(int value)
        {
            // Accepts 0..255 so the value fits one unsigned byte; 256, for example, is rejected
            // instead of being written as 0.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"typeAndFlags\"", value));
            }

            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"typeAndFlags\"", value));
            }

            assert lastFieldSet == INDEX_TYPE_AND_FLAGS - 1;

            // Checks there is room for the one byte, writes it at the current limit, then advances
            // the limit by one.
            final int newLimit = limit() + FIELD_SIZE_TYPE_AND_FLAGS;
            checkLimit(newLimit, maxLimit());

            buffer().putByte(limit(), (byte) (value & 0xff));

            lastFieldSet = INDEX_TYPE_AND_FLAGS;

            limit(newLimit);

            return this;
        }

        public MqttPublishFW.Builder remainingLength(
            final int value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            // Encodes the value through the nested varbyte builder at the current limit, and the
            // end of that encoding becomes this builder's limit. The value is written as given and
            // is not computed from the fields that follow.
            Varbyteuint32FW.Builder remainingLengthRW = this.remainingLengthRW.wrap(buffer(), limit(), maxLimit());
            remainingLengthRW.set(value);
            limit(remainingLengthRW.build().limit());

            lastFieldSet = INDEX_REMAINING_LENGTH;
            return this;
        }

        public MqttPublishFW.Builder remainingLength(
            final Varbyteuint32FW value)
        {
            assert lastFieldSet == INDEX_TYPE_AND_FLAGS;

            // Copies the already-encoded bytes of value verbatim, sizeof() of them, after checking
            // that they fit.
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_REMAINING_LENGTH;

            return this;
        }

        /**
         * Shared by the three topicName setters: it checks field order and positions the nested
         * string builder at the current limit, big-endian to match the reader.
         */
        private String16FW.Builder topicName()
        {
            assert lastFieldSet == INDEX_REMAINING_LENGTH;

            return topicNameRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttPublishFW.Builder topicName(
            final String value)
        {
            final String16FW.Builder topicNameRW = topicName();
            // Encodes the text as UTF-8 into the string field.
            topicNameRW.set(value, StandardCharsets.UTF_8);

            lastFieldSet = INDEX_TOPIC_NAME;

            // Takes the new limit from the built string, so the next field starts right after it.
            limit(topicNameRW.build().limit());

            return this;
        }

        public MqttPublishFW.Builder topicName(
            final String16FW value)
        {
            final String16FW.Builder topicNameRW = topicName();

            topicNameRW.set(value);

            lastFieldSet = INDEX_TOPIC_NAME;

            limit(topicNameRW.build().limit());

            return this;
        }

        public MqttPublishFW.Builder topicName(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final String16FW.Builder topicNameRW = topicName();

            topicNameRW.set(buffer, offset, length);

            lastFieldSet = INDEX_TOPIC_NAME;

            limit(topicNameRW.build().limit());

            return this;
        }

        public MqttPublishFW.Builder properties(
            final Consumer<MqttPropertiesFW.Builder> mutator)
        {
            assert lastFieldSet == INDEX_TOPIC_NAME;

            // The mutator fills the properties in place; the block's end after build becomes this
            // builder's limit.
            MqttPropertiesFW.Builder propertiesRW = this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());

            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        public MqttPublishFW.Builder properties(
            final MqttPropertiesFW value)
        {
            assert lastFieldSet == INDEX_TOPIC_NAME;

            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());

            limit(newLimit);

            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        private OctetsFW.Builder payload()
        {
            // properties are optional; write an empty set when skipped
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(q -> {});
            }

            assert lastFieldSet == INDEX_PROPERTIES;

            // Positions the payload builder right after the properties; all three public payload
            // setters go through here.
            return payloadRW.wrap(buffer(), limit(), maxLimit());
        }

        public MqttPublishFW.Builder payload(
            final OctetsFW value)
        {
            final OctetsFW.Builder payloadRW = payload();

            payloadRW.set(value);

            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;

            return this;
        }

        public MqttPublishFW.Builder payload(
            final Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder payloadRW = payload();

            mutator.accept(payloadRW);

            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;

            return this;
        }

        public MqttPublishFW.Builder payload(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder payloadRW = payload();

            payloadRW.set(buffer, offset, length);

            limit(payloadRW.build().limit());

            lastFieldSet = INDEX_PAYLOAD;

            return this;
        }

        @Override
        public MqttPublishFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            // Resets field order and starts writing at offset, so one builder can be reused for a
            // new packet.
            super.wrap(buffer, offset, maxLimit);

            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public MqttPublishFW.Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            // The writing position comes from the array builder through super.wrap; only field
            // order is reset here.
            super.wrap(array);

            lastFieldSet = -1;

            return this;
        }

        @Override
        public MqttPublishFW.Builder rewrap()
        {
            // Leaves lastFieldSet as it is.
            super.rewrap();

            return this;
        }

        @Override
        public MqttPublishFW build()
        {
            // An unset payload is written empty, and that in turn writes empty properties if those
            // were skipped too; so calling build right after topicName gives a packet with empty
            // properties and an empty payload.
            if (lastFieldSet < INDEX_PAYLOAD)
            {
                payload(q -> {});
            }

            assert lastFieldSet == INDEX_PAYLOAD;

            // Reset so that the next packet's typeAndFlags call passes its order assert.
            lastFieldSet = -1;

            return super.build();
        }
    }
}
