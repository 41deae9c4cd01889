/*
 * Reads and writes an AMQP terminus expiry policy that is encoded as a symbol. An inner
 * AmqpSymbolFW, wrapped at the same offset, does all the byte access. Reading maps the symbol text
 * to an AmqpTerminusExpiryPolicy constant. The builder writes a constant's string value as a UTF-8
 * symbol and takes the symbol's end as its own limit. Readers must wrap before calling get or
 * limit, and builders must wrap, then set, then build.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpTerminusExpiryPolicyFW extends Flyweight
{
    /**
     * Shares the outer buffer and offset, and the encoding is entirely this symbol, so limit()
     * only forwards to it.
     */
    private final AmqpSymbolFW amqpSymbolRO = new AmqpSymbolFW();

    @Override
    public int limit()
    {
        return amqpSymbolRO.limit();
    }

    public AmqpTerminusExpiryPolicy get()
    {
        return AmqpTerminusExpiryPolicy.valueOf(amqpSymbolRO.get());
    }

    @Override
    public AmqpTerminusExpiryPolicyFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpSymbolRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Lets a caller probe a buffer that may be incomplete without an exception: an overrun
        // yields null, while wrap below passes the same limit to checkLimit instead.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public AmqpTerminusExpiryPolicyFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        amqpSymbolRO.wrap(buffer, offset, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public String toString()
    {
        // Wrapping an empty range makes maxLimit equal to offset, and that case prints null
        // instead of decoding a symbol.
        return maxLimit() == offset() ? "null" : String.valueOf(get());
    }

    public static final class Builder extends Flyweight.Builder<AmqpTerminusExpiryPolicyFW>
    {
        private boolean valueSet;
        private final AmqpSymbolFW.Builder amqpSymbolRW = new AmqpSymbolFW.Builder();

        public Builder()
        {
            super(new AmqpTerminusExpiryPolicyFW());
        }

        @Override
        public AmqpTerminusExpiryPolicyFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            amqpSymbolRW.wrap(buffer, offset, maxLimit);
            super.wrap(buffer, offset, maxLimit);
            // Cleared on every wrap, so a reused builder cannot build until set is called again.
            valueSet = false;
            return this;
        }

        @Override
        public AmqpTerminusExpiryPolicyFW.Builder set(
            AmqpTerminusExpiryPolicyFW value)
        {
            // Copies by decoding the other flyweight to its constant and re-encoding the
            // constant's text, not by copying raw bytes.
            amqpSymbolRW.set(value.get().value(), UTF_8);
            // The symbol builder has already written the bytes, and adopting its limit makes
            // build() cover exactly the encoded symbol.
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        public AmqpTerminusExpiryPolicyFW.Builder set(
            AmqpTerminusExpiryPolicy value)
        {
            amqpSymbolRW.set(value.value(), UTF_8);
            limit(amqpSymbolRW.limit());
            valueSet = true;
            return this;
        }

        @Override
        public AmqpTerminusExpiryPolicyFW build()
        {
            // Refuses to build over a region where nothing was written after wrap.
            if (!valueSet)
            {
                throw new IllegalStateException("AmqpTerminusExpiryPolicy not set");
            }
            return super.build();
        }
    }
}
