/*
 * Reads and writes one AMQP simple value in a buffer, choosing how to read it from a type tag
 * found at the value's own offset. Wrapping first reads the tag through amqpTypeRO, then wraps the
 * per-kind flyweight that serves that tag at that same offset. limit and toString switch on kind()
 * and hand the call to that flyweight. tryWrap reports an unknown tag or truncated input by
 * returning null, while wrap throws instead. The nested Builder writes a value by giving its
 * buffer region to the matching per-kind builder and adopting that builder's end as its own limit.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * A single instance is reused across values. Each wrap or tryWrap moves it onto a new position,
 * and its state is valid only until the next wrap. Several tag values share one per-kind
 * flyweight, so the whole set of kinds collapses into sixteen readers.
 */
public final class AmqpSimpleTypeFW extends Flyweight
{
    /**
     * Public aliases of the AmqpType values that this flyweight accepts, so callers can compare
     * kind() against them without importing AmqpType. They cover every case the switches below
     * handle; any other AmqpType value falls to the default branches.
     */
    public static final AmqpType
            KIND_NULL = AmqpType.NULL,
            KIND_BOOLEAN = AmqpType.BOOLEAN,
            KIND_TRUE = AmqpType.TRUE,
            KIND_FALSE = AmqpType.FALSE,
            KIND_UBYTE = AmqpType.UBYTE,
            KIND_USHORT = AmqpType.USHORT,
            KIND_UINT4 = AmqpType.UINT4,
            KIND_UINT1 = AmqpType.UINT1,
            KIND_UINT0 = AmqpType.UINT0,
            KIND_ULONG8 = AmqpType.ULONG8,
            KIND_ULONG1 = AmqpType.ULONG1,
            KIND_ULONG0 = AmqpType.ULONG0,
            KIND_BYTE = AmqpType.BYTE,
            KIND_SHORT = AmqpType.SHORT,
            KIND_INT4 = AmqpType.INT4,
            KIND_INT1 = AmqpType.INT1,
            KIND_LONG8 = AmqpType.LONG8,
            KIND_LONG1 = AmqpType.LONG1,
            KIND_CHAR = AmqpType.CHAR,
            KIND_TIMESTAMP = AmqpType.TIMESTAMP,
            KIND_UUID = AmqpType.UUID,
            KIND_BINARY1 = AmqpType.BINARY1,
            KIND_BINARY4 = AmqpType.BINARY4,
            KIND_STRING1 = AmqpType.STRING1,
            KIND_STRING4 = AmqpType.STRING4,
            KIND_SYMBOL1 = AmqpType.SYMBOL1,
            KIND_SYMBOL4 = AmqpType.SYMBOL4;

    /**
     * Reads the type tag at the wrapped offset. kind() asks it again on every call, so it must be
     * wrapped before kind(), limit() or toString() run.
     */
    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    /**
     * One reusable reader per group of kinds. A wrap positions only the reader that matches the
     * current kind; the others keep whatever buffer and offset an earlier wrap gave them.
     */
    private final AmqpNullFW amqpNullRO = new AmqpNullFW();
    private final AmqpBooleanFW amqpBooleanRO = new AmqpBooleanFW();
    private final AmqpUByteFW amqpUByteRO = new AmqpUByteFW();
    private final AmqpUShortFW amqpUShortRO = new AmqpUShortFW();
    private final AmqpUIntFW amqpUIntRO = new AmqpUIntFW();
    private final AmqpULongFW amqpULongRO = new AmqpULongFW();
    private final AmqpByteFW amqpByteRO = new AmqpByteFW();
    private final AmqpShortFW amqpShortRO = new AmqpShortFW();
    private final AmqpIntFW amqpIntRO = new AmqpIntFW();
    private final AmqpLongFW amqpLongRO = new AmqpLongFW();
    private final AmqpCharFW amqpCharRO = new AmqpCharFW();
    private final AmqpTimestampFW amqpTimestampRO = new AmqpTimestampFW();
    private final AmqpUUIdFW amqpUUIdRO = new AmqpUUIdFW();
    private final AmqpBinaryFW amqpBinaryRO = new AmqpBinaryFW();
    private final AmqpStringFW amqpStringRO = new AmqpStringFW();
    private final AmqpSymbolFW amqpSymbolRO = new AmqpSymbolFW();

    /**
     * Like every getAsX accessor here, this returns the field without checking kind(). Callers
     * must check kind() first, or they may read a reader that the latest wrap never positioned.
     */
    public AmqpNullFW getAsAmqpNull()
    {
        return amqpNullRO;
    }

