/*
 * Reads and writes an AMQP binary value in its short (BINARY1) or long (BINARY4) form: a type
 * constructor followed by an 8-bit or a 32-bit bounded octet encoding. Wrapping reads the
 * constructor through an inner AmqpTypeFW and then wraps whichever octet view the constructor's
 * kind selects, just after the constructor. value(), length(), limit(), toString() and visitor
 * access all forward to that view through get(). The Builder writes the constructor, then hands
 * the rest of the buffer to the matching octet builder, choosing the form from the payload length.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctets32FW;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctets8FW;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTxnIdFW extends BoundedOctetsFW
{

    public static final AmqpType KIND_BOUNDED_OCTETS8 = AmqpType.BINARY1;

    public static final AmqpType KIND_BOUNDED_OCTETS32 = AmqpType.BINARY4;

    /**
     * Constructor view; its kind decides which of the two octet views below is current.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    private final BoundedOctets8FW boundedOctets8RO = new BoundedOctets8FW();

    /**
     * Built for big-endian order, matching AMQP's network byte order.
     */
    private final BoundedOctets32FW boundedOctets32RO =
            new BoundedOctets32FW(ByteOrder.BIG_ENDIAN);

    @Override
    public <T> T get(
            Flyweight.Visitor<T> visitor)
    {
        // Forwards to whichever octet view the constructor selected; get() throws
        // IllegalStateException if the kind is neither binary form.
        return get().get(visitor);
    }

    @Override
    public DirectBuffer value()
    {
        return get().value();
    }

    @Override
    public int length()
    {
        return get().length();
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    /**
     * Returns this object's own inner view, not a copy, so a caller holding it sees whatever is
     * wrapped next.
     */
    public BoundedOctetsFW get()
    {
        switch (kind())
        {
        case BINARY1:
            return boundedOctets8RO;
        case BINARY4:
            return boundedOctets32RO;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }
    }

    @Override
    public AmqpTxnIdFW tryWrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }
        // Must precede the switch: a null kind would make the switch throw NullPointerException
        // instead of failing with null.
        if (kind() == null)
        {
            return null;
        }

        switch (kind())
        {
        case BINARY1:
            // The octet view starts right after the constructor, at offset plus the constructor's
            // size; a failure of the inner view fails the whole wrap.
            if (boundedOctets8RO.tryWrap(buffer, offset + amqpType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case BINARY4:
            if (boundedOctets32RO.tryWrap(buffer, offset + amqpType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            return null;
        }

        // limit() forwards to the inner view, so this checks the end of the octets and not just
        // the constructor.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpTxnIdFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Decodes the same way as tryWrap, but an unmapped or non-binary constructor throws
        // IllegalStateException instead of returning null.
        final AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        switch (amqpType.get())
        {
        case BINARY1:
            boundedOctets8RO.wrap(buffer, offset + amqpType.sizeof(), maxLimit);
            break;
        case BINARY4:
            boundedOctets32RO.wrap(buffer, offset + amqpType.sizeof(), maxLimit);
            break;
        default:
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        return get().toString();
    }

    @Override
    public int limit()
    {
        // The inner view was wrapped after the constructor, so its limit already marks the end of
        // the whole encoding.
        return get().limit();
    }

    public static final class Builder extends BoundedOctetsFW.Builder<AmqpTxnIdFW>
    {

        /**
         * Writes the constructor for whichever form a setter picks; every setter calls kind()
         * before writing any octets.
         */
        private final AmqpTypeFW.Builder amqpTypeRW = new AmqpTypeFW.Builder();

        private final BoundedOctets8FW.Builder boundedOctets8RW =
                new BoundedOctets8FW.Builder();

        private final BoundedOctets32FW.Builder boundedOctets32RW =
                new BoundedOctets32FW.Builder(ByteOrder.BIG_ENDIAN);

        public Builder()
        {
            super(new AmqpTxnIdFW());
        }

        public Builder setAsBoundedOctets8(
            BoundedOctetsFW value)
        {
            kind(KIND_BOUNDED_OCTETS8);
            // The octet builder is wrapped at the limit that kind() just set, right after the
            // constructor, and the final limit is taken from what it builds.
            BoundedOctets8FW.Builder boundedOctets8 = boundedOctets8RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets8.set(value);
            limit(boundedOctets8.build().limit());
            return this;
        }

        /**
         * These private overloads serve the public set(...) methods below, which choose between
         * the two forms by length.
         */
        private Builder setAsBoundedOctets8(
            DirectBuffer value,
            int offset,
            int length)
        {
            kind(KIND_BOUNDED_OCTETS8);
            BoundedOctets8FW.Builder boundedOctets8 = boundedOctets8RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets8.set(value, offset, length);
            limit(boundedOctets8.build().limit());
            return this;
        }

        private Builder setAsBoundedOctets8(
            byte[] value)
        {
            kind(KIND_BOUNDED_OCTETS8);
            BoundedOctets8FW.Builder boundedOctets8 = boundedOctets8RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets8.set(value);
            limit(boundedOctets8.build().limit());
            return this;
        }

        public Builder setAsBoundedOctets32(
            BoundedOctetsFW value)
        {
            kind(KIND_BOUNDED_OCTETS32);
            BoundedOctets32FW.Builder boundedOctets32 = boundedOctets32RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets32.set(value);
            limit(boundedOctets32.build().limit());
            return this;
        }

        private Builder setAsBoundedOctets32(
            DirectBuffer value,
            int offset,
            int length)
        {
            kind(KIND_BOUNDED_OCTETS32);
            BoundedOctets32FW.Builder boundedOctets32 = boundedOctets32RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets32.set(value, offset, length);
            limit(boundedOctets32.build().limit());
            return this;
        }

        private Builder setAsBoundedOctets32(
            byte[] value)
        {
            kind(KIND_BOUNDED_OCTETS32);
            BoundedOctets32FW.Builder boundedOctets32 = boundedOctets32RW.wrap(buffer(), limit(), maxLimit());
            boundedOctets32.set(value);
            limit(boundedOctets32.build().limit());
            return this;
        }

        @Override
        public Builder set(
            BoundedOctetsFW value)
        {
            final int length = value.length();
            final int highestByteIndex =
                    Integer.numberOfTrailingZeros(Integer.highestOneBit(length)) >> 3;
            // For length 0, highestOneBit gives 0 and numberOfTrailingZeros gives 32, so the index
            // is 4 and the short form is used; lengths 1 to 255 give index 0 and also use it.
            // Length 256 gives 8 trailing zeros and index 1, so the long form is used, as for
            // every larger positive length up to Integer.MAX_VALUE, which gives index 3.
            switch (highestByteIndex)
            {
            case 0:
            case 4:
                setAsBoundedOctets8(value);
                break;
            case 1:
            case 2:
            case 3:
                setAsBoundedOctets32(value);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public Builder set(
            DirectBuffer value,
            int offset,
            int length)
        {
            final int highestByteIndex =
                    Integer.numberOfTrailingZeros(Integer.highestOneBit(length)) >> 3;
            // The same length rule applies here to the given length instead of a flyweight's; e.g.
            // length 300 gives index 1 and the long form.
            switch (highestByteIndex)
            {
            case 0:
            case 4:
                setAsBoundedOctets8(value, offset, length);
                break;
            case 1:
            case 2:
            case 3:
                setAsBoundedOctets32(value, offset, length);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public Builder set(
            byte[] value)
        {
            // The same rule applies to the array length; an empty array reaches index 4 and takes
            // the short form.
            final int highestByteIndex =
                    Integer.numberOfTrailingZeros(Integer.highestOneBit(value.length)) >> 3;
            switch (highestByteIndex)
            {
            case 0:
            case 4:
                setAsBoundedOctets8(value);
                break;
            case 1:
            case 2:
            case 3:
                setAsBoundedOctets32(value);
                break;
            default:
                throw new IllegalArgumentException("Illegal value: " + value);
            }

            return this;
        }

        @Override
        public Builder wrap(
                MutableDirectBuffer buffer,
                int offset,
                int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }

        /**
         * Wraps at offset(), so the constructor always starts at the builder's offset and the
         * limit resets to just after it, and later writes overwrite whatever an earlier setter
         * left there.
         */
        private Builder kind(
            AmqpType kind)
        {
            amqpTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpTypeRW.set(kind);
            limit(amqpTypeRW.build().limit());
            return this;
        }
    }
}
