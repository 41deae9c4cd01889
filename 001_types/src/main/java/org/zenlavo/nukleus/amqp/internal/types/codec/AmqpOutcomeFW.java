/*
 * Decodes and encodes a delivery outcome as a descriptor followed by a body whose codec depends on
 * that descriptor. wrap and tryWrap read the descriptor with AmqpDescribedTypeFW, then wrap the
 * matching body flyweight right after the descriptor's bytes. limit() and toString() switch on
 * kind() again on every call, so they reflect the buffer only after a wrap. Body flyweights are
 * created lazily and reused across wraps. The Builder writes the descriptor first through kind(),
 * then places the body at its offset plus the descriptor's size and moves its limit to the body's
 * end.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

/**
 * An outcome of a delivery: accepted, rejected, released or modified, each a described list.
 */
public final class AmqpOutcomeFW extends Flyweight
{
    public static final AmqpDescribedType KIND_ACCEPTED = AmqpDescribedType.ACCEPTED;
    public static final AmqpDescribedType KIND_REJECTED = AmqpDescribedType.REJECTED;
    public static final AmqpDescribedType KIND_RELEASED = AmqpDescribedType.RELEASED;
    public static final AmqpDescribedType KIND_MODIFIED = AmqpDescribedType.MODIFIED;

    /**
     * Shared descriptor reader; kind() reads through it, so every kind-based switch below depends
     * on it having been wrapped first.
     */
    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Created on first use and then reused; accepted and released share the generic list codec,
     * while rejected and modified have codecs of their own.
     */
    private AmqpListFW acceptedRO;
    private AmqpRejectedFW rejectedRO;
    private AmqpListFW releasedRO;
    private AmqpModifiedFW modifiedRO;

    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    /**
     * Only wrap or tryWrap with an ACCEPTED kind positions this reader, so after a wrap of another
     * kind it still holds whatever it last wrapped, or nothing.
     */
    public AmqpListFW accepted()
    {
        if (acceptedRO == null)
        {
            acceptedRO = new AmqpListFW();
        }

        return acceptedRO;
    }

    public AmqpRejectedFW rejected()
    {
        if (rejectedRO == null)
        {
            rejectedRO = new AmqpRejectedFW();
        }

        return rejectedRO;
    }

    public AmqpListFW released()
    {
        if (releasedRO == null)
        {
            releasedRO = new AmqpListFW();
        }

        return releasedRO;
    }

    public AmqpModifiedFW modified()
    {
        if (modifiedRO == null)
        {
            modifiedRO = new AmqpModifiedFW();
        }

        return modifiedRO;
    }

    @Override
    public AmqpOutcomeFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The body begins where the descriptor ends: with an offset of 10 and a descriptor sizeof
        // of 3, the body is wrapped at 13.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);

        switch (kind())
        {
        case ACCEPTED:
            accepted().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case REJECTED:
            rejected().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case RELEASED:
            released().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case MODIFIED:
            modified().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        // An unlisted kind wraps no body, and limit() then falls back to offset(), making the
        // outcome zero bytes long.
        default:
            break;
        }

        // The overall end is the body's end, so it can be checked against maxLimit only after the
        // body has been wrapped.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpOutcomeFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Mirrors wrap, but every failure returns null; a null descriptor stops here before kind()
        // reads an unwrapped buffer.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);

        if (amqpDescribedType == null)
        {
            return null;
        }

