/*
 * Reads and writes a header record laid out as a String16FW key, then a four-byte value length,
 * then that many value bytes, where a length of -1 marks an absent value. The reader wraps the key
 * first and finds the length and value from the key's limit, so every field after the key sits at
 * a shifting offset. The builder must set the key before the value. Setting the value writes a
 * placeholder length, builds the bytes after it, then steps back to overwrite the length with the
 * real count. A build with no value set stores an absent value.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public final class KafkaHeaderFW extends Flyweight
{

    public static final int FIELD_OFFSET_KEY = 0;
    /**
     * Offset of the value length counted from the end of the key, not from the start of the
     * record.
     */
    public static final int FIELD_OFFSET_VALUE_LEN = 0;
    private static final int FIELD_SIZE_VALUE_LEN = 4;
    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_VALUE_LEN + FIELD_SIZE_VALUE_LEN;

    private final String16FW keyRO = new String16FW();
    private OctetsFW valueRO = new OctetsFW();

    public String16FW key()
    {
        return keyRO;
    }

    public int valueLen()
    {
        // The length is read at the key's limit, so the key must already be wrapped.
        return buffer().getInt(keyRO.limit() + FIELD_OFFSET_VALUE_LEN);
    }

    public OctetsFW value()
    {
        // A length of -1 yields null, while a length of zero yields an empty OctetsFW.
        return (valueLen() == -1) ? null : valueRO;
    }

    @Override
    public KafkaHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        keyRO.wrap(buffer, offset + FIELD_OFFSET_KEY, maxLimit);
        // A -1 length is treated as zero bytes so the value view is empty. For example, a key
        // limit of 8 puts the value at 12; a length of 5 ends it at 17, and a length of -1 ends it
        // at 12.
        valueRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE, keyRO.limit() + FIELD_OFFSET_VALUE + (valueLen() == -1 ? 0 : valueLen()));

        // Rejects a record whose value would run past maxLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // The record ends where the value ends, so an absent value ends right after the length
        // field.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_HEADER [key=%s, valueLen=%d, value=%s]",
                keyRO.asString(), valueLen(), value());
    }

    public static final class Builder extends Flyweight.Builder<KafkaHeaderFW>
    {
        private static final int INDEX_KEY = 0;
        private static final int DEFAULT_VALUE_LEN = 0;

        private static final int INDEX_VALUE= 1;

        private static final int FIELD_COUNT = 2;

        private final String16FW.Builder keyRW = new String16FW.Builder();

        /**
         * Buffer index of the length field written by value(), kept so the length can be rewritten
         * once the value's size is known; -1 until a value is started.
         */
        private int dynamicOffsetValueLen;
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();
        /**
         * Index of the last field written, used to enforce key-then-value order; -1 means none
         * since wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaHeaderFW());
        }

        private String16FW.Builder key()
        {
            // The key must be the first field written after wrap or build.
            assert this.lastFieldSet == -1;
            return keyRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder key(
            String asString)
        {
            String16FW.Builder keyRW = key();
            keyRW.set(asString, StandardCharsets.UTF_8);
            this.lastFieldSet = INDEX_KEY;
            final String16FW key = keyRW.build();
            limit(key.limit());
            return this;
        }

        public Builder key(
            String16FW key)
        {
            String16FW.Builder keyRW = key();
            keyRW.set(key);
            this.lastFieldSet = INDEX_KEY;
            final String16FW key0 = keyRW.build();
            limit(key0.limit());
            return this;
        }

        public Builder key(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder keyRW = key();
            keyRW.set(buffer, offset, length);
            this.lastFieldSet = INDEX_KEY;
            final String16FW key0 = keyRW.build();
            limit(key0.limit());
            return this;
        }

        private Builder valueLen(int valueLen)
        {
            int newLimit = limit() + FIELD_SIZE_VALUE_LEN;
            checkLimit(newLimit, maxLimit());

            buffer().putInt(limit(), valueLen);
            // Remembers where the length went before advancing, so a later call can rewind to it.
            dynamicOffsetValueLen = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder value()
        {
            // Writes a zero placeholder length and places the value builder just after it.
            valueLen(DEFAULT_VALUE_LEN);
            assert this.lastFieldSet == INDEX_KEY;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder value(OctetsFW value)
        {
            final OctetsFW.Builder valueBuilder = value();
            final int valueLen;
            int newLimit;
            if(value == null)
            {
                valueLen = -1;
                // A null value adds no bytes, so the record ends right after the length field.
                newLimit = limit();
            }
            else
            {
                valueBuilder.set(value);
                final OctetsFW built = valueBuilder.build();
                newLimit = built.limit();
                // For example, value bytes starting at 12 with a built limit of 17 give a length
                // of 5.
                valueLen = newLimit - limit();
            }
            // Rewinds to the length field, overwrites the placeholder, then restores the limit to
            // the end of the value.
            limit(dynamicOffsetValueLen);
            valueLen(valueLen);
            limit(newLimit);
            this.lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(Consumer<OctetsFW.Builder> valueBuilder)
        {
            final OctetsFW.Builder value = value();
            valueBuilder.accept(value);
            final OctetsFW built = value.build();
            final int newLimit = built.limit();
            // The length is taken from whatever the consumer wrote, then stored by the same
            // rewind-and-overwrite steps.
            final int valueLen = newLimit - limit();
            limit(dynamicOffsetValueLen);
            valueLen(valueLen);
            limit(newLimit);
            this.lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(DirectBuffer buffer, int offset, int length)
        {
            // Copies the given bytes through the consumer overload.
            return value(v -> v.set(buffer, offset, length));
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Clears per-record state so a reused builder starts again at the key.
            this.dynamicOffsetValueLen = -1;
            this.lastFieldSet = -1;
            super.wrap(buffer, offset, maxLimit);
            // The record is empty until the key is written.
            limit(offset);
            return this;
        }

        @Override
        public KafkaHeaderFW build()
        {
            if (lastFieldSet < INDEX_VALUE)
            {
                // With no value set, writes an empty value and then rewrites its length as -1, so
                // the result has an absent value rather than an empty one. If the key was not set
                // either, the assert in value() fails when assertions are enabled.
                value(b -> {});
                final int limit = limit();
                limit(dynamicOffsetValueLen);
                valueLen(-1);
                limit(limit);
            }
            assert this.lastFieldSet == INDEX_VALUE;
            // Resets the order so the next record must start with its key.
            this.lastFieldSet = -1;
            return super.build();
        }
    }

}
