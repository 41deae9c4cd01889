/*
 * Reads and writes an unsigned delivery number stored as an AMQP type code followed by 4, 1 or 0
 * value bytes. An inner AmqpTypeFW decodes the type code; its limit is where the value begins, and
 * the code decides both how the value is read and where the flyweight ends. get() dispatches on
 * the decoded kind, and wrap and tryWrap reject any code other than the three supported ones. The
 * Builder first writes the type code, then appends the value bytes after it, and set picks the
 * narrowest encoding from the magnitude of the value.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpDeliveryNumberFW extends Flyweight
{

    public static final AmqpType KIND_UINT32                            = AmqpType.UINT4;
    private static final int FIELD_SIZE_UINT32                          = 4;
    public static final AmqpType KIND_UINT8                             = AmqpType.UINT1;
    private static final int FIELD_SIZE_UINT8                           = 1;
    public static final AmqpType KIND_ZERO                              = AmqpType.UINT0;
    private static final int FIELD_VALUE_ZERO                           = 0;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    public long getAsUint32()
    {
        // The value is read big-endian right after the type code and masked to 32 bits, so a
        // stored 0xFFFFFFFF returns 4294967295 rather than -1.
        return buffer().getInt(amqpTypeRO.limit(), ByteOrder.BIG_ENDIAN) & 0x0000_0000_ffff_ffffL;
    }

    public int getAsUint8()
    {
        // Masking with 0xff turns the signed byte into 0..255; a stored 0x80 yields 128.
        return buffer().getByte(amqpTypeRO.limit()) & 0x000_00ff;
    }

    public int getAsZero()
    {
        // The zero kind stores no value bytes, so the value is a constant.
        return FIELD_VALUE_ZERO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public long get()
    {
        switch (kind())
        {
        case UINT4:
            return getAsUint32();
        case UINT1:
            return getAsUint8();
        case UINT0:
            return getAsZero();
        default:
            // Reached only when kind is outside the three supported codes, which a successful wrap
            // or tryWrap excludes.
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpDeliveryNumberFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (null == amqpType)
        {
            return null;
        }

        // A type code that AmqpTypeFW cannot map is rejected before the switch.
        if (null == kind())
        {
            return null;
        }

        switch (kind())
        {
        case UINT4:
        case UINT1:
        case UINT0:
            // The value bytes for the decoded kind must also fit within maxLimit, not just the
            // type code.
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
    public AmqpDeliveryNumberFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        // An unsupported type code throws here, after the base and type flyweights have already
        // been wrapped.
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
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
        final String result;
        switch (kind())
        {
        case UINT4:
            result = String.format("AMQP_DELIVERY_NUMBER [uint32=%d]", getAsUint32());
            break;
        case UINT1:
            result = String.format("AMQP_DELIVERY_NUMBER [uint8=%d]", getAsUint8());
            break;
        case UINT0:
            result = String.format("AMQP_DELIVERY_NUMBER [zero=%d]", getAsZero());
            break;
        default:
            result = String.format("AMQP_DELIVERY_NUMBER [unknown]");
            break;
        }
        return result;
    }

    @Override
    public int limit()
    {
        final int result;

        switch (kind())
        {
        case UINT4:
            // The end is the type code's end plus the value width: for example, a type code ending
            // at offset 11 gives a limit of 15 for UINT4, 12 for UINT1 and 11 for UINT0.
            result = amqpTypeRO.limit() + FIELD_SIZE_UINT32;
            break;
        case UINT1:
            result = amqpTypeRO.limit() + FIELD_SIZE_UINT8;
            break;
        case UINT0:
            result = amqpTypeRO.limit();
            break;
        default:
            // Unknown kinds contribute no value bytes, so tryWrap can still compare a limit before
            // it rejects them.
            result = amqpTypeRO.limit();
            break;
        }

        return result;
    }

    public static final class Builder extends Flyweight.Builder<AmqpDeliveryNumberFW>
    {

        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        public Builder()
        {
            super(new AmqpDeliveryNumberFW());
        }

        public AmqpDeliveryNumberFW.Builder setAsUint32(
            long value)
        {
            kind(KIND_UINT32);
            // kind() has moved limit to just past the type code, so the four value bytes go there.
            final int newLimit = limit() + FIELD_SIZE_UINT32;
            checkLimit(newLimit, maxLimit());
            // Only the low 32 bits are written; higher bits of value are dropped.
            buffer().putInt(limit(), (int) (value & 0x0000_0000_ffff_ffffL), ByteOrder.BIG_ENDIAN);
            limit(newLimit);
            return this;
        }

        public AmqpDeliveryNumberFW.Builder setAsUint8(
            int value)
        {
            kind(KIND_UINT8);
            final int newLimit = limit() + FIELD_SIZE_UINT8;
            checkLimit(newLimit, maxLimit());
            // Only the low byte is kept: setAsUint8(300) stores 44.
            buffer().putByte(limit(), (byte) (value & 0x000_000ff));
            limit(newLimit);
            return this;
        }

        public AmqpDeliveryNumberFW.Builder setAsZero()
        {
            // Only the type code is written; the builder's limit ends right after it.
            kind(KIND_ZERO);
            return this;
        }

        public AmqpDeliveryNumberFW.Builder set(long value)
        {
            // The index of the highest set byte picks the encoding. For 0, highestOneBit gives 0,
            // whose 64 trailing zeros shift to 8 (zero kind). For 200, highestOneBit is 128, with
            // 7 trailing zeros giving 0 (uint8). For 300, 256 gives 8 trailing zeros and index 1
            // (uint32).
            final int highestByteIndex = Long.numberOfTrailingZeros(Long.highestOneBit(value)) >> 3;

            switch (highestByteIndex)
            {
                case 8:
                    setAsZero();
                    break;
                case 3:
                case 2:
                case 1:
                    setAsUint32(value);
                    break;
                case 0:
                    setAsUint8((int) value);
                    break;
                // Values of 2^32 and above reach index 4 or more, and negative values reach index
                // 7, so both throw.
                default:
                    throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public AmqpDeliveryNumberFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        private AmqpDeliveryNumberFW.Builder kind(AmqpType value)
        {
            // The type code is always written at the builder's start offset, so a second setter
            // call overwrites the first encoding instead of appending to it.
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(value);
            // Setting the limit just past the type code is what lets the setters append value
            // bytes at limit().
            limit(amqpTypeRW.build().limit());

            return this;
        }

    }

}
