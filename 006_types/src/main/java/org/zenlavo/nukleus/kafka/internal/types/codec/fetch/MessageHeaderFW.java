/*
 * Reads and writes a message header laid out as a varint key length, that many key bytes, a varint
 * value length and that many value bytes, with nothing between them. On read, wrap and tryWrap
 * place four child flyweights one after another, each starting at the previous one's limit, so the
 * header ends where the value bytes end. The nested Builder writes the same four fields in order
 * into a mutable buffer. It tracks the last field written and rejects key or value bytes whose
 * count differs from the length written just before them.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.kafka.internal.types.ArrayFW;
import org.zenlavo.nukleus.kafka.internal.types.Flyweight;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.Varint32FW;

/**
 * <pre>
 * MESSAGE_HEADER
 * +-------------------+
 * | KEY_LENGTH : VAR  |
 * +-------------------+
 * | KEY   : BYTE*     |
 * +-------------------+
 * | VALUE_LENGTH:VAR  |
 * +-------------------+
 * | VALUE : BYTE*     |
 * +-------------------+
 * </pre>
 */
public final class MessageHeaderFW extends Flyweight
{

    /**
     * All four offsets are zero because each field is placed relative to the end of the field
     * before it, not to the header start; wrap and tryWrap add them to those limits.
     */
    public static final int FIELD_OFFSET_KEY_LENGTH = 0;
    public static final int FIELD_OFFSET_KEY = 0;
    public static final int FIELD_OFFSET_VALUE_LENGTH = 0;
    public static final int FIELD_OFFSET_VALUE = 0;

    /**
     * Reusable child flyweights rewrapped on each wrap; key() and value() hand out these same
     * instances, so a view obtained earlier changes when this header is wrapped again.
     */
    private final Varint32FW keyLengthRO = new Varint32FW();
    private final OctetsFW keyRO = new OctetsFW();
    private final Varint32FW valueLengthRO = new Varint32FW();
    private final OctetsFW valueRO = new OctetsFW();

    /**
     * Decodes the leading varint; meaningful only after wrap or a successful tryWrap.
     */
    public int keyLength()
    {
        return keyLengthRO.value();
    }

    public OctetsFW key()
    {
        return keyRO;
    }

    public int valueLength()
    {
        return valueLengthRO.value();
    }

    public OctetsFW value()
    {
        return valueRO;
    }

    /**
     * Places each child in sequence: the key spans keyLength bytes after its varint, and the value
     * length varint starts where the key ends. For example, at offset 10 a one-byte varint holding
     * 3 ends at 11, the key spans 11 to 14, a one-byte value length holding 2 ends at 15, and the
     * value spans 15 to 17, which becomes limit(). The varints are wrapped against maxLimit, and
     * the whole header is then passed to checkLimit against maxLimit.
     */
    @Override
    public MessageHeaderFW wrap(
            final DirectBuffer buffer,
            final int offset,
            final int maxLimit)
    {

        super.wrap(buffer, offset, maxLimit);
        keyLengthRO.wrap(buffer, offset + FIELD_OFFSET_KEY_LENGTH, maxLimit);
        keyRO.wrap(buffer, keyLengthRO.limit() + FIELD_OFFSET_KEY, keyLengthRO.limit() + FIELD_OFFSET_KEY + this.keyLength());
        valueLengthRO.wrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LENGTH, maxLimit);
        valueRO.wrap(buffer, valueLengthRO.limit() + FIELD_OFFSET_VALUE,
                valueLengthRO.limit() + FIELD_OFFSET_VALUE + this.valueLength());

        checkLimit(limit(), maxLimit);

