/*
 * Reads and writes a binary record in place over an Agrona buffer. The record starts with two
 * 4-byte ints and a length-prefixed topic string, followed by a flags byte and a 4-byte expiry
 * interval. After those come a content type string, a payload format, a response topic, a binary
 * correlation and an array of user properties, each packed directly after the one before. The
 * reader's wrap walks the fields in that order and wraps one reusable child flyweight per variable
 * field at the previous child's limit, so each later offset depends on the lengths before it and
 * the record ends where the properties array ends. The nested Builder writes the same fields
 * strictly in that order, tracks the last field written, and writes defaults for any fields the
 * caller skipped.
 */
package org.zenlavo.nukleus.mqtt.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.Array32FW;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.MqttBinaryFW;
import org.zenlavo.nukleus.mqtt.internal.types.MqttPayloadFormat;
import org.zenlavo.nukleus.mqtt.internal.types.MqttPayloadFormatFW;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;
import org.zenlavo.nukleus.mqtt.internal.types.codec.MqttUserPropertyFW;

public final class MqttDataExFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE_ID = 0;

    private static final int FIELD_SIZE_TYPE_ID = Integer.BYTES;

    public static final int FIELD_OFFSET_DEFERRED = FIELD_OFFSET_TYPE_ID + FIELD_SIZE_TYPE_ID;

    private static final int FIELD_SIZE_DEFERRED = Integer.BYTES;

    /**
     * Absolute offset 8 from the record start: the topic follows the 4-byte type id and the 4-byte
     * deferred value.
     */
    public static final int FIELD_OFFSET_TOPIC = FIELD_OFFSET_DEFERRED + FIELD_SIZE_DEFERRED;

    /**
     * Offsets from here through the content type are relative to the end of the topic, not to the
     * record start. Flags sit at +0, the expiry interval at +1 and the content type at +5, because
     * the topic's length is only known once it is wrapped.
     */
    public static final int FIELD_OFFSET_FLAGS = 0;

    private static final int FIELD_SIZE_FLAGS = Byte.BYTES;

    public static final int FIELD_OFFSET_EXPIRY_INTERVAL = FIELD_OFFSET_FLAGS + FIELD_SIZE_FLAGS;

    private static final int FIELD_SIZE_EXPIRY_INTERVAL = Integer.BYTES;

    public static final int FIELD_OFFSET_CONTENT_TYPE = FIELD_OFFSET_EXPIRY_INTERVAL + FIELD_SIZE_EXPIRY_INTERVAL;

    /**
     * These zero offsets mean each remaining field begins exactly where the previous
     * variable-length field ends. wrap and tryWrap add them to that field's limit.
     */
    public static final int FIELD_OFFSET_FORMAT = 0;

    public static final int FIELD_OFFSET_RESPONSE_TOPIC = 0;

    public static final int FIELD_OFFSET_CORRELATION = 0;

    public static final int FIELD_OFFSET_PROPERTIES = 0;

    /**
     * Child flyweights are reused across wraps, and the getters return these same instances. What
     * they show therefore changes on the next wrap of this object.
     */
    private String16FW topicRO = new String16FW();
    private String16FW contentTypeRO = new String16FW();
    private MqttPayloadFormatFW formatRO = new MqttPayloadFormatFW();
    private String16FW responseTopicRO = new String16FW();
    private final MqttBinaryFW correlationRO = new MqttBinaryFW();
    private final Array32FW<MqttUserPropertyFW> propertiesRO =
        new Array32FW<MqttUserPropertyFW>(new MqttUserPropertyFW());

    public int typeId()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_TYPE_ID);
    }

    public int deferred()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_DEFERRED);
    }

    public String16FW topic()
    {
        return topicRO;
    }

    /**
     * Read at the topic's limit rather than at a fixed offset, since the topic has variable
     * length. Masking with 0xff turns the signed byte into 0..255, so a stored 200 reads back as
     * 200 rather than -56.
     */
    public int flags()
    {
        return buffer().getByte(topicRO.limit()) & 0xff;
    }

    /**
     * Four bytes that follow the one-byte flags, so they start at the topic limit + 1.
     */
    public int expiryInterval()
    {
        return buffer().getInt(topicRO.limit() + FIELD_OFFSET_EXPIRY_INTERVAL);
    }

    public String16FW contentType()
    {
        return contentTypeRO;
    }

    public MqttPayloadFormatFW format()
    {
        return formatRO;
    }

    public String16FW responseTopic()
    {
        return responseTopicRO;
    }

    public MqttBinaryFW correlation()
    {
        return correlationRO;
    }

    public Array32FW<MqttUserPropertyFW> properties()
    {
        return propertiesRO;
    }

    @Override
    public MqttDataExFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Each child is wrapped at the limit of the child before it, so this order is required.
        // Example: if the topic's limit is 13, the flags are at 13, the expiry interval at 14 and
        // the content type at 18.
        this.topicRO.wrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit);
        this.contentTypeRO.wrap(buffer, this.topicRO.limit() + FIELD_OFFSET_CONTENT_TYPE, maxLimit);
        this.formatRO.wrap(buffer, this.contentTypeRO.limit() + FIELD_OFFSET_FORMAT, maxLimit);
        this.responseTopicRO.wrap(buffer, this.formatRO.limit() + FIELD_OFFSET_RESPONSE_TOPIC, maxLimit);
        this.correlationRO.wrap(buffer, this.responseTopicRO.limit() + FIELD_OFFSET_CORRELATION, maxLimit);
        this.propertiesRO.wrap(buffer, this.correlationRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit);
        // Checked only after every child is wrapped, because limit() is the properties array's
        // limit, which is the end of the whole record.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public MqttDataExFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Unlike wrap, this returns null instead of failing when any step does not fit within
        // maxLimit. Once one step returns null, the children after it are not rewrapped.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == this.topicRO.tryWrap(buffer, offset + FIELD_OFFSET_TOPIC, maxLimit))
        {
            return null;
        }

        if (null == this.contentTypeRO.tryWrap(buffer, this.topicRO.limit() + FIELD_OFFSET_CONTENT_TYPE, maxLimit))
        {
            return null;
        }

        if (null == this.formatRO.tryWrap(buffer, this.contentTypeRO.limit() + FIELD_OFFSET_FORMAT, maxLimit))
        {
            return null;
        }

        if (null == this.responseTopicRO.tryWrap(buffer, this.formatRO.limit() + FIELD_OFFSET_RESPONSE_TOPIC, maxLimit))
        {
            return null;
        }

        if (null == this.correlationRO.tryWrap(buffer, this.responseTopicRO.limit() + FIELD_OFFSET_CORRELATION, maxLimit))
        {
            return null;
        }

        if (null == this.propertiesRO.tryWrap(buffer, this.correlationRO.limit() + FIELD_OFFSET_PROPERTIES, maxLimit))
        {
            return null;
        }

        // Final bound on the record's end, which the properties child determines.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The record has no length field of its own; it ends where its last field ends.
        return propertiesRO.limit();
    }

    @Override
    public String toString()
    {
        // The three strings are decoded with asString, while the format, correlation and
        // properties are rendered through their own toString.
        return String.format("MQTT_DATA_EX [typeId=%d, deferred=%d, topic=%s, flags=%d, expiryInterval=%d, "
                + "contentType=%s, format=%s, responseTopic=%s, correlation=%s, properties=%s]",
                typeId(),
                deferred(),
                topicRO.asString(),
                flags(),
                expiryInterval(),
                contentTypeRO.asString(),
                format(),
                responseTopicRO.asString(),
                correlation(),
                properties());
    }

    /**
     * Writes fields forward from the wrap offset, one at a time in layout order. lastFieldSet
     * holds the index of the last field written, and each setter asserts that its predecessor was
     * that field. Setters from the topic onward first write defaults for skipped predecessors by
     * calling the previous field's setter, which recurses further back. typeId has no default, so
     * it must be written first.
     */
    public static final class Builder extends Flyweight.Builder<MqttDataExFW>
    {
        /**
         * Field indices follow the layout order and are compared against lastFieldSet. The
         * DEFAULT_ constants are the values written for a field the caller skipped.
         */
        private static final int INDEX_TYPE_ID = 0;
        private static final int INDEX_DEFERRED = INDEX_TYPE_ID + 1;
        public static final int DEFAULT_DEFERRED = 0;
        private static final int INDEX_TOPIC = INDEX_DEFERRED + 1;
        public static final String DEFAULT_TOPIC = null;
        private static final int INDEX_FLAGS = INDEX_TOPIC + 1;
        public static final int DEFAULT_FLAGS = 0;
        private static final int INDEX_EXPIRY_INTERVAL = INDEX_FLAGS + 1;
        /**
         * An expiry interval the caller never set is written as -1.
         */
        public static final int DEFAULT_EXPIRY_INTERVAL = -1;
        private static final int INDEX_CONTENT_TYPE = INDEX_EXPIRY_INTERVAL + 1;
        public static final String DEFAULT_CONTENT_TYPE = null;
        private static final int INDEX_FORMAT = INDEX_CONTENT_TYPE + 1;
        public static final MqttPayloadFormat DEFAULT_FORMAT = MqttPayloadFormat.BINARY;
        private static final int INDEX_RESPONSE_TOPIC = INDEX_FORMAT + 1;
        public static final String DEFAULT_RESPONSE_TOPIC = null;
        private static final int INDEX_CORRELATION = INDEX_RESPONSE_TOPIC + 1;

        private static final int INDEX_PROPERTIES = INDEX_CORRELATION + 1;
        private static final int FIELD_COUNT = INDEX_PROPERTIES + 1;

        private final String16FW.Builder topicRW = new String16FW.Builder();
        private final String16FW.Builder contentTypeRW = new String16FW.Builder();
        private final MqttPayloadFormatFW.Builder formatRW = new MqttPayloadFormatFW.Builder();
        private final String16FW.Builder responseTopicRW = new String16FW.Builder();
        private final MqttBinaryFW.Builder correlationRW = new MqttBinaryFW.Builder();
        private final Array32FW.Builder<MqttUserPropertyFW.Builder, MqttUserPropertyFW> propertiesRW =
                new Array32FW.Builder<>(new MqttUserPropertyFW.Builder(),  new MqttUserPropertyFW());

        /**
         * -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttDataExFW());
        }

        public Builder typeId(
            int typeId)
        {
            final int FIELD_SIZE = FIELD_SIZE_TYPE_ID;
            // Valid only as the first write after wrap; when assertions are enabled, any other
            // order fails here.
            assert lastFieldSet == INDEX_TYPE_ID - 1;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), typeId);
            lastFieldSet = INDEX_TYPE_ID;
            limit(newLimit);
            return this;
        }

        public Builder deferred(
            int deferred)
        {
            final int FIELD_SIZE = FIELD_SIZE_DEFERRED;
            // Asserts that typeId was the last write. This holds even when topic() writes deferred
            // as a default, so typeId still has to come first.
            assert lastFieldSet == INDEX_DEFERRED - 1;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), deferred);
            lastFieldSet = INDEX_DEFERRED;
            limit(newLimit);
            return this;
        }

        /**
         * Writes the default deferred value if needed, then points the reusable string builder at
         * the current limit so the string is encoded in place.
         */
        private String16FW.Builder topic()
        {
            if (lastFieldSet < INDEX_DEFERRED)
            {
                deferred(DEFAULT_DEFERRED);
            }
            assert lastFieldSet == INDEX_DEFERRED;
            return topicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder topic(
            String value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_TOPIC;
            // build() on the child returns the end of the encoded string, which becomes this
            // builder's write position for the next field.
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            String16FW value)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder topic(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder topicRW = topic();
            topicRW.set(value, offset, length);
            lastFieldSet = INDEX_TOPIC;
            limit(topicRW.build().limit());
            return this;
        }

        public Builder flags(
            int flags)
        {
            // Flags occupy one byte, so only 0..255 is accepted. For example, 256 throws "too
            // high" before anything is written.
            if (flags < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"flags\"", flags));
            }

            if (flags > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"flags\"", flags));
            }

            final int FIELD_SIZE = FIELD_SIZE_FLAGS;
            // If the topic was skipped, DEFAULT_TOPIC, which is null, is written through
            // topic(String).
            if (lastFieldSet < INDEX_TOPIC)
            {
                topic(DEFAULT_TOPIC);
            }
            assert lastFieldSet == INDEX_TOPIC;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            // Values 128..255 are stored as negative bytes and restored to their original value by
            // the reader's 0xff mask.
            buffer().putByte(limit(), (byte)(flags & 0xFF));
            lastFieldSet = INDEX_FLAGS;
            limit(newLimit);
            return this;
        }

        public Builder expiryInterval(
            int sessionExpiryInterval)
        {
            final int FIELD_SIZE = FIELD_SIZE_EXPIRY_INTERVAL;
            // If the flags were skipped, DEFAULT_FLAGS (0) is written first, which in turn fills
            // the topic and deferred if they were skipped too.
            if (lastFieldSet < INDEX_FLAGS)
            {
                flags(DEFAULT_FLAGS);
            }
            assert lastFieldSet == INDEX_FLAGS;
            final int newLimit = limit() + FIELD_SIZE;
            checkLimit(newLimit, maxLimit());
            // Stored as a plain 4-byte int at the current limit, directly after the flags byte.
            buffer().putInt(limit(), sessionExpiryInterval);
            lastFieldSet = INDEX_EXPIRY_INTERVAL;
            limit(newLimit);
            return this;
        }

        private String16FW.Builder contentType()
        {
            if (lastFieldSet < INDEX_EXPIRY_INTERVAL)
            {
                expiryInterval(DEFAULT_EXPIRY_INTERVAL);
            }
            assert lastFieldSet == INDEX_EXPIRY_INTERVAL;
            return contentTypeRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder contentType(
            String value)
        {
            final String16FW.Builder contentTypeRW = contentType();
            contentTypeRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());
            return this;
        }

        public Builder contentType(
            String16FW value)
        {
            final String16FW.Builder contentTypeRW = contentType();
            contentTypeRW.set(value);
            lastFieldSet = INDEX_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());
            return this;
        }

        public Builder contentType(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder contentTypeRW = contentType();
            contentTypeRW.set(value, offset, length);
            lastFieldSet = INDEX_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());
            return this;
        }

        public Builder format(
            Consumer<MqttPayloadFormatFW.Builder> mutator)
        {
            // The format can be written in two ways: through a mutator on a child builder placed
            // at the current limit, or by copying the bytes of a format that is already encoded.
            if (lastFieldSet < INDEX_CONTENT_TYPE)
            {
                contentType(DEFAULT_CONTENT_TYPE);
            }
            assert lastFieldSet == INDEX_CONTENT_TYPE;
            final MqttPayloadFormatFW.Builder formatRW = this.formatRW.wrap(buffer(), limit(), maxLimit());
            // The mutator sets the child's value; build() then returns the end, which becomes the
            // next write position.
            mutator.accept(formatRW);
            limit(formatRW.build().limit());
            lastFieldSet = INDEX_FORMAT;
            return this;
        }

        public Builder format(
            MqttPayloadFormatFW value)
        {
            if (lastFieldSet < INDEX_CONTENT_TYPE)
            {
                contentType(DEFAULT_CONTENT_TYPE);
            }
            assert lastFieldSet == INDEX_CONTENT_TYPE;
            // Copies value.sizeof() raw bytes from the given flyweight's buffer. checkLimit runs
            // against this builder's maxLimit before the copy.
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_FORMAT;
            return this;
        }

        private String16FW.Builder responseTopic()
        {
            if (lastFieldSet < INDEX_FORMAT)
            {
                // A skipped format is written as BINARY through the mutator path.
                format(e -> e.set(DEFAULT_FORMAT));
            }
            assert lastFieldSet == INDEX_FORMAT;
            return responseTopicRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder responseTopic(
            String value)
        {
            final String16FW.Builder responseTopicRW = responseTopic();
            responseTopicRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_RESPONSE_TOPIC;
            limit(responseTopicRW.build().limit());
            return this;
        }

        public Builder responseTopic(
            String16FW value)
        {
            final String16FW.Builder responseTopicRW = responseTopic();
            responseTopicRW.set(value);
            lastFieldSet = INDEX_RESPONSE_TOPIC;
            limit(responseTopicRW.build().limit());
            return this;
        }

        public Builder responseTopic(
            DirectBuffer value,
            int offset,
            int length)
        {
            final String16FW.Builder responseTopicRW = responseTopic();
            responseTopicRW.set(value, offset, length);
            lastFieldSet = INDEX_RESPONSE_TOPIC;
            limit(responseTopicRW.build().limit());
            return this;
        }

        public Builder correlation(
            Consumer<MqttBinaryFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_RESPONSE_TOPIC)
            {
                // A skipped response topic is written as DEFAULT_RESPONSE_TOPIC (null) through
                // responseTopic(String).
                responseTopic(DEFAULT_RESPONSE_TOPIC);
            }
            assert lastFieldSet == INDEX_RESPONSE_TOPIC;
            final MqttBinaryFW.Builder correlationRW = this.correlationRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(correlationRW);
            limit(correlationRW.build().limit());
            lastFieldSet = INDEX_CORRELATION;
            return this;
        }

        public Builder correlation(
            MqttBinaryFW value)
        {
            if (lastFieldSet < INDEX_RESPONSE_TOPIC)
            {
                responseTopic(DEFAULT_RESPONSE_TOPIC);
            }
            assert lastFieldSet == INDEX_RESPONSE_TOPIC;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CORRELATION;
            return this;
        }

        public Builder properties(
            Consumer<Array32FW.Builder<MqttUserPropertyFW.Builder, MqttUserPropertyFW>> mutator)
        {
            if (lastFieldSet < INDEX_CORRELATION)
            {
                // A skipped correlation is written with an empty mutator, so the child builder
                // alone decides its bytes.
                correlation(co -> {});
            }
            assert lastFieldSet == INDEX_CORRELATION;
            final Array32FW.Builder<MqttUserPropertyFW.Builder, MqttUserPropertyFW> propertiesRW =
                this.propertiesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(propertiesRW);
            limit(propertiesRW.build().limit());
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        public Builder properties(
            Array32FW<MqttUserPropertyFW> value)
        {
            if (lastFieldSet < INDEX_CORRELATION)
            {
                correlation(co -> {});
            }
            assert lastFieldSet == INDEX_CORRELATION;
            final int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Appends one user property per call. The array builder is wrapped only for the first item
         * after the correlation, so repeated calls add to the same array. Each call rebuilds the
         * array to move this builder's limit past it, since the array grows with every item.
         */
        public Builder propertiesItem(
            Consumer<MqttUserPropertyFW.Builder> mutator)
        {
            if (lastFieldSet < INDEX_CORRELATION)
            {
                correlation(co -> {});
            }
            // Uses >= rather than == because an earlier call may already have started the
            // properties field.
            assert lastFieldSet >= INDEX_CORRELATION;
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                propertiesRW.wrap(buffer(), limit(), maxLimit());
            }
            propertiesRW.item(mutator);
            limit(propertiesRW.build().limit());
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

            // Resets the field order and starts writing at offset, so the builder can be reused
            // for a new record.
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the field order is reset here; the base builder's array wrap decides the write
            // position.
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
        public MqttDataExFW build()
        {
            // Fills every unset field with its default down the chain. After only typeId(7), this
            // writes deferred 0, a null topic, flags 0, expiry -1, a null content type, BINARY
            // format, a null response topic, an empty-mutator correlation and an empty properties
            // array.
            if (lastFieldSet < INDEX_PROPERTIES)
            {
                properties(fc -> {});
            }
            assert lastFieldSet == INDEX_PROPERTIES;
            // Reset before the base build so that the next record again starts from typeId.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
