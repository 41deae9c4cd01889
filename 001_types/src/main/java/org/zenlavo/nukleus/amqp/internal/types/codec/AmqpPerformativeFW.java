/*
 * Reads and writes an AMQP performative laid out as a described-type descriptor followed directly
 * by a body. The body is one of nine kinds, and the descriptor decides which. To read, wrap and
 * tryWrap first wrap the descriptor at the given offset, then switch on kind() to wrap the
 * matching preallocated body flyweight just past it; limit() and toString() dispatch on that same
 * kind. To write, the Builder puts the descriptor down through kind(), wraps the matching body
 * builder right after it, copies the source value's field count and field bytes, and moves its
 * limit to the end of the body. Reading flyweights and writing builders are reused, so their
 * contents reflect only the most recent wrap.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpPerformativeFW extends Flyweight
{
    /**
     * Aliases of the enum constants that the Builder's setters pass to kind(), one for each of the
     * nine performative kinds handled below.
     */
    public static final AmqpDescribedType KIND_OPEN = AmqpDescribedType.OPEN;
    public static final AmqpDescribedType KIND_BEGIN = AmqpDescribedType.BEGIN;
    public static final AmqpDescribedType KIND_ATTACH = AmqpDescribedType.ATTACH;
    public static final AmqpDescribedType KIND_FLOW = AmqpDescribedType.FLOW;
    public static final AmqpDescribedType KIND_TRANSFER = AmqpDescribedType.TRANSFER;
    public static final AmqpDescribedType KIND_DISPOSITION = AmqpDescribedType.DISPOSITION;
    public static final AmqpDescribedType KIND_DETACH = AmqpDescribedType.DETACH;
    public static final AmqpDescribedType KIND_END = AmqpDescribedType.END;
    public static final AmqpDescribedType KIND_CLOSE = AmqpDescribedType.CLOSE;

    /**
     * Reads the descriptor at the start of the wrapped region; kind() decodes through it, so
     * kind() and every dispatch on it mean something only after wrap or tryWrap has succeeded.
     */
    private final AmqpDescribedTypeFW amqpDescribedTypeRO = new AmqpDescribedTypeFW();
    /**
     * One reusable body flyweight per kind. Each wrap rewraps only the one matching kind(), and
     * the others keep pointing at whatever they last wrapped, so callers should read only the
     * accessor that matches kind().
     */
    private final AmqpOpenFW openRO = new AmqpOpenFW();
    private final AmqpBeginFW beginRO = new AmqpBeginFW();
    private final AmqpAttachFW attachRO = new AmqpAttachFW();
    private final AmqpFlowFW flowRO = new AmqpFlowFW();
    private final AmqpTransferFW transferRO = new AmqpTransferFW();
    private final AmqpDispositionFW dispositionRO = new AmqpDispositionFW();
    private final AmqpDetachFW detachRO = new AmqpDetachFW();
    private final AmqpEndFW endRO = new AmqpEndFW();
    private final AmqpCloseFW closeRO = new AmqpCloseFW();

    /**
     * Decodes the descriptor held by amqpDescribedTypeRO; the switches in tryWrap, wrap, limit and
     * toString all branch on this value.
     */
    public AmqpDescribedType kind()
    {
        return amqpDescribedTypeRO.get();
    }

    /**
     * Returns the shared open flyweight without checking kind(), so its content is current only
     * when kind() is OPEN; the eight accessors below follow the same rule for their own kinds.
     */
    public AmqpOpenFW open()
    {
        return openRO;
    }

    public AmqpBeginFW begin()
    {
        return beginRO;
    }

    public AmqpAttachFW attach()
    {
        return attachRO;
    }

    public AmqpFlowFW flow()
    {
        return flowRO;
    }

    public AmqpTransferFW transfer()
    {
        return transferRO;
    }

    public AmqpDispositionFW disposition()
    {
        return dispositionRO;
    }

    public AmqpDetachFW detach()
    {
        return detachRO;
    }

    public AmqpEndFW end()
    {
        return endRO;
    }

    public AmqpCloseFW close()
    {
        return closeRO;
    }

    @Override
    public AmqpPerformativeFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // The base check runs first; a null from it ends the attempt before any bytes are read as
        // a descriptor.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The descriptor sits at offset and the body starts right after it: a descriptor with
        // sizeof() 3 at offset 10 puts the body at 13.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.tryWrap(buffer, offset, maxLimit);
        if (amqpDescribedType == null)
        {
            return null;
        }

        // This switch has no default, so a kind with no case here wraps no body and limit() then
        // falls back to offset().
        switch(kind())
        {
            case OPEN:
                if (openRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case BEGIN:
                if (beginRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case ATTACH:
                if (attachRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case FLOW:
                if (flowRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case TRANSFER:
                if (transferRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case DISPOSITION:
                if (dispositionRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case DETACH:
                if (detachRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case END:
                if (endRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case CLOSE:
                if (closeRO.tryWrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
        }

        // limit() comes from the body just wrapped, so this check makes the whole performative,
        // descriptor plus body, end at or before maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public AmqpPerformativeFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Unlike tryWrap, this path checks nothing on the way; the only bound check on the whole
        // performative is checkLimit at the end.
        super.wrap(buffer, offset, maxLimit);

        // Body offsets below are computed from this descriptor's sizeof(), so the descriptor must
        // be wrapped before the switch.
        AmqpDescribedTypeFW amqpDescribedType = amqpDescribedTypeRO.wrap(buffer, offset, maxLimit);

        switch(kind())
        {
            case OPEN:
                openRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case BEGIN:
                beginRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case ATTACH:
                attachRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case FLOW:
                flowRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case TRANSFER:
                transferRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case DISPOSITION:
                dispositionRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case DETACH:
                detachRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case END:
                endRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
            case CLOSE:
                closeRO.wrap(buffer, offset + amqpDescribedType.sizeof(), maxLimit);
                break;
        }


        // Compares the body's end against maxLimit through the base class; the outcome on overflow
        // is decided there, not here.
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // The body follows the descriptor and ends the performative, so the body's limit is the
        // performative's limit. A kind with no case returns offset(), which gives zero length and
        // counts none of the descriptor bytes.
        switch(kind())
        {
        case OPEN:
            return open().limit();
        case BEGIN:
            return begin().limit();
        case ATTACH:
            return attach().limit();
        case FLOW:
            return flow().limit();
        case TRANSFER:
            return transfer().limit();
        case DISPOSITION:
            return disposition().limit();
        case DETACH:
            return detach().limit();
        case END:
            return end().limit();
        case CLOSE:
            return close().limit();
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        // Formats only the body flyweight that matches kind(); a kind with no case yields the
        // fixed unknown text.
        switch(kind())
        {
        case OPEN:
            return String.format("AMQP_PERFORMATIVE [open=%s]", open());
        case BEGIN:
            return String.format("AMQP_PERFORMATIVE [begin=%s]", begin());
        case ATTACH:
            return String.format("AMQP_PERFORMATIVE [attach=%s]", attach());
        case FLOW:
            return String.format("AMQP_PERFORMATIVE [flow=%s]", flow());
        case TRANSFER:
            return String.format("AMQP_PERFORMATIVE [transfer=%s]", transfer());
        case DISPOSITION:
            return String.format("AMQP_PERFORMATIVE [disposition=%s]", disposition());
        case DETACH:
            return String.format("AMQP_PERFORMATIVE [detach=%s]", detach());
        case END:
            return String.format("AMQP_PERFORMATIVE [end=%s]", end());
        case CLOSE:
            return String.format("AMQP_PERFORMATIVE [close=%s]", close());
        }
        return String.format("AMQP_PERFORMATIVE [unknown]");
    }

    /**
     * Writes into the region given to wrap. The descriptor must come first, because every body
     * builder is placed at offset() plus amqpDescribedTypeRW.sizeof().
     */
    public static final class Builder extends Flyweight.Builder<AmqpPerformativeFW>
    {
        /**
         * One reusable builder for the descriptor and one for each body kind; every setter rewraps
         * its builder at the current offset, so nothing carries over between performatives.
         */
        private final AmqpDescribedTypeFW.Builder amqpDescribedTypeRW = new AmqpDescribedTypeFW.Builder();
        private final AmqpOpenFW.Builder openRW = new AmqpOpenFW.Builder();
        private final AmqpBeginFW.Builder beginRW = new AmqpBeginFW.Builder();
        private final AmqpAttachFW.Builder attachRW = new AmqpAttachFW.Builder();
        private final AmqpFlowFW.Builder flowRW = new AmqpFlowFW.Builder();
        private final AmqpTransferFW.Builder transferRW = new AmqpTransferFW.Builder();
        private final AmqpDispositionFW.Builder dispositionRW = new AmqpDispositionFW.Builder();
        private final AmqpDetachFW.Builder detachRW = new AmqpDetachFW.Builder();
        private final AmqpEndFW.Builder endRW = new AmqpEndFW.Builder();
        private final AmqpCloseFW.Builder closeRW = new AmqpCloseFW.Builder();

        public Builder()
        {
            super(new AmqpPerformativeFW());
        }

        /**
         * Writes the descriptor at the builder's own offset and moves the limit to its end; a
         * second call overwrites the same bytes rather than appending.
         */
        public Builder kind(
            final AmqpDescribedType value)
        {
            amqpDescribedTypeRW.wrap(buffer(), offset(), maxLimit());
            amqpDescribedTypeRW.set(value);
            // Building the descriptor gives a flyweight whose limit is the first byte after it;
            // the body setters later extend this limit.
            limit(amqpDescribedTypeRW.build().limit());
            return this;
        }

        /**
         * Places the open body builder right after the descriptor; this is correct only once
         * kind() has written the descriptor, so that sizeof() reflects it.
         */
        private AmqpOpenFW.Builder open()
        {
            return openRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        public Builder open(
            final AmqpOpenFW value)
        {
            // The copy takes the source's field count and its whole fields buffer; length is that
            // buffer's capacity, so every byte of it from index 0 is copied.
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            // The descriptor is written before the body builder is wrapped, because the body's
            // offset depends on the descriptor's size.
            kind(KIND_OPEN);
            final AmqpOpenFW.Builder open = open();
            open.fields(fieldCount, fields, 0, length);
            // The limit moves to the end of the body, so the finished performative covers
            // descriptor plus body.
            limit(open.build().limit());
            return this;
        }

        /**
         * Same placement rule as open(): the body goes right after the descriptor that kind() has
         * written.
         */
        private AmqpBeginFW.Builder begin()
        {
            return beginRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Follows the open(value) steps: read the count and fields, write the BEGIN descriptor,
         * copy the fields after it, then move the limit to the body's end.
         */
        public Builder begin(
            final AmqpBeginFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_BEGIN);
            final AmqpBeginFW.Builder begin = begin();
            begin.fields(fieldCount, fields, 0, length);
            limit(begin.build().limit());
            return this;
        }

        private AmqpAttachFW.Builder attach()
        {
            return attachRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for ATTACH, with the full capacity of the source fields buffer copied from
         * index 0.
         */
        public Builder attach(
            final AmqpAttachFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_ATTACH);
            final AmqpAttachFW.Builder attach = attach();
            attach.fields(fieldCount, fields, 0, length);
            limit(attach.build().limit());
            return this;
        }

        private AmqpFlowFW.Builder flow()
        {
            return flowRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for FLOW; calling this after another setter overwrites the descriptor and
         * body from the same offset.
         */
        public Builder flow(
            final AmqpFlowFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_FLOW);
            final AmqpFlowFW.Builder flow = flow();
            flow.fields(fieldCount, fields, 0, length);
            limit(flow.build().limit());
            return this;
        }

        private AmqpTransferFW.Builder transfer()
        {
            return transferRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for TRANSFER; the body's start depends on amqpDescribedTypeRW.sizeof()
         * from the kind() call just before.
         */
        public Builder transfer(
            final AmqpTransferFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_TRANSFER);
            final AmqpTransferFW.Builder transfer = transfer();
            transfer.fields(fieldCount, fields, 0, length);
            limit(transfer.build().limit());
            return this;
        }

        private AmqpDispositionFW.Builder disposition()
        {
            return dispositionRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for DISPOSITION: the descriptor first, then the copied fields, then the
         * limit at the body's end.
         */
        public Builder disposition(
            final AmqpDispositionFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_DISPOSITION);
            final AmqpDispositionFW.Builder disposition = disposition();
            disposition.fields(fieldCount, fields, 0, length);
            limit(disposition.build().limit());
            return this;
        }

        private AmqpDetachFW.Builder detach()
        {
            return detachRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for DETACH, with field count and bytes taken as a whole from the source
         * flyweight.
         */
        public Builder detach(
            final AmqpDetachFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_DETACH);
            final AmqpDetachFW.Builder detach = detach();
            detach.fields(fieldCount, fields, 0, length);
            limit(detach.build().limit());
            return this;
        }

        private AmqpEndFW.Builder end()
        {
            return endRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for END; the limit that results includes both descriptor and body.
         */
        public Builder end(
            final AmqpEndFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_END);
            final AmqpEndFW.Builder end = end();
            end.fields(fieldCount, fields, 0, length);
            limit(end.build().limit());
            return this;
        }

        private AmqpCloseFW.Builder close()
        {
            return closeRW.wrap(buffer(), offset() + amqpDescribedTypeRW.sizeof(), maxLimit());
        }

        /**
         * Same sequence for CLOSE, the last of the nine kinds.
         */
        public Builder close(
            final AmqpCloseFW value)
        {
            final int fieldCount = value.fieldCount();
            final DirectBuffer fields = value.fields();
            final int length = fields.capacity();

            kind(KIND_CLOSE);
            final AmqpCloseFW.Builder close = close();
            close.fields(fieldCount, fields, 0, length);
            limit(close.build().limit());
            return this;
        }

        /**
         * Must be called before any setter, since kind() and the body builders read buffer(),
         * offset() and maxLimit() set here; it returns this Builder so calls can be chained.
         */
        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