        return this;
    }

    /**
     * Places the fields the same way as wrap but returns null instead of throwing, so a header
     * that runs past maxLimit is reported as absent. The end computed from each declared length is
     * compared with maxLimit before those octets are wrapped.
     */
    @Override
    public MessageHeaderFW tryWrap(
            final DirectBuffer buffer,
            final int offset,
            final int maxLimit)
    {

        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        if (null == keyLengthRO.tryWrap(buffer, offset + FIELD_OFFSET_KEY_LENGTH, maxLimit))
        {
            return null;
        }
        // Key end is the end of the key length varint plus the declared length. With the varint
        // ending at 11 and a length of 3 this is 14, so a maxLimit of 13 returns null.
        int limit = keyLengthRO.limit() + FIELD_OFFSET_KEY + this.keyLength();
        if (limit > maxLimit)
        {
            return null;
        }
        if (null == keyRO.tryWrap(buffer, keyLengthRO.limit() + FIELD_OFFSET_KEY, limit))
        {
            return null;
        }
        if (null == valueLengthRO.tryWrap(buffer, keyRO.limit() + FIELD_OFFSET_VALUE_LENGTH, maxLimit))
        {
            return null;
        }
        limit = valueLengthRO.limit() + FIELD_OFFSET_VALUE + this.valueLength();
        if (limit > maxLimit)
        {
            return null;
        }
        if (null == valueRO.tryWrap(buffer, valueLengthRO.limit() + FIELD_OFFSET_VALUE, limit))
        {
            return null;
        }

        if (this.limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    /**
     * The header ends where the value bytes end, so this depends on the value child having been
     * wrapped.
     */
    @Override
    public int limit()
    {
        return valueRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("MESSAGE_HEADER [keyLength=%s, key=%s, valueLength=%s, value=%s]",
                keyLength(), key(), valueLength(), value());
    }

    /**
     * Writes the header forward from limit(), advancing it after each field. The asserts require
     * the order keyLength, key, valueLength, value.
     */
    public static final class Builder extends Flyweight.Builder<MessageHeaderFW>
    {
        private static final int INDEX_KEY_LENGTH = 0;
        private static final int DEFAULT_KEY_LENGTH = 0;
        private static final int INDEX_KEY = 1;
        private static final int INDEX_VALUE_LENGTH = 2;
        private static final int DEFAULT_VALUE_LENGTH = 0;
        private static final int INDEX_VALUE = 3;
        private static final int FIELD_COUNT = 4;

        /**
         * Length given to the most recent keyLength call; the key setters compare the bytes they
         * actually write against it.
         */
        private int dynamicValueKeyLength;
        private final Varint32FW.Builder keyLengthRW = new Varint32FW.Builder();
        private final OctetsFW.Builder keyRW = new OctetsFW.Builder();
        private int dynamicValueValueLength;
        private final Varint32FW.Builder valueLengthRW = new Varint32FW.Builder();
        private final OctetsFW.Builder valueRW = new OctetsFW.Builder();

        /**
         * Index of the last field written, or -1 when nothing has been written since the last wrap
         * or build.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new MessageHeaderFW());
        }

        public Builder keyLength(
            final int value)
        {
            assert lastFieldSet == -1;
            final Varint32FW.Builder builder = keyLengthRW.wrap(this.buffer(), this.limit(), maxLimit());
            builder.set(value);
            this.dynamicValueKeyLength = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_KEY_LENGTH;
            return this;
        }

        /**
         * Shared start for the key setters. If keyLength was not called, it first writes the
         * default length 0, so a key written without an explicit length must be empty. It returns
         * the octets builder wrapped at the current limit.
         */
        private OctetsFW.Builder key()
        {
            if (lastFieldSet < INDEX_KEY_LENGTH)
            {
                keyLength(DEFAULT_KEY_LENGTH);
            }
            assert lastFieldSet == INDEX_KEY_LENGTH;
            return keyRW.wrap(this.buffer(), this.limit(), maxLimit());
        }

        /**
         * key() runs before the null check, so the default length may already be in the buffer
         * when the IllegalArgumentException is thrown.
         */
        public Builder key(final OctetsFW value)
        {
            final OctetsFW.Builder builder = key();
            if (value == null)
            {
                throw new IllegalArgumentException(
                    String.format("value cannot be null for field \"%s\" that does not default to null", "key"));
            }
            builder.set(value);
            final int newLimit = builder.build().limit();
            // Bytes written are the new end minus the key start. For example, keyLength(3)
            // followed by a 4-byte key gives 4 != 3 and throws, leaving limit and lastFieldSet
            // unchanged.
            final int size = newLimit - limit();
            if (size != this.dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "key", this.dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(final Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder builder = key();
            mutator.accept(builder);
            final int newLimit = builder.build().limit();
            final int size = newLimit - limit();
            if (size != this.dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "key", this.dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        public Builder key(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder builder = key();
            builder.set(buffer, offset, length);
            final int newLimit = builder.build().limit();
            final int size = newLimit - limit();
            if (size != this.dynamicValueKeyLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "key", this.dynamicValueKeyLength, "keyLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_KEY;
            return this;
        }

        /**
         * Asserts that the key was written, either explicitly or through the default-length path
         * in key().
         */
        public Builder valueLength(
            final int value)
        {
            assert lastFieldSet == INDEX_KEY;
            final Varint32FW.Builder builder = valueLengthRW.wrap(this.buffer(), this.limit(), maxLimit());
            builder.set(value);
            this.dynamicValueValueLength = value;
            limit(builder.build().limit());
            lastFieldSet = INDEX_VALUE_LENGTH;
            return this;
        }

        /**
         * Writes the default value length 0 when valueLength was skipped. That call asserts the
         * key was set, so no value setter can run before the key.
         */
        private OctetsFW.Builder value()
        {
            if (lastFieldSet < INDEX_VALUE_LENGTH)
            {
                valueLength(DEFAULT_VALUE_LENGTH);
            }
            assert lastFieldSet == INDEX_VALUE_LENGTH;
            return valueRW.wrap(this.buffer(), this.limit(), maxLimit());
        }

        public Builder value(final OctetsFW value)
        {
            final OctetsFW.Builder builder = value();
            if (value == null)
            {
                throw new IllegalArgumentException(
                    String.format("value cannot be null for field \"%s\" that does not default to null", "value"));
            }
            builder.set(value);
            final int newLimit = builder.build().limit();
            final int size = newLimit - limit();
            if (size != this.dynamicValueValueLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "value", this.dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(final Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder builder = value();
            mutator.accept(builder);
            final int newLimit = builder.build().limit();
            final int size = newLimit - limit();
            if (size != this.dynamicValueValueLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "value", this.dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        public Builder value(
            final DirectBuffer buffer,
            final int offset,
            final int length)
        {
            final OctetsFW.Builder builder = value();
            builder.set(buffer, offset, length);
            final int newLimit = builder.build().limit();
            final int size = newLimit - limit();
            if (size != this.dynamicValueValueLength)
            {
                throw new IllegalStateException(String.format("%d bytes have been set for field \"%s\", "
                    + "does not match value %d set in %s", size, "value", this.dynamicValueValueLength, "valueLength"));
            }
            limit(newLimit);
            lastFieldSet = INDEX_VALUE;
            return this;
        }

        /**
         * Starts a fresh header at offset and clears the order state, so the next write must be
         * keyLength or a key setter.
         */
        @Override
        public Builder wrap(
            final MutableDirectBuffer buffer,
            final int offset,
            final int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            this.limit(offset);

            return this;
        }

        @Override
        public Builder wrap(
            final ArrayFW.Builder<?, ?, ?> array)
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

        /**
         * Asserts that the value was written, then resets lastFieldSet so a following keyLength
         * passes its assert.
         */
        @Override
        public MessageHeaderFW build()
        {
            assert lastFieldSet == INDEX_VALUE;
            lastFieldSet = -1;
            return super.build();
        }

    }
}
