/*
 * Reads and writes a tagged union in an Agrona buffer: a ProxyInfoTypeFW type field at the start,
 * followed directly by one payload whose form the type selects (a String8FW, a String16FW, a
 * ProxyIdentityFW or a ProxySecureInfoFW). Reading wraps the type field, switches on kind() to
 * wrap only the matching payload view at offset plus the type's size, and reports limit() as that
 * payload's end. The Builder mirrors this: kind() writes the type, then a variant setter writes
 * the payload right after it and moves the limit to the payload's end.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyInfoFW extends Flyweight
{
    /**
     * Aliases of the ProxyInfoType constants, which the Builder's setters pass to kind() before
     * writing their payload.
     */
    public static final ProxyInfoType KIND_ALPN = ProxyInfoType.ALPN;

    public static final ProxyInfoType KIND_AUTHORITY = ProxyInfoType.AUTHORITY;

    public static final ProxyInfoType KIND_IDENTITY = ProxyInfoType.IDENTITY;

    public static final ProxyInfoType KIND_NAMESPACE = ProxyInfoType.NAMESPACE;

    public static final ProxyInfoType KIND_SECURE = ProxyInfoType.SECURE;

    /**
     * View over the type field, always wrapped at this flyweight's own offset; kind() and every
     * switch below read through it, so they are meaningful only after a wrap.
     */
    private final ProxyInfoTypeFW proxyInfoTypeRO = new ProxyInfoTypeFW();

    /**
     * Payload views, one per variant, allocated on first use by the accessors below; a wrap
     * repositions only the one matching kind(), so the others may still point at bytes from an
     * earlier wrap.
     */
    private String8FW alpnRO;
    private String16FW authorityRO;
    private ProxyIdentityFW identityRO;
    private String16FW namespaceRO;
    private ProxySecureInfoFW secureRO;

    public ProxyInfoType kind()
    {
        return proxyInfoTypeRO.get();
    }

    /**
     * Creates the view once and returns that same instance on every call, so its contents follow
     * this flyweight's latest wrap; read it only when kind() is ALPN.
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

    /**
     * The payload here is itself a tagged union with its own type field, starting at the same
     * payload position.
     */
    public ProxySecureInfoFW secure()
    {
        if (secureRO == null)
        {
            secureRO = new ProxySecureInfoFW();
        }
        return secureRO;
    }

    /**
     * Non-throwing wrap: returns null as soon as the base check, the type field or the selected
     * payload fails to fit within maxLimit, otherwise this; a kind with no case wraps no payload.
     */
    @Override
    public ProxyInfoFW tryWrap(
        DirectBuffer directBuffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(directBuffer, offset, maxLimit) == null)
        {
            return null;
        }

        ProxyInfoTypeFW proxyInfoType = proxyInfoTypeRO.tryWrap(directBuffer, offset, maxLimit);
        if (proxyInfoType == null)
        {
            return null;
        }
        // The payload begins right after the type field; for example, if a type field at offset 40
        // were 1 byte long, the payload would be wrapped at 41.
        switch (kind())
        {
            case ALPN:
                if (alpn().tryWrap(directBuffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case AUTHORITY:
                if (authority().tryWrap(directBuffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case IDENTITY:
                if (identity().tryWrap(directBuffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case NAMESPACE:
                if (namespace().tryWrap(directBuffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case SECURE:
                if (secure().tryWrap(directBuffer, offset + proxyInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            default:
                break;
        }

        // limit() is the payload's end, so this rejects a payload that runs past maxLimit.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    /**
     * Same layout walk as tryWrap without per-step null checks; the resulting end is passed once
     * to checkLimit after the payload is wrapped.
     */
    @Override
    public ProxyInfoFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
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

        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * The payload is the last part of the layout, so its end is this structure's end; a kind with
     * no case returns offset().
     */
    @Override
    public int limit()
    {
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

    /**
     * Formats only the active variant; the String16FW payloads are shown through asString(), the
     * others through their own toString().
     */
    @Override
    public String toString()
    {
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

    /**
     * Writes one ProxyInfoFW after wrap(). Each public setter first calls kind(), which rewrites
     * the type at offset() and resets the limit to the type's end, so a later setter replaces the
     * earlier variant rather than appending a second one.
     */
    public static final class Builder extends Flyweight.Builder<ProxyInfoFW>
    {
        private final ProxyInfoTypeFW.Builder proxyInfoTypeRW = new ProxyInfoTypeFW.Builder();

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
         * Writes the type at the builder's start and moves the limit to just past it; every
         * variant setter calls this first, which makes proxyInfoTypeRW.sizeof() the payload start.
         */
        public Builder kind(
            ProxyInfoType kind)
        {
            proxyInfoTypeRW.wrap(buffer(), offset(), maxLimit());
            proxyInfoTypeRW.set(kind);
            limit(proxyInfoTypeRW.build().limit());
            return this;
        }

        /**
         * Rewraps the lazily created builder on each call at offset() plus the type size, so it
         * has to run after kind() has written the type.
         */
        private String8FW.Builder alpn()
        {
            if (alpnRW == null)
            {
                alpnRW = new String8FW.Builder();
            }
            return alpnRW.wrap(buffer(), offset() + proxyInfoTypeRW.sizeof(), maxLimit());
        }

        /**
         * Encodes the String as UTF-8 into the payload, then takes the builder's limit from the
         * built string's end.
         */
        public Builder alpn(
            String specifier)
        {
            kind(KIND_ALPN);
            String8FW.Builder alpn = alpn();
            alpn.set(specifier, StandardCharsets.UTF_8);
            limit(alpn.build().limit());
            return this;
        }

        public Builder alpn(
            StringFW specifier)
        {
            kind(KIND_ALPN);
            String8FW.Builder alpn = alpn();
            alpn.set(specifier);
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

        public Builder authority(
            String specifier)
        {
            kind(KIND_AUTHORITY);
            String16FW.Builder authority = authority();
            authority.set(specifier, StandardCharsets.UTF_8);
            limit(authority.build().limit());
            return this;
        }

        public Builder authority(
            StringFW specifier)
        {
            kind(KIND_AUTHORITY);
            String16FW.Builder authority = authority();
            authority.set(specifier);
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
         * The mutator fills the identity payload in place through the nested builder; once it
         * returns, the builder's limit is taken from the built identity's end.
         */
        public Builder identity(
            Consumer<ProxyIdentityFW.Builder> mutator)
        {
            kind(KIND_IDENTITY);
            final ProxyIdentityFW.Builder identity = identity();
            mutator.accept(identity);
            limit(identity.build().limit());
            return this;
        }

        /**
         * Copies an already encoded identity verbatim: sizeof() bytes from the specifier's buffer
         * and offset go to limit(), which after kind() is the end of the type field. The new end
         * is passed to checkLimit before any byte is copied.
         */
        public Builder identity(
            ProxyIdentityFW specifier)
        {
            kind(KIND_IDENTITY);
            final int newLimit = limit() + specifier.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), specifier.buffer(), specifier.offset(), specifier.sizeof());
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

        public Builder namespace(
            String specifier)
        {
            kind(KIND_NAMESPACE);
            String16FW.Builder namespace = namespace();
            namespace.set(specifier, StandardCharsets.UTF_8);
            limit(namespace.build().limit());
            return this;
        }

        public Builder namespace(
            StringFW specifier)
        {
            kind(KIND_NAMESPACE);
            String16FW.Builder namespace = namespace();
            namespace.set(specifier);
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

        public Builder secure(
            Consumer<ProxySecureInfoFW.Builder> mutator)
        {
            kind(KIND_SECURE);
            final ProxySecureInfoFW.Builder secure = secure();
            mutator.accept(secure);
            limit(secure.build().limit());
            return this;
        }

        public Builder secure(
            ProxySecureInfoFW specifier)
        {
            kind(KIND_SECURE);
            final int newLimit = limit() + specifier.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), specifier.buffer(), specifier.offset(), specifier.sizeof());
            limit(newLimit);
            return this;
        }

        /**
         * Narrows the return type so calls can chain; this has to come before kind() and the
         * setters, which all read buffer(), offset() and maxLimit().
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
