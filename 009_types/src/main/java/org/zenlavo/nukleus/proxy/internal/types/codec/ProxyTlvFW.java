/*
 * Reads and writes a type-length-value record: one unsigned type byte, a big-endian unsigned
 * 16-bit length, then that many value bytes exposed through a reusable OctetsFW view. The reader
 * takes the value's size from the stored length, so limit() is offset plus 3 plus length. The
 * Builder writes type and reserves the length with a zero placeholder. It then writes the value
 * and goes back to patch the length with the value's real size.
 */
package org.zenlavo.nukleus.proxy.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ArrayFW;
import org.zenlavo.nukleus.proxy.internal.types.Flyweight;
import org.zenlavo.nukleus.proxy.internal.types.OctetsFW;

public final class ProxyTlvFW extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE = 0;

    private static final int FIELD_SIZE_TYPE = Byte.BYTES;

    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    private static final int FIELD_SIZE_LENGTH = Short.BYTES;

    /**
     * The value begins at byte 3, after one type byte and two length bytes.
     */
    public static final int FIELD_OFFSET_VALUE = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW valueRO = new OctetsFW();

    public int type()
    {
        // Masking returns the type as 0 to 255 instead of a negative signed byte.
        return buffer().getByte(offset() + FIELD_OFFSET_TYPE) & 0xFF;
    }

    public int length()
    {
        // Read big-endian and masked, so 0xFFFF reads as 65535, not -1.
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN) & 0xFFFF;
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    @Override
    public ProxyTlvFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The value view's bounds come from the length stored in the buffer; with offset 0 and
        // length 5 it spans 3 to 8.
        valueRO.wrap(buffer, offset + FIELD_OFFSET_VALUE, offset + FIELD_OFFSET_VALUE + (length()));

        // A stored length larger than the space left fails here, after the value view has been
        // placed.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyTlvFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_OFFSET_VALUE > maxLimit)
        {
            return null;
        }

        // The header must fit before its length is read; a header claiming more bytes than remain
        // returns null.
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
        // The record ends with its value, so limit() moves with the stored length.
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format(
                "PROXY_TLV " +
                "[type=%d, " +
                "length=%d, " +
                "value=%s]",
                type(),
                length(),
                value());
    }

    /**
     * Writes a record in place in the order type, value, build; length is private and is filled in
     * by the value setters.
     */
    public static final class Builder extends Flyweight.Builder<ProxyTlvFW>
    {
        private static final int INDEX_TYPE = 0;

        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_VALUE = 1;

        private static final int FIELD_COUNT = 2;

        /**
         * Buffer position of the length field, remembered so the value setters can return to it
         * and overwrite the placeholder.
         */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyTlvFW());
        }

        public ProxyTlvFW.Builder type(
            int value)
        {
            // The type must fit one unsigned byte, 0 to 255.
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

        private ProxyTlvFW.Builder length(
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
            // Records where the length was written; the patch call rewinds to this same position,
            // so the field is overwritten rather than moved.
            dynamicOffsetLength = limit();

            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder value()
        {
            // Writes a zero length first so the value starts at byte 3 of the record; the real
            // length is patched once the value's size is known.
            length(0);
            assert lastFieldSet == INDEX_TYPE;
            // The value may use all space up to maxLimit; its size is checked only afterwards,
            // through length().
            return valueRW.wrap(buffer(), limit(), maxLimit());
        }

        public ProxyTlvFW.Builder value(
            OctetsFW value)
        {
            final OctetsFW.Builder valueRW = value();
            // A null value throws, after the zero placeholder length has already been written.
            if (value == null)
            {
                throw new IllegalArgumentException(
                    "value cannot be null for field \"value\" that does not default to null");
            }
            valueRW.set(value);
            final int newLimit = valueRW.build().limit();
            // Trace: type at 0, length at 1, five value bytes ending at 8. Size is 8 minus 3; the
            // limit rewinds to 1, length(5) rewrites bytes 1 and 2, and the limit jumps back to 8.
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            // A value over 65535 bytes throws here, with its bytes already in the buffer.
            length(size);

            limit(newLimit);
            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyTlvFW.Builder value(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder valueRW = value();
            mutator.accept(valueRW);
            final int newLimit = valueRW.build().limit();
            final int size = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size);

            limit(newLimit);
            lastFieldSet = INDEX_VALUE;

            return this;
        }

        public ProxyTlvFW.Builder value(
                DirectBuffer buffer, int offset, int length)
        {
            final OctetsFW.Builder valueRW = value();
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
        public ProxyTlvFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // -1 marks that no length field has been written since this wrap.
            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public ProxyTlvFW.Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyTlvFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public ProxyTlvFW build()
        {
            // The record is complete only once a value setter has run.
            assert lastFieldSet == INDEX_VALUE;

            lastFieldSet = -1;

            return super.build();
        }
    }

}
