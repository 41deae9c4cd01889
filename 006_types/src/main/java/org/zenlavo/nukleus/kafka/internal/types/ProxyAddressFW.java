/*
 * Decodes and encodes a proxied address as a family field followed directly by the address layout
 * for that family. wrap and tryWrap read the family first, since its limit is where the address
 * starts and its value decides which of four variant flyweights is wrapped; limit and toString
 * then follow that same family, so they depend on the last wrap. The Builder writes the family
 * through its own family builder, then hands the matching address builder, placed at the family's
 * end, to a caller-supplied mutator.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressInet4FW;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressInet6FW;
import org.zenlavo.nukleus.proxy.internal.types.ProxyAddressInetFW;

/**
 * The address of a proxied stream: its family, then the address of that family.
 */
public final class ProxyAddressFW extends Flyweight
{
    public static final ProxyAddressFamily KIND_INET = ProxyAddressFamily.INET;
    public static final ProxyAddressFamily KIND_INET4 = ProxyAddressFamily.INET4;
    public static final ProxyAddressFamily KIND_INET6 = ProxyAddressFamily.INET6;
    public static final ProxyAddressFamily KIND_UNIX = ProxyAddressFamily.UNIX;

    /**
     * Created once and rewrapped at this flyweight's offset on each wrap; kind() reads through it.
     */
    private final ProxyAddressFamilyFW proxyAddressFamilyRO = new ProxyAddressFamilyFW();

    /**
     * Variant flyweights are created on first use and kept; only the one for the last family read
     * is wrapped over the current address.
     */
    private ProxyAddressInetFW inetRO;
    private ProxyAddressInet4FW inet4RO;
    private ProxyAddressInet6FW inet6RO;
    private ProxyAddressUnixFW unixRO;

    public ProxyAddressFamily kind()
    {
        return proxyAddressFamilyRO.get();
    }

    /**
     * Returns the flyweight as last wrapped, without checking that kind() is INET.
     */
    public ProxyAddressInetFW inet()
    {
        if (inetRO == null)
        {
            inetRO = new ProxyAddressInetFW();
        }
        return inetRO;
    }

    public ProxyAddressInet4FW inet4()
    {
        if (inet4RO == null)
        {
            inet4RO = new ProxyAddressInet4FW();
        }
        return inet4RO;
    }

    public ProxyAddressInet6FW inet6()
    {
        if (inet6RO == null)
        {
            inet6RO = new ProxyAddressInet6FW();
        }
        return inet6RO;
    }

    public ProxyAddressUnixFW unix()
    {
        if (unixRO == null)
        {
            unixRO = new ProxyAddressUnixFW();
        }
        return unixRO;
    }

