/*
 * Reads and writes a TCP address as a one-byte kind followed by a body that depends on that kind:
 * 4 bytes for an IPv4 address, 16 bytes for an IPv6 address, or a length-prefixed host string.
 * Reading wraps the flyweight over a buffer, and the kind byte then chooses which nested flyweight
 * is wrapped over the body. That nested flyweight's limit becomes the limit of the whole address.
 * The Builder writes the kind byte first and then fills the matching body through a nested
 * builder, moving its limit to the end of what was written.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class TcpAddressFW extends Flyweight
{
    /**
     * The kind byte sits at the very start, so every body begins one byte later, at offset 1.
     */
    private static final int FIELD_SIZE_KIND = BitUtil.SIZE_OF_BYTE;
    private static final int FIELD_OFFSET_KIND = 0;

    public static final int KIND_IPV4_ADDRESS = 1;
    public static final int FIELD_OFFSET_IPV4_ADDRESS = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;
    private static final int FIELD_SIZE_IPV4_ADDRESS = Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES;

    public static final int KIND_IPV6_ADDRESS = 2;
    public static final int FIELD_OFFSET_IPV6_ADDRESS = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;
    private static final int FIELD_SIZE_IPV6_ADDRESS = 16;

    public static final int KIND_HOST = 3;
    public static final int FIELD_OFFSET_HOST = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * These nested readers are created on first use and reused by every later wrap, so they always
     * hold the position from the most recent wrap.
     */
    private OctetsFW ipv4AddressRO;
    private OctetsFW ipv6AddressRO;
    private String8FW hostRO;

    public int kind()
    {
        // The byte is masked so that kinds read as 0..255 rather than as negative values.
        return buffer().getByte(offset() + FIELD_OFFSET_KIND) & 0xff;
    }

    public OctetsFW ipv4Address()
    {
        if (ipv4AddressRO == null)
        {
            ipv4AddressRO = new OctetsFW();
        }
        return ipv4AddressRO;
    }

    public OctetsFW ipv6Address()
    {
        if (ipv6AddressRO == null)
        {
            ipv6AddressRO = new OctetsFW();
        }
        return ipv6AddressRO;
    }

    public String8FW host()
    {
        if (hostRO == null)
        {
            hostRO = new String8FW();
        }
        return hostRO;
    }

    @Override
    public TcpAddressFW tryWrap(
        DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // The kind byte is only read after the base check accepts the region.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        switch (kind())
        {
        case KIND_IPV4_ADDRESS:
            // For IPv4 the body spans exactly 4 bytes; wrapped at offset 10, the octets cover
            // 11..14 and the limit is 15.
            if (ipv4Address().tryWrap(buffer, offset + FIELD_OFFSET_IPV4_ADDRESS, offset + FIELD_OFFSET_IPV4_ADDRESS + FIELD_SIZE_IPV4_ADDRESS)
                             == null)
            {
              return null;
            }
            break;
        case KIND_IPV6_ADDRESS:
            if (ipv6Address().tryWrap(buffer, offset + FIELD_OFFSET_IPV6_ADDRESS, offset + FIELD_OFFSET_IPV6_ADDRESS + FIELD_SIZE_IPV6_ADDRESS)
                             == null)
            {
              return null;
            }
            break;
        case KIND_HOST:
            // A host has no fixed size, so it is bounded only by maxLimit and its own length
            // prefix decides where it ends.
            if (host().tryWrap(buffer, offset + FIELD_OFFSET_HOST, maxLimit) == null)
            {
              return null;
            }
            break;
        }

        // An unknown kind wraps no body, and limit() then falls back to offset(), which always
        // passes this check.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public TcpAddressFW wrap(
        DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        switch (kind())
        {
        case KIND_IPV4_ADDRESS:
            ipv4Address().wrap(buffer, offset + FIELD_OFFSET_IPV4_ADDRESS, offset + FIELD_OFFSET_IPV4_ADDRESS + FIELD_SIZE_IPV4_ADDRESS);
            break;
        case KIND_IPV6_ADDRESS:
            ipv6Address().wrap(buffer, offset + FIELD_OFFSET_IPV6_ADDRESS, offset + FIELD_OFFSET_IPV6_ADDRESS + FIELD_SIZE_IPV6_ADDRESS);
            break;
        case KIND_HOST:
            host().wrap(buffer, offset + FIELD_OFFSET_HOST, maxLimit);
            break;
        }

        // This is the same bounds check as the final step of tryWrap, applied after the body has
        // been wrapped.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public int limit()
    {
        // The limit comes from whichever nested flyweight the kind selects, so it is only
        // meaningful after wrap or tryWrap has placed that flyweight on this buffer.
        switch (kind())
        {
        case KIND_IPV4_ADDRESS:
           return ipv4Address().limit();
        case KIND_IPV6_ADDRESS:
           return ipv6Address().limit();
        case KIND_HOST:
           return host().limit();
        default:
           return offset();
        }
    }

    @Override
    public String toString()
    {
        switch (kind())
        {
        case KIND_IPV4_ADDRESS:
           return String.format("TCP_ADDRESS [ipv4Address=%s]", ipv4Address());
        case KIND_IPV6_ADDRESS:
           return String.format("TCP_ADDRESS [ipv6Address=%s]", ipv6Address());
        case KIND_HOST:
           return String.format("TCP_ADDRESS [host=%s]", host());
        default:
           // Kinds other than 1..3 print as unknown instead of trying to read a body.
           return String.format("TCP_ADDRESS [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<TcpAddressFW>
    {
        private OctetsFW.Builder ipv4AddressRW;
        private OctetsFW.Builder ipv6AddressRW;
        private String8FW.Builder hostRW;

        public Builder()
        {
            super(new TcpAddressFW());
        }

        public TcpAddressFW.Builder kind(int kind)
        {
            // Only the low 8 bits of the kind are stored.
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte)(kind & 0xff));
            return this;
        }

        private OctetsFW.Builder ipv4Address()
        {
            // Requires room for the kind byte plus all 4 address bytes before handing out the
            // nested builder.
            final int newLimit = offset() + FIELD_OFFSET_IPV4_ADDRESS + FIELD_SIZE_IPV4_ADDRESS;
            checkLimit(newLimit, maxLimit());
            if (ipv4AddressRW == null)
            {
                ipv4AddressRW = new OctetsFW.Builder();
            }

            return ipv4AddressRW.wrap(buffer(), offset() + FIELD_OFFSET_IPV4_ADDRESS, newLimit);
        }

        public TcpAddressFW.Builder ipv4Address(Consumer<OctetsFW.Builder> mutator)
        {
            // The kind is written before the body so the finished bytes always start with the tag
            // that matches the body.
            kind(KIND_IPV4_ADDRESS);
            final OctetsFW.Builder ipv4Address = ipv4Address();
            mutator.accept(ipv4Address);
            // The limit moves to the end of the octets the mutator wrote.
            limit(ipv4Address.build().limit());
            return this;
        }

        private OctetsFW.Builder ipv6Address()
        {
            final int newLimit = offset() + FIELD_OFFSET_IPV6_ADDRESS + FIELD_SIZE_IPV6_ADDRESS;
            checkLimit(newLimit, maxLimit());
            if (ipv6AddressRW == null)
            {
                ipv6AddressRW = new OctetsFW.Builder();
            }

            return ipv6AddressRW.wrap(buffer(), offset() + FIELD_OFFSET_IPV6_ADDRESS, newLimit);
        }

        public TcpAddressFW.Builder ipv6Address(Consumer<OctetsFW.Builder> mutator)
        {
            kind(KIND_IPV6_ADDRESS);
            final OctetsFW.Builder ipv6Address = ipv6Address();
            mutator.accept(ipv6Address);
            limit(ipv6Address.build().limit());
            return this;
        }

        private String8FW.Builder host()
        {
            // Because the host length is unknown until it is set, the nested builder may use all
            // space up to maxLimit.
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (hostRW == null)
            {
                hostRW = new String8FW.Builder();
            }
            return hostRW.wrap(buffer(), offset() + FIELD_OFFSET_HOST, newLimit);
        }

        public TcpAddressFW.Builder host(String host)
        {
            if (host == null)
            {
                // A null host writes nothing and leaves the limit just past the kind byte; this
                // path does not write the kind.
                limit(offset() + FIELD_OFFSET_HOST);
            }
            else
            {
                kind(KIND_HOST);
                final String8FW.Builder hostRW = host();
                // The string is encoded as UTF-8 by the nested string builder.
                hostRW.set(host, StandardCharsets.UTF_8);
                limit(hostRW.build().limit());
            }
            return this;
        }

        public TcpAddressFW.Builder host(StringFW host)
        {
            if (host == null)
            {
                limit(offset() + FIELD_OFFSET_HOST);
            }
            else
            {
                kind(KIND_HOST);
                final String8FW.Builder hostRW = host();
                // The given string flyweight is passed straight to the nested builder to be
                // copied.
                hostRW.set(host);
                limit(hostRW.build().limit());
            }
            return this;
        }
        @Override
        public TcpAddressFW.Builder wrap(
            MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            return this;
        }
    }
}
