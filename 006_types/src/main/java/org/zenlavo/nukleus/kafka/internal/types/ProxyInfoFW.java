/*
 * Reads and writes a tagged union over an Agrona buffer: a kind discriminator encoded by
 * ProxyInfoTypeFW, followed at once by a body whose layout depends on that kind (a String8FW or
 * String16FW string, or a ProxyIdentityFW or ProxySecureInfoFW structure). Reading wraps the
 * discriminator first, then wraps only the nested flyweight that matches the kind, at the offset
 * just past the discriminator. limit() then takes its value from that nested flyweight. Nested
 * readers and builders are created the first time they are needed and reused after that, so
 * rewrapping one instance allocates only the first time each kind is seen. The Builder writes the
 * discriminator through kind(), and each variant setter then places its body directly after it.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.proxy.internal.types.ProxySecureInfoFW;

public final class ProxyInfoFW extends Flyweight
{
    /**
     * Aliases of the enum constants, passed to kind() by the Builder's variant setters.
     */
    public static final ProxyInfoType KIND_ALPN = ProxyInfoType.ALPN;
    public static final ProxyInfoType KIND_AUTHORITY = ProxyInfoType.AUTHORITY;
    public static final ProxyInfoType KIND_IDENTITY = ProxyInfoType.IDENTITY;
    public static final ProxyInfoType KIND_NAMESPACE = ProxyInfoType.NAMESPACE;
    public static final ProxyInfoType KIND_SECURE = ProxyInfoType.SECURE;

    /**
     * Created up front because every wrap and every kind() call reads through it, unlike the
     * variant readers below, which are built on demand.
     */
    private final ProxyInfoTypeFW proxyInfoTypeRO = new ProxyInfoTypeFW();

    /**
     * Variant readers stay null until their accessor first runs; wrap and tryWrap rewrap only the
     * one that matches kind(), so the others may still point at bytes from an earlier wrap.
     */
    private String8FW alpnRO;
    private String16FW authorityRO;
    private ProxyIdentityFW identityRO;
    private String16FW namespaceRO;
    private ProxySecureInfoFW secureRO;

    /**
     * Reads through the discriminator flyweight, so the result only reflects the current entry
     * after wrap or tryWrap has run.
     */
    public ProxyInfoType kind()
    {
        return proxyInfoTypeRO.get();
    }

    /**
     * Returns the cached reader, creating it on first call; it describes this entry's body only
     * when kind() is ALPN, and the same holds for the other accessors and their kinds.
     */
    public String8FW alpn()
    {
        if (alpnRO == null)
        {
            alpnRO = new String8FW();
        }

        return alpnRO;
    }

    public String16FW authority()
    {
        if (authorityRO == null)
        {
            authorityRO = new String16FW();
        }

        return authorityRO;
    }

    public ProxyIdentityFW identity()
    {
        if (identityRO == null)
        {
            identityRO = new ProxyIdentityFW();
        }

        return identityRO;
    }

    public String16FW namespace()
    {
        if (namespaceRO == null)
        {
            namespaceRO = new String16FW();
        }

        return namespaceRO;
    }

    public ProxySecureInfoFW secure()
    {
        if (secureRO == null)
        {
            secureRO = new ProxySecureInfoFW();
        }

        return secureRO;
    }

    @Override
    public ProxyInfoFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The discriminator must be wrapped before kind() is called below, since kind() reads
        // through proxyInfoTypeRO.
        ProxyInfoTypeFW proxyInfoType = proxyInfoTypeRO.tryWrap(buffer, offset, maxLimit);
        if (proxyInfoType == null)
        {
            return null;
        }
        switch (kind())
        {
        case ALPN:
            // The body starts right after the discriminator; for example, with a discriminator of
            // sizeof() 1 at offset 10, the ALPN string is wrapped at offset 11.
            if (alpn().tryWrap(buffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case AUTHORITY:
            if (authority().tryWrap(buffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case IDENTITY:
            if (identity().tryWrap(buffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case NAMESPACE:
            if (namespace().tryWrap(buffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        case SECURE:
            if (secure().tryWrap(buffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
            {
                return null;
            }
            break;
        // An unrecognised kind wraps no body, so limit() falls back to offset() for the range
        // check below.
        default:
            break;
        }
        // limit() is taken from the freshly wrapped variant, so this check is only meaningful
        // after the switch.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    @Override
    public ProxyInfoFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // This path has no null returns; rejecting bad input is left to the nested wrap calls and
        // checkLimit.
        super.wrap(buffer, offset, maxLimit);

        ProxyInfoTypeFW proxyInfoType = proxyInfoTypeRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
        case ALPN:
            alpn().wrap(buffer, offset + proxyInfoType.sizeof(), maxLimit);
            break;
        case AUTHORITY:
            authority().wrap(buffer, offset + proxyInfoType.sizeof(), maxLimit);
            break;
        case IDENTITY:
            identity().wrap(buffer, offset + proxyInfoType.sizeof(), maxLimit);
            break;
        case NAMESPACE:
            namespace().wrap(buffer, offset + proxyInfoType.sizeof(), maxLimit);
            break;
        case SECURE:
            secure().wrap(buffer, offset + proxyInfoType.sizeof(), maxLimit);
            break;
        default:
            break;
        }
        // As in tryWrap, the entry's end is known only once the variant body has been wrapped.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public int limit()
    {
        // The entry ends where its body ends, because the body follows the discriminator; any kind
        // without a case here reports offset().
        switch (kind())
        {
        case ALPN:
            return alpn().limit();
        case AUTHORITY:
            return authority().limit();
        case IDENTITY:
            return identity().limit();
        case NAMESPACE:
            return namespace().limit();
        case SECURE:
            return secure().limit();
        default:
            return offset();
        }
    }

    @Override
    public String toString()
    {
        // Authority and namespace are shown through asString(); the other kinds use the nested
        // flyweight's own toString().
        switch (kind())
        {
        case ALPN:
            return String.format("PROXY_INFO [alpn=%s]", alpn());
        case AUTHORITY:
            return String.format("PROXY_INFO [authority=%s]", authority().asString());
        case IDENTITY:
            return String.format("PROXY_INFO [identity=%s]", identity());
        case NAMESPACE:
            return String.format("PROXY_INFO [namespace=%s]", namespace().asString());
        case SECURE:
            return String.format("PROXY_INFO [secure=%s]", secure());
        default:
            return String.format("PROXY_INFO [unknown]");
        }
    }

    public static final class Builder extends Flyweight.Builder<ProxyInfoFW>
    {
        /**
         * Created up front because every variant setter starts by calling kind().
         */
        private final ProxyInfoTypeFW.Builder proxyInfoTypeRW = new ProxyInfoTypeFW.Builder();

        /**
         * Created on first use and rewrapped on each call, so each body starts right after the
         * current entry's discriminator.
         */
        private String8FW.Builder alpnRW;
        private String16FW.Builder authorityRW;
        private ProxyIdentityFW.Builder identityRW;
        private String16FW.Builder namespaceRW;
        private ProxySecureInfoFW.Builder secureRW;

        public Builder()
        {
            super(new ProxyInfoFW());
        }

        /**
         * Writes the discriminator at the builder's start offset and moves the limit to its end,
         * so a later setter replaces an earlier body instead of appending to it.
         */
        public ProxyInfoFW.Builder kind(
            final ProxyInfoType kind)
        {
            proxyInfoTypeRW.wrap(buffer(), offset(), maxLimit());
            proxyInfoTypeRW.set(kind);
            limit(proxyInfoTypeRW.build().limit());
            return this;
        }

        private String8FW.Builder alpn()
        {
            if (alpnRW == null)
            {
                alpnRW = new String8FW.Builder();
            }
            // Wrapped at offset() plus the discriminator size rather than at limit(), so the
            // body's position does not depend on anything written earlier.
            return alpnRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        public ProxyInfoFW.Builder alpn(
            String value)
        {
            kind(KIND_ALPN);
            String8FW.Builder alpn = alpn();
            alpn.set(value, StandardCharsets.UTF_8);
            // The entry's end is taken from the built string, so the limit stops exactly where the
            // encoded value stops.
            limit(alpn.build().limit());
            return this;
        }

        public ProxyInfoFW.Builder alpn(
            StringFW value)
        {
            kind(KIND_ALPN);
            String8FW.Builder alpn = alpn();
            alpn.set(value);
            limit(alpn.build().limit());
            return this;
        }


        private String16FW.Builder authority()
        {
            if (authorityRW == null)
            {
                authorityRW = new String16FW.Builder();
            }
            return authorityRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        public ProxyInfoFW.Builder authority(
            String value)
        {
            kind(KIND_AUTHORITY);
            String16FW.Builder authority = authority();
            authority.set(value, StandardCharsets.UTF_8);
            limit(authority.build().limit());
            return this;
        }

        public ProxyInfoFW.Builder authority(
            StringFW value)
        {
            kind(KIND_AUTHORITY);
            String16FW.Builder authority = authority();
            authority.set(value);
            limit(authority.build().limit());
            return this;
        }


        private ProxyIdentityFW.Builder identity()
        {
            if (identityRW == null)
            {
                identityRW = new ProxyIdentityFW.Builder();
            }
            return identityRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        /**
         * The mutator fills the nested builder in place; its build() then fixes where the entry
         * ends.
         */
        public ProxyInfoFW.Builder identity(
            Consumer<ProxyIdentityFW.Builder> mutator)
        {
            kind(KIND_IDENTITY);
            ProxyIdentityFW.Builder identity = identity();
            mutator.accept(identity);
            limit(identity.build().limit());
            return this;
        }

        /**
         * Copies an already encoded identity byte for byte instead of rebuilding it; after kind()
         * the limit equals the discriminator's end, so a 12-byte identity after a discriminator
         * ending at 11 moves the limit to 23.
         */
        public ProxyInfoFW.Builder identity(
            ProxyIdentityFW value)
        {
            kind(KIND_IDENTITY);
            final int newLimit = limit() + value.sizeof();
            // Bounds are checked before putBytes, so nothing is written past maxLimit.
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            return this;
        }


        private String16FW.Builder namespace()
        {
            if (namespaceRW == null)
            {
                namespaceRW = new String16FW.Builder();
            }
            return namespaceRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        public ProxyInfoFW.Builder namespace(
            String value)
        {
            kind(KIND_NAMESPACE);
            String16FW.Builder namespace = namespace();
            namespace.set(value, StandardCharsets.UTF_8);
            limit(namespace.build().limit());
            return this;
        }

        public ProxyInfoFW.Builder namespace(
            StringFW value)
        {
            kind(KIND_NAMESPACE);
            String16FW.Builder namespace = namespace();
            namespace.set(value);
            limit(namespace.build().limit());
            return this;
        }


        private ProxySecureInfoFW.Builder secure()
        {
            if (secureRW == null)
            {
                secureRW = new ProxySecureInfoFW.Builder();
            }
            return secureRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        public ProxyInfoFW.Builder secure(
            Consumer<ProxySecureInfoFW.Builder> mutator)
        {
            kind(KIND_SECURE);
            ProxySecureInfoFW.Builder secure = secure();
            mutator.accept(secure);
            limit(secure.build().limit());
            return this;
        }

        public ProxyInfoFW.Builder secure(
            ProxySecureInfoFW value)
        {
            // Same raw copy as identity(ProxyIdentityFW), here for an encoded secure-info
            // structure.
            kind(KIND_SECURE);
            final int newLimit = limit() + value.sizeof();
            Flyweight.checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            limit(newLimit);
            return this;
        }

        @Override
        public ProxyInfoFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Only positions the base builder; no discriminator is written until a setter runs.
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
