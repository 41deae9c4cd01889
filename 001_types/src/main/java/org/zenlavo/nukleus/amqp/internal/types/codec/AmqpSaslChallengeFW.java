/*
 * Decodes and builds a list-encoded SASL challenge body whose first field is a binary challenge.
 * wrap and tryWrap lay an inner AMQP list over the same bytes and take the list's extent and field
 * bytes from it. They then wrap the first field as a binary value and flag it in a bitmask. The
 * accessors depend on that state, so a wrap must come first. The Builder writes fields through an
 * inner list builder and asserts that the challenge was set before build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpSaslChallengeFW extends ListFW
{

    private static final int INDEX_CHALLENGE = 0;

    private static final long MASK_CHALLENGE = 0b1L;

    private static final byte MISSING_FIELD_BYTE = 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;


    /**
     * Reused binary view; challenge() hands out the bounded octets inside it, and these move on
     * the next wrap.
     */
    private AmqpBinaryFW challengeRO = new AmqpBinaryFW();
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Cleared and refilled on every wrap and tryWrap.
     */
    private long bitmask;


    public BoundedOctetsFW challenge()
    {
        assert (bitmask & MASK_CHALLENGE) != 0L : "Field \"challenge\" is not set";
        // Returns the octets held inside the binary encoding rather than the binary wrapper
        // itself.
        return challengeRO.get();
    }

    public boolean hasChallenge()
    {
        return (bitmask & MASK_CHALLENGE) != 0L;
    }

    @Override
    public int length()
    {
        return amqpListRO.get().length();
    }

    @Override
    public int fieldCount()
    {
        return amqpListRO.get().fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpSaslChallengeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The base list and the inner AMQP list share the offset; the inner list supplies the
        // limit, field count and field bytes.
        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field = 0; field < fieldCount; field++)
        {
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            // No missing-field byte is tested here: the first field is always wrapped as binary,
            // and fieldLimit jumps to the end of that binary value.
            case INDEX_CHALLENGE:
                {
                    challengeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = challengeRO.limit();
                    bitmask |= MASK_CHALLENGE;
                    break;
                }

            // Later fields are not parsed and do not advance fieldLimit.
            default:
                break;
            }
        }
        // Ensures the challenge ended within the list's extent.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpSaslChallengeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap, but returns null at each point where wrap would call checkLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch (field)
            {
            case INDEX_CHALLENGE:
                // If the challenge's binary encoding cannot be wrapped, the whole body is treated
                // as unreadable and null propagates to the caller.
                if (challengeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = challengeRO.limit();
                bitmask |= MASK_CHALLENGE;
                break;

            default:
                break;
            }
        }
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The extent is the inner list's, which spans all fields, including undecoded ones after
        // the challenge.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        StringBuilder format = new StringBuilder();
        format.append("AMQP_SASL_CHALLENGE [bitmask={0}");
        // The challenge placeholder is always included, unlike optional fields, which are added
        // only when their bit is set.
        format.append(", challenge={1}");

        format.append("]");

        return MessageFormat.format(
            format.toString(),
            String.format("0x%016X", bitmask),
            challenge());
    }

    public static final class Builder extends ListFW.Builder<AmqpSaslChallengeFW>
    {

        private final AmqpBinaryFW.Builder challengeRW = new AmqpBinaryFW.Builder();

        /**
         * Index of the last field written, or -1; challenge() requires it to be below 0 and
         * build() requires it to be at least 0.
         */
        private int lastFieldSet;

        {
            lastFieldSet = -1;
        }

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpSaslChallengeFW());
        }

        public Builder challenge(
            BoundedOctetsFW value)
        {
            assert lastFieldSet < INDEX_CHALLENGE : "Field \"challenge\" cannot be set out of order";
            // The visitor wraps the binary builder at the list's write position, copies the octets
            // in, and returns the encoded size.
            amqpListRW.field((b, o, m) -> challengeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CHALLENGE;
            return this;
        }

        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw field writes count as having set the challenge, which satisfies the
            // required-field assertion in build.
            lastFieldSet = INDEX_CHALLENGE;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_CHALLENGE;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_CHALLENGE;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting the order marker lets the builder be reused for a new body.
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSaslChallengeFW build()
        {
            // This is only an assertion, so it has effect only when assertions are enabled.
            assert lastFieldSet >= INDEX_CHALLENGE : "Required field \"challenge\" is not set";

            // The inner list builder holds the encoded bytes, so its limit is copied before the
            // base build.
            limit(amqpListRW.build().limit());
            return super.build();
        }

    }

}
