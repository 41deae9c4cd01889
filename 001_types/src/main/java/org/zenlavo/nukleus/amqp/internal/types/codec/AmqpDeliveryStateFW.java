/*
 * Decodes and encodes an AMQP delivery state as a described-type descriptor followed directly by
 * one body whose layout depends on that descriptor. On read, wrap and tryWrap first wrap the
 * descriptor at the given offset, then use kind() to pick one lazily created child flyweight and
 * wrap it right after the descriptor's bytes. limit() and toString() delegate to whichever child
 * matches the current kind. The Builder mirrors this: kind() writes the descriptor, and each body
 * method then places the matching child builder after it, so the descriptor is always written
 * before its body. Child flyweights and builders are created once and reused, so each new wrap
 * repositions the same instances that an earlier wrap handed out.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpDeliveryStateFW extends Flyweight
{
    /**
     * The descriptor values the Builder writes; KIND_AMQP_LIST holds RELEASED and pairs with the
     * AmqpList methods that read and write the released body.
     */
    public static final AmqpDescribedType KIND_RECEIVED = AmqpDescribedType.RECEIVED;
    public static final AmqpDescribedType KIND_ACCEPTED = AmqpDescribedType.ACCEPTED;
    public static final AmqpDescribedType KIND_REJECTED = AmqpDescribedType.REJECTED;
    public static final AmqpDescribedType KIND_AMQP_LIST = AmqpDescribedType.RELEASED;
    public static final AmqpDescribedType KIND_MODIFIED = AmqpDescribedType.MODIFIED;
    public static final AmqpDescribedType KIND_DECLARED = AmqpDescribedType.DECLARED;
    public static final AmqpDescribedType KIND_TRANSACTIONAL_STATE = AmqpDescribedType.TRANSACTIONAL_STATE;

    /**
     * Always allocated because every wrap starts by reading the descriptor; kind() reads through
     * it, so kind() reflects a buffer only after wrap or tryWrap.
     */
    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Body flyweights stay null until their accessor is first called, so only the kinds actually
     * seen are allocated; accepted and released both use the plain list layout.
     */
    private AmqpReceivedFW receivedRO;
    private AmqpListFW acceptedRO;
    private AmqpRejectedFW rejectedRO;
    private AmqpListFW releasedRO;
    private AmqpModifiedFW modifiedRO;
    private AmqpDeclaredFW declaredRO;
    private AmqpTransactionalStateFW transactionalStateRO;

    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    /**
     * Returns the shared received view; its contents match the buffer only when the last wrap saw
     * kind RECEIVED, otherwise it still points wherever it was last wrapped, if anywhere.
     */
    public AmqpReceivedFW received()
    {
        if (receivedRO == null)
        {
            receivedRO = new AmqpReceivedFW();
        }

        return receivedRO;
    }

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

    /**
     * Accessor for the RELEASED body, read as a plain list through an instance separate from the
     * accepted one.
     */
    public AmqpListFW AmqpList()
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

    public AmqpDeclaredFW declared()
    {
        if (declaredRO == null)
        {
            declaredRO = new AmqpDeclaredFW();
        }

        return declaredRO;
    }

    public AmqpTransactionalStateFW transactionalState()
    {
        if (transactionalStateRO == null)
        {
            transactionalStateRO = new AmqpTransactionalStateFW();
        }

        return transactionalStateRO;
    }

    @Override
    public AmqpDeliveryStateFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The descriptor sits at the very start and its sizeof() gives where the body begins; for
        // example a 3-byte descriptor at offset 10 puts the body at 13.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);

        // The body is wrapped with the same maxLimit as the whole state, and the checkLimit below
        // then rejects a body that ends past it.
        switch (kind())
        {
        case RECEIVED:
            received().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case ACCEPTED:
            accepted().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case REJECTED:
            rejected().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case RELEASED:
            AmqpList().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case MODIFIED:
            modified().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case DECLARED:
            declared().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case TRANSACTIONAL_STATE:
            transactionalState().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        // An unrecognised kind wraps no body; limit() then falls back to offset(), so the check
        // below compares the start offset with maxLimit.
        default:
            break;
        }

        // limit() is the end of the chosen body, so this verifies the whole encoded state fits
        // within maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public AmqpDeliveryStateFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Follows the same steps as wrap but reports any failed step by returning null; callers
        // must test the result before reading kind() or a body.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);

        if (amqpDescribedType == null)
        {
            return null;
        }

        // As in wrap, the body starts right after the descriptor; a null from the child's tryWrap
        // aborts the whole state.
        switch (kind())
        {
        case RECEIVED:
            if (received().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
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
            if (AmqpList().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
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
        case DECLARED:
            if (declared().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case TRANSACTIONAL_STATE:
            if (transactionalState().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        // The same final bound check as wrap's checkLimit, expressed as a null result.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The end of the state is the end of its body, found by switching on the descriptor on
        // every call, so the answer is right only after a wrap has positioned the body for that
        // same kind.
        switch (kind())
        {
        case RECEIVED:
            return received().limit();
        case ACCEPTED:
            return accepted().limit();
        case REJECTED:
            return rejected().limit();
        case RELEASED:
            return AmqpList().limit();
        case MODIFIED:
            return modified().limit();
        case DECLARED:
            return declared().limit();
        case TRANSACTIONAL_STATE:
            return transactionalState().limit();
        default:
            // With no known body the limit collapses to the start offset, not to the end of the
            // descriptor.
            return offset();
        }
    }

    @Override
    public String toString()
    {
        // Formats only the body for the current kind; unknown kinds print a fixed placeholder.
        switch (kind())
        {
        case RECEIVED:
            return String.format("AMQP_DELIVERY_STATE [received=%s]", received());
        case ACCEPTED:
            return String.format("AMQP_DELIVERY_STATE [accepted=%s]", accepted());
        case REJECTED:
            return String.format("AMQP_DELIVERY_STATE [rejected=%s]", rejected());
        case RELEASED:
            return String.format("AMQP_DELIVERY_STATE [AmqpList=%s]", AmqpList());
        case MODIFIED:
            return String.format("AMQP_DELIVERY_STATE [modified=%s]", modified());
        case DECLARED:
            return String.format("AMQP_DELIVERY_STATE [declared=%s]", declared());
        case TRANSACTIONAL_STATE:
            return String.format("AMQP_DELIVERY_STATE [transactionalState=%s]", transactionalState());
        default:
            return String.format("AMQP_DELIVERY_STATE [unknown]");
        }
    }

    /**
     * Writes a delivery state into a mutable buffer: call wrap, then one body method, which writes
     * the descriptor itself and the body after it, leaving limit() at the body's end. Every body
     * method starts at the same position, so a second call overwrites the first.
     */
    public static final class Builder extends Flyweight.Builder<AmqpDeliveryStateFW>
    {
        /**
         * Reused descriptor writer; its sizeof() after kind() is what every child builder uses to
         * find the body offset.
         */
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();

        private AmqpReceivedFW.Builder receivedRW;
        private AmqpListFW.Builder acceptedRW;
        private AmqpRejectedFW.Builder rejectedRW;
        private AmqpListFW.Builder releasedRW;
        private AmqpModifiedFW.Builder modifiedRW;
        private AmqpDeclaredFW.Builder declaredRW;
        private AmqpTransactionalStateFW.Builder transactionalStateRW;

        public Builder()
        {
            super(new AmqpDeliveryStateFW());
        }

        /**
         * Rewrites the descriptor at offset() on each call and sets limit just past it, so the
         * body writers see a current limit and descriptor size.
         */
        public Builder kind(AmqpDescribedType value)
        {
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        /**
         * Lazily creates the received writer and rewraps it on every call at offset() plus the
         * descriptor size; it must run after kind() so that size reflects the descriptor just
         * written.
         */
        private AmqpReceivedFW.Builder received()
        {
            if (receivedRW == null)
            {
                receivedRW = new AmqpReceivedFW.Builder();
            }

            return receivedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Copies a decoded received body: its field count plus the bytes of its fields buffer from
         * 0 to that buffer's capacity. kind() runs before received() because the body offset
         * depends on the written descriptor.
         */
        public Builder received(AmqpReceivedFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();
            kind(KIND_RECEIVED);
            AmqpReceivedFW.Builder received = received();
            received.fields(fieldCount, fields, 0, length);
            limit(received.build().limit());
            return this;
        }

        private AmqpListFW.Builder accepted()
        {
            if (acceptedRW == null)
            {
                acceptedRW = new AmqpListFW.Builder();
            }

            return acceptedRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * The mutator fills the list in place, and the state's limit is then taken from the built
         * list, so whatever the mutator wrote fixes the end.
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
         * Appends an already encoded list byte for byte right after the descriptor, since kind()
         * leaves limit() just past it; checkLimit guards the copy, e.g. a 5-byte list at limit 13
         * needs a maxLimit of at least 18.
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
         * Same in-place fill as accepted, but tagged with KIND_AMQP_LIST and using the separate
         * released writer.
         */
        public Builder AmqpList(Consumer<AmqpListFW.Builder> mutator)
        {
            kind(KIND_AMQP_LIST);
            AmqpListFW.Builder released = released();
            mutator.accept(released);
            limit(released.build().limit());
            return this;
        }

        /**
         * Raw-copy form for the RELEASED body, laid out exactly like the accepted one apart from
         * the descriptor.
         */
        public Builder AmqpList(AmqpListFW field)
        {
            kind(KIND_AMQP_LIST);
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
         * Same copy pattern as received: descriptor first, then the field count and the full
         * fields buffer of the given value.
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

        private AmqpDeclaredFW.Builder declared()
        {
            if (declaredRW == null)
            {
                declaredRW = new AmqpDeclaredFW.Builder();
            }

            return declaredRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public Builder declared(AmqpDeclaredFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();
            kind(KIND_DECLARED);
            AmqpDeclaredFW.Builder declared = declared();
            declared.fields(fieldCount, fields, 0, length);
            limit(declared.build().limit());
            return this;
        }

        private AmqpTransactionalStateFW.Builder transactionalState()
        {
            if (transactionalStateRW == null)
            {
                transactionalStateRW = new AmqpTransactionalStateFW.Builder();
            }

            return transactionalStateRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public Builder transactionalState(AmqpTransactionalStateFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();
            kind(KIND_TRANSACTIONAL_STATE);
            AmqpTransactionalStateFW.Builder transactionalState = transactionalState();
            transactionalState.fields(fieldCount, fields, 0, length);
            limit(transactionalState.build().limit());
            return this;
        }

        /**
         * Returns this Builder type so that calls can be chained after wrapping.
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
