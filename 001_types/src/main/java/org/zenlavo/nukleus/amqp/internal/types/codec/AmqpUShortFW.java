/*
 * Reads and writes an AMQP unsigned short: a type code, handled by AmqpTypeFW, followed by a
 * two-byte big-endian payload. USHORT is the only kind accepted. wrap and tryWrap first position
 * amqpTypeRO at the offset, and get(), getAsUint16() and limit() rely on its limit to find the
 * payload. The Builder writes the type code through an AmqpTypeFW.Builder and then the two payload
 * bytes after it.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.lang.Integer.highestOneBit;
import static java.lang.Integer.numberOfTrailingZeros;
import static java.nio.ByteOrder.BIG_ENDIAN;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpUShortFW extends Flyweight
{
    public static final AmqpType KIND_UINT16 = AmqpType.USHORT;
    private static final int FIELD_SIZE_UINT16 = Short.BYTES;

    /**
     * Must be wrapped before reading, as the payload offset is taken from its limit.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public int getAsUint16()
    {
        // Masking turns the signed short into its unsigned value, so FF FF reads as 65535.
        return buffer().getShort(amqpTypeRO.limit(), BIG_ENDIAN) & 0xFFFF;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public int get()
    {
        switch (kind())
        {
        case USHORT:
            return getAsUint16();
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpUShortFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }

        // An unrecognised type code gives a null kind, which must be rejected before the switch
        // because switching on null throws.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case USHORT:
            // limit() adds the two payload bytes, so a payload past maxLimit fails here even when
            // the type code fits.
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
    public AmqpUShortFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Same checks as tryWrap, but failures throw instead of returning null.
        super.wrap(buffer, offset, maxLimit);
        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case USHORT:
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
        switch (kind())
        {
        case USHORT:
            return String.format("AMQP_USHORT [uint16=%d]", getAsUint16());
        default:
            return String.format("AMQP_USHORT [unknown]");
        }
    }

    @Override
    public int limit()
    {
        // Any kind other than USHORT is given no payload width.
        switch (kind())
        {
        case USHORT:
            return amqpTypeRO.limit() + FIELD_SIZE_UINT16;
        default:
            return amqpTypeRO.limit();
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpUShortFW>
    {
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpUShortFW());
        }

        public AmqpUShortFW.Builder setAsUint16(
            int value)
        {

            // kind() writes the type code at offset() and moves the limit to its end, so the
            // payload follows it and a repeated call overwrites the earlier value.
            kind(KIND_UINT16);
            final int newLimit = limit() + FIELD_SIZE_UINT16;
            checkLimit(newLimit, maxLimit());
            // Only the low 16 bits are kept, so 65535 is stored as the short -1, bytes FF FF.
            buffer().putShort(limit(), (short) (value & 0xFFFF), BIG_ENDIAN);
            limit(newLimit);

            return this;
        }

        public AmqpUShortFW.Builder set(
            int value)
        {

            // index of the highest set byte; 4 when value is zero
            final int highestByteIndex = numberOfTrailingZeros(highestOneBit(value)) >> 3;
            // Worked cases: 255 gives index 0 and 65535 gives 1, both written as two bytes; 0
            // gives 4 and is written as two zero bytes; 65536 gives 2 and any negative int gives
            // 3, both throw.
            switch (highestByteIndex)
            {
            case 0:
            case 1:
                setAsUint16(value);
                break;
            case 4:
                setAsUint16(0);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public AmqpUShortFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpUShortFW.Builder kind(
            AmqpType value)
        {
            // Rewrapping at offset() makes each setter start the encoding from the beginning of
            // this value.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