    public AmqpBooleanFW getAsAmqpBoolean()
    {
        return amqpBooleanRO;
    }

    public AmqpUByteFW getAsAmqpUByte()
    {
        return amqpUByteRO;
    }

    public AmqpUShortFW getAsAmqpUShort()
    {
        return amqpUShortRO;
    }

    public AmqpUIntFW getAsAmqpUInt()
    {
        return amqpUIntRO;
    }

    public AmqpULongFW getAsAmqpULong()
    {
        return amqpULongRO;
    }

    public AmqpByteFW getAsAmqpByte()
    {
        return amqpByteRO;
    }

    public AmqpShortFW getAsAmqpShort()
    {
        return amqpShortRO;
    }

    public AmqpIntFW getAsAmqpInt()
    {
        return amqpIntRO;
    }

    public AmqpLongFW getAsAmqpLong()
    {
        return amqpLongRO;
    }

    public AmqpCharFW getAsAmqpChar()
    {
        return amqpCharRO;
    }

    public AmqpTimestampFW getAsAmqpTimestamp()
    {
        return amqpTimestampRO;
    }

    public AmqpUUIdFW getAsAmqpUUId()
    {
        return amqpUUIdRO;
    }

    public AmqpBinaryFW getAsAmqpBinary()
    {
        return amqpBinaryRO;
    }

    public AmqpStringFW getAsAmqpString()
    {
        return amqpStringRO;
    }

    public AmqpSymbolFW getAsAmqpSymbol()
    {
        return amqpSymbolRO;
    }

