/*
 * Reads and writes a fixed 8-byte header: a 4-byte name followed by four unsigned one-byte fields
 * (id, major, minor, revision). The reader wraps the name first, and every byte accessor computes
 * its position from the name's limit, so the name must be wrapped before any field is read. The
 * Builder writes the same layout front to back. It keeps a running limit and a lastFieldSet index,
 * and its asserts require the fields to be set in declaration order before build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.OctetsFW;

public final class AmqpProtocolHeaderFW extends Flyweight
{
    public static final int FIELD_OFFSET_NAME = 0;
    // offsets of the byte fields are relative to the end of the 4-byte name
    public static final int FIELD_OFFSET_ID = 0;
    private static final int FIELD_SIZE_ID = Byte.BYTES;
    /**
     * Each offset is the previous offset plus its one-byte size, so id, major, minor and revision
     * sit at 0, 1, 2 and 3 past the name.
     */
    public static final int FIELD_OFFSET_MAJOR = FIELD_OFFSET_ID + FIELD_SIZE_ID;
    private static final int FIELD_SIZE_MAJOR = Byte.BYTES;
    public static final int FIELD_OFFSET_MINOR = FIELD_OFFSET_MAJOR + FIELD_SIZE_MAJOR;
    private static final int FIELD_SIZE_MINOR = Byte.BYTES;
    public static final int FIELD_OFFSET_REVISION = FIELD_OFFSET_MINOR + FIELD_SIZE_MINOR;
    private static final int FIELD_SIZE_REVISION = Byte.BYTES;

    /**
     * The view over the fixed 4-byte name; its limit anchors every byte field reader.
     */
    private final OctetsFW nameRO = new OctetsFW();

    public OctetsFW name()
    {
        return nameRO;
    }

    public int id()
    {
        // Masking with 0xFF turns the signed byte into 0..255, so a stored 0xFE reads as 254
        // rather than -2.
        return buffer().getByte(nameRO.limit() + FIELD_OFFSET_ID) & 0xFF;
    }

    public int major()
    {
        return buffer().getByte(nameRO.limit() + FIELD_OFFSET_MAJOR) & 0xFF;
    }

    public int minor()
    {
        return buffer().getByte(nameRO.limit() + FIELD_OFFSET_MINOR) & 0xFF;
    }

    public int revision()
    {
        return buffer().getByte(nameRO.limit() + FIELD_OFFSET_REVISION) & 0xFF;
    }

    @Override
    public AmqpProtocolHeaderFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The name always spans exactly 4 bytes from offset, whatever the buffer holds.
        nameRO.wrap(buffer, offset + FIELD_OFFSET_NAME, offset + FIELD_OFFSET_NAME + 4);
        // Throws if the whole 8-byte header runs past maxLimit; for example, offset 10 needs a
        // maxLimit of at least 18.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpProtocolHeaderFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Performs the same layout checks as wrap, but each failure returns null instead of
        // throwing, so a partly received buffer can be probed.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        final int limit = offset + FIELD_OFFSET_NAME + 4;
        // The bound is checked first, so a short buffer is rejected without wrapping nameRO.
        if (limit > maxLimit || null == nameRO.tryWrap(buffer, offset + FIELD_OFFSET_NAME, limit))
        {
            return null;
        }

        // Rejects a buffer that holds the name but not all four trailing bytes.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The size is fixed: name limit plus offset 3 plus one byte, which is offset + 8.
        return nameRO.limit() + FIELD_OFFSET_REVISION + FIELD_SIZE_REVISION;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_PROTOCOL_HEADER [name=%s, id=%d, major=%d, minor=%d, revision=%d]",
            name(), id(), major(), minor(), revision());
    }

    /**
     * lastFieldSet records the last field written. The asserts, active only with -ea, reject any
     * call that is not the next field in order.
     */
    public static final class Builder extends Flyweight.Builder<AmqpProtocolHeaderFW>
    {
        private static final int INDEX_NAME = 0;
        private static final int INDEX_ID = INDEX_NAME + 1;
        private static final int INDEX_MAJOR = INDEX_ID + 1;
        private static final int INDEX_MINOR = INDEX_MAJOR + 1;
        private static final int INDEX_REVISION = INDEX_MINOR + 1;
        private static final int FIELD_COUNT = INDEX_REVISION + 1;
        private final OctetsFW.Builder nameRW = new OctetsFW.Builder();
        /**
         * A value of -1 means nothing has been written since the last wrap or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpProtocolHeaderFW());
        }

        /**
         * Reserves exactly 4 bytes at the current limit and wraps the shared octets builder over
         * them; this is valid only as the first field.
         */
        private OctetsFW.Builder name()
        {
            assert lastFieldSet == -1;
            int newLimit = limit() + 4;
            checkLimit(newLimit, maxLimit());
            nameRW.wrap(buffer(), limit(), newLimit);

            return nameRW;
        }

        public Builder name(
            final OctetsFW value)
        {
            OctetsFW.Builder nameRW = name();
            nameRW.set(value);
            // The name must fill its whole 4-byte slot. A shorter value throws, reporting both
            // counts relative to the field start, for example "3 instead of 4".
            int expectedLimit = nameRW.maxLimit();
            int actualLimit = nameRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"name\"",
                    actualLimit - limit(),
                    expectedLimit - limit()));
            }
            // Advances past the full slot, so id is written immediately after the name.
            limit(nameRW.maxLimit());
            lastFieldSet = INDEX_NAME;

            return this;
        }

        public Builder name(
            final Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder nameRW = name();
            // The mutator writes into the reserved slot, and the same exact-size check follows.
            mutator.accept(nameRW);
            int expectedLimit = nameRW.maxLimit();
            int actualLimit = nameRW.build().limit();
            if (actualLimit != expectedLimit)
            {
                throw new IllegalStateException(String.format("%d instead of %d bytes have been set for field \"name\"",
                    actualLimit - limit(),
                    expectedLimit - limit()));
            }
            limit(nameRW.maxLimit());
            lastFieldSet = INDEX_NAME;

            return this;
        }

        public Builder name(
            final DirectBuffer buffer,
            final int index,
            final int length)
        {
            OctetsFW.Builder nameRW = name();
            // fieldSize is always 4 here, so only a length of exactly 4 is accepted.
            int fieldSize = nameRW.maxLimit() - limit();
            if (length != fieldSize)
            {
                throw new IllegalArgumentException(String.format("Invalid length %d for field \"name\", expected %d",
                    length,
                    fieldSize));
            }
            nameRW.set(buffer, index, length);
            limit(nameRW.build().limit());
            lastFieldSet = INDEX_NAME;

            return this;
        }

        public Builder id(
            final int value)
        {
            // The range is checked before the order assert, so a bad value throws even with
            // assertions off; without the check, 256 would be truncated to 0 by the mask.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"id\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"id\"", value));
            }
            assert lastFieldSet == INDEX_NAME;
            int newLimit = limit() + FIELD_SIZE_ID;
            checkLimit(newLimit, maxLimit());
            // Writes at the current limit, then advances the limit by one byte for the next field.
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_ID;
            limit(newLimit);

            return this;
        }

        public Builder major(
            final int value)
        {
            // Performs the same 0..255 check and one-byte write as id; this is allowed only right
            // after id.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"major\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"major\"", value));
            }
            assert lastFieldSet == INDEX_ID;
            int newLimit = limit() + FIELD_SIZE_MAJOR;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_MAJOR;
            limit(newLimit);

            return this;
        }

        public Builder minor(
            final int value)
        {
            // Performs the same check and write as major; this is allowed only right after major.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"minor\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"minor\"", value));
            }
            assert lastFieldSet == INDEX_MAJOR;
            int newLimit = limit() + FIELD_SIZE_MINOR;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_MINOR;
            limit(newLimit);

            return this;
        }

        public Builder revision(
            final int value)
        {
            // Performs the same check and write as minor; this is the last field and must precede
            // build.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"revision\"", value));
            }
            if (value > 255)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"revision\"", value));
            }
            assert lastFieldSet == INDEX_MINOR;
            int newLimit = limit() + FIELD_SIZE_REVISION;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte)(value & 0xFF));
            lastFieldSet = INDEX_REVISION;
            limit(newLimit);

            return this;
        }

        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resets the order and starts the name at offset, so a reused builder begins a fresh
            // header.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            // Only the field order is reset here; the starting limit comes from the array
            // builder's wrap.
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
        public AmqpProtocolHeaderFW build()
        {
            // All five fields must be written before build; the order state is then cleared.
            assert lastFieldSet == INDEX_REVISION;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
