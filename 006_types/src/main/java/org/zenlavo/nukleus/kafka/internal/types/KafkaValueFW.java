/*
 * Reads and writes a nullable byte string, encoded as a Varint32FW length followed by that many
 * bytes; a length of -1 stands for null and has no bytes after it. Wrapping first decodes the
 * length and then places the OctetsFW view just after it, so the record ends where the octets end.
 * The Builder writes the length and then the value, and checks that the bytes written match the
 * declared length. In build it fills in a null value when fields are missing.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class KafkaValueFW extends Flyweight
{
    public static final int FIELD_OFFSET_LENGTH = 0;

    /**
     * Measured from the end of the varint length, not from the record start, because the length's
     * encoded size varies.
     */
    public static final int FIELD_OFFSET_VALUE = 0;

    private final Varint32FW lengthRO = new Varint32FW();

    /**
     * A reused view over the payload; value() hides it when the length is -1.
     */
    private OctetsFW valueRO = new OctetsFW();

    public int length()
    {
        return lengthRO.value();
    }

    public OctetsFW value()
    {
        // A length of -1 means null, so callers must handle a null return, which is distinct from
        // an empty OctetsFW.
        return length() == -1 ? null : valueRO;
    }

    @Override
    public KafkaValueFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        lengthRO.wrap(buffer, offset + FIELD_OFFSET_LENGTH, maxLimit);
        // For null the view has zero size. For example, a one-byte length at offset 10 holding 4
        // gives a view over 11 to 15, while -1 gives 11 to 11.
        valueRO.wrap(buffer, lengthRO.limit() + FIELD_OFFSET_VALUE, lengthRO.limit() + FIELD_OFFSET_VALUE +
                (length() == -1 ? 0 : length()));
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public KafkaValueFW tryWrap(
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

        // The end is computed before the octets are wrapped, so a declared length that runs past
        // maxLimit yields null instead of a view beyond the input.
        int limit = lengthRO.limit() + FIELD_OFFSET_VALUE + (length() == -1 ? 0 : length());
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
        // The record ends where the payload ends, a position that already includes the varint's
        // size.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("KAFKA_VALUE [length=%s, value=%s]", length(), value());
    }

    public static final class Builder extends Flyweight.Builder<KafkaValueFW>
    {
        private static final int INDEX_LENGTH = 0;

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_VALUE = 1;

        private static final int FIELD_COUNT = INDEX_VALUE + 1;

        /**
         * The length declared by either length setter, with -1 for null; each value setter
         * compares its byte count against it.
         */
        private int dynamicValueLength;

        private final Varint32FW.Builder lengthRW = new Varint32FW.Builder();

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaValueFW());
        }

        public Builder length(
            int value)
        {
            assert lastFieldSet == (INDEX_LENGTH - 1);
            // Encodes the varint at the current limit, then moves the builder's limit to the end
            // of the encoded length.
            Varint32FW.Builder lengthRW =
                this.lengthRW.wrap(buffer(), limit(), maxLimit());
            lengthRW.set(value);
            dynamicValueLength = value;
            limit(lengthRW.build().limit());
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        public Builder length(
            Varint32FW field)
        {
            assert lastFieldSet == (INDEX_LENGTH - 1);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            // Copies an already encoded varint byte for byte, and the expected length is taken
            // from its value().
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            dynamicValueLength = field.value();
            limit(newLimit);
            lastFieldSet = INDEX_LENGTH;
            return this;
        }

        private OctetsFW.Builder value()
        {
            // If the value is set before the length, the length defaults to 0, so a non-empty
            // value fails the size check. For example, five bytes give size 5 against 0 and throw.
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
            OctetsFW.Builder valueRW = value();
            int newLimit;
            int size;
            // A null value writes no bytes and counts as size -1, so it only passes when
            // length(-1) was declared.
            if (value == null)
            {
                size = -1;
                newLimit = limit();
            }
            else
            {
                valueRW.set(value);
                newLimit = valueRW.build().limit();
                size = newLimit - limit();
            }
            // For example, length(3) followed by a three-byte value moves the limit by 3 and
            // passes, while a two-byte value throws IllegalStateException.
            if (size != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    size, dynamicValueLength, "length"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder valueRW = value();
            // The mutator writes into the octets builder positioned after the length, and the size
            // is measured from whatever it wrote.
            mutator.accept(valueRW);
            int newLimit = valueRW.build().limit();
            int size = newLimit - limit();
            if (size != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    size, dynamicValueLength, "length"));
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
            OctetsFW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            int newLimit = valueRW.build().limit();
            int size = newLimit - limit();
            if (size != dynamicValueLength)
            {
                throw new IllegalStateException(String.format(
                    "%d bytes have been set for field \"value\", does not match value %d set in %s",
                    size, dynamicValueLength, "length"));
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
        public KafkaValueFW build()
        {
            // Missing fields default to null: with nothing set, it writes length -1 and a null
            // value. If only a length other than -1 was set, the null value fails the size check
            // and throws.
            if (lastFieldSet < INDEX_VALUE)
            {
                if (lastFieldSet < INDEX_LENGTH)
                {
                    length(-1);
                }
                value((OctetsFW) null);
            }
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
