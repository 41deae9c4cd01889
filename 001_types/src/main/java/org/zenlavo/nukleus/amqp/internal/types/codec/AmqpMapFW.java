/*
 * Reads and writes AMQP maps: a type code, a size and a count of one or four bytes each, then keys
 * and values in turn, decoded by caller-supplied key and value flyweights. tryWrap checks the
 * header against maxLimit, points a reusable buffer at the entries and walks every key and value
 * with tryWrap, accepting the map only if the number of items read equals the stored count;
 * forEach later walks the same buffer with wrap. The builder reserves a map32 header, appends
 * entries through the key and value builders or as raw bytes, and build writes the shortest header
 * that fits.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.ByteOrder.BIG_ENDIAN;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.MapFW;

/**
 * An AMQP map: map8 (0xc1, one-byte size and count) or map32 (0xd1, four-byte size and count),
 * then keys and values in turn. The count is that of keys and values together, which
 * fieldCount() gives; entries() is a buffer over the encoded keys and values alone.
 */
public class AmqpMapFW<K extends Flyweight, V extends Flyweight> extends MapFW<K, V>
{
    public static final AmqpType KIND_MAP8 = AmqpType.MAP1;
    public static final AmqpType KIND_MAP32 = AmqpType.MAP4;

    private final AmqpTypeFW amqpTypeRO = new AmqpTypeFW();

    /**
     * One key and one value flyweight are rewrapped for every entry, so forEach hands the consumer
     * the same two instances each time and their contents change on the next step.
     */
    private final K keyRO;
    private final V valueRO;

    private final DirectBuffer entriesRO = new UnsafeBuffer(0L, 0);

    public AmqpMapFW(
        K keyRO,
        V valueRO)
    {
        this.keyRO = keyRO;
        this.valueRO = valueRO;
    }

    public AmqpType kind()
    {
        return amqpTypeRO.get();
    }

    public MapFW<K, V> get()
    {
        return this;
    }

    @Override
    public int length()
    {
        return kind() == KIND_MAP8
            ? buffer().getByte(amqpTypeRO.limit()) & 0xff
            : buffer().getInt(amqpTypeRO.limit(), BIG_ENDIAN);
    }

    @Override
    public int fieldCount()
    {
        return kind() == KIND_MAP8
            ? buffer().getByte(amqpTypeRO.limit() + Byte.BYTES) & 0xff
            : buffer().getInt(amqpTypeRO.limit() + Integer.BYTES, BIG_ENDIAN);
    }

    @Override
    public DirectBuffer entries()
    {
        return entriesRO;
    }

    @Override
    public void forEach(
        BiConsumer<K, V> consumer)
    {
        // Offsets are relative to entriesRO, which starts at the first key; each step resumes at
        // the previous value's end.
        final int limit = entriesRO.capacity();
        for (int progress = 0; progress < limit; progress = valueRO.limit())
        {
            keyRO.wrap(entriesRO, progress, limit);
            valueRO.wrap(entriesRO, keyRO.limit(), limit);
            consumer.accept(keyRO, valueRO);
        }
    }

    @Override
    public int limit()
    {
        // The size counts the count field too, so the end is the size field's end plus the size.
        final int sizeOfLength = kind() == KIND_MAP8 ? Byte.BYTES : Integer.BYTES;
        return amqpTypeRO.limit() + sizeOfLength + length();
    }

    private int entriesOffset()
    {
        return amqpTypeRO.limit() + (kind() == KIND_MAP8 ? 2 * Byte.BYTES : 2 * Integer.BYTES);
    }

