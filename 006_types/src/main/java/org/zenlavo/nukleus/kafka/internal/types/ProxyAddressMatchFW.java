/*
 * Reads and writes a tagged union of address-match records: a ProxyAddressFamily value comes
 * first, and its kind selects one of four variant flyweights (inet, inet4, inet6, unix) laid out
 * directly after it. Reading goes through wrap or tryWrap, which wrap the family, then switch on
 * kind() to wrap only the matching variant at offset plus the family's size; limit() and
 * toString() switch the same way. The Builder mirrors this: each public variant setter first
 * writes the family through kind(value), then writes the variant after it, so the family builder
 * is positioned before any variant builder.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressMatchFW extends Flyweight
{
    /**
     * Aliases so callers can name a variant as a KIND_ constant on this type; the Builder's
     * variant setters pass these to kind(value).
     */
    public static final ProxyAddressFamily KIND_INET = ProxyAddressFamily.INET;
    public static final ProxyAddressFamily KIND_INET4 = ProxyAddressFamily.INET4;
    public static final ProxyAddressFamily KIND_INET6 = ProxyAddressFamily.INET6;
    public static final ProxyAddressFamily KIND_UNIX = ProxyAddressFamily.UNIX;

    /**
     * Wrapped first by wrap and tryWrap; kind(), limit() and toString() read through it, so they
     * give meaningful results only after one of those has run on this instance.
     */
    private final ProxyAddressFamilyFW proxyAddressFamilyRO = new ProxyAddressFamilyFW();

    /**
     * Variant readers are created on first use and then reused across wraps; only the one matching
     * the current kind is rewrapped, so the others keep pointing wherever they were last wrapped.
     */
    private ProxyAddressMatchInetFW inetRO;
    private ProxyAddressMatchInet4FW inet4RO;
    private ProxyAddressMatchInet6FW inet6RO;
    private ProxyAddressMatchUnixFW unixRO;

    public ProxyAddressFamily kind()
    {
        return proxyAddressFamilyRO.get();
    }

    public ProxyAddressMatchInetFW inet()
    {
        if (inetRO == null)
        {
            inetRO = new ProxyAddressMatchInetFW();
        }
        return inetRO;
    }

    public ProxyAddressMatchInet4FW inet4()
    {
        if (inet4RO == null)
        {
            inet4RO = new ProxyAddressMatchInet4FW();
        }
        return inet4RO;
    }

    public ProxyAddressMatchInet6FW inet6()
    {
        if (inet6RO == null)
        {
            inet6RO = new ProxyAddressMatchInet6FW();
        }
        return inet6RO;
    }

    public ProxyAddressMatchUnixFW unix()
    {
        if (unixRO == null)
        {
            unixRO = new ProxyAddressMatchUnixFW();
        }
        return unixRO;
    }

    /**
     * Like wrap, but reports failure by returning null: the base check, the family, the selected
     * variant and the final bound each get a chance to reject the union before this is returned.
     */
    @Override
    public ProxyAddressMatchFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        ProxyAddressFamilyFW proxyAddressFamily = proxyAddressFamilyRO.tryWrap(buffer, offset, maxLimit);
        if (proxyAddressFamily == null)
        {
            return null;
        }
        // kind() reads the family just wrapped; for example, if the family were at offset 100 and
        // took 1 byte, the chosen variant would be tried at 101 with the same maxLimit. A kind
        // outside the four cases wraps no variant.
        switch (kind())
        {
        case INET:
            {
                if (inet().tryWrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            }
        case INET4:
            {
                if (inet4().tryWrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            }
        case INET6:
            {
                if (inet6().tryWrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            }
        case UNIX:
            {
                if (unix().tryWrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            }
        default:
            break;
        }

        // limit() delegates to the variant selected above, so this bound is measured at the
        // variant's end.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public ProxyAddressMatchFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same layout steps as tryWrap, but each part's wrap is called directly and the final
        // bound is handed to checkLimit instead of producing a null return.
        super.wrap(buffer, offset, maxLimit);
        ProxyAddressFamilyFW proxyAddressFamily = proxyAddressFamilyRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case INET:
            {
                inet().wrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit);
                break;
            }
        case INET4:
            {
                inet4().wrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit);
                break;
            }
        case INET6:
            {
                inet6().wrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit);
                break;
            }
        case UNIX:
            {
                unix().wrap(buffer, offset + proxyAddressFamily.sizeof(), maxLimit);
                break;
            }
        default:
            break;
        }

        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * The union ends where its active variant ends, so the reported end already covers the family
     * field in front of it; a kind outside the four cases falls back to offset().
     */
    @Override
    public int limit()
    {
        switch (kind())
        {
        case INET:
            return inet().limit();
        case INET4:
            return inet4().limit();
        case INET6:
            return inet6().limit();
        case UNIX:
            return unix().limit();
        default:
            return offset();
        }
    }

    /**
     * Prints only the active variant, chosen by the same switch as limit().
     */
    @Override
    public String toString()
    {
        switch (kind())
        {
        case INET:
            return String.format("PROXY_ADDRESS_MATCH [inet=%s]", inet());
        case INET4:
            return String.format("PROXY_ADDRESS_MATCH [inet4=%s]", inet4());
        case INET6:
            return String.format("PROXY_ADDRESS_MATCH [inet6=%s]", inet6());
        case UNIX:
            return String.format("PROXY_ADDRESS_MATCH [unix=%s]", unix());
        default:
            return String.format("PROXY_ADDRESS_MATCH [unknown]");
        }
    }

    /**
     * Writes a family value and then one variant after it into the wrapped buffer; the last
     * variant setter called decides the content, because each setter rewrites the family at
     * offset() and restarts the variant right after it.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddressMatchFW>
    {
        /**
         * Reused by every kind(value) call; its sizeof() positions all variant builders, which is
         * why each public setter calls kind(value) before fetching a variant builder.
         */
        private final ProxyAddressFamilyFW.Builder proxyAddressFamilyRW = new ProxyAddressFamilyFW.Builder();

        private ProxyAddressMatchInetFW.Builder inetRW;
        private ProxyAddressMatchInet4FW.Builder inet4RW;
        private ProxyAddressMatchInet6FW.Builder inet6RW;
        private ProxyAddressMatchUnixFW.Builder unixRW;

        public Builder()
        {
            super(new ProxyAddressMatchFW());
        }

        /**
         * Writes value at the start of the union and sets the builder's limit to the family's end,
         * so a variant written by an earlier setter is no longer counted.
         */
        public ProxyAddressMatchFW.Builder kind(
            ProxyAddressFamily value)
        {
            proxyAddressFamilyRW.wrap(buffer(), offset(), maxLimit());
            proxyAddressFamilyRW.set(value);
            limit(proxyAddressFamilyRW.build().limit());
            return this;
        }

        /**
         * Creates the inet builder once and rewraps it just past the family on every fetch; the
         * other private variant getters follow the same pattern, and all read
         * proxyAddressFamilyRW's size, so kind(value) must have wrapped that builder first.
         */
        private ProxyAddressMatchInetFW.Builder inet()
        {
            if (inetRW == null)
            {
                inetRW = new ProxyAddressMatchInetFW.Builder();
            }
            return inetRW.wrap(buffer(), offset() + proxyAddressFamilyRW.sizeof(), maxLimit());
        }

        /**
         * Sets the kind, lets the mutator fill the inet builder in place, then takes the union's
         * limit from the built variant, so the result spans family plus variant.
         */
        public ProxyAddressMatchFW.Builder inet(
            Consumer<ProxyAddressMatchInetFW.Builder> mutator)
        {
            kind(KIND_INET);
            ProxyAddressMatchInetFW.Builder inet = inet();
            mutator.accept(inet);
            limit(inet.build().limit());
            return this;
        }

        /**
         * Copies an already encoded inet record byte for byte right after the family: limit() here
         * is the family's end set by kind(value), so a family ending at 101 and a 12-byte field
         * would give a new limit of 113, checked against maxLimit before copying.
         */
        public ProxyAddressMatchFW.Builder inet(
            ProxyAddressMatchInetFW field)
        {
            kind(KIND_INET);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private ProxyAddressMatchInet4FW.Builder inet4()
        {
            if (inet4RW == null)
            {
                inet4RW = new ProxyAddressMatchInet4FW.Builder();
            }
            return inet4RW.wrap(buffer(), offset() + proxyAddressFamilyRW.sizeof(), maxLimit());
        }

        public ProxyAddressMatchFW.Builder inet4(
            Consumer<ProxyAddressMatchInet4FW.Builder> mutator)
        {
            // Same steps as the inet mutator form, with the inet4 kind and builder.
            kind(KIND_INET4);
            ProxyAddressMatchInet4FW.Builder inet4 = inet4();
            mutator.accept(inet4);
            limit(inet4.build().limit());
            return this;
        }

        public ProxyAddressMatchFW.Builder inet4(
            ProxyAddressMatchInet4FW field)
        {
            // Copy form for inet4; the new limit is the family's end plus field.sizeof().
            kind(KIND_INET4);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private ProxyAddressMatchInet6FW.Builder inet6()
        {
            if (inet6RW == null)
            {
                inet6RW = new ProxyAddressMatchInet6FW.Builder();
            }
            return inet6RW.wrap(buffer(), offset() + proxyAddressFamilyRW.sizeof(), maxLimit());
        }

        public ProxyAddressMatchFW.Builder inet6(
            Consumer<ProxyAddressMatchInet6FW.Builder> mutator)
        {
            kind(KIND_INET6);
            ProxyAddressMatchInet6FW.Builder inet6 = inet6();
            mutator.accept(inet6);
            limit(inet6.build().limit());
            return this;
        }

        public ProxyAddressMatchFW.Builder inet6(
            ProxyAddressMatchInet6FW field)
        {
            kind(KIND_INET6);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        private ProxyAddressMatchUnixFW.Builder unix()
        {
            if (unixRW == null)
            {
                unixRW = new ProxyAddressMatchUnixFW.Builder();
            }
            return unixRW.wrap(buffer(), offset() + proxyAddressFamilyRW.sizeof(), maxLimit());
        }

        public ProxyAddressMatchFW.Builder unix(
            Consumer<ProxyAddressMatchUnixFW.Builder> mutator)
        {
            kind(KIND_UNIX);
            ProxyAddressMatchUnixFW.Builder unix = unix();
            mutator.accept(unix);
            limit(unix.build().limit());
            return this;
        }

        public ProxyAddressMatchFW.Builder unix(
            ProxyAddressMatchUnixFW field)
        {
            // Copy form for unix, bounded and sized the same way as the other copy setters.
            kind(KIND_UNIX);
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            return this;
        }

        /**
         * Only repositions through the base builder and narrows the return type; the union's
         * content is laid down by the kind and variant setters.
         */
        @Override
        public ProxyAddressMatchFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
