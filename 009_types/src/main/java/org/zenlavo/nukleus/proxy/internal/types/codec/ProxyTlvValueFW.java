/*
 * Reads and writes a type-length-value record: one unsigned type byte, a two-byte big-endian
 * unsigned length, and a value of exactly that length wrapped by a reusable OctetsFW. The reader
 * sizes the value from the stored length, so the record ends at offset plus 3 plus length. tryWrap
 * returns null, rather than failing, if the header or the value would pass maxLimit. The Builder
 * writes type and writes a zero length while remembering its position. A setter then fills the
 * value, and the builder rewinds to rewrite the length with the value's byte count.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ArrayFW;
import org.zenlavo.nukleus.proxy.internal.types.Flyweight;
import org.zenlavo.nukleus.proxy.internal.types.OctetsFW;

public final class ProxyTlvValueFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE = 0;

    private static final int FIELD_SIZE_TYPE = Byte.BYTES;

    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

    /**
     * The value follows a 3-byte header: type at byte 0, length at bytes 1 and 2.
     */
    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    /**
     * Re-pointed on every wrap, so a view returned by value() changes when this flyweight wraps
     * another record.
     */
    private final OctetsFW valueRO = new OctetsFW();

    public int type()
    {
        // Unsigned read: a stored 0xFF gives 255.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE) & 0xFF;
    }

    public int length()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN) & 0xFFFF;
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    @Override
    public ProxyTlvValueFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The stored length sets the value's end; at offset 4 with length 10, the value spans 7 to
        // 17.
        valueRO.wrap(buffer, offset + FIELD_OFFSET_VALUE, offset + FIELD_OFFSET_VALUE + (length()));

        // Fails when the stored length claims more bytes than maxLimit allows.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyTlvValueFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The header is checked first because length() reads bytes 1 and 2 of it.
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_OFFSET_VALUE > maxLimit)
        {
            return null;
        }

        // The end implied by the stored length must also fit, or null is returned.
        int limit = offset + FIELD_OFFSET_VALUE + (length());
        if (limit > maxLimit)
        {
            return null;
        }
        if (null == valueRO.tryWrap(buffer, offset + FIELD_OFFSET_VALUE, limit ))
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
        // The record has no trailing data, so its end is the value's end.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format(
                "PROXY_TLV_VALUE " +
                "[type=%d, " +
                "length=%d, " +
                "value=%s]",
                type(),
                length(),
                value());
    }

    /**
     * Builds the record in place: type, then one value setter, then build.
     */
    public static final class Builder extends Flyweight.Builder<ProxyTlvValueFW>
    {
        private static final int INDEX_TYPE = 0;

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_VALUE = 1;

        private static final int FIELD_COUNT = 2;

        /**
         * Holds the position of the length field between the placeholder write and the patch.
         */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyTlvValueFW());
        }

        public ProxyTlvValueFW.Builder type(
            int value)
        {
            // Rejects types outside 0 to 255 before anything is written.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"type\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"type\"",value));
            }
            assert lastFieldSet == -1;

            final int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0XFF));
            lastFieldSet = INDEX_TYPE;

            limit(newLimit);
            return this;
        }

        private ProxyTlvValueFW.Builder length(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }
            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"",value));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short)(value & 0XFFFF), ByteOrder.BIG_ENDIAN);
            // The placeholder and the patch both write at this same position, so the value does
            // not change between them.
            dynamicOffsetLength = limit();

            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder value()
        {
            // Zero is only a placeholder; each value setter overwrites it with the real size.
            length(0);
            assert lastFieldSet == INDEX_TYPE;
            // The value builder may extend all the way to maxLimit.
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public ProxyTlvValueFW.Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder valueRW = value();
            if (value == null)
            {
                throw new IllegalArgumentException(
                    "value cannot be null for field \"value\" that does not default to null");
            }
            valueRW.set(value);
            final int newLimit = valueRW.build().limit();
            // size is the value's byte count, since limit() still sits at the value start; a value
            // ending at 12 from start 3 gives 9.
            final int size = newLimit - limit();
            // Rewinding makes the length write land over the placeholder instead of after the
            // value.
            limit(dynamicOffsetLength);
            length(size);

            // Moves back past the value once the length is patched.
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyTlvValueFW.Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder valueRW = value();
            // Whatever the mutator writes is measured the same way, so the stored length matches
            // the bytes written.
            mutator.accept(valueRW);
            final int newLimit = valueRW.build().limit();
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);

            limit(newLimit);
            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyTlvValueFW.Builder value(
                DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder valueRW = value();
            // The stored length comes from the built value's limit, not directly from the length
            // argument.
            valueRW.set(buffer, offset, length);
            final int newLimit = valueRW.build().limit();
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);

            limit(newLimit);
            lastFieldSet = INDEX_VALUE;

            return this;
        }


        @Override
        public ProxyTlvValueFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // -1 marks that no placeholder has been written since this wrap.
            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public ProxyTlvValueFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyTlvValueFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public ProxyTlvValueFW build()
        {
            // A value setter must have run; the reset lets the builder be reused after rewrapping.
            assert lastFieldSet == INDEX_VALUE;

            lastFieldSet = -1;

            return super.build();
        }
    }

}
