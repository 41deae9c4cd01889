/*
 * Reads and writes one TLS extension: a 2-byte big-endian type, a 2-byte big-endian data length,
 * then that many data bytes starting 4 bytes in. Reading derives the data bounds from the length
 * field, so the flyweight ends at the data's end. The Builder writes the type, reserves the length
 * with a zero placeholder, writes the data, then goes back and overwrites the placeholder with the
 * byte count actually written.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.tls.internal.types.ArrayFW;
import org.zenlavo.nukleus.tls.internal.types.Flyweight;
import org.zenlavo.nukleus.tls.internal.types.OctetsFW;

/**
 * TLS Extension header definition (TLS 1.0/1.1/1.2)
 *
 *     struct {
 *         ExtensionType extension_type;
 *         opaque extension_data<0..2^16-1>;
 *     } Extension;
 *
 */
public final class TlsExtensionFW
    extends Flyweight
{
    public static final int FIELD_OFFSET_TYPE = 0;

    private static final int FIELD_SIZE_TYPE = 2;

    public static final int FIELD_OFFSET_LENGTH = FIELD_OFFSET_TYPE + FIELD_SIZE_TYPE;

    private static final int FIELD_SIZE_LENGTH = 2;

    public static final int FIELD_OFFSET_DATA = FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;

    private final OctetsFW dataRO = new OctetsFW();

    /**
     * @return the type
     */
    public int type()
    {
        // Masking with 0xffff turns the signed short into an unsigned 0..65535 value; for bytes
        // 0xFF 0x01, getShort gives -255 and the mask gives 65281.
        return buffer().getShort(offset() + FIELD_OFFSET_TYPE, BIG_ENDIAN) & 0xffff;
    }

    /**
     * @return the data length
     */
    public int length()
    {
        return buffer().getShort(offset() + FIELD_OFFSET_LENGTH, BIG_ENDIAN) & 0xffff;
    }

    /**
     * @return the data
     */
    public OctetsFW data()
    {
        return dataRO;
    }

    @Override
    public TlsExtensionFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // Data is bounded by its own length field, not by maxLimit: offset 10 with length 3 gives
        // data from 14 to 17, and the checkLimit afterwards compares that end against maxLimit.
        final int dataOffset = offset + FIELD_OFFSET_DATA;
        dataRO.wrap(buffer, dataOffset, dataOffset + length());

        checkLimit(limit(), maxLimit);

        return this;
    }

    @Override
    public TlsExtensionFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The 4-byte header must fit before length() reads it, so a truncated header yields null
        // instead of a read past maxLimit.
        if (null == super.tryWrap(buffer, offset, maxLimit) || offset + FIELD_OFFSET_DATA > maxLimit)
        {
            return null;
        }

        final int dataOffset = offset + FIELD_OFFSET_DATA;
        final int dataLimit = dataOffset + length();
        // dataLimit is compared with maxLimit before wrapping, so a length field claiming more
        // bytes than remain returns null.
        if (dataLimit > maxLimit || null == dataRO.tryWrap(buffer, dataOffset, dataLimit))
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
        return dataRO.limit();
    }

    @Override
    public String toString()
    {
        return String.format("TLS_EXTENSION [type=%d, length=%d, data=%s]",
                             type(), length(), data());
    }

    public static final class Builder extends Flyweight.Builder<TlsExtensionFW>
    {
        private static final int INDEX_TYPE = 0;

        /**
         * Written as the placeholder length before the data size is known.
         */
        public static final int DEFAULT_LENGTH = 0;

        private static final int INDEX_DATA = 1;

        private static final int FIELD_COUNT = 2;

        private final OctetsFW.Builder dataRW = new OctetsFW.Builder();

        /**
         * Buffer position of the length field, recorded when the placeholder is written and used
         * to rewrite it later; -1 after wrap.
         */
        private int dynamicOffsetLength;
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new TlsExtensionFW());
        }

        public TlsExtensionFW.Builder type(
            int value)
        {
            // The 0..65535 range check runs before the order assert, so an out-of-range value
            // throws IllegalArgumentException whatever state the builder is in.
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format(
                    "Value %d too low for field \"type\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format(
                    "Value %d too high for field \"type\"", value));
            }

            assert lastFieldSet == -1;
            int newLimit = limit() + FIELD_SIZE_TYPE;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (value & 0xffff), BIG_ENDIAN);

            lastFieldSet = INDEX_TYPE;
            limit(newLimit);
            return this;
        }

        private TlsExtensionFW.Builder length(
            int value)
        {
            if (value < 0)
            {
                throw new IllegalArgumentException(String.format(
                    "Value %d too low for field \"length\"", value));
            }

            if (value > 65535)
            {
                throw new IllegalArgumentException(String.format(
                    "Value %d too high for field \"length\"", value));
            }

            // Writes at the current limit wherever that is, which lets the data setters rewind the
            // limit to dynamicOffsetLength to patch the placeholder; it does not change
            // lastFieldSet.
            int newLimit = limit() + FIELD_SIZE_LENGTH;
            checkLimit(newLimit, maxLimit());
            buffer().putShort(limit(), (short) (value & 0xffff), BIG_ENDIAN);
            dynamicOffsetLength = limit();
            limit(newLimit);
            return this;
        }

        private OctetsFW.Builder data()
        {
            // Writing the placeholder advances the limit past the length field, so the data
            // builder starts where the data belongs; the assert requires the type to have been
            // written.
            length(DEFAULT_LENGTH);
            assert lastFieldSet == INDEX_TYPE;
            return dataRW.wrap(buffer(), limit(), maxLimit());
        }

        public TlsExtensionFW.Builder data(
            OctetsFW value)
        {
            final OctetsFW.Builder dataRW = data();
            if (null == value)
            {
                throw new IllegalArgumentException(
                    "value cannot be null for field \"data\" that does not default to null");
            }
            dataRW.set(value);
            int newLimit = dataRW.build().limit();
            // Back-patch: size$ is the number of data bytes written; the limit is rewound to the
            // length field, the real length replaces the placeholder, and the limit jumps to the
            // data end. With the type at 100, data from 104 to 109 gives size$ 5, written at 102.
            // Data over 65535 bytes makes length throw here, after the data is already in the
            // buffer.
            final int size$ = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_DATA;
            return this;
        }

        public TlsExtensionFW.Builder data(
            Consumer<OctetsFW.Builder> mutator)
        {
            final OctetsFW.Builder dataRW = data();
            mutator.accept(dataRW);
            int newLimit = dataRW.build().limit();
            // Same back-patch, so the stored length matches whatever the mutator wrote.
            final int size$ = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_DATA;
            return this;
        }

        public TlsExtensionFW.Builder data(
            DirectBuffer buffer,
            int offset,
            int length)
        {
            final OctetsFW.Builder dataRW = data();
            dataRW.set(buffer, offset, length);
            int newLimit = dataRW.build().limit();
            final int size$ = newLimit - limit();
            limit(dynamicOffsetLength);
            length(size$);
            limit(newLimit);

            lastFieldSet = INDEX_DATA;
            return this;
        }

        @Override
        public TlsExtensionFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;
            limit(offset);

            return this;
        }

        @Override
        public TlsExtensionFW.Builder wrap(
            ArrayFW.Builder<? extends ArrayFW<TlsExtensionFW>, ? extends Flyweight.Builder<TlsExtensionFW>, TlsExtensionFW> array)
        {
            super.wrap(array);

            dynamicOffsetLength = -1;
            lastFieldSet = -1;

            return this;
        }

        @Override
        public TlsExtensionFW.Builder rewrap()
        {
            super.rewrap();

            return this;
        }

        @Override
        public TlsExtensionFW build()
        {
            // Unlike the ClientHello builder, nothing is defaulted: build requires data to be set,
            // which in turn requires the type.
            assert lastFieldSet == INDEX_DATA;
            lastFieldSet = -1;

            return super.build();
        }
    }
}
