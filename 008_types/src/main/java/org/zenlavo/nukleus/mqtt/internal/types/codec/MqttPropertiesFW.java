/*
 * Reads and writes a length-prefixed block: a Varbyteuint32FW length followed by exactly that many
 * raw bytes exposed as an OctetsFW. On read, wrap and tryWrap decode the length first and then
 * bound the value view to that many bytes right after it, so the block's limit is the value's end.
 * The Builder records the length it writes and checks each value against it, throwing
 * IllegalStateException on a mismatch. An unset length defaults to 0, and build fills in an empty
 * value when none was written, so a builder that is only wrapped and then built yields an empty
 * block.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.ArrayFW;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public final class MqttPropertiesFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;



    // relative to the end of the variable-length length field
    public static final int FIELD_OFFSET_VALUE = 0;


    private final Varbyteuint32FW lengthRO = new Varbyteuint32FW();
    /**
     * Reused view over the payload bytes; value() hands out this same object, so it changes with
     * the next wrap.
     */
    private final OctetsFW valueRO = new OctetsFW();


    public int length()
    {
        return lengthRO.value();
    }

    public OctetsFW value()
    {
        return valueRO;
    }


    @Override
    public MqttPropertiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        lengthRO.wrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit);
        // The value starts at the length field's end and stops length bytes later, e.g. a length
        // field taking one byte at offset 0 and holding 5 gives a value over bytes 1..5 and a
        // limit of 6.
        valueRO.wrap(buffer, lengthRO.limit() + FIELD_OFFSET_VALUE, lengthRO.limit() + FIELD_OFFSET_VALUE + length());
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public MqttPropertiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }


        if (null == lengthRO.tryWrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit))
        {
            return null;
        }

        // The value's end is computed and checked against maxLimit before it is wrapped, so a
        // length that claims more bytes than remain makes tryWrap return null.
        int limit = lengthRO.limit() + FIELD_OFFSET_VALUE + length();
        if (limit > maxLimit ||
            null == valueRO.tryWrap(buffer, lengthRO.limit() + FIELD_OFFSET_VALUE, limit))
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
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MQTT_PROPERTIES [length=%s, value=%s]",
            length(),
            value());
    }

    public static final class Builder extends Flyweight.Builder<MqttPropertiesFW>
    {
        private static final int INDEX_LENGTH = 0;
        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_VALUE = 1;
        private static final int FIELD_COUNT = 2;

        /**
         * Byte count announced by the length field; the value setters compare the number of bytes
         * they write against it.
         */
        private int dynamicValueLength;

        private final Varbyteuint32FW.Builder lengthRW = new Varbyteuint32FW.Builder();
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MqttPropertiesFW());
        }

        public Builder length(
            int value)
        {
            assert lastFieldSet == INDEX_LENGTH - 1;
            Varbyteuint32FW.Builder lengthRW = this.lengthRW.wrap(buffer(), limit(), maxLimit());
            lengthRW.set(value);
            // Keeping the int lets the value setters check their byte count without decoding the
            // number just written.
            dynamicValueLength = value;
            limit(lengthRW.build().limit());
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        public Builder length(
            Varbyteuint32FW value)
        {
            assert lastFieldSet == INDEX_LENGTH - 1;
            int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            // Taken from the decoded number, so a copied length constrains the value just as an
            // int length does.
            dynamicValueLength = value.value();
            limit(newLimit);
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        private OctetsFW.Builder value()
        {
            // If no length has been written yet, a length of 0 is written first, so the value
            // still follows a length field.
            if (lastFieldSet < INDEX_LENGTH)
            {
                length(DEFAULT_LENGTH);
            }
            assert lastFieldSet == INDEX_LENGTH;
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder valueRW = value();
            final int newLimit;
            final int length$;
            if (value == null)
            {
                // A null value writes nothing, which passes the check only when the length is 0.
                length$ = 0;
                newLimit = limit();
            }
            else
            {
                valueRW.set(value);
                newLimit = valueRW.build().limit();
                length$ = newLimit - limit();
            }
            // On a mismatch the value bytes may already be in the buffer, but the limit and
            // lastFieldSet stay where they were.
            if (length$ != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    length$,
                    dynamicValueLength,
                    "length"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder valueRW = value();
            // The mutator writes through the shared OctetsFW builder, and the bytes it wrote are
            // counted afterwards, e.g. writing 3 bytes after length(3) passes while writing 4
            // throws.
            mutator.accept(valueRW);
            final int newLimit = valueRW.build().limit();
            final int length$ = newLimit - limit();
            if (length$ != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    length$,
                    dynamicValueLength,
                    "length"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            final int newLimit = valueRW.build().limit();
            final int length$ = newLimit - limit();
            if (length$ != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    length$,
                    dynamicValueLength,
                    "length"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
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
        public MqttPropertiesFW build()
        {
            if (lastFieldSet < INDEX_VALUE)
            {
                // Without a value an empty one is written, so build succeeds only if the length is
                // 0, e.g. after length(2) with no value it throws IllegalStateException.
                value(v -> {});
            }
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = -1;
            return super.build();
        }
    }

}
