/*
 * Second-level tagged union, which ProxyInfoFW uses as its SECURE payload: a ProxySecureInfoTypeFW
 * type field followed directly by one string payload. NAME is a String16FW and the other four
 * variants are String8FW. Reading wraps the type field, then only the payload that kind() selects,
 * and reports that payload's end as limit(). The Builder writes the type with kind() and then one
 * string right after it.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxySecureInfoFW extends Flyweight
{
    /**
     * Aliases of the ProxySecureInfoType constants, passed to kind() by the Builder's setters.
     */
    public static final ProxySecureInfoType KIND_PROTOCOL = ProxySecureInfoType.PROTOCOL;

    public static final ProxySecureInfoType KIND_NAME = ProxySecureInfoType.NAME;

    public static final ProxySecureInfoType KIND_CIPHER = ProxySecureInfoType.CIPHER;

    public static final ProxySecureInfoType KIND_SIGNATURE = ProxySecureInfoType.SIGNATURE;

    public static final ProxySecureInfoType KIND_KEY = ProxySecureInfoType.KEY;

    /**
     * Always wrapped at this flyweight's offset; every kind() switch depends on it, so wrap or
     * tryWrap must come first.
     */
    private final ProxySecureInfoTypeFW proxySecureInfoTypeRO = new ProxySecureInfoTypeFW();

    /**
     * Created lazily and reused; after a wrap, only the view matching kind() points at current
     * bytes, and the rest keep whatever they were last wrapped to.
     */
    private String8FW protocolRO;
    private String16FW nameRO;
    private String8FW cipherRO;
    private String8FW signatureRO;
    private String8FW keyRO;

    public ProxySecureInfoType kind()
    {
        return proxySecureInfoTypeRO.get();
    }

    public String8FW protocol()
    {
        if (protocolRO == null)
        {
            protocolRO = new String8FW();
        }
        return protocolRO;
    }

    /**
     * The one String16FW variant; toString reads it with asString().
     */
    public String16FW name()
    {
        if (nameRO == null)
        {
            nameRO = new String16FW();
        }
        return nameRO;
    }

    public String8FW cipher()
    {
        if (cipherRO == null)
        {
            cipherRO = new String8FW();
        }
        return cipherRO;
    }

    public String8FW signature()
    {
        if (signatureRO == null)
        {
            signatureRO = new String8FW();
        }
        return signatureRO;
    }

    public String8FW key()
    {
        if (keyRO == null)
        {
            keyRO = new String8FW();
        }
        return keyRO;
    }

    /**
     * Returns null rather than throwing when the type field or the chosen string does not fit
     * within maxLimit, leaving the caller to treat null as a short or bad buffer.
     */
    @Override
    public ProxySecureInfoFW tryWrap(
        DirectBuffer directBuffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(directBuffer, offset, maxLimit) == null)
        {
            return null;
        }

        ProxySecureInfoTypeFW proxySecureInfoType = proxySecureInfoTypeRO.tryWrap(directBuffer, offset, maxLimit);
        if (proxySecureInfoType == null)
        {
            return null;
        }
        // Each case wraps its string at offset plus the type field's size; an unmatched kind falls
        // through with no payload wrapped.
        switch (kind())
        {
            case PROTOCOL:
                if (protocol().tryWrap(directBuffer, offset + proxySecureInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case NAME:
                if (name().tryWrap(directBuffer, offset + proxySecureInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case CIPHER:
                if (cipher().tryWrap(directBuffer, offset + proxySecureInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case SIGNATURE:
                if (signature().tryWrap(directBuffer, offset + proxySecureInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            case KEY:
                if (key().tryWrap(directBuffer, offset + proxySecureInfoType.sizeof(), maxLimit) == null)
                {
                    return null;
                }
                break;
            default:
                break;
        }

        // The end comes from the payload view, so it is compared with maxLimit here.
        if (limit() > maxLimit)
        {
            return null;
        }
        return this;
    }

    /**
     * Wraps without per-step checks and passes the final end to checkLimit.
     */
    @Override
    public ProxySecureInfoFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        ProxySecureInfoTypeFW proxySecureInfoType = proxySecureInfoTypeRO.wrap(buffer, offset, maxLimit);
        switch (kind())
        {
            case PROTOCOL:
                protocol().wrap(buffer, offset + proxySecureInfoType.sizeof(), maxLimit);
                break;
            case NAME:
                name().wrap(buffer, offset + proxySecureInfoType.sizeof(), maxLimit);
                break;
            case CIPHER:
                cipher().wrap(buffer, offset + proxySecureInfoType.sizeof(), maxLimit);
                break;
            case SIGNATURE:
                signature().wrap(buffer, offset + proxySecureInfoType.sizeof(), maxLimit);
                break;
            case KEY:
                key().wrap(buffer, offset + proxySecureInfoType.sizeof(), maxLimit);
                break;
            default:
                break;
        }

        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * The string is the last field, so its end ends the whole structure; for an unmatched kind the
     * result is offset(), counting no bytes.
     */
    @Override
    public int limit()
    {
        switch (kind())
        {
            case PROTOCOL:
                return protocol().limit();
            case NAME:
                return name().limit();
            case CIPHER:
                return cipher().limit();
            case SIGNATURE:
                return signature().limit();
            case KEY:
                return key().limit();
            default:
                return offset();
        }
    }

    /**
     * Prints only the active variant; NAME is converted through asString(), the String8FW variants
     * through their own toString().
     */
    @Override
    public String toString()
    {
       switch (kind())
       {
       case PROTOCOL:
           return String.format("PROXY_SECURE_INFO [protocol=%s]", protocol());
       case NAME:
           return String.format("PROXY_SECURE_INFO [name=%s]", name().asString());
       case CIPHER:
           return String.format("PROXY_SECURE_INFO [cipher=%s]", cipher());
       case SIGNATURE:
           return String.format("PROXY_SECURE_INFO [signature=%s]", signature());
       case KEY:
           return String.format("PROXY_SECURE_INFO [key=%s]", key());
       default:
           return String.format("PROXY_SECURE_INFO [unknown]");
       }
    }

    /**
     * Writes one ProxySecureInfoFW after wrap(). Every setter begins with kind(), which rewrites
     * the type at offset() and resets the limit, so setting a second variant overwrites the first.
     */
    public static final class Builder extends Flyweight.Builder<ProxySecureInfoFW>
    {
        private final ProxySecureInfoTypeFW.Builder proxySecureInfoTypeRW = new ProxySecureInfoTypeFW.Builder();

        private String8FW.Builder protocolRW;
        private String16FW.Builder nameRW;
        private String8FW.Builder cipherRW;
        private String8FW.Builder signatureRW;
        private String8FW.Builder keyRW;

        public Builder()
        {
            super(new ProxySecureInfoFW());
        }

        /**
         * Places the type at the start and moves the limit to its end;
         * proxySecureInfoTypeRW.sizeof() then gives the offset of the string that follows.
         */
        public Builder kind(
            ProxySecureInfoType kind)
        {
            proxySecureInfoTypeRW.wrap(buffer(), offset(), maxLimit());
            proxySecureInfoTypeRW.set(kind);
            limit(proxySecureInfoTypeRW.build().limit());
            return this;
        }

        /**
         * Rewraps the reused builder at offset() plus the type size on each call, so it is valid
         * only after kind() has run.
         */
        private String8FW.Builder protocol()
        {
            if (protocolRW == null)
            {
                protocolRW = new String8FW.Builder();
            }
            return protocolRW.wrap(buffer(), offset() + proxySecureInfoTypeRW.sizeof(), maxLimit());
        }

        /**
         * Encodes the String as UTF-8 and takes the limit from the built string's end.
         */
        public Builder protocol(
            String specifier)
        {
            kind(KIND_PROTOCOL);
            String8FW.Builder protocol = protocol();
            protocol.set(specifier, StandardCharsets.UTF_8);
            limit(protocol.build().limit());
            return this;
        }

        /**
         * Copies from an existing string flyweight instead of encoding a Java String.
         */
        public Builder protocol(
            StringFW specifier)
        {
            kind(KIND_PROTOCOL);
            String8FW.Builder protocol = protocol();
            protocol.set(specifier);
            limit(protocol.build().limit());
            return this;
        }

        /**
         * The only setter path that writes a String16FW rather than a String8FW.
         */
        private String16FW.Builder name()
        {
            if (nameRW == null)
            {
                nameRW = new String16FW.Builder();
            }
            return nameRW.wrap(buffer(), offset() + proxySecureInfoTypeRW.sizeof(), maxLimit());
        }

        public Builder name(
            String specifier)
        {
            kind(KIND_NAME);
            String16FW.Builder name = name();
            name.set(specifier, StandardCharsets.UTF_8);
            limit(name.build().limit());
            return this;
        }

        public Builder name(
            StringFW specifier)
        {
            kind(KIND_NAME);
            String16FW.Builder name = name();
            name.set(specifier);
            limit(name.build().limit());
            return this;
        }

        private String8FW.Builder cipher()
        {
            if (cipherRW == null)
            {
                cipherRW = new String8FW.Builder();
            }
            return cipherRW.wrap(buffer(), offset() + proxySecureInfoTypeRW.sizeof(), maxLimit());
        }

        public Builder cipher(
            String specifier)
        {
            kind(KIND_CIPHER);
            String8FW.Builder cipher = cipher();
            cipher.set(specifier, StandardCharsets.UTF_8);
            limit(cipher.build().limit());
            return this;
        }

        public Builder cipher(
            StringFW specifier)
        {
            kind(KIND_CIPHER);
            String8FW.Builder cipher = cipher();
            cipher.set(specifier);
            limit(cipher.build().limit());
            return this;
        }

        private String8FW.Builder signature()
        {
            if (signatureRW == null)
            {
                signatureRW = new String8FW.Builder();
            }
            return signatureRW.wrap(buffer(), offset() + proxySecureInfoTypeRW.sizeof(), maxLimit());
        }

        public Builder signature(
            String specifier)
        {
            kind(KIND_SIGNATURE);
            String8FW.Builder signature = signature();
            signature.set(specifier, StandardCharsets.UTF_8);
            limit(signature.build().limit());
            return this;
        }

        public Builder signature(
            StringFW specifier)
        {
            kind(KIND_SIGNATURE);
            String8FW.Builder signature = signature();
            signature.set(specifier);
            limit(signature.build().limit());
            return this;
        }

        private String8FW.Builder key()
        {
            if (keyRW == null)
            {
                keyRW = new String8FW.Builder();
            }
            return keyRW.wrap(buffer(), offset() + proxySecureInfoTypeRW.sizeof(), maxLimit());
        }

        public Builder key(
            String specifier)
        {
            kind(KIND_KEY);
            String8FW.Builder key = key();
            key.set(specifier, StandardCharsets.UTF_8);
            limit(key.build().limit());
            return this;
        }

        public Builder key(
            StringFW specifier)
        {
            kind(KIND_KEY);
            String8FW.Builder key = key();
            key.set(specifier);
            limit(key.build().limit());
            return this;
        }

        /**
         * Returns this Builder for chaining; it has to be called before kind() or any setter.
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
