/*
 * Reads and writes an AMQP binary value laid out as a two-byte big-endian unsigned length followed
 * by that many raw bytes. Wrapping reads the length and points the nested OctetsFW view at the
 * bytes that follow, so limit() is wherever that view ends. The Builder first writes a zero
 * length, lets the caller fill the bytes through an OctetsFW.Builder, then goes back and
 * overwrites the length with the number of bytes actually written. A build follows the order wrap,
 * one bytes(...) call, then build().
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class AmqpBinaryFW extends Flyweight
{
    /**
     * The length prefix sits at the start, and the bytes begin right after its two bytes, at
     * offset 2.
     */
    public static final int FIELD_OFFSET_LENGTH = 0;
    private static final int FIELD_SIZE_LENGTH = 2;

    public static final int FIELD_OFFSET_BYTES = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW bytesRO = new OctetsFW();

    public int length()
    {
        // Masking with 0xffff turns the signed short into the range 0..65535, so a stored 0xFFFF
        // reads as 65535 rather than -1.
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN) & 0xffff;
    }

    public OctetsFW bytes()
    {
        return bytesRO;
    }

    @Override
    public AmqpBinaryFW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The bytes view spans offset+2 to offset+2+length. For example, at offset 10 with length
        // 5 it covers 12 to 17, and limit() then reports where that view ends.
        bytesRO.wrap(buffer, offset + FIELD_OFFSET_BYTES, offset + FIELD_OFFSET_BYTES + length());

        // Rejects a declared length that runs past maxLimit through checkLimit; tryWrap makes the
        // same test by returning null instead.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpBinaryFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        final AmqpBinaryFW result;
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            result = null;
        }
        else
        {
            // The end is computed from the length field before bytesRO is wrapped, so an oversized
            // length is refused first. For example, offset 0, length 300 and maxLimit 100 give
            // limit 302, and the result is null.
            final int limit = offset + FIELD_OFFSET_BYTES + length();
            if (limit > maxLimit)
            {
                result = null;
            }
            else if (bytesRO.tryWrap(buffer, offset + FIELD_OFFSET_BYTES, limit) == null)
            {
                result = null;
            }
            else if (limit() > maxLimit)
            {
                result = null;
            }
            else
            {
                result = this;
            }
        }

        return result;
    }

    @Override
    public int limit()
    {
        return bytesRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_BINARY [length=%d, bytes=%s]", length(), bytes());
    }

    public static final class Builder extends Flyweight.Builder<AmqpBinaryFW>
    {
        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_BYTES = 0;
        private static final int FIELD_COUNT = INDEX_BYTES + 1;

        /**
         * Position of the length field, kept so the bytes setters can return and rewrite it. It is
         * -1 after wrap until bytes() writes the placeholder.
         */
        private int dynamicOffsetLength;

        private final OctetsFW.Builder bytesRW = new OctetsFW.Builder();

        /**
         * Holds -1 until bytes are set and INDEX_BYTES afterwards. The asserts in bytes() and
         * build() use it to require exactly one bytes call per wrap when assertions are enabled.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpBinaryFW());
        }

        /**
         * Values outside 0..65535 throw before anything is written. Otherwise the value is written
         * at the current limit, that position is recorded in dynamicOffsetLength for the later
         * fixup, and limit advances by two.
         */
        private Builder length(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
            }

            final int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());

            buffer().putShort(limit(), (short)(value & 0xffff), ByteOrder.BIG_ENDIAN);

            dynamicOffsetLength = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder bytes()
        {
            // placeholder length, fixed up once the bytes are written
            length(DEFAULT_LENGTH);
            assert lastFieldSet == -1;
            // The octets builder starts right after the placeholder length and may grow up to this
            // builder's maxLimit.
            return bytesRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder bytes(
            OctetsFW value)
        {
            OctetsFW.Builder bytesRW = bytes();
            // The null check comes after bytes() has already written the placeholder length, so a
            // null value throws with those two bytes already in the buffer.
            if (value == null)
            {
                throw new IllegalArgumentException("value cannot be null for field \"bytes\" that does not default to null");
            }
            bytesRW.set(value);
            final int newLimit = bytesRW.build().limit();
            // fixup field "length"
            final int size$ = newLimit - limit();
            // limit() still points just past the length field, so size$ is the byte count. For
            // example, if the builder was wrapped at 0 and the octets end at 7, the size is 5.
            // Moving limit back makes length() overwrite the placeholder in place, and the next
            // step restores the end.
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;
            return this;
        }

        public Builder bytes(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder bytesRW = bytes();
            // The mutator may write any number of bytes; the length comes from where the octets
            // builder ends, not from anything the mutator reports.
            mutator.accept(bytesRW);
            final int newLimit = bytesRW.build().limit();
            // fixup field "length"
            final int size$ = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;
            return this;
        }

        public Builder bytes(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder bytesRW = bytes();
            bytesRW.set(buffer, offset, length);
            final int newLimit = bytesRW.build().limit();
            // fixup field "length"
            final int size$ = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_BYTES;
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
            // Resets limit to offset so that the first field written, the length, lands at the
            // start.
            limit(offset);

            dynamicOffsetLength = -1;

            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?,?> array)
        {
            // The array-based wrap leaves the starting limit to the superclass, and only the field
            // tracking is reset here.
            super.wrap(array);
            lastFieldSet = -1;
            dynamicOffsetLength = -1;

            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        @Override
        public AmqpBinaryFW build()
        {
            // Checks that bytes were set since the last wrap, then clears the marker, so a second
            // build without rewrapping also trips the assert.
            assert lastFieldSet == INDEX_BYTES;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