        switch (kind())
        {
        case ACCEPTED:
            if (accepted().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case REJECTED:
            if (rejected().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case RELEASED:
            if (released().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case MODIFIED:
            if (modified().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        // Final bound check on the body's end, done after the body reader has computed it.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // Recomputed on each call by reading the descriptor again and asking the chosen body for
        // its end.
        switch (kind())
        {
        case ACCEPTED:
            return accepted().limit();
        case REJECTED:
            return rejected().limit();
        case RELEASED:
            return released().limit();
        case MODIFIED:
            return modified().limit();
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        // Delegates to the body's own toString, so the text is only as current as the last wrap.
        switch (kind())
        {
        case ACCEPTED:
            return String.format("AMQP_OUTCOME [accepted=%s]", accepted());
        case REJECTED:
            return String.format("AMQP_OUTCOME [rejected=%s]", rejected());
        case RELEASED:
            return String.format("AMQP_OUTCOME [released=%s]", released());
        case MODIFIED:
            return String.format("AMQP_OUTCOME [modified=%s]", modified());
        default:
            return String.format("AMQP_OUTCOME [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<AmqpOutcomeFW>
    {
        /**
         * The descriptor builder is wrapped by kind(); its sizeof afterwards fixes where every
         * body builder starts.
         */
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();

        private AmqpListFW.Builder acceptedRW;
        private AmqpRejectedFW.Builder rejectedRW;
        private AmqpListFW.Builder releasedRW;
        private AmqpModifiedFW.Builder modifiedRW;

        public Builder()
        {
            super(new AmqpOutcomeFW());
        }

        /**
         * Writes the descriptor at the builder's offset and sets the limit to its end; every body
         * setter calls this first so that the body position below is known.
         */
        public Builder kind(AmqpDescribedType value)
        {
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        /**
         * Lazily creates the list builder and rewraps it on each call just past the descriptor,
         * which is only correct after kind() has written it.
         */
        private AmqpListFW.Builder accepted()
        {
            if (acceptedRW == null)
            {
                acceptedRW = new AmqpListFW.Builder();
            }

            return acceptedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * The caller fills the list through the mutator, and the outcome's limit is taken from the
         * built list.
         */
        public Builder accepted(Consumer<AmqpListFW.Builder> mutator)
        {
            kind(KIND_ACCEPTED);
            AmqpListFW.Builder accepted = accepted();
            mutator.accept(accepted);
            limit(accepted.build().limit());
            return this;
        }

        /**
         * Appends the field's encoded bytes unchanged at the current limit, just after the
         * descriptor; the bound is checked before copying, e.g. limit 13 plus sizeof 5 gives
         * newLimit 18.
         */
        public Builder accepted(AmqpListFW field)
        {
            kind(KIND_ACCEPTED);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private AmqpRejectedFW.Builder rejected()
        {
            if (rejectedRW == null)
            {
                rejectedRW = new AmqpRejectedFW.Builder();
            }

            return rejectedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * The field count and the field bytes are read from the source before any write; the
         * length is the full capacity of the buffer that fields() returns, and both are rewritten
         * through the rejected builder placed after the descriptor.
         */
        public Builder rejected(AmqpRejectedFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();
            kind(KIND_REJECTED);
            AmqpRejectedFW.Builder rejected = rejected();
            rejected.fields(fieldCount, fields, 0, length);
            limit(rejected.build().limit());
            return this;
        }

        private AmqpListFW.Builder released()
        {
            if (releasedRW == null)
            {
                releasedRW = new AmqpListFW.Builder();
            }

            return releasedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same flow as accepted: descriptor first, then the caller fills the list, then the limit
         * moves to the list's end.
         */
        public Builder released(Consumer<AmqpListFW.Builder> mutator)
        {
            kind(KIND_RELEASED);
            AmqpListFW.Builder released = released();
            mutator.accept(released);
            limit(released.build().limit());
            return this;
        }

        /**
         * Raw copy like accepted(AmqpListFW), with the bound checked before any byte is written.
         */
        public Builder released(AmqpListFW field)
        {
            kind(KIND_RELEASED);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private AmqpModifiedFW.Builder modified()
        {
            if (modifiedRW == null)
            {
                modifiedRW = new AmqpModifiedFW.Builder();
            }

            return modifiedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same steps as rejected(AmqpRejectedFW), using the modified builder.
         */
        public Builder modified(AmqpModifiedFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();
            kind(KIND_MODIFIED);
            AmqpModifiedFW.Builder modified = modified();
            modified.fields(fieldCount, fields, 0, length);
            limit(modified.build().limit());
            return this;
        }

        /**
         * Only binds the buffer; nothing is written until kind() or a body setter runs.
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