    @Override
    public ProxyAddressFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The family must fit and be known before its value can choose a variant and its limit can
        // give the address offset.
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            proxyAddressFamilyRO.tryWrap(buffer, offset, maxLimit) == null ||
            kind() == null)
        {
            return null;
        }
        // The address starts immediately after the family field.
        final int addressOffset = proxyAddressFamilyRO.limit();
        switch (kind())
        {
        case INET:
            if (inet().tryWrap(buffer, addressOffset, maxLimit) == null)
            {
                return null;
            }
            break;
        case INET4:
            if (inet4().tryWrap(buffer, addressOffset, maxLimit) == null)
            {
                return null;
            }
            break;
        case INET6:
            if (inet6().tryWrap(buffer, addressOffset, maxLimit) == null)
            {
                return null;
            }
            break;
        case UNIX:
            if (unix().tryWrap(buffer, addressOffset, maxLimit) == null)
            {
                return null;
            }
            break;
        }
        // Rejects the address if the variant's end lies past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public ProxyAddressFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // Wrapped before the family check so that kind() reads this buffer rather than one left
        // from an earlier wrap.
        proxyAddressFamilyRO.wrap(buffer, offset, maxLimit);
        final int addressOffset = proxyAddressFamilyRO.limit();
        // Unlike tryWrap, which returns null, an unknown family is an error here.
        if (kind() == null)
        {
            throw new IllegalArgumentException(String.format("unknown address family at %d", offset));
        }
        switch (kind())
        {
        case INET:
            inet().wrap(buffer, addressOffset, maxLimit);
            break;
        case INET4:
            inet4().wrap(buffer, addressOffset, maxLimit);
            break;
        case INET6:
            inet6().wrap(buffer, addressOffset, maxLimit);
            break;
        case UNIX:
            unix().wrap(buffer, addressOffset, maxLimit);
            break;
        }
        checkLimit(limit(), maxLimit);
        return this;
    }

    @Override
    public int limit()
    {
        // An unknown family reports offset, an empty extent; every family other than INET, INET4
        // and INET6 is measured as UNIX.
        ProxyAddressFamily kind = kind();
        if (kind == null)
        {
            return offset();
        }
        switch (kind)
        {
        case INET:
            return inet().limit();
        case INET4:
            return inet4().limit();
        case INET6:
            return inet6().limit();
        default:
            return unix().limit();
        }
    }

    @Override
    public String toString()
    {
        // Same family dispatch as limit, with the default branch printing the unix variant.
        ProxyAddressFamily kind = kind();
        if (kind == null)
        {
            return "PROXY_ADDRESS [unknown]";
        }
        switch (kind)
        {
        case INET:
            return String.format("PROXY_ADDRESS [inet=%s]", inet());
        case INET4:
            return String.format("PROXY_ADDRESS [inet4=%s]", inet4());
        case INET6:
            return String.format("PROXY_ADDRESS [inet6=%s]", inet6());
        default:
            return String.format("PROXY_ADDRESS [unix=%s]", unix());
        }
    }

    /**
     * Each variant method starts by rewriting the family at offset, so a second call replaces the
     * first; limit moves to the family's end before the mutator runs, then to the address's end.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddressFW>
    {
        private final ProxyAddressFamilyFW.Builder proxyAddressFamilyRW = new ProxyAddressFamilyFW.Builder();

        private ProxyAddressInetFW.Builder inetRW;
        private ProxyAddressInet4FW.Builder inet4RW;
        private ProxyAddressInet6FW.Builder inet6RW;
        private ProxyAddressUnixFW.Builder unixRW;

        public Builder()
        {
            super(new ProxyAddressFW());
        }

        private int kind(
            ProxyAddressFamily value)
        {
            // Wraps the family builder at this builder's offset each time, so the family always
            // lands at the start of the address.
            proxyAddressFamilyRW.wrap(buffer(), offset(), maxLimit());
            proxyAddressFamilyRW.set(value);
            int addressOffset = proxyAddressFamilyRW.build().limit();
            // Setting limit here makes the address cover the family alone even before the mutator
            // writes anything.
            limit(addressOffset);
            return addressOffset;
        }

        public Builder inet(
            Consumer<ProxyAddressInetFW.Builder> mutator)
        {
            final int addressOffset = kind(KIND_INET);
            if (inetRW == null)
            {
                inetRW = new ProxyAddressInetFW.Builder();
            }
            // Example: if the family field ends at 41, the inet builder is wrapped at 41 and the
            // finished address ends at the inet flyweight's built limit.
            ProxyAddressInetFW.Builder inet = inetRW.wrap(buffer(), addressOffset, maxLimit());
            mutator.accept(inet);
            // The built inet limit becomes this builder's limit, so build covers family plus
            // address.
            limit(inet.build().limit());
            return this;
        }

        public Builder inet4(
            Consumer<ProxyAddressInet4FW.Builder> mutator)
        {
            final int addressOffset = kind(KIND_INET4);
            if (inet4RW == null)
            {
                inet4RW = new ProxyAddressInet4FW.Builder();
            }
            ProxyAddressInet4FW.Builder inet4 = inet4RW.wrap(buffer(), addressOffset, maxLimit());
            mutator.accept(inet4);
            limit(inet4.build().limit());
            return this;
        }

        public Builder inet6(
            Consumer<ProxyAddressInet6FW.Builder> mutator)
        {
            final int addressOffset = kind(KIND_INET6);
            if (inet6RW == null)
            {
                inet6RW = new ProxyAddressInet6FW.Builder();
            }
            ProxyAddressInet6FW.Builder inet6 = inet6RW.wrap(buffer(), addressOffset, maxLimit());
            mutator.accept(inet6);
            limit(inet6.build().limit());
            return this;
        }

        public Builder unix(
            Consumer<ProxyAddressUnixFW.Builder> mutator)
        {
            final int addressOffset = kind(KIND_UNIX);
            if (unixRW == null)
            {
                unixRW = new ProxyAddressUnixFW.Builder();
            }
            ProxyAddressUnixFW.Builder unix = unixRW.wrap(buffer(), addressOffset, maxLimit());
            mutator.accept(unix);
            limit(unix.build().limit());
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Only narrows the return type; nothing is written until a variant method is called.
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
