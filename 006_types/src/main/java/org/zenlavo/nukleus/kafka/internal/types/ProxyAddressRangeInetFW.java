/*
 * Reads and writes an address range held as a single text pattern in a String16FW, so the record
 * ends exactly where that string ends. The reader wraps the string at the record start. The
 * builder writes the pattern from a Java string encoded as UTF-8, from another String16FW, or from
 * raw bytes. build() requires the pattern to have been set.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import java.nio.charset.StandardCharsets;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class ProxyAddressRangeInetFW extends Flyweight
{
    public static final int FIELD_OFFSET_PATTERN = 0;

    /**
     * This string view is re-pointed on each wrap and returned directly by pattern().
     */
    private final String16FW patternRO = new String16FW();

    public String16FW pattern()
    {
        return patternRO;
    }

    @Override
    public ProxyAddressRangeInetFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The string is given the full maxLimit because its length is variable and comes from the
        // buffer, not from a fixed size.
        patternRO.wrap(buffer, offset + FIELD_OFFSET_PATTERN, maxLimit);

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public ProxyAddressRangeInetFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == patternRO.tryWrap(buffer, offset + FIELD_OFFSET_PATTERN, maxLimit))
        {
            return null;
        }

        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The pattern is the only field, so its end is the record's end.
        return patternRO.limit();
    }

    @Override
    public String toString()
    {
        // Prints the decoded text rather than the flyweight's own string form.
        return String.format("PROXY_ADDRESS_RANGE_INET [pattern=%s]", patternRO.asString());
    }

    public static final class Builder extends Flyweight.Builder<ProxyAddressRangeInetFW>
    {
        private static final int INDEX_PATTERN = 0;
        private static final int FIELD_COUNT = 1;

        private final String16FW.Builder patternRW = new String16FW.Builder();

        private int lastFieldSet = -1;

        public Builder()
        {
            super(new ProxyAddressRangeInetFW());
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            limit(offset);
            return this;
        }

        @Override
        public Builder wrap(
            ArrayFW.Builder<?, ?, ?> array)
        {
            super.wrap(array);
            lastFieldSet = -1;
            return this;
        }

        @Override
        public Builder rewrap()
        {
            super.rewrap();
            return this;
        }

        private String16FW.Builder pattern()
        {
            assert lastFieldSet == -1;
            // Unlike the fixed-size prefixes of the other range types, the pattern may extend up
            // to the builder's maxLimit.
            return patternRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder pattern(
            String value)
        {
            String16FW.Builder patternRW = pattern();
            // Encodes as UTF-8, so the byte count can exceed the character count; for example,
            // three characters including one two-byte character take 4 bytes before any framing
            // String16FW adds.
            patternRW.set(value, StandardCharsets.UTF_8);
            lastFieldSet = INDEX_PATTERN;
            // The built string's limit becomes the end of the record.
            limit(patternRW.build().limit());
            return this;
        }

        public Builder pattern(
            String16FW value)
        {
            String16FW.Builder patternRW = pattern();
            patternRW.set(value);
            lastFieldSet = INDEX_PATTERN;
            limit(patternRW.build().limit());
            return this;
        }

        public Builder pattern(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            String16FW.Builder patternRW = pattern();
            // Takes the given bytes as the pattern's content without re-encoding them.
            patternRW.set(buffer, offset, length);
            lastFieldSet = INDEX_PATTERN;
            limit(patternRW.build().limit());
            return this;
        }

        @Override
        public ProxyAddressRangeInetFW build()
        {
            // The pattern must have been written since the last wrap; no default is supplied, and
            // the order state is reset for reuse.
            assert lastFieldSet == INDEX_PATTERN;
            lastFieldSet = -1;
            return super.build();
        }
    }
}
