/*
 * Binary data in a stream extension (such as the correlation data): a 32-bit length, then that
 * many bytes. The Builder writes an empty value when no bytes are set.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class MqttBinaryFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    private static final int FIELD_SIZE_LENGTH = Integer.BYTES;

    public static final int FIELD_OFFSET_BYTES = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    /**
     * Reusable view of the payload, wrapped with its maxLimit at the end of the data, so its limit
     * is also this value's limit.
     */
    private final OctetsFW bytesRO = new OctetsFW();

    public int length()
    {
        return buffer().getInt(offset() + FIELD_OFFSET_LENGTH);
    }

    public OctetsFW bytes()
    {
        return bytesRO;
    }

    @Override
    public int limit()
    {
        // Meaningful only after a successful wrap or tryWrap, because it depends on bytesRO having
        // been wrapped there.
        return bytesRO.limit();
    }

    @Override
    public MqttBinaryFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            offset + FIELD_OFFSET_BYTES > maxLimit)
        {
            return null;
        }

        // Example: at offset 0 a stored length of 5 gives limit 4 + 5 = 9; a negative length is
        // caught by the next check before bytesRO is wrapped.
        final int limit = offset + FIELD_OFFSET_BYTES + length();
        if (length() < 0 || limit > maxLimit ||
            null == bytesRO.tryWrap(buffer, offset + FIELD_OFFSET_BYTES, limit))
        {
            return null;
        }

        return this;
    }

    @Override
    public MqttBinaryFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        checkLimit(offset + FIELD_OFFSET_BYTES, maxLimit);
        final int limit = offset + FIELD_OFFSET_BYTES + length();
        checkLimit(limit, maxLimit);
        bytesRO.wrap(buffer, offset + FIELD_OFFSET_BYTES, limit);
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_BINARY [length=%d, bytes=%s]", length(), bytes());
    }

    public static final class Builder extends Flyweight.Builder<MqttBinaryFW>
    {
        private boolean valueSet;

        public Builder()
        {
            super(new MqttBinaryFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Cleared so that a builder reused after a new wrap still gets the empty default in
            // build.
            valueSet = false;
            return this;
        }

        public Builder bytes(
            DirectBuffer value,
            int offset,
            int length)
        {
            // The offset parameter refers to the source buffer, while offset() is where this
            // builder writes.
            final int newLimit = offset() + FIELD_OFFSET_BYTES + length;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(offset() + FIELD_OFFSET_LENGTH, length);
            buffer().putBytes(offset() + FIELD_OFFSET_BYTES, value, offset, length);
            limit(newLimit);
            valueSet = true;
            return this;
        }

        @Override
        public MqttBinaryFW build()
        {
            if (!valueSet)
            {
                // Copies zero bytes, so only a length of 0 is written and the value takes 4 bytes.
                bytes(buffer(), offset(), 0);
            }
            return super.build();
        }
    }
}
