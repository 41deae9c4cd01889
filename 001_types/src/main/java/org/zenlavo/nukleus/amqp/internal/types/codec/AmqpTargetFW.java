/*
 * Decodes and encodes an AMQP target as a described-type descriptor followed by one of two bodies
 * chosen by the descriptor's kind: a target list for TARGET or a coordinator list for COORDINATOR.
 * Both bodies start directly after the descriptor, and each is held in a lazily created flyweight
 * or builder that is reused across wraps. Wrapping reads the descriptor before the body, so
 * kind(), limit() and toString() depend on a prior wrap. The Builder writes the descriptor through
 * kind and then copies the chosen list's fields after it.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTargetFW extends Flyweight
{
    public static final AmqpDescribedType KIND_TARGET_LIST = AmqpDescribedType.TARGET;
    public static final AmqpDescribedType KIND_COORDINATOR_LIST = AmqpDescribedType.COORDINATOR;

    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();

    /**
     * Only the body matching the current kind is wrapped; the other keeps whatever position it had
     * from an earlier wrap, so read it only when kind() selects it.
     */
    private AmqpTargetListFW targetListRO;
    private AmqpCoordinatorFW coordinatorListRO;

    @Override
    public int limit()
    {
        // The limit comes from whichever body matches the kind; a kind other than TARGET or
        // COORDINATOR gives offset(), a zero length that leaves the descriptor out.
        switch (kind())
        {
        case TARGET:
            return targetList().limit();
        case COORDINATOR:
            return coordinatorList().limit();
        default:
            return offset();
        }
    }

    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    public AmqpTargetListFW targetList()
    {
        if (targetListRO == null)
        {
            targetListRO = new AmqpTargetListFW();
        }
        return targetListRO;
    }

    public AmqpCoordinatorFW coordinatorList()
    {
        if (coordinatorListRO == null)
        {
            coordinatorListRO = new AmqpCoordinatorFW();
        }
        return coordinatorListRO;
    }

    @Override
    public AmqpTargetFW tryWrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The descriptor must be decoded first, because both the choice of body and the body's
        // start offset depend on it.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }

        switch (kind())
        {
        case TARGET:
            if (targetList().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case COORDINATOR:
            // Example: with the descriptor at offset 20 and sizeof() 3, the coordinator list is
            // read from 23 and its limit becomes this flyweight's limit.
            if (coordinatorList().tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        default:
            break;
        }

        // Catches a body that decoded but runs beyond maxLimit; an unrecognised kind passes
        // because its limit is offset.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpTargetFW wrap(DirectBuffer buffer, int offset, int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);

        switch (kind())
        {
        case TARGET:
            targetList().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        case COORDINATOR:
            coordinatorList().wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
            break;
        default:
            break;
        }

        // Bound failures here go through checkLimit instead of the null return that tryWrap uses.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case TARGET:
            return String.format("AMQP_TARGET [targetList=%s]", targetList());
        case COORDINATOR:
            return String.format("AMQP_TARGET [coordinatorList=%s]", coordinatorList());
        }
        // Reached for any kind without a body, since the switch returns only for TARGET and
        // COORDINATOR.
        return String.format("AMQP_TARGET [unknown]");
    }

    public static final class Builder extends Flyweight.Builder<AmqpTargetFW>
    {
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();
        private AmqpTargetListFW.Builder targetListRW;
        private AmqpCoordinatorFW.Builder coordinatorListRW;

        public Builder()
        {
            super(new AmqpTargetFW());
        }

        public AmqpTargetFW.Builder kind(
            AmqpDescribedType value)
        {
            // Writes the descriptor at the start of the window and moves the limit to its end; the
            // list builders are positioned from this descriptor's sizeof(), so kind must run
            // first.
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        private AmqpTargetListFW.Builder targetList()
        {
            if (targetListRW == null)
            {
                targetListRW = new AmqpTargetListFW.Builder();
            }
            // Re-wrapped on every call, so the list always starts right after the descriptor most
            // recently written.
            return targetListRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpTargetFW.Builder targetList(
            AmqpTargetListFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            // The copy length is the fields buffer's full capacity, so every byte of that buffer
            // is copied into the target list.
            final int length = fields.capacity();

            kind(KIND_TARGET_LIST);

            AmqpTargetListFW.Builder targetList = targetList();
            targetList.fields(fieldCount, fields, 0, length);
            // The limit ends after the target list, covering the descriptor and the list together.
            limit(targetList.build().limit());
            return this;
        }

        private AmqpCoordinatorFW.Builder coordinatorList()
        {
            if (coordinatorListRW == null)
            {
                coordinatorListRW = new AmqpCoordinatorFW.Builder();
            }
            return coordinatorListRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public AmqpTargetFW.Builder coordinatorList(
            AmqpCoordinatorFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            // Writing the COORDINATOR descriptor before positioning the coordinator builder makes
            // its offset account for the descriptor's size.
            kind(KIND_COORDINATOR_LIST);

            AmqpCoordinatorFW.Builder coordinatorList = coordinatorList();
            coordinatorList.fields(fieldCount, fields, 0, length);
            limit(coordinatorList.build().limit());
            return this;
        }

        @Override
        public AmqpTargetFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The descriptor builder is left unwrapped here; kind wraps it at the current offset
            // when it is called.
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