    @Override
    public AmqpMapFW<K, V> tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpTypeRO.tryWrap(buffer, offset, maxLimit) == null ||
            kind() != KIND_MAP8 && kind() != KIND_MAP32)
        {
            return null;
        }
        final int entriesOffset = entriesOffset();
        if (entriesOffset > maxLimit ||
            limit() > maxLimit ||
            limit() < entriesOffset)
        {
            return null;
        }
        final int length = limit() - entriesOffset;
        entriesRO.wrap(buffer, entriesOffset, length);
        int count = 0;
        // Each pass reads one key and one value and adds 2, matching AMQP's count of keys and
        // values together: a map8 with count 4 must hold exactly two pairs in its entries, or null
        // is returned.
        for (int progress = 0; progress < length; progress = valueRO.limit(), count += 2)
        {
            if (keyRO.tryWrap(entriesRO, progress, length) == null ||
                valueRO.tryWrap(entriesRO, keyRO.limit(), length) == null)
            {
                return null;
            }
        }
        return count == fieldCount() ? this : null;
    }

    @Override
    public AmqpMapFW<K, V> wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (tryWrap(buffer, offset, maxLimit) == null)
        {
            throw new IllegalArgumentException(String.format("no AMQP map at offset=%d before maxLimit=%d", offset, maxLimit));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return String.format("AMQP_MAP [kind=%s, length=%d, fieldCount=%d]", kind(), length(), fieldCount());
    }

    public static class Builder<K extends Flyweight, V extends Flyweight,
        KB extends Flyweight.Builder<K>, VB extends Flyweight.Builder<V>>
        extends MapFW.Builder<AmqpMapFW<K, V>, K, V, KB, VB>
    {
        private static final int MAP8_HEADER_SIZE = Byte.BYTES + 2 * Byte.BYTES;
        private static final int MAP32_HEADER_SIZE = Byte.BYTES + 2 * Integer.BYTES;

        private final KB keyRW;
        private final VB valueRW;

        private int fieldCount;

        public Builder(
            K keyRO,
            V valueRO,
            KB keyRW,
            VB valueRW)
        {
            this(new AmqpMapFW<>(keyRO, valueRO), keyRW, valueRW);
        }

        /**
         * Lets a subclass such as AmqpFieldsFW supply its own flyweight so build returns that
         * type.
         */
        protected Builder(
            AmqpMapFW<K, V> flyweight,
            KB keyRW,
            VB valueRW)
        {
            super(flyweight);
            this.keyRW = keyRW;
            this.valueRW = valueRW;
        }

        /**
         * Entries go after room for a map32 header; build moves them up when map8 fits.
         */
        @Override
        public Builder<K, V, KB, VB> wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            checkLimit(offset + MAP32_HEADER_SIZE, maxLimit);
            limit(offset + MAP32_HEADER_SIZE);
            fieldCount = 0;
            return this;
        }

        public Builder<K, V, KB, VB> entry(
            Consumer<KB> key,
            Consumer<VB> value)
        {
            // The key builder is wrapped at the current limit and the value builder at the key's
            // end, and after each consumer runs the limit moves to the end that builder's build
            // reports.
            keyRW.wrap(buffer(), limit(), maxLimit());
            key.accept(keyRW);
            limit(keyRW.build().limit());
            valueRW.wrap(buffer(), limit(), maxLimit());
            value.accept(valueRW);
            limit(valueRW.build().limit());
            fieldCount += 2;
            return this;
        }

        public Builder<K, V, KB, VB> entries(
            DirectBuffer buffer,
            int index,
            int length,
            int fieldCount)
        {
            // fieldCount here counts keys and values together, e.g. 4 for two copied pairs; the
            // bytes are not checked against it.
            final int newLimit = limit() + length;
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), buffer, index, length);
            limit(newLimit);
            this.fieldCount += fieldCount;
            return this;
        }

        @Override
        public AmqpMapFW<K, V> build()
        {
            final MutableDirectBuffer buffer = buffer();
            final int offset = offset();
            final int entriesOffset = offset + MAP32_HEADER_SIZE;
            final int length = limit() - entriesOffset;
            // There is no empty encoding here: with no entries, map8 is written with size 1 and
            // count 0, 3 bytes in all. Otherwise map8 is used when count and size each fit in one
            // byte, moving the entries down from offset + 9 to offset + 3; else the map32 header
            // is written in front of entries left in place.
            if (fieldCount <= 0xff && length + Byte.BYTES <= 0xff)
            {
                buffer.putBytes(offset + MAP8_HEADER_SIZE, buffer, entriesOffset, length);
                buffer.putByte(offset, (byte) KIND_MAP8.value());
                buffer.putByte(offset + 1, (byte) (length + Byte.BYTES));
                buffer.putByte(offset + 2, (byte) fieldCount);
                limit(offset + MAP8_HEADER_SIZE + length);
            }
            else
            {
                buffer.putByte(offset, (byte) KIND_MAP32.value());
                buffer.putInt(offset + 1, length + Integer.BYTES, BIG_ENDIAN);
                buffer.putInt(offset + 5, fieldCount, BIG_ENDIAN);
            }
            return super.build();
        }
    }
}
