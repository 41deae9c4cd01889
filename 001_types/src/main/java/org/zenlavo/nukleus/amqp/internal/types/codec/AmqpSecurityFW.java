/*
 * Reads and writes an AMQP SASL frame body: a described-type header that names the kind, followed
 * directly by the body for that kind. On wrap, the header is read at the offset. The kind it
 * yields chooses which one of five body flyweights is wrapped at offset plus header size. limit(),
 * toString() and the Builder all dispatch on that same kind. So the header must always be wrapped
 * or written before any body is touched. A kind outside the five leaves no body wrapped, and the
 * frame then ends at its own offset.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpSecurityFW extends Flyweight
{
    /**
     * Aliases of the described-type constants, used by the Builder setters to stamp the header
     * before they write a body.
     */
    public static final AmqpDescribedType KIND_SASL_MECHANISMS = AmqpDescribedType.SASL_MECHANISMS;
    public static final AmqpDescribedType KIND_SASL_INIT = AmqpDescribedType.SASL_INIT;
    public static final AmqpDescribedType KIND_SASL_CHALLENGE = AmqpDescribedType.SASL_CHALLENGE;
    public static final AmqpDescribedType KIND_SASL_RESPONSE = AmqpDescribedType.SASL_RESPONSE;
    public static final AmqpDescribedType KIND_SASL_OUTCOME = AmqpDescribedType.SASL_OUTCOME;

    /**
     * Always present because every wrap reads the header first; kind() and the body offset both
     * depend on its position.
     */
    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Body flyweights are created on first use and then reused on later wraps, so only the kinds
     * actually seen get allocated.
     */
    private AmqpSaslMechanismsFW saslMechanismsRO;
    private AmqpSaslInitFW saslInitRO;
    private AmqpSaslChallengeFW saslChallengeRO;
    private AmqpSaslResponseFW saslResponseRO;
    private AmqpSaslOutcomeFW saslOutcomeRO;

    /**
     * Valid only after wrap or tryWrap, because it reads the header flyweight's current position.
     */
    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    /**
     * Returns the lazily created flyweight as it was last wrapped; its contents mean something
     * only when kind() is SASL_MECHANISMS.
     */
    public AmqpSaslMechanismsFW saslMechanisms()
    {
        if (saslMechanismsRO == null)
        {
            saslMechanismsRO = new AmqpSaslMechanismsFW();
        }

        return saslMechanismsRO;
    }

    public AmqpSaslInitFW saslInit()
    {
        if (saslInitRO == null)
        {
            saslInitRO = new AmqpSaslInitFW();
        }

        return saslInitRO;
    }

    public AmqpSaslChallengeFW saslChallenge()
    {
        if (saslChallengeRO == null)
        {
            saslChallengeRO = new AmqpSaslChallengeFW();
        }

        return saslChallengeRO;
    }

    public AmqpSaslResponseFW saslResponse()
    {
        if (saslResponseRO == null)
        {
            saslResponseRO = new AmqpSaslResponseFW();
        }

        return saslResponseRO;
    }

    public AmqpSaslOutcomeFW saslOutcome()
    {
        if (saslOutcomeRO == null)
        {
            saslOutcomeRO = new AmqpSaslOutcomeFW();
        }

        return saslOutcomeRO;
    }

    /**
     * Returns null instead of throwing, at three points: the base bounds check fails, the header
     * does not fit, or the chosen body does not fit. Example: with a 3-byte header at offset 10, a
     * SASL_INIT body is tried at offset 13. An unknown kind still succeeds, with limit() equal to
     * offset().
     */
    @Override
    public AmqpSecurityFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }

        switch (kind())
        {
        case SASL_MECHANISMS:
            if (saslMechanisms().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case SASL_INIT:
            if (saslInit().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case SASL_CHALLENGE:
            if (saslChallenge().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case SASL_RESPONSE:
            if (saslResponse().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case SASL_OUTCOME:
            if (saslOutcome().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        // The body's own tryWrap has already been bounded by maxLimit; this repeats the check on
        // the combined limit.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * Throwing counterpart of tryWrap. It follows the same header-then-body order, and the final
     * limit is passed to checkLimit against maxLimit.
     */
    @Override
    public AmqpSecurityFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case SASL_MECHANISMS:
            saslMechanisms().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case SASL_INIT:
            saslInit().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case SASL_CHALLENGE:
            saslChallenge().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case SASL_RESPONSE:
            saslResponse().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case SASL_OUTCOME:
            saslOutcome().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        default:
            break;
        }

        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Derived from the active body's limit, not stored, so it always follows the kind currently in
     * the header.
     */
    @Override
    public int limit()
    {
        int result;

        switch (kind())
        {
        case SASL_MECHANISMS:
            result = saslMechanisms().limit();
            break;
        case SASL_INIT:
            result = saslInit().limit();
            break;
        case SASL_CHALLENGE:
            result = saslChallenge().limit();
            break;
        case SASL_RESPONSE:
            result = saslResponse().limit();
            break;
        case SASL_OUTCOME:
            result = saslOutcome().limit();
            break;
        default:
            result = offset();
            break;
        }

        return result;
    }

    /**
     * Only the body that matches the current kind is printed; the others may hold stale data from
     * earlier wraps.
     */
    @Override
    public String toString()
    {
        String result;

        switch (kind())
        {
        case SASL_MECHANISMS:
            result = String.format("AMQP_SECURITY [saslMechanisms=%s]", saslMechanisms());
            break;
        case SASL_INIT:
            result = String.format("AMQP_SECURITY [saslInit=%s]", saslInit());
            break;
        case SASL_CHALLENGE:
            result = String.format("AMQP_SECURITY [saslChallenge=%s]", saslChallenge());
            break;
        case SASL_RESPONSE:
            result = String.format("AMQP_SECURITY [saslResponse=%s]", saslResponse());
            break;
        case SASL_OUTCOME:
            result = String.format("AMQP_SECURITY [saslOutcome=%s]", saslOutcome());
            break;
        default:
            result = String.format("AMQP_SECURITY [unknown]");
            break;
        }

        return result;
    }

    /**
     * Each setter writes the header for its kind and then the body right after it. The kind is
     * always written first because the body builders place themselves using the header builder's
     * size.
     */
    public static final class Builder extends Flyweight.Builder<AmqpSecurityFW>
    {
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();

        private AmqpSaslMechanismsFW.Builder saslMechanismsRW;
        private AmqpSaslInitFW.Builder saslInitRW;
        private AmqpSaslChallengeFW.Builder saslChallengeRW;
        private AmqpSaslResponseFW.Builder saslResponseRW;
        private AmqpSaslOutcomeFW.Builder saslOutcomeRW;

        public Builder()
        {
            super(new AmqpSecurityFW());
        }

        /**
         * Writes the header at the builder's offset and moves the limit just past it, so any
         * earlier body is dropped from the limit.
         */
        public AmqpSecurityFW.Builder kind(
            AmqpDescribedType value)
        {
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);

            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        /**
         * Wraps again on every call so the body starts right after the header just written by
         * kind(); calling it before kind() would place the body at a stale offset.
         */
        private AmqpSaslMechanismsFW.Builder saslMechanisms()
        {
            if (saslMechanismsRW == null)
            {
                saslMechanismsRW = new AmqpSaslMechanismsFW.Builder();
            }
            return saslMechanismsRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Copies the source's field count and its whole fields buffer, from 0 to its capacity,
         * into a new body. The limit then ends where that body ends, so the frame is header plus
         * copied fields.
         */
        public AmqpSecurityFW.Builder saslMechanisms(
            AmqpSaslMechanismsFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_SASL_MECHANISMS);
            AmqpSaslMechanismsFW.Builder saslMechanisms = saslMechanisms();
            saslMechanisms.fields(fieldCount, fields, 0, length);
            limit(saslMechanisms.build().limit());
            return this;
        }

        /**
         * Same placement rule as the mechanisms body: rewrapped each call, positioned after the
         * current header.
         */
        private AmqpSaslInitFW.Builder saslInit()
        {
            if (saslInitRW == null)
            {
                saslInitRW = new AmqpSaslInitFW.Builder();
            }
            return saslInitRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same flow as saslMechanisms: the header is stamped SASL_INIT, then the source fields are
         * copied in whole and the limit is set to the body's end.
         */
        public AmqpSecurityFW.Builder saslInit(
                AmqpSaslInitFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_SASL_INIT);
            AmqpSaslInitFW.Builder saslInit = saslInit();
            saslInit.fields(fieldCount, fields, 0, length);
            limit(saslInit.build().limit());
            return this;
        }

        private AmqpSaslChallengeFW.Builder saslChallenge()
        {
            if (saslChallengeRW == null)
            {
                saslChallengeRW = new AmqpSaslChallengeFW.Builder();
            }
            return saslChallengeRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSecurityFW.Builder saslChallenge(
                AmqpSaslChallengeFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            // The kind must come before saslChallenge(), since that call reads the header size to
            // find where the body starts.
            kind(KIND_SASL_CHALLENGE);
            AmqpSaslChallengeFW.Builder saslChallenge = saslChallenge();
            saslChallenge.fields(fieldCount, fields, 0, length);
            limit(saslChallenge.build().limit());
            return this;
        }

        private AmqpSaslResponseFW.Builder saslResponse()
        {
            if (saslResponseRW == null)
            {
                saslResponseRW = new AmqpSaslResponseFW.Builder();
            }
            return saslResponseRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSecurityFW.Builder saslResponse(
                AmqpSaslResponseFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            // The header is stamped SASL_RESPONSE before the body builder is positioned after it.
            kind(KIND_SASL_RESPONSE);
            AmqpSaslResponseFW.Builder saslResponse = saslResponse();
            saslResponse.fields(fieldCount, fields, 0, length);
            limit(saslResponse.build().limit());
            return this;
        }

        private AmqpSaslOutcomeFW.Builder saslOutcome()
        {
            if (saslOutcomeRW == null)
            {
                saslOutcomeRW = new AmqpSaslOutcomeFW.Builder();
            }
            return saslOutcomeRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpSecurityFW.Builder saslOutcome(
                AmqpSaslOutcomeFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            // The header is stamped SASL_OUTCOME, then the copied fields fill the body and set the
            // final limit.
            kind(KIND_SASL_OUTCOME);
            AmqpSaslOutcomeFW.Builder saslOutcome = saslOutcome();
            saslOutcome.fields(fieldCount, fields, 0, length);
            limit(saslOutcome.build().limit());
            return this;
        }

        /**
         * Only the base builder is rewrapped here; the header and body builders are wrapped later,
         * by kind() and by the body accessors.
         */
        @Override
        public AmqpSecurityFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
