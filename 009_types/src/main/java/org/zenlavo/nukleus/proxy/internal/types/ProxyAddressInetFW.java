/*
 * Reads and writes an encoded inet proxy address laid out as a protocol, a source string, a
 * destination string and two unsigned 16-bit ports, each part starting where the one before it
 * ends. On wrap or tryWrap the reading side places the three leading sub-flyweights in order. The
 * port accessors and limit() are then computed from the destination string's limit, so they only
 * make sense after a successful wrap. The nested Builder writes the same layout forward from its
 * offset and records the last field written, so fields must be set in layout order and build
 * called only after the destination port.
 */
package org.zenlavo.nukleus.proxy.internal.types;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressInetFW extends Flyweight
{
    /**
     * These zero offsets are relative to the end of the preceding field, not to the start of the
     * structure, because the fields before them can vary in length.
     */
    public static final int FIELD_OFFSET_PROTOCOL = 0;

    public static final int FIELD_OFFSET_SOURCE = 0;

    public static final int FIELD_OFFSET_DESTINATION = 0;

    /**
     * The port offsets are measured from the destination string's limit: the source port sits at 0
     * and the destination port 2 bytes later, right after the Short.BYTES of the first port.
     */
    public static final int FIELD_OFFSET_SOURCE_PORT = 0;

    private static final int FIELD_SIZE_SOURCE_PORT = Short.BYTES;

    public static final int FIELD_OFFSET_DESTINATION_PORT = 2;

    private static final int FIELD_SIZE_DESTINATION_PORT = Short.BYTES;

    /**
     * These sub-flyweights are reused: the accessors return the same instances every time, and
     * those instances reflect only the most recent wrap.
     */
    private final ProxyAddressProtocolFW protocolRO = new ProxyAddressProtocolFW();

    private final String16FW sourceRO = new String16FW();

    private final String16FW destinationRO = new String16FW();

    public ProxyAddressProtocolFW protocol()
    {
        return protocolRO;
    }

    public String16FW source()
    {
        return sourceRO;
    }

    public String16FW destination()
    {
        return destinationRO;
    }

    public int sourcePort()
    {
        // Masking with 0xFFFF turns the signed short into 0..65535, so a stored 0xFFFF reads as
        // 65535 rather than -1.
        return buffer().getShort(destinationRO.limit() + FIELD_OFFSET_SOURCE_PORT) & 0xFFFF;
    }

    public int destinationPort()
    {
        return buffer().getShort(destinationRO.limit() + FIELD_OFFSET_DESTINATION_PORT) & 0xFFFF;
    }

    @Override
    public ProxyAddressInetFW wrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Each field is wrapped at the previous field's limit, so this order is required: source
        // cannot be placed until protocol has been read, and destination cannot be placed until
        // source has been read.
        protocolRO.wrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit);
        sourceRO.wrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit);
        destinationRO.wrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit);

        // This check covers the full extent, including the four port bytes after destination,
        // which no sub-flyweight wraps.
        checkLimit(limit(), maxLimit);

        return this;
    }

    public ProxyAddressInetFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Follows the same sequence as wrap but reports each failure as null instead of throwing,
        // so a truncated buffer can be probed; sub-flyweights wrapped before a failing step keep
        // their new positions.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == protocolRO.tryWrap(buffer, offset + FIELD_OFFSET_PROTOCOL, maxLimit))
        {
            return null;
        }

        if (null == sourceRO.tryWrap(buffer, protocolRO.limit() + FIELD_OFFSET_SOURCE, maxLimit))
        {
            return null;
        }

        if (null == destinationRO.tryWrap(buffer, sourceRO.limit() + FIELD_OFFSET_DESTINATION, maxLimit))
        {
            return null;
        }

        // Only this final comparison covers the trailing ports, which no earlier step checked.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    public int limit()
    {
        // Example: if destination ends at 40, the ports occupy bytes 40..43 and the limit is 44.
        return destinationRO.limit() + FIELD_SIZE_SOURCE_PORT + FIELD_SIZE_DESTINATION_PORT;
    }

    @Override
    public String toString()
    {
        return String.format("PROXY_ADDRESS_INET [protocol=%s, source=%s, destination=%s, sourcePort=%d, destinationPort=%d]",
                protocol(), sourceRO.asString(), destinationRO.asString(), sourcePort(), destinationPort());
    }

    /**
     * Writes fields sequentially from the wrapped offset. lastFieldSet holds the index of the last
     * field written, and each setter asserts the expected predecessor, which is checked only when
     * assertions are enabled.
     */
    public static final class Builder extends Flyweight.Builder<ProxyAddressInetFW>
    {
        private static final int INDEX_PROTOCOL = 0;

        private static final int INDEX_SOURCE = 1;

        private static final int INDEX_DESTINATION = 2;

        private static final int INDEX_SOURCE_PORT = 3;

        private static final int INDEX_DESTINATION_PORT = 4;

        private static final int FIELD_COUNT = 5;

        private final ProxyAddressProtocolFW.Builder protocolRW = new ProxyAddressProtocolFW.Builder();

        private final String16FW.Builder sourceRW = new String16FW.Builder();

        private final String16FW.Builder destinationRW = new String16FW.Builder();

        /**
         * -1 means nothing has been written yet; both wrap overloads and build reset it to this
         * value.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressInetFW());
        }

        public ProxyAddressInetFW.Builder protocol(
            Consumer<ProxyAddressProtocolFW.Builder> mutator)
        {
            assert lastFieldSet == -1;

            // The nested builder is positioned at the current limit and may grow up to maxLimit;
            // after the mutator runs, the built field's limit becomes this builder's limit.
            final ProxyAddressProtocolFW.Builder field = protocolRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(field);
            limit(field.build().limit());

            lastFieldSet = INDEX_PROTOCOL;

            return this;
        }

        public ProxyAddressInetFW.Builder protocol(
            ProxyAddressProtocolFW field)
        {
            assert lastFieldSet == -1;

            // Copies the bytes of an already encoded protocol verbatim, first checking that they
            // fit before maxLimit.
            final int newLimit = limit() + field.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
            limit(newLimit);

            lastFieldSet = INDEX_PROTOCOL;

            return this;
        }
        /**
         * Shared entry point for the source setters: it asserts that protocol was the last field
         * written and positions the string builder at the current limit.
         */
        private String16FW.Builder source()
        {
            assert lastFieldSet == INDEX_PROTOCOL;
            return sourceRW.wrap(buffer(), limit(), maxLimit());
        }

        public ProxyAddressInetFW.Builder source(
            String value)
        {
            final String16FW.Builder field = this.source();
            // The Java string is encoded as UTF-8 into the String16 builder, and the limit then
            // moves to the end of the encoded string.
            field.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_SOURCE;
            limit(field.build().limit());
            return this;
        }

        public ProxyAddressInetFW.Builder source(
            String16FW value)
        {
            final String16FW.Builder field = source();
            field.set(value);
            lastFieldSet = INDEX_SOURCE;
            limit(field.build().limit());
            return this;
        }

        public ProxyAddressInetFW.Builder source(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final String16FW.Builder field = source();
            field.set(buffer, offset, length);
            lastFieldSet = INDEX_SOURCE;
            limit(field.build().limit());
            return this;
        }

        /**
         * Positions the builder the same way as for source, but requires source to be the last
         * field written.
         */
        private String16FW.Builder destination()
        {
            assert lastFieldSet == INDEX_SOURCE;
            return destinationRW.wrap(buffer(), limit(), maxLimit());
        }

        public ProxyAddressInetFW.Builder destination(
            String value)
        {
            final String16FW.Builder field = this.destination();
            field.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_DESTINATION;
            limit(field.build().limit());
            return this;
        }

        public ProxyAddressInetFW.Builder destination(
            String16FW value)
        {
            final String16FW.Builder field = destination();
            field.set(value);
            lastFieldSet = INDEX_DESTINATION;
            limit(field.build().limit());
            return this;
        }

        public ProxyAddressInetFW.Builder destination(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final String16FW.Builder field = destination();
            field.set(buffer, offset, length);
            lastFieldSet = INDEX_DESTINATION;
            limit(field.build().limit());
            return this;
        }

        public ProxyAddressInetFW.Builder sourcePort(
            int value)
        {
            // The range checks run before the order assertion and before any write, so an
            // out-of-range value leaves the buffer and limit unchanged.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"sourcePort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"sourcePort\"", value));
            }

            assert lastFieldSet == INDEX_DESTINATION;

            final int newLimit = limit() + FIELD_SIZE_SOURCE_PORT;
            checkLimit(newLimit, maxLimit());
            // Values above 32767 still fit after the cast: 65535 is stored as the short -1 and
            // reads back as 65535 through the masking accessor.
            buffer().putShort(limit(), (short) (value & 0xFFFF));

            lastFieldSet = INDEX_SOURCE_PORT;

            limit(newLimit);

            return this;
        }

        public ProxyAddressInetFW.Builder destinationPort(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format("Value %d too low for field \"destinationPort\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format("Value %d too high for field \"destinationPort\"", value));
            }

            // The destination port must come directly after the source port.
            assert lastFieldSet == INDEX_SOURCE_PORT;

            final int newLimit = limit() + FIELD_SIZE_DESTINATION_PORT;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (value & 0xFFFF));

            lastFieldSet = INDEX_DESTINATION_PORT;

            limit(newLimit);

            return this;
        }

        @Override
        public ProxyAddressInetFW.Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resetting both the field index and the limit to offset restarts encoding at offset
            // and discards the ordering state from any earlier use.
            lastFieldSet = -1;

            limit(offset);

            return this;
        }

        @Override
        public ProxyAddressInetFW.Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);

            // Only the field index is reset here; this override does not set the limit itself.
            lastFieldSet = -1;

            return this;
        }

        @Override
        public ProxyAddressInetFW.Builder rewrap()
        {
            // Unlike wrap, this leaves lastFieldSet as it was, so field ordering continues from
            // the previous state.
            super.rewrap();

            return this;
        }

        @Override
        public ProxyAddressInetFW build()
        {
            // Requires the destination port, the last field, to be the one just written; resetting
            // the index afterwards lets the builder be reused after a fresh wrap.
            assert lastFieldSet == INDEX_DESTINATION_PORT;

            lastFieldSet = -1;

            return super.build();
        }
    }
}
