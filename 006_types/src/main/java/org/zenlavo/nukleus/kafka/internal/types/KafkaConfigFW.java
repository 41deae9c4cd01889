/*
 * Reads and writes a config entry as two String16FW fields laid back to back: the value starts
 * where the name ends and the entry ends where the value ends. The reader flyweights are created
 * once and rewrapped on each wrap. The Builder writes name then value at its running limit, checks
 * that order with asserts, and on build writes a null value if none was given.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

/**
 * A config entry: its name, then its value (null when the value is unknown or hidden).
 */
public final class KafkaConfigFW extends Flyweight
{
    private final String16FW nameRO = new String16FW();

    private final String16FW valueRO = new String16FW();

    public String16FW name()
    {
        return nameRO;
    }

    public String16FW value()
    {
        return valueRO;
    }

    @Override
    public KafkaConfigFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        nameRO.wrap(buffer, offset, maxLimit);
        // The value's position is known only once the name's length has been read, so these two
        // wraps must run in this order.
        valueRO.wrap(buffer, nameRO.limit(), maxLimit);
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public KafkaConfigFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) ||
            null == nameRO.tryWrap(buffer, offset, maxLimit) ||
            null == valueRO.tryWrap(buffer, nameRO.limit(), maxLimit))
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
        return String.format("KAFKA_CONFIG [name=%s, value=%s]", nameRO.asString(), valueRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<KafkaConfigFW>
    {
        private static final int INDEX_NAME = 0;

        private static final int INDEX_VALUE = 1;

        private final String16FW.Builder nameRW = new String16FW.Builder();

        private final String16FW.Builder valueRW = new String16FW.Builder();

        /**
         * Index of the last field written, -1 for none; each setter asserts it is one below its
         * own index, so name must come before value and neither may repeat; the check runs only
         * with assertions enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new KafkaConfigFW());
        }

        public Builder name(
            String value)
        {
            assert lastFieldSet == INDEX_NAME - 1;
            // Writes at limit(), which is the entry's start after wrap(buffer, ...) and the
            // array's end after wrap(array).
            String16FW.Builder nameRW = this.nameRW.wrap(buffer(), limit(), maxLimit());
            nameRW.set(value, StandardCharsets.UTF_8);
            limit(nameRW.build().limit());
            lastFieldSet = INDEX_NAME;
            return this;
        }

        public Builder value(
            String value)
        {
            assert lastFieldSet == INDEX_VALUE - 1;
            String16FW.Builder valueRW = this.valueRW.wrap(buffer(), limit(), maxLimit());
            valueRW.set(value, StandardCharsets.UTF_8);
            limit(valueRW.build().limit());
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
        public KafkaConfigFW build()
        {
            // A name-only entry still gets a value field, so limit, taken from the value, covers
            // the whole entry.
            if (lastFieldSet < INDEX_VALUE)
            {
                value(null);
            }
            // Reset so a following name() is accepted as the start of a new entry.
            lastFieldSet = -1;
            return super.build();
        }
    }
}
