/*
 * Decodes and encodes the SASL init list, which has three positional fields: a mechanism symbol,
 * an optional binary initial response and an optional hostname string. wrap and tryWrap let an
 * inner AmqpListFW read the list header. They then walk its field bytes in index order, wrapping
 * one flyweight for each present field and recording which fields were present in a bitmask that
 * the has and get accessors read. The Builder appends fields through an inner list builder in the
 * same order, tracking the last index written so fields go in ascending order and a skipped
 * optional field is written as a placeholder byte.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

public final class AmqpSaslInitFW extends ListFW
{
    /**
     * Each field's index is its position in the encoded list, and its mask is the bit set in
     * bitmask once that field is decoded; for example, mechanism and hostname present with the
     * initial response absent gives 0b101, printed as 0x0000000000000005.
     */
    private static final int INDEX_MECHANISM = 0;
    private static final long MASK_MECHANISM = 1L << INDEX_MECHANISM;
    private static final int INDEX_INITIAL_RESPONSE = 1;
    private static final long MASK_INITIAL_RESPONSE = 1L << INDEX_INITIAL_RESPONSE;
    private static final int INDEX_HOSTNAME = 2;
    private static final long MASK_HOSTNAME = 1L << INDEX_HOSTNAME;
    /**
     * A single byte of this value in a field slot marks an optional field as absent; the decoder
     * steps past it, and the builder writes it to keep later fields at their positions.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * Reusable flyweights that each wrap re-points at the current buffer; the accessors hand out
     * their get() results.
     */
    private AmqpSymbolFW mechanismRO = new AmqpSymbolFW();
    private AmqpBinaryFW initialResponseRO = new AmqpBinaryFW();
    private AmqpStringFW hostnameRO = new AmqpStringFW();
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Bit i is set when the field at index i was decoded as present, and the whole mask is cleared
     * at the start of every wrap and tryWrap.
     */
    private long bitmask;

    /**
     * Callers should check hasMechanism first, since the assert guarding an unset field only fires
     * with assertions enabled.
     */
    public StringFW mechanism()
    {
        assert (bitmask & MASK_MECHANISM) != 0 : "Field \"mechanism\" is not set";
        return mechanismRO.get();
    }

    public boolean hasMechanism()
    {
        return (bitmask & MASK_MECHANISM) != 0;
    }

    public BoundedOctetsFW initialResponse()
    {
        assert (bitmask & MASK_INITIAL_RESPONSE) != 0 : "Field \"initialResponse\" is not set";
        return initialResponseRO.get();
    }

    public boolean hasInitialResponse()
    {
        return (bitmask & MASK_INITIAL_RESPONSE) != 0;
    }

    public StringFW hostname()
    {
        assert (bitmask & MASK_HOSTNAME) != 0 : "Field \"hostname\" is not set";
        return hostnameRO.get();
    }

    public boolean hasHostname()
    {
        return (bitmask & MASK_HOSTNAME) != 0;
    }

    /**
     * Length, field count and field bytes all come from the inner list flyweight, which decodes
     * the list header in place of this class.
     */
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
    public AmqpSaslInitFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The superclass wrap runs first, then amqpListRO wraps the same bytes; limit() delegates
        // to amqpListRO, so limit must not be read before this line.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();
        checkLimit(limit, maxLimit);

        // Walks fields in index order with fieldLimit as a running offset into fieldsBuffer,
        // starting at 0; each decoded flyweight's limit becomes the start of the next field.
        final int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Checks fieldLimit + 1 against the list limit before any case reads the field's first
            // byte.
            checkLimit(fieldLimit + 1, limit);

            switch (field)
            {
            case INDEX_MECHANISM:
                mechanismRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = mechanismRO.limit();
                bitmask |= MASK_MECHANISM;
                break;
            case INDEX_INITIAL_RESPONSE:
                // A present initial response is wrapped and its bit set; an absent one occupies
                // exactly one byte, so fieldLimit advances by one and the bit stays clear.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.initialResponseRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = this.initialResponseRO.limit();
                    bitmask |= MASK_INITIAL_RESPONSE;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_HOSTNAME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.hostnameRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = this.hostnameRO.limit();
                    bitmask |= MASK_HOSTNAME;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            // Fields past the hostname index are counted in fieldCount but not decoded, and they
            // do not advance fieldLimit.
            default:
                break;
            }
        }
        // The final check rejects a list whose decoded fields run past the list limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpSaslInitFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Performs the same walk as wrap, but each failed bound or nested tryWrap returns null
        // instead of going through checkLimit.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch (field)
            {
            case INDEX_MECHANISM:
                if (mechanismRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = mechanismRO.limit();
                bitmask |= MASK_MECHANISM;
                break;
            case INDEX_INITIAL_RESPONSE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (initialResponseRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = initialResponseRO.limit();
                    bitmask |= MASK_INITIAL_RESPONSE;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_HOSTNAME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (hostnameRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = hostnameRO.limit();
                    bitmask |= MASK_HOSTNAME;
                }
                else
                {
                    fieldLimit++;
                }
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
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Absent optional fields stay null and their placeholders are left out of the pattern, so
        // MessageFormat never prints them; mechanism() is called on every print, so the required
        // field must be present.
        Object initialResponse = null;
        Object hostname = null;

        StringBuilder format = new StringBuilder();

        format.append("AMQP_SASL_INIT [bitmask=");
        format.append("{0}"); format.append(", mechanism={1}");
        if (hasInitialResponse())
        {
            format.append(", initialResponse={2}");
            initialResponse = initialResponse();
        }
        if (hasHostname())
        {
            format.append(", hostname={3}");
            hostname = hostname();
        }
        format.append("]");

        return MessageFormat.format(format.toString(),
                             String.format("0x%016X", bitmask), mechanism(), initialResponse, hostname);
    }

    /**
     * Appends fields into an inner list builder that must be wrapped first; each setter enforces
     * ascending field order through lastFieldSet, which is -1 until mechanism is written.
     */
    public static final class Builder extends ListFW.Builder<AmqpSaslInitFW>
    {
        private final AmqpSymbolFW.Builder mechanismRW = new AmqpSymbolFW.Builder();
        private final AmqpBinaryFW.Builder initialResponseRW = new AmqpBinaryFW.Builder();
        private final AmqpStringFW.Builder hostnameRW = new AmqpStringFW.Builder();

        /**
         * Index of the highest field written so far, or -1 when none; the setters' asserts compare
         * against it to reject out-of-order or repeated fields.
         */
        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpSaslInitFW());
            this.lastFieldSet = -1;
        }

        public AmqpSaslInitFW.Builder mechanism(StringFW value)
        {
            assert lastFieldSet < 0 : "Field \"mechanism\" cannot be set out of order";

            // The visitor receives the target buffer, offset and max limit and returns the number
            // of bytes it wrote, here the size of the built symbol, so the list builder can
            // advance.
            amqpListRW.field((b, o, m) -> mechanismRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_MECHANISM;
            return this;
        }

        public AmqpSaslInitFW.Builder initialResponse(BoundedOctetsFW value)
        {
            // The initial response may only follow the mechanism directly, so it cannot be written
            // twice, before the mechanism, or after the hostname.
            assert lastFieldSet < INDEX_INITIAL_RESPONSE : "Field \"initialResponse\" cannot be set out of order";
            assert lastFieldSet == INDEX_MECHANISM : "Prior required field \"mechanism\" is not set";

            amqpListRW.field((b, o, m) -> initialResponseRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_INITIAL_RESPONSE;
            return this;
        }

        public AmqpSaslInitFW.Builder hostname(StringFW value)
        {
            assert lastFieldSet < INDEX_HOSTNAME : "Field \"hostname\" cannot be set out of order";

            // When the initial response was skipped, a one-byte placeholder is written first so
            // the hostname lands at index 2. For example, writing mechanism then hostname leaves
            // lastFieldSet at 0, the placeholder moves it to 1, and the hostname moves it to 2,
            // giving a three-field list.
            if (lastFieldSet < INDEX_INITIAL_RESPONSE)
            {
                defaultInitialResponse();
            }

            amqpListRW.field((b, o, m) -> hostnameRW.wrap(b, o, m)
                                           .set(value)
                                           .build()
                                           .sizeof());
            lastFieldSet = INDEX_HOSTNAME;
            return this;
        }

        private AmqpSaslInitFW.Builder defaultInitialResponse()
        {
            assert lastFieldSet == INDEX_MECHANISM : "Prior required field \"mechanism\" is not set";
            amqpListRW.field(AmqpSaslInitFW.Builder::missingField);
            lastFieldSet = INDEX_INITIAL_RESPONSE;
            return this;
        }

        /**
         * Writes the absent-field byte at the given offset and reports its one-byte size, matching
         * the visitor contract.
         */
        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpSaslInitFW.Builder field(
            Visitor visitor)
        {
            amqpListRW.field(visitor);
            // Raw fields are treated as filling the last typed slot, so any typed setter called
            // afterwards fails its order assert.
            lastFieldSet = INDEX_HOSTNAME; // last typed field
            return this;
        }

        @Override
        public AmqpSaslInitFW.Builder fields(
            int fieldCount,
            Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_HOSTNAME; // last typed field
            return this;
        }

        @Override
        public AmqpSaslInitFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_HOSTNAME; // last typed field
            return this;
        }

        @Override
        public AmqpSaslInitFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resets lastFieldSet so the builder can be reused for a new list after wrapping
            // another buffer.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            this.amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSaslInitFW build()
        {
            // The list builder's limit becomes this builder's limit before the superclass build
            // completes the flyweight.
            assert lastFieldSet >= 0 : "Required field \"mechanism\" is not set";
            limit(amqpListRW.build().limit());

            return super.build();
        }
    }
}
