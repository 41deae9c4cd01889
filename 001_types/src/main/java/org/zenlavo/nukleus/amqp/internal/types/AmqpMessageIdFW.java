/*
 * Reads and writes an AMQP message id as a one-byte kind tag followed by a value whose shape
 * depends on the tag: an eight-byte long, a length-prefixed AmqpBinaryFW for uuid or binary, or a
 * String8FW string. Every variant starts one byte past the tag, so wrap reads the tag first and
 * then wraps only the matching nested flyweight, and limit() asks that view where the id ends. The
 * nested readers and builders are created on first use and reused afterwards. Each Builder setter
 * writes its own tag before the value, so one variant is set per wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class AmqpMessageIdFW extends Flyweight
{
    private static final int FIELD_SIZE_KIND = BitUtil.SIZE_OF_BYTE;

    private static final int FIELD_OFFSET_KIND = 0;

    /**
     * The tag codes are 1 to 4; for any other tag byte the id is treated as ending at its own
     * offset.
     */
    public static final int KIND_ULONG = 1;

    /**
     * All four variant offsets are 1, the byte after the tag, because only one variant is present
     * at a time.
     */
    public static final int FIELD_OFFSET_ULONG = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_ULONG = BitUtil.SIZE_OF_LONG;

    public static final int KIND_UUID = 2;

    public static final int FIELD_OFFSET_UUID = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_BINARY = 3;

    public static final int FIELD_OFFSET_BINARY = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_STRINGTYPE = 4;

    public static final int FIELD_OFFSET_STRINGTYPE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private AmqpBinaryFW uuidRO;
    private AmqpBinaryFW binaryRO;
    private String8FW stringtypeRO;

    public int kind()
    {
        // Masked to 0..255 so that tag bytes above 127 do not read as negative.
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xff;
    }

    public long ulong()
    {
        // Read without an explicit ByteOrder, unlike the big-endian length in AmqpBinaryFW, and
        // meaningful only when kind() is KIND_ULONG.
        return buffer().getLong(offset() + FIELD_OFFSET_ULONG);
    }

    public AmqpBinaryFW uuid()
    {
        // Created on the first call and reused; its content reflects the buffer only after a wrap
        // whose tag was KIND_UUID.
        if (uuidRO == null)
        {
            uuidRO = new AmqpBinaryFW();
        }
        return uuidRO;
    }
    public AmqpBinaryFW binary()
    {
        if (binaryRO == null)
        {
            binaryRO = new AmqpBinaryFW();
        }
        return binaryRO;
    }
    public String8FW stringtype()
    {
        if (stringtypeRO == null)
        {
            stringtypeRO = new String8FW();
        }
        return stringtypeRO;
    }
    @Override
    public AmqpMessageIdFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // ULONG needs no nested wrap, because the limit test below covers its eight bytes. For
        // example, at offset 0 the limit is 9, so maxLimit 5 yields null.
        switch(kind())
        {
        case KIND_UUID:
            if (uuid().tryWrap(buffer, offset + FIELD_OFFSET_UUID, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_BINARY:
            if (binary().tryWrap(buffer, offset + FIELD_OFFSET_BINARY, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_STRINGTYPE:
            if (stringtype().tryWrap(buffer, offset + FIELD_OFFSET_STRINGTYPE, maxLimit) == null)
            {
                return null;
            }
            break;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpMessageIdFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        switch(kind())
        {
        case KIND_UUID:
            uuid().wrap(buffer, offset + FIELD_OFFSET_UUID, maxLimit);
            break;
        case KIND_BINARY:
            binary().wrap(buffer, offset + FIELD_OFFSET_BINARY, maxLimit);
            break;
        case KIND_STRINGTYPE:
            stringtype().wrap(buffer, offset + FIELD_OFFSET_STRINGTYPE, maxLimit);
            break;
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // The end comes from the variant named by the tag. For example, a binary id at offset 20
        // holding 4 bytes has its binary view at 21, with limit 21 + 2 + 4 = 27.
        switch(kind())
        {
        case KIND_ULONG:
            return offset() + FIELD_OFFSET_ULONG + FIELD_SIZE_ULONG;
        case KIND_UUID:
            return uuid().limit();
        case KIND_BINARY:
            return binary().limit();
        case KIND_STRINGTYPE:
            return stringtype().limit();
        default:
            // An unknown tag reports a limit equal to offset, so the id occupies no bytes, not
            // even its tag.
            return offset();
        }
    }

    @Override
    public String toString()
    {
        switch(kind())
        {
        case KIND_ULONG:
            return String.format("AMQP_MESSAGE_ID [ulong=%d]", ulong());
        case KIND_UUID:
            return String.format("AMQP_MESSAGE_ID [uuid=%s]", uuid());
        case KIND_BINARY:
            return String.format("AMQP_MESSAGE_ID [binary=%s]", binary());
        case KIND_STRINGTYPE:
            return String.format("AMQP_MESSAGE_ID [stringtype=%s]", stringtype());
        default:
            return String.format("AMQP_MESSAGE_ID [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpMessageIdFW>
    {
        /**
         * Nested builders are created only when their variant is first built.
         */
        private AmqpBinaryFW.Builder uuidRW;
        private AmqpBinaryFW.Builder binaryRW;
        private String8FW.Builder stringtypeRW;

        public Builder()
        {
            super(new AmqpMessageIdFW());
        }

        public AmqpMessageIdFW.Builder kind(
            int value)
        {
            // Writes the tag and sets limit just past it, which drops anything previously written
            // after the tag.
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte)(value & 0xff));
            limit(offset() + FIELD_OFFSET_KIND + FIELD_SIZE_KIND);
            return this;
        }
        public AmqpMessageIdFW.Builder ulong(
            long value)
        {
            // Writes tag 1, then the long at offset+1, and moves limit to offset+9.
            kind(KIND_ULONG);
            buffer().putLong(offset() + FIELD_OFFSET_ULONG, value);
            limit(offset() + FIELD_OFFSET_ULONG + FIELD_SIZE_ULONG);
            return this;
        }

        private AmqpBinaryFW.Builder uuid()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (uuidRW == null)
            {
                uuidRW = new AmqpBinaryFW.Builder();
            }
            // The nested builder may use everything up to this builder's maxLimit, and its own
            // build decides the final end.
            return uuidRW.wrap(buffer(), offset() + FIELD_OFFSET_UUID, newLimit);
        }

        public AmqpMessageIdFW.Builder uuid(
            Consumer<AmqpBinaryFW.Builder> mutator)
        {
            // The id ends where the nested binary builder's build() says, so the mutator must set
            // the bytes for that build to succeed.
            kind(KIND_UUID);
            AmqpBinaryFW.Builder uuid = uuid();
            mutator.accept(uuid);
            limit(uuid.build().limit());
            return this;
        }

        public AmqpMessageIdFW.Builder uuid(
            AmqpBinaryFW field)
        {
            kind(KIND_UUID);
            // Copies the given binary verbatim, length prefix included, right after the tag; its
            // sizeof() bytes must fit before maxLimit.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }
        private AmqpBinaryFW.Builder binary()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (binaryRW == null)
            {
                binaryRW = new AmqpBinaryFW.Builder();
            }
            return binaryRW.wrap(buffer(), offset() + FIELD_OFFSET_BINARY, newLimit);
        }

        public AmqpMessageIdFW.Builder binary(
            Consumer<AmqpBinaryFW.Builder> mutator)
        {
            kind(KIND_BINARY);
            AmqpBinaryFW.Builder binary = binary();
            mutator.accept(binary);
            limit(binary.build().limit());
            return this;
        }

        public AmqpMessageIdFW.Builder binary(
            AmqpBinaryFW field)
        {
            kind(KIND_BINARY);
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }
        private String8FW.Builder stringtype()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (stringtypeRW == null)
            {
                stringtypeRW = new String8FW.Builder();
            }
            return stringtypeRW.wrap(buffer(), offset() + FIELD_OFFSET_STRINGTYPE, newLimit);
        }

        public AmqpMessageIdFW.Builder stringtype(
            String value)
        {
            // Encodes the string as UTF-8 into a String8FW placed right after the tag.
            kind(KIND_STRINGTYPE);
            String8FW.Builder stringtype = stringtype();
            stringtype.set(value, StandardCharsets.UTF_8);
            limit(stringtype.build().limit());
            return this;
        }

        public AmqpMessageIdFW.Builder stringtype(
            StringFW value)
        {
            kind(KIND_STRINGTYPE);
            String8FW.Builder stringtype = stringtype();
            // Takes its content from any StringFW subtype and re-encodes it with String8FW's own
            // prefix.
            stringtype.set(value);
            limit(stringtype.build().limit());
            return this;
        }

        @Override
        public AmqpMessageIdFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Performs no reset of its own, because each setter writes the tag at offset and sets
            // limit itself.
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