    /**
     * The value is read from the buffer on each call rather than cached. It is null when the tag
     * is not one AmqpType recognises.
     */
    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    /**
     * Validates in a fixed order: base bounds, then the tag, then a known kind, then the per-kind
     * encoding, then the total length. The first failing step returns null and leaves this
     * instance partly wrapped, so a null result means none of its accessors may be used.
     */
    @Override
    public AmqpSimpleTypeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        final int maxLimit)
    {
        // Base-class bounds check on offset and maxLimit, done before any byte is read.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The tag itself must fit below maxLimit; if it does not, there is no kind to dispatch on.
        AmqpTypeFW amqpType = amqpTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpType == null)
        {
            return null;
        }

        // An unrecognised tag yields a null kind. This check must come before the switch, because
        // switching on a null enum throws NullPointerException instead of returning null.
        if (kind() == null)
        {
            return null;
        }

        // The per-kind reader is wrapped at offset, not past the tag, so each reader sees the
        // whole encoding, tag included, and computes its own end from it.
        switch (kind())
        {
            case NULL:
                if (amqpNullRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case BOOLEAN:
            case TRUE:
            case FALSE:
                if (amqpBooleanRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case UBYTE:
                if (amqpUByteRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case USHORT:
                if (amqpUShortRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            // The three uint tags share one reader. For example, a UINT0 tag and a UINT4 tag both
            // land here, and amqpUIntRO alone decides how many bytes follow.
            case UINT4:
            case UINT1:
            case UINT0:
                if (amqpUIntRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case ULONG8:
            case ULONG1:
            case ULONG0:
                if (amqpULongRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case BYTE:
                if (amqpByteRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case SHORT:
                if (amqpShortRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case INT4:
            case INT1:
                if (amqpIntRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case LONG8:
            case LONG1:
                if (amqpLongRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case CHAR:
                if (amqpCharRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case TIMESTAMP:
                if (amqpTimestampRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case UUID:
                if (amqpUUIdRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case BINARY1:
            case BINARY4:
                if (amqpBinaryRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case STRING1:
            case STRING4:
                if (amqpStringRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            case SYMBOL1:
            case SYMBOL4:
                if (amqpSymbolRO.tryWrap(buffer, offset, maxLimit) == null)
                {
                    return null;
                }
                break;

            // Reached only for an AmqpType value outside the KIND_ set. The value is treated as
            // malformed rather than as zero-length.
            default:
                return null;
        }

        // limit() asks the chosen reader for its end. This second check catches an encoding whose
        // declared length runs past maxLimit. For example, with offset 0 and maxLimit 5, a reader
        // ending at 9 makes the whole wrap fail.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * The throwing variant of tryWrap for input already known to be well formed. It runs the same
     * steps in the same order but signals failure by exception.
     */
    @Override
    public AmqpSimpleTypeFW wrap(
            DirectBuffer buffer,
            int offset,
            final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The tag is wrapped before the switch because both the null check and the dispatch read
        // it.
        AmqpTypeFW amqpType = amqpTypeRO.wrap(buffer, offset, maxLimit);

        // For an unrecognised tag the message reads "Unrecognized kind: null", because kind()
        // returns the same null being tested.
        if (amqpType.get() == null)
        {
            throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        // As in tryWrap, the matching reader is wrapped at the value's own offset, so the reader's
        // limit marks the end of the whole value.
        switch (amqpType.get())
        {
            case NULL:
                amqpNullRO.wrap(buffer, offset, maxLimit);
                break;

            case BOOLEAN:
            case TRUE:
            case FALSE:
                amqpBooleanRO.wrap(buffer, offset, maxLimit);
                break;

            case UBYTE:
                amqpUByteRO.wrap(buffer, offset, maxLimit);
                break;

            case USHORT:
                amqpUShortRO.wrap(buffer, offset, maxLimit);
                break;

            case UINT4:
            case UINT1:
            case UINT0:
                amqpUIntRO.wrap(buffer, offset, maxLimit);
                break;

            case ULONG8:
            case ULONG1:
            case ULONG0:
                amqpULongRO.wrap(buffer, offset, maxLimit);
                break;

            case BYTE:
                amqpByteRO.wrap(buffer, offset, maxLimit);
                break;

            case SHORT:
                amqpShortRO.wrap(buffer, offset, maxLimit);
                break;

            case INT4:
            case INT1:
                amqpIntRO.wrap(buffer, offset, maxLimit);
                break;

            case LONG8:
            case LONG1:
                amqpLongRO.wrap(buffer, offset, maxLimit);
                break;

            case CHAR:
                amqpCharRO.wrap(buffer, offset, maxLimit);
                break;

            case TIMESTAMP:
                amqpTimestampRO.wrap(buffer, offset, maxLimit);
                break;

            case UUID:
                amqpUUIdRO.wrap(buffer, offset, maxLimit);
                break;

            case BINARY1:
            case BINARY4:
                amqpBinaryRO.wrap(buffer, offset, maxLimit);
                break;

            case STRING1:
            case STRING4:
                amqpStringRO.wrap(buffer, offset, maxLimit);
                break;

            case SYMBOL1:
            case SYMBOL4:
                amqpSymbolRO.wrap(buffer, offset, maxLimit);
                break;

            // Same meaning as the default in tryWrap, but it throws, so a caller of wrap never
            // gets back a half-dispatched instance.
            default:
                throw new IllegalStateException("Unrecognized kind: " + kind());
        }

        // The end reported by the per-kind reader is passed to checkLimit together with maxLimit
        // before this instance is returned as usable.
        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Delegates to the reader for the current kind. It assumes a successful wrap, so kind() is
     * non-null when the switch runs.
     */
    @Override
    public String toString()
    {
        switch (kind())
        {
            case NULL:
                return amqpNullRO.toString();
            case BOOLEAN:
            case TRUE:
            case FALSE:
                return amqpBooleanRO.toString();
            case UBYTE:
                return amqpUByteRO.toString();
            case USHORT:
                return amqpUShortRO.toString();
            case UINT4:
            case UINT1:
            case UINT0:
                return amqpUIntRO.toString();
            case ULONG8:
            case ULONG1:
            case ULONG0:
                return amqpULongRO.toString();
            case BYTE:
                return amqpByteRO.toString();
            case SHORT:
                return amqpShortRO.toString();
            case INT4:
            case INT1:
                return amqpIntRO.toString();
            case LONG8:
            case LONG1:
                return amqpLongRO.toString();
            case CHAR:
                return amqpCharRO.toString();
            case TIMESTAMP:
                return amqpTimestampRO.toString();
            case UUID:
                return amqpUUIdRO.toString();
            case BINARY1:
            case BINARY4:
                return amqpBinaryRO.toString();
            case STRING1:
            case STRING4:
                return amqpStringRO.toString();
            case SYMBOL1:
            case SYMBOL4:
                return amqpSymbolRO.toString();
            // Unreachable after a successful wrap, since wrap rejects every kind outside the cases
            // above. It gives a fixed label instead of reading any bytes.
            default:
                return String.format("AMQP_SIMPLE_TYPE [unknown]");
        }
    }

    /**
     * The end of the whole value, taken from whichever reader matches the tag, not from the tag
     * alone. For a STRING1 value it is amqpStringRO's limit, which lies past the string's bytes.
     */
    @Override
    public int limit()
    {
        switch (kind())
        {
            case NULL:
                return amqpNullRO.limit();
            case BOOLEAN:
            case TRUE:
            case FALSE:
                return amqpBooleanRO.limit();
            case UBYTE:
                return amqpUByteRO.limit();
            case USHORT:
                return amqpUShortRO.limit();
            case UINT4:
            case UINT1:
            case UINT0:
                return amqpUIntRO.limit();
            case ULONG8:
            case ULONG1:
            case ULONG0:
                return amqpULongRO.limit();
            case BYTE:
                return amqpByteRO.limit();
            case SHORT:
                return amqpShortRO.limit();
            case INT4:
            case INT1:
                return amqpIntRO.limit();
            case LONG8:
            case LONG1:
                return amqpLongRO.limit();
            case CHAR:
                return amqpCharRO.limit();
            case TIMESTAMP:
                return amqpTimestampRO.limit();
            case UUID:
                return amqpUUIdRO.limit();
            case BINARY1:
            case BINARY4:
                return amqpBinaryRO.limit();
            case STRING1:
            case STRING4:
                return amqpStringRO.limit();
            case SYMBOL1:
            case SYMBOL4:
                return amqpSymbolRO.limit();
            // A kind without a reader is given zero length. For example, with offset 12 this
            // returns 12, which keeps tryWrap's final limit check meaningful.
            default:
                return offset();
        }
    }

    /**
     * Writes one simple value at the builder's offset. Each setAsX call overwrites from that same
     * offset, so when two setters are called the last one decides both the bytes and the limit.
     */
    public static final class Builder extends Flyweight.Builder<AmqpSimpleTypeFW>
    {
        /**
         * One reusable writer per group of kinds, matching the reader fields of the enclosing
         * flyweight. Each setter rewraps its writer, so no writer keeps state between calls.
         */
        private final AmqpNullFW.Builder amqpNullRW = new AmqpNullFW.Builder();
        private final AmqpBooleanFW.Builder amqpBooleanRW = new AmqpBooleanFW.Builder();
        private final AmqpUByteFW.Builder amqpUByteRW = new AmqpUByteFW.Builder();
        private final AmqpUShortFW.Builder amqpUShortRW = new AmqpUShortFW.Builder();
        private final AmqpUIntFW.Builder amqpUIntRW = new AmqpUIntFW.Builder();
        private final AmqpULongFW.Builder amqpULongRW = new AmqpULongFW.Builder();
        private final AmqpByteFW.Builder amqpByteRW = new AmqpByteFW.Builder();
        private final AmqpShortFW.Builder amqpShortRW = new AmqpShortFW.Builder();
        private final AmqpIntFW.Builder amqpIntRW = new AmqpIntFW.Builder();
        private final AmqpLongFW.Builder amqpLongRW = new AmqpLongFW.Builder();
        private final AmqpCharFW.Builder amqpCharRW = new AmqpCharFW.Builder();
        private final AmqpTimestampFW.Builder amqpTimestampRW = new AmqpTimestampFW.Builder();
        private final AmqpUUIdFW.Builder amqpUUIdRW = new AmqpUUIdFW.Builder();
        private final AmqpBinaryFW.Builder amqpBinaryRW = new AmqpBinaryFW.Builder();
        private final AmqpStringFW.Builder amqpStringRW = new AmqpStringFW.Builder();
        private final AmqpSymbolFW.Builder amqpSymbolRW = new AmqpSymbolFW.Builder();

        /**
         * Hands the base builder its own AmqpSimpleTypeFW instance, separate from any flyweight a
         * caller uses for reading.
         */
        public Builder()
        {
            super(new AmqpSimpleTypeFW());
        }

        /**
         * Wraps the writer at this builder's current buffer, offset and maxLimit, so wrap must be
         * called before any setter. The value's payload is copied through get(); the source
         * flyweight must therefore be wrapped and readable.
         */
        public AmqpSimpleTypeFW.Builder setAsAmqpNull(AmqpNullFW value)
        {
            AmqpNullFW.Builder amqpNull = amqpNullRW.wrap(buffer(), offset(), maxLimit());

            amqpNull
                    .set(value.get());

            // The writer builds its flyweight, and that flyweight's limit becomes this builder's
            // limit. Without this step the enclosing build would not include the bytes just
            // written.
            limit(amqpNull.build().limit());

            return this;
        }

        /**
         * Like the other setters, this writes no type tag of its own. Whatever the boolean writer
         * emits at offset is all that AmqpSimpleTypeFW.wrap will later find there.
         */
        public AmqpSimpleTypeFW.Builder setAsAmqpBoolean(AmqpBooleanFW value)
        {
            AmqpBooleanFW.Builder amqpBoolean = amqpBooleanRW.wrap(buffer(), offset(), maxLimit());

            amqpBoolean
                    .set(value.get());

            limit(amqpBoolean.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpUByte(AmqpUByteFW value)
        {
            AmqpUByteFW.Builder amqpUByte = amqpUByteRW.wrap(buffer(), offset(), maxLimit());

            amqpUByte
                    .set(value.get());

            limit(amqpUByte.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpUShort(AmqpUShortFW value)
        {
            AmqpUShortFW.Builder amqpUShort = amqpUShortRW.wrap(buffer(), offset(), maxLimit());

            amqpUShort
                    .set(value.get());

            limit(amqpUShort.build().limit());

            return this;
        }

        /**
         * Takes a single uint writer for all three uint tags. Which tag ends up in the buffer is
         * left to AmqpUIntFW.Builder, given the value it is set to.
         */
        public AmqpSimpleTypeFW.Builder setAsAmqpUInt(AmqpUIntFW value)
        {
            AmqpUIntFW.Builder amqpUInt = amqpUIntRW.wrap(buffer(), offset(), maxLimit());

            amqpUInt
                    .set(value.get());

            limit(amqpUInt.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpULong(AmqpULongFW value)
        {
            AmqpULongFW.Builder amqpULong = amqpULongRW.wrap(buffer(), offset(), maxLimit());

            amqpULong
                    .set(value.get());

            limit(amqpULong.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpByte(AmqpByteFW value)
        {
            AmqpByteFW.Builder amqpByte = amqpByteRW.wrap(buffer(), offset(), maxLimit());

            amqpByte
                    .set(value.get());

            limit(amqpByte.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpShort(AmqpShortFW value)
        {
            AmqpShortFW.Builder amqpShort = amqpShortRW.wrap(buffer(), offset(), maxLimit());

            amqpShort
                    .set(value.get());

            limit(amqpShort.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpInt(AmqpIntFW value)
        {
            AmqpIntFW.Builder amqpInt = amqpIntRW.wrap(buffer(), offset(), maxLimit());

            amqpInt
                    .set(value.get());

            limit(amqpInt.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpLong(AmqpLongFW value)
        {
            AmqpLongFW.Builder amqpLong = amqpLongRW.wrap(buffer(), offset(), maxLimit());

            amqpLong
                    .set(value.get());

            limit(amqpLong.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpChar(AmqpCharFW value)
        {
            AmqpCharFW.Builder amqpChar = amqpCharRW.wrap(buffer(), offset(), maxLimit());

            amqpChar
                    .set(value.get());

            limit(amqpChar.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpTimestamp(AmqpTimestampFW value)
        {
            AmqpTimestampFW.Builder amqpTimestamp = amqpTimestampRW.wrap(buffer(), offset(), maxLimit());

            amqpTimestamp
                    .set(value.get());

            limit(amqpTimestamp.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpUUId(AmqpUUIdFW value)
        {
            AmqpUUIdFW.Builder amqpUUId = amqpUUIdRW.wrap(buffer(), offset(), maxLimit());

            amqpUUId
                    .set(value.get());

            limit(amqpUUId.build().limit());

            return this;
        }

        /**
         * Copies the source's get() result into the buffer region. The new limit therefore depends
         * on that payload's length, and if it exceeds maxLimit the failure comes from the binary
         * writer.
         */
        public AmqpSimpleTypeFW.Builder setAsAmqpBinary(AmqpBinaryFW value)
        {
            AmqpBinaryFW.Builder amqpBinary = amqpBinaryRW.wrap(buffer(), offset(), maxLimit());

            amqpBinary
                    .set(value.get());

            limit(amqpBinary.build().limit());

            return this;
        }

        public AmqpSimpleTypeFW.Builder setAsAmqpString(AmqpStringFW value)
        {
            AmqpStringFW.Builder amqpString = amqpStringRW.wrap(buffer(), offset(), maxLimit());

            amqpString
                    .set(value.get());

            limit(amqpString.build().limit());

            return this;
        }

        /**
         * The last setter. All sixteen share the same wrap, set, build and limit sequence and
         * differ only in which writer they use.
         */
        public AmqpSimpleTypeFW.Builder setAsAmqpSymbol(AmqpSymbolFW value)
        {
            AmqpSymbolFW.Builder amqpSymbol = amqpSymbolRW.wrap(buffer(), offset(), maxLimit());

            amqpSymbol
                    .set(value.get());

            limit(amqpSymbol.build().limit());

            return this;
        }

        /**
         * Overridden only to narrow the return type, so that a chain like
         * wrap(...).setAsAmqpInt(...) compiles. Bounds handling is left to the base wrap.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
