/*
 * Reads and writes an AMQP milliseconds count in one of three compact forms: a 4-byte uint, a
 * 1-byte ubyte, or a zero constructor with no payload. The kind comes from an AmqpTypeFW over the
 * leading constructor, and the payload sits right after that constructor's limit. Reading needs a
 * prior wrap, which throws on bad input, or tryWrap, which returns null. The Builder writes the
 * constructor through kind() before writing any payload, and set(long) chooses the kind from the
 * value's magnitude.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * Milliseconds is an AMQP variable-length integer that represents milliseconds
 */
public final class AmqpMillisecondsFW
    extends Flyweight
{
    /*
     * uint
     */
    public static final AmqpType KIND_UINT32 = AmqpType.UINT4;
    private static final int FIELD_SIZE_UINT32 = 4;

    /*
     * ubyte
     */
    public static final AmqpType KIND_UINT8 = AmqpType.UINT1;
    private static final int FIELD_SIZE_UINT8 = 1;

    /*
     * zero
     */
    public static final AmqpType KIND_ZERO = AmqpType.UINT0;
    private static final int FIELD_VALUE_ZERO = 0;

    /**
     * Kept for reuse across wraps; its limit() is the payload's absolute start offset in the
     * buffer.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    /**
     * Get the value of the uint32 field
     *
     * @return  the uint32 value
     */
    public long getAsUint32()
    {
        // Masking with 0xFFFFFFFFL undoes sign extension, so 0x80000000 reads as 2147483648.
        return buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN) & 0xFF_FF_FF_FFL;
    }

    /**
     * Get the value of the uint8 field
     *
     * @return  the uint8 value
     */
    public int getAsUint8()
    {
        return buffer().getByte(amqpTypeRO.limit()) & 0xFF;
    }

    /**
     * Get the value of the zero field
     *
     * @return  the zero value
     */
    public int getAsZero()
    {
        // The zero kind has no payload bytes; the constructor alone gives the value.
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    /**
     * Get the milliseconds value.
     *
     * @return the milliseconds value, whatever its encoded kind
     */
    public long get() {
        switch(kind()) {
        case UINT4:
            return getAsUint32();
        case UINT1:
            return getAsUint8();
        case UINT0:
            return getAsZero();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpMillisecondsFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // tryWrap stops at the first check that fails, so the decoder can give up on incomplete
        // input without throwing.
        final AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }

        if (kind() == null)
        {
            return null;
        }

        switch(kind())
        {
        case UINT4:
        case UINT1:
        case UINT0:
            // limit() already includes the payload width, so for UINT1 at offset 10 with a
            // one-byte constructor the value ends at 12, and a maxLimit of 11 is rejected.
            if (limit() > maxLimit)
            {
                return null;
            }
            break;
        default:
            return null;
        }

        return this;
    }

    @Override
    public AmqpMillisecondsFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);
        // Unlike tryWrap, an unknown constructor throws here instead of returning null.
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch(amqpType.get())
        {
            case UINT4:
            case UINT1:
            case UINT0:
                checkLimit(limit(), maxLimit);
                break;
            default:
                throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        return this;
    }

    @Override
    public String toString()
    {
        switch(kind()) {
            case UINT4:
                return String.format("AMQP_MILLISECONDS [uint32=%d]", getAsUint32());
            case UINT1:
                return String.format("AMQP_MILLISECONDS [uint8=%d]", getAsUint8());
            case UINT0:
                return String.format("AMQP_MILLISECONDS [zero=%d]", getAsZero());
            default:
                return String.format("AMQP_MILLISECONDS [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // Width is derived from the kind rather than stored, so this depends on amqpTypeRO being
        // wrapped at the current offset.
        switch(kind()) {
            case UINT4:
                return amqpTypeRO.limit() + FIELD_SIZE_UINT32;
            case UINT1:
                return amqpTypeRO.limit() + FIELD_SIZE_UINT8;
            case UINT0:
                return amqpTypeRO.limit();
            default:
                return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpMillisecondsFW>
    {
        /**
         * Writes the type constructor at the builder's start offset on behalf of every setter.
         */
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpMillisecondsFW());
        }

        public AmqpMillisecondsFW.Builder setAsUint32(long value) {
            kind(KIND_UINT32);

            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            // Only the low 32 bits are written, big-endian, matching the masked read in
            // getAsUint32.
            buffer().putInt(limit(), (int) (value & 0xFF_FF_FF_FFL), ByteOrder.BIG_ENDIAN);
            limit(newLimit);

            return this;
        }

        public AmqpMillisecondsFW.Builder setAsUint8(int value) {
            kind(KIND_UINT8);

            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            buffer().putByte(limit(), (byte) (value & 0xFF));
            limit(newLimit);

            return this;
        }

        public AmqpMillisecondsFW.Builder setAsZero() {
            kind(KIND_ZERO);
            return this;
        }

        public AmqpMillisecondsFW.Builder set(long value) {
            final int shiftAmount = 3;
            // Finds the highest non-zero byte: 1000 has its top bit at 9, 9 >> 3 = 1, so it is
            // written as uint; 255 gives 7 >> 3 = 0, so ubyte; 0 gives 64 >> 3 = 8, so zero;
            // values needing more than 32 bits, or negative values, land in the throwing branch.
            final int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> shiftAmount;

            switch(highestByteIndex) {
                case 0:
                    setAsUint8((int) value);
                    break;
                case 1:
                case 2:
                case 3:
                    setAsUint32(value);
                    break;
                case 8:
                    setAsZero();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public AmqpMillisecondsFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        /**
         * Each call starts again at offset(): the constructor is rewritten and limit moves back to
         * its end, so the setters replace earlier content rather than append to it.
         */
        private AmqpMillisecondsFW.Builder kind(AmqpType value)
        {
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
