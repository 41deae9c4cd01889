/*
 * Reads and writes one configuration entry: a name string, a value string, then the single-byte
 * flags isReadOnly, isDefault and isSensitive. Both strings vary in length, so wrap places name at
 * the start and value at name's end. Each flag is then read relative to value's end rather than to
 * offset(). The Builder writes the five fields in the same order, placing each string at the
 * current limit and moving past it, and build expects isSensitive to be the last field written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.config;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.nio.charset.StandardCharsets;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

/**
 * CONFIG RESPONSE:
 * <pre>
 *                                                  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                          0      / name                                                           /
 *                                                 /                                                                /
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                                 / value                                                          /
 *                                                 /                                                                /
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *                                                 |isReadOnly     |isDefault      |isSensitive                    |
 *                                                 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public final class ConfigResponseFW extends Flyweight
{
    // static fields

    public static final int FIELD_OFFSET_NAME = 0;

    /**
     * Zero because value begins exactly where name ends; this constant is added to nameRO.limit(),
     * not to offset().
     */
    public static final int FIELD_OFFSET_VALUE = 0;

    /**
     * Flag offsets are counted from the value's end: isReadOnly at 0, isDefault at 1, isSensitive
     * at 2.
     */
    public static final int FIELD_OFFSET_IS_READ_ONLY = 0;
    private static final int FIELD_SIZE_IS_READ_ONLY = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_IS_DEFAULT = FIELD_OFFSET_IS_READ_ONLY + FIELD_SIZE_IS_READ_ONLY;
    private static final int FIELD_SIZE_IS_DEFAULT = BitUtil.SIZE_OF_BYTE;

    public static final int FIELD_OFFSET_IS_SENSITIVE = FIELD_OFFSET_IS_DEFAULT + FIELD_SIZE_IS_DEFAULT;
    private static final int FIELD_SIZE_IS_SENSITIVE = BitUtil.SIZE_OF_BYTE;

    // instance fields
    private final String16FW nameRO = new String16FW(BIG_ENDIAN);
    /**
     * Positioned after nameRO during wrap, so its start moves with the name's length, and every
     * flag read and the entry's limit depend on its limit.
     */
    private final String16FW valueRO = new String16FW(BIG_ENDIAN);

    // methods
    public String16FW name()
    {
        return nameRO;
    }

    public String16FW value()
    {
        return valueRO;
    }

    public byte isReadOnly()
    {
        // valueRO.limit() is an absolute position; if the value ends at 200 this reads byte 200,
        // isDefault reads 201 and isSensitive reads 202.
        return buffer().getByte(valueRO.limit()  + FIELD_OFFSET_IS_READ_ONLY);
    }

    public byte isDefault()
    {
        return buffer().getByte(valueRO.limit()  + FIELD_OFFSET_IS_DEFAULT);
    }

    public byte isSensitive()
    {
        return buffer().getByte(valueRO.limit()  + FIELD_OFFSET_IS_SENSITIVE);
    }

    @Override
    public ConfigResponseFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        nameRO.wrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit);
        // Must follow the name wrap, since the value starts at the name limit just computed.
        valueRO.wrap(buffer, nameRO.limit()  + FIELD_OFFSET_VALUE, maxLimit);

        // This check is what bounds the three flag bytes, which neither string wrap covers.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public ConfigResponseFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        // Name and value are probed in order; a null from either means that string does not fit
        // within maxLimit at its position.
        if (null == nameRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME, maxLimit))
        {
            return null;
        }
        if (null == valueRO.tryWrap(buffer, nameRO.limit()  + FIELD_OFFSET_VALUE, maxLimit))
        {
            return null;
        }
        // Still needed after both strings are accepted, because the three flags after the value
        // lie beyond what the string checks covered.
        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The entry ends at the value's end plus three flag bytes; for a value ending at 200 that
        // is 200 + 2 + 1 = 203.
        return valueRO.limit()  + FIELD_OFFSET_IS_SENSITIVE + FIELD_SIZE_IS_SENSITIVE;
    }

    @Override
    public String toString()
    {
        // Reads both strings and all three flags, so it needs a successful wrap over a complete
        // entry.
        return String.format(
            "CONFIG_RESPONSE [name=%s, value=%s, isReadOnly=%d, isDefault=%d, isSensitive=%d]",
            nameRO.asString(), valueRO.asString(), isReadOnly(), isDefault(), isSensitive());
    }

    public static final class Builder extends Flyweight.Builder<ConfigResponseFW>
    {
        /**
         * Indices fix the write order name, value, isReadOnly, isDefault, isSensitive, and
         * lastFieldSet holds the last one written or -1.
         */
        private static final int INDEX_NAME = 0;
        private static final int INDEX_VALUE = INDEX_NAME + 1;
        private static final int INDEX_IS_READ_ONLY = INDEX_VALUE + 1;
        private static final int INDEX_IS_DEFAULT = INDEX_IS_READ_ONLY + 1;
        private static final int INDEX_IS_SENSITIVE = INDEX_IS_DEFAULT + 1;

        private static final int FIELD_COUNT = INDEX_IS_SENSITIVE + 1;

        private final String16FW.Builder nameRW = new String16FW.Builder(BIG_ENDIAN);
        private final String16FW.Builder valueRW = new String16FW.Builder(BIG_ENDIAN);

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ConfigResponseFW());
        }

        private String16FW.Builder name()
        {
            // Name must come first; its string builder is positioned at the current limit, which
            // wrap set to the starting offset.
            assert lastFieldSet == -1;
            return nameRW.wrap(this.buffer(), this.limit(), maxLimit());
        }

        public Builder name(String name)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(name, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_NAME;
            // Moves the limit past the built name so the value is written directly after it.
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(String16FW name)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(name);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        public Builder name(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder nameRW = name();
            nameRW.set(buffer, offset, length);
            lastFieldSet = INDEX_NAME;
            limit(nameRW.build().limit());
            return this;
        }

        private String16FW.Builder value()
        {
            // The value may only follow the name and starts at the limit the name left behind.
            assert lastFieldSet == INDEX_NAME;
            return valueRW.wrap(this.buffer(), this.limit(), maxLimit());
        }

        public Builder value(String value)
        {
            String16FW.Builder valueRW = value();
            valueRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_VALUE;
            // After the value the limit sits where the three flag bytes begin.
            limit(valueRW.build().limit());
            return this;
        }

        public Builder value(String16FW value)
        {
            String16FW.Builder valueRW = value();
            valueRW.set(value);
            lastFieldSet = INDEX_VALUE;
            limit(valueRW.build().limit());
            return this;
        }

        public Builder value(DirectBuffer buffer, int offset, int length)
        {
            String16FW.Builder valueRW = value();
            valueRW.set(buffer, offset, length);
            lastFieldSet = INDEX_VALUE;
            limit(valueRW.build().limit());
            return this;
        }

        public Builder isReadOnly(byte isReadOnly)
        {
            // Each flag setter checks the one extra byte against maxLimit, writes it at the
            // current limit, then advances the limit by one.
            assert lastFieldSet == INDEX_VALUE;
            int newLimit = limit() + FIELD_SIZE_IS_READ_ONLY;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), isReadOnly);
            lastFieldSet = INDEX_IS_READ_ONLY;
            limit(newLimit);
            return this;
        }

        public Builder isDefault(byte isDefault)
        {
            assert lastFieldSet == INDEX_IS_READ_ONLY;
            int newLimit = limit() + FIELD_SIZE_IS_DEFAULT;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), isDefault);
            lastFieldSet = INDEX_IS_DEFAULT;
            limit(newLimit);
            return this;
        }

        public Builder isSensitive(byte isSensitive)
        {
            // Last field; afterwards the limit is the value's end plus three.
            assert lastFieldSet == INDEX_IS_DEFAULT;
            int newLimit = limit() + FIELD_SIZE_IS_SENSITIVE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), isSensitive);
            lastFieldSet = INDEX_IS_SENSITIVE;
            limit(newLimit);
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
            // Clears the field order and sets the limit to offset, an absolute position, so name
            // is written there.
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> arrayRW)
        {
            super.wrap(arrayRW);
            // Clears only the field order; the starting limit comes from the base wrap over the
            // array builder.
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
        public ConfigResponseFW build()
        {
            // Requires isSensitive to be the last field written, then resets the order so the
            // builder can be reused after another wrap.
            assert lastFieldSet == INDEX_IS_SENSITIVE;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
