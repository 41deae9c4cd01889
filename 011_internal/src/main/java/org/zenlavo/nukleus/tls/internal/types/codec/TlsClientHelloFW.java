/*
 * Parses and builds a ClientHello handshake body as six variable-length fields packed back to
 * back, with no fixed offsets. Reading wraps one child flyweight per field, each starting at the
 * limit of the one before, so the whole message ends where the extensions end. The nested Builder
 * appends fields into one buffer in declaration order. It uses lastFieldSet to enforce that order
 * and to fill any skipped earlier field with whatever its builder produces when left untouched.
 * Reader and builder share only the field order and layout, not state.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

/**
 * TLS ClientHello message (TLS 1.0/1.1/1.2)
 *
 *     struct {
 *         ProtocolVersion client_version;
 *         Random random;
 *         SessionID session_id;
 *         CipherSuite cipher_suites<2..2^16-2>;
 *         CompressionMethod compression_methods<1..2^8-1>;
 * 
 *         select (extensions_present) {
 *             case false:
 *                 struct {};
 *             case true:
 *                 Extension extensions<0..2^16-1>;
 *         };
 *    } ClientHello;
 * 
 */
public final class TlsClientHelloFW
    extends Flyweight
{
    /**
     * Every field offset is zero because each one is added to the previous field's limit rather
     * than to the message start; only the client version is placed relative to the wrapped offset
     * itself.
     */
    public static final int FIELD_OFFSET_CLIENT_VERSION = 0;

    public static final int FIELD_OFFSET_RANDOM = 0;

    public static final int FIELD_OFFSET_SESSION_ID = 0;

    public static final int FIELD_OFFSET_SUITES = 0;

    public static final int FIELD_OFFSET_METHODS = 0;

    public static final int FIELD_OFFSET_EXTENSIONS = 0;

    /**
     * One reusable child flyweight per field; the getters return these same instances, so what
     * they show changes whenever this flyweight is wrapped again.
     */
    private final TlsProtocolVersionFW clientVersionRO = new TlsProtocolVersionFW();
    private final TlsRandomFW randomRO = new TlsRandomFW();
    private final TlsVector8FW sessionIdRO = new TlsVector8FW();
    private final TlsVector16FW suitesRO = new TlsVector16FW();
    private final TlsVector8FW methodsRO = new TlsVector8FW();
    private final OctetsFW extensionsRO = new OctetsFW();

    public TlsProtocolVersionFW clientVersion()
    {
        return clientVersionRO;
    }

    public TlsRandomFW random()
    {
        return randomRO;
    }

    public TlsVector8FW sessionId()
    {
        return sessionIdRO;
    }

    public TlsVector16FW suites()
    {
        return suitesRO;
    }

    public TlsVector8FW methods()
    {
        return methodsRO;
    }

    public OctetsFW extensions()
    {
        return extensionsRO;
    }

    @Override
    public TlsClientHelloFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Each child is positioned at the previous child's limit, so these steps must run in this
        // order; whatever sessionId, suites and methods span decides where every later field
        // begins. Every child gets the same maxLimit as its bound, not a per-field length.
        clientVersionRO.wrap(buffer, offset + FIELD_OFFSET_CLIENT_VERSION, maxLimit);
        randomRO.wrap(buffer, clientVersionRO.limit() + FIELD_OFFSET_RANDOM, maxLimit);
        sessionIdRO.wrap(buffer, randomRO.limit() + FIELD_OFFSET_SESSION_ID, maxLimit);
        suitesRO.wrap(buffer, sessionIdRO.limit() + FIELD_OFFSET_SUITES, maxLimit);
        methodsRO.wrap(buffer, suitesRO.limit() + FIELD_OFFSET_METHODS, maxLimit);
        // Extensions get maxLimit as their bound, so how many bytes they span is decided by the
        // OctetsFW wrap, not by a length read here.
        extensionsRO.wrap(buffer, methodsRO.limit() + FIELD_OFFSET_EXTENSIONS, maxLimit);

        // The overall end, which is the extensions' end, is checked against maxLimit.
        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsClientHelloFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Non-throwing variant of wrap with the same chain of child positions; the first child
        // whose tryWrap returns null makes the whole call return null, leaving the earlier
        // children wrapped.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == clientVersionRO.tryWrap(buffer, offset + FIELD_OFFSET_CLIENT_VERSION, maxLimit))
        {
            return null;
        }

        if (null == randomRO.tryWrap(buffer, clientVersionRO.limit() + FIELD_OFFSET_RANDOM, maxLimit))
        {
            return null;
        }

        if (null == sessionIdRO.tryWrap(buffer, randomRO.limit() + FIELD_OFFSET_SESSION_ID, maxLimit))
        {
            return null;
        }

        if (null == suitesRO.tryWrap(buffer, sessionIdRO.limit() + FIELD_OFFSET_SUITES, maxLimit))
        {
            return null;
        }

        if (null == methodsRO.tryWrap(buffer, suitesRO.limit() + FIELD_OFFSET_METHODS, maxLimit))
        {
            return null;
        }

        if (null == extensionsRO.tryWrap(buffer, methodsRO.limit() + FIELD_OFFSET_EXTENSIONS, maxLimit))
        {
            return null;
        }

        // Mirrors the checkLimit in wrap, but signals failure with null instead.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The message stores no length of its own; its end is the end of its last field.
        return extensionsRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_CLIENT_HELLO [clientVersion=%s, random=%s, sessionId=%s, suites=%s, methods=%s, extensions=%s]",
                             clientVersion(), random(), sessionId(), suites(), methods(), extensions());
    }

    /**
     * Writes the fields in order starting at the wrapped offset, advancing this builder's limit
     * past each one; lastFieldSet holds the index of the last field written, or -1 when none has
     * been.
     */
    public static final class Builder extends Flyweight.Builder<TlsClientHelloFW>
    {
        /**
         * These indexes give the required write order: a setter for index n proceeds only when
         * lastFieldSet is n-1 once missing fields are filled in.
         */
        private static final int INDEX_CLIENT_VERSION = 0;

        private static final int INDEX_RANDOM = 1;

        private static final int INDEX_SESSION_ID = 2;

        private static final int INDEX_SUITES = 3;

        private static final int INDEX_METHODS = 4;

        private static final int INDEX_EXTENSIONS = 5;

        private static final int FIELD_COUNT = 6;

        private final TlsProtocolVersionFW.Builder clientVersionRW = new TlsProtocolVersionFW.Builder();
        private final TlsRandomFW.Builder randomRW = new TlsRandomFW.Builder();
        private final TlsVector8FW.Builder sessionIdRW = new TlsVector8FW.Builder();
        private final TlsVector16FW.Builder suitesRW = new TlsVector16FW.Builder();
        private final TlsVector8FW.Builder methodsRW = new TlsVector8FW.Builder();
        private final OctetsFW.Builder extensionsRW = new OctetsFW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsClientHelloFW());
        }

        public TlsClientHelloFW.Builder clientVersion(
            Consumer<TlsProtocolVersionFW.Builder> mutator)
        {
            // The client version comes first, so it can only be written on a freshly wrapped
            // builder; calling it again, or after any later field, fails this assert, which only
            // runs when Java assertions are enabled.
            assert lastFieldSet == -1;
            // The child builder writes straight into this builder's buffer at the current limit,
            // and the limit of what it builds becomes this builder's new limit.
            TlsProtocolVersionFW.Builder clientVersionRW = this.clientVersionRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(clientVersionRW);
            limit(clientVersionRW.build().limit());
            lastFieldSet = INDEX_CLIENT_VERSION;
            return this;
        }

        public TlsClientHelloFW.Builder clientVersion(
            TlsProtocolVersionFW field)
        {
            assert lastFieldSet == -1;
            // Copying variant: appends field.sizeof() bytes from the given flyweight's buffer
            // verbatim, with the limit check done before the copy.
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_CLIENT_VERSION;
            return this;
        }

        public TlsClientHelloFW.Builder random(
            Consumer<TlsRandomFW.Builder> mutator)
        {
            // If the client version was skipped, an empty mutator writes whatever the version
            // builder produces untouched, so random always lands after a version field.
            if (lastFieldSet < INDEX_CLIENT_VERSION)
            {
                clientVersion(b -> {});
            }
            // Writing random twice, or after sessionId, leaves lastFieldSet above
            // INDEX_CLIENT_VERSION and fails this assert.
            assert lastFieldSet == INDEX_CLIENT_VERSION;
            TlsRandomFW.Builder randomRW = this.randomRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(randomRW);
            limit(randomRW.build().limit());
            lastFieldSet = INDEX_RANDOM;
            return this;
        }

        public TlsClientHelloFW.Builder random(
            TlsRandomFW field)
        {
            if (lastFieldSet < INDEX_CLIENT_VERSION)
            {
                clientVersion(b -> {});
            }
            assert lastFieldSet == INDEX_CLIENT_VERSION;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_RANDOM;
            return this;
        }

        public TlsClientHelloFW.Builder sessionId(
            Consumer<TlsVector8FW.Builder> mutator)
        {
            // Defaults cascade: on a fresh builder, sessionId calls random(b -> {}), which in turn
            // calls clientVersion(b -> {}), before the session id itself is written.
            if (lastFieldSet < INDEX_RANDOM)
            {
                random(b -> {});
            }
            assert lastFieldSet == INDEX_RANDOM;
            TlsVector8FW.Builder sessionIdRW = this.sessionIdRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(sessionIdRW);
            limit(sessionIdRW.build().limit());
            lastFieldSet = INDEX_SESSION_ID;
            return this;
        }

        public TlsClientHelloFW.Builder sessionId(
            TlsVector8FW field)
        {
            if (lastFieldSet < INDEX_RANDOM)
            {
                random(b -> {});
            }
            assert lastFieldSet == INDEX_RANDOM;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SESSION_ID;
            return this;
        }

        public TlsClientHelloFW.Builder suites(
            Consumer<TlsVector16FW.Builder> mutator)
        {
            // A skipped session id is filled the same way, through the full chain back to the
            // client version.
            if (lastFieldSet < INDEX_SESSION_ID)
            {
                sessionId(b -> {});
            }
            assert lastFieldSet == INDEX_SESSION_ID;
            TlsVector16FW.Builder suitesRW = this.suitesRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(suitesRW);
            limit(suitesRW.build().limit());
            lastFieldSet = INDEX_SUITES;
            return this;
        }

        public TlsClientHelloFW.Builder suites(
            TlsVector16FW field)
        {
            if (lastFieldSet < INDEX_SESSION_ID)
            {
                sessionId(b -> {});
            }
            assert lastFieldSet == INDEX_SESSION_ID;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_SUITES;
            return this;
        }

        public TlsClientHelloFW.Builder methods(
            Consumer<TlsVector8FW.Builder> mutator)
        {
            // Calling methods first on a fresh builder walks suites, sessionId, random and
            // clientVersion with empty mutators, so four default fields precede the methods.
            if (lastFieldSet < INDEX_SUITES)
            {
                suites(b -> {});
            }
            assert lastFieldSet == INDEX_SUITES;
            TlsVector8FW.Builder methodsRW = this.methodsRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(methodsRW);
            limit(methodsRW.build().limit());
            lastFieldSet = INDEX_METHODS;
            return this;
        }

        public TlsClientHelloFW.Builder methods(
            TlsVector8FW field)
        {
            if (lastFieldSet < INDEX_SUITES)
            {
                suites(b -> {});
            }
            assert lastFieldSet == INDEX_SUITES;
            int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);
            lastFieldSet = INDEX_METHODS;
            return this;
        }

        /**
         * Shared by the three extensions setters: it fills any missing earlier fields, then
         * positions the octets builder at the current limit with maxLimit as its bound.
         */
        private OctetsFW.Builder extensions()
        {
            if (lastFieldSet < INDEX_METHODS)
            {
                methods(b -> {});
            }
            assert lastFieldSet == INDEX_METHODS;
            return extensionsRW.wrap(buffer(), limit(), maxLimit());
        }

        public TlsClientHelloFW.Builder extensions(
            OctetsFW value)
        {
            OctetsFW.Builder extensionsRW = extensions();
            extensionsRW.set(value);
            // The octets builder's built limit becomes the message limit, and lastFieldSet moves
            // on only after that step returns.
            limit(extensionsRW.build().limit());

            lastFieldSet = INDEX_EXTENSIONS;
            return this;
        }

        public TlsClientHelloFW.Builder extensions(
            Consumer<OctetsFW.Builder> mutator)
        {
            OctetsFW.Builder extensionsRW = extensions();
            mutator.accept(extensionsRW);
            // Same pattern as the other setters: whatever bytes the mutator writes decide the new
            // message limit.
            limit(extensionsRW.build().limit());

            lastFieldSet = INDEX_EXTENSIONS;
            return this;
        }

        public TlsClientHelloFW.Builder extensions(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            OctetsFW.Builder extensionsRW = extensions();
            // Copies length bytes from the given buffer at offset into the extensions field.
            extensionsRW.set(buffer, offset, length);
            limit(extensionsRW.build().limit());

            lastFieldSet = INDEX_EXTENSIONS;
            return this;
        }

        @Override
        public TlsClientHelloFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Wrapping resets progress, so the next write must start again from the client version
            // at the new offset.
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public TlsClientHelloFW.Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsClientHelloFW>, ? extends Flyweight.Builder<TlsClientHelloFW>, TlsClientHelloFW> array)
        {
            super.wrap(array);

            // Only lastFieldSet is reset here; the limit is left to super.wrap(array).
            lastFieldSet = -1;

            return this;
        }

        @Override
        public TlsClientHelloFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public TlsClientHelloFW build()
        {
            // A message with no extensions still gets an empty extensions field, after any missing
            // earlier fields are defaulted through the same cascade.
            if (lastFieldSet < INDEX_EXTENSIONS)
            {
                extensions(b -> {});
            }

            assert lastFieldSet == INDEX_EXTENSIONS;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
