/*
 * Reads and writes the five-slot header list. wrap and tryWrap let AmqpListFW parse the list
 * framing, then step through the raw field bytes in slot order. Each present value gets its typed
 * flyweight wrapped and its bit recorded in bitmask, so the has/get pairs know which slots were
 * filled. A slot whose first byte is the missing-field marker takes exactly one byte and stays
 * unflagged. The Builder writes through an AmqpListFW.Builder at the same offset and, since the
 * encoding is positional, forces setters into ascending slot order, padding skipped slots with
 * marker bytes.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpHeaderFW extends ListFW
{
    /**
     * One bit per slot in bitmask, where bit n matches INDEX value n; for example MASK_TTL 0x04 is
     * bit 2 and INDEX_TTL is 2.
     */
    private static final long MASK_DURABLE = 0x01;

    private static final long MASK_PRIORITY = 0x02;

    private static final long MASK_TTL = 0x04;

    private static final long MASK_FIRST_ACQUIRER = 0x08;

    private static final long MASK_DELIVERY_COUNT = 0x10;

    /**
     * Per-slot readers reused across wraps; each is rewrapped only when its slot is present, so
     * only its MASK bit says whether it reflects the current buffer.
     */
    private AmqpBooleanFW durableRO = new AmqpBooleanFW();

    private AmqpUByteFW priorityRO = new AmqpUByteFW();

    private AmqpMillisecondsFW ttlRO = new AmqpMillisecondsFW();

    private AmqpBooleanFW firstAcquirerRO = new AmqpBooleanFW();

    private AmqpUIntFW deliveryCountRO = new AmqpUIntFW();

    /**
     * Parses the list framing; length, fieldCount, fields and limit all delegate to it, so it must
     * be wrapped before any of them is called.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Presence flags for the most recent wrap or tryWrap, rebuilt from zero each time.
     */
    private long bitmask;

    public int durable()
    {
        // Presence is checked only when assertions are enabled, so callers should test hasDurable
        // first; the same holds for every accessor below.
        assert (bitmask & MASK_DURABLE) != 0 : "Field \"durable\" is not set";
        return durableRO.get();
    }

    public boolean hasDurable()
    {
        return (bitmask & MASK_DURABLE) != 0;
    }

    public int priority()
    {
        assert (bitmask & MASK_PRIORITY) != 0 : "Field \"priority\" is not set";
        return priorityRO.get();
    }

    public boolean hasPriority()
    {
        return (bitmask & MASK_PRIORITY) != 0;
    }

    /**
     * The ttl slot is read through AmqpMillisecondsFW and handed back as a long.
     */
    public long ttl()
    {
        assert (bitmask & MASK_TTL) != 0 : "Field \"ttl\" is not set";
        return ttlRO.get();
    }

    public boolean hasTtl()
    {
        return (bitmask & MASK_TTL) != 0;
    }

    public int firstAcquirer()
    {
        assert (bitmask & MASK_FIRST_ACQUIRER) != 0 : "Field \"firstAcquirer\" is not set";
        return firstAcquirerRO.get();
    }

    public boolean hasFirstAcquirer()
    {
        return (bitmask & MASK_FIRST_ACQUIRER) != 0;
    }

    /**
     * The delivery count comes from AmqpUIntFW and is returned as a long.
     */
    public long deliveryCount()
    {
        assert (bitmask & MASK_DELIVERY_COUNT) != 0 : "Field \"deliveryCount\" is not set";
        return deliveryCountRO.get();
    }

    public boolean hasDeliveryCount()
    {
        return (bitmask & MASK_DELIVERY_COUNT) != 0;
    }

    @Override
    public int length()
    {
        return amqpListRO.get().length();
    }

    @Override
    public int fieldCount()
    {
        return amqpListRO.get().fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpHeaderFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap records buffer and offset; the list reader then parses the framing from
        // that same offset, and limit() below depends on it.
        super.wrap(buffer, offset, maxLimit);

        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();

        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();

        // Clearing here drops flags left over from an earlier wrap of this flyweight.
        bitmask = 0;

        // The first slot starts at index 0 of fieldsBuffer, so fieldLimit is a position within the
        // field bytes rather than within the outer buffer.
        final DirectBuffer fieldsBuffer = fields();

        int fieldLimit = 0;

        // Slots must be walked in order because each one starts where the previous one ended;
        // indices 5 and above match no case, so they are neither decoded nor stepped over.
        for (int field = 0; field < fieldCount; field++)
        {
            // Every slot needs at least one byte, either the marker or the start of a value,
            // before that byte is read.
            checkLimit(fieldLimit + MISSING_FIELD_BYTE_SIZE, limit);
            switch (field)
            {
            case INDEX_DURABLE:
                // A present slot is wrapped as its typed value and fieldLimit jumps to that
                // value's end; for example, if durable's encoding fills bytes 0 and 1, fieldLimit
                // becomes 2 and MASK_DURABLE is set.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.durableRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = durableRO.limit();
                    bitmask |= MASK_DURABLE;
                }
                else
                {
                    // An absent slot is only the marker byte, so the next slot starts one byte
                    // later.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // The remaining cases repeat the same present-or-marker step with their own reader and
            // mask.
            case INDEX_PRIORITY:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.priorityRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = priorityRO.limit();
                    bitmask |= MASK_PRIORITY;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_TTL:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.ttlRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = ttlRO.limit();
                    bitmask |= MASK_TTL;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_FIRST_ACQUIRER:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.firstAcquirerRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = firstAcquirerRO.limit();
                    bitmask |= MASK_FIRST_ACQUIRER;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DELIVERY_COUNT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    this.deliveryCountRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = deliveryCountRO.limit();
                    bitmask |= MASK_DELIVERY_COUNT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        // Rejects a field walk that ended beyond limit().
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpHeaderFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Same walk as wrap, but every bounds or decoding failure returns null instead of
        // throwing, so callers can probe a buffer that may not yet hold the whole header.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();

        int fieldLimit = 0;

        for (int field = 0; field < fieldCount; field++)
        {
            if (fieldLimit + MISSING_FIELD_BYTE_SIZE > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_DURABLE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // A slot whose typed value cannot be decoded within maxLimit fails the whole
                    // header.
                    if (durableRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = durableRO.limit();
                    bitmask |= MASK_DURABLE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_PRIORITY:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (priorityRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = priorityRO.limit();
                    bitmask |= MASK_PRIORITY;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_TTL:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (ttlRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = ttlRO.limit();
                    bitmask |= MASK_TTL;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_FIRST_ACQUIRER:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (firstAcquirerRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = firstAcquirerRO.limit();
                    bitmask |= MASK_FIRST_ACQUIRER;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DELIVERY_COUNT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (deliveryCountRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = deliveryCountRO.limit();
                    bitmask |= MASK_DELIVERY_COUNT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }
        if (fieldLimit > limit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // The header ends where the list framing ends, as measured by amqpListRO.
        return amqpListRO.limit();
    }

    /**
     * Writes the header list through amqpListRW, which owns the framing and the write position,
     * while this builder enforces slot order. Use wrap, then setters in ascending slot order, then
     * build.
     */
    public static final class Builder extends ListFW.Builder<AmqpHeaderFW>
    {
        private final AmqpBooleanFW.Builder durableRW = new AmqpBooleanFW.Builder();

        private final AmqpUByteFW.Builder priorityRW = new AmqpUByteFW.Builder();

        private final AmqpMillisecondsFW.Builder ttlRW = new AmqpMillisecondsFW.Builder();

        private final AmqpBooleanFW.Builder firstAcquirerRW = new AmqpBooleanFW.Builder();

        private final AmqpUIntFW.Builder deliveryCountRW = new AmqpUIntFW.Builder();

        /**
         * Highest slot index written so far, or -1 after wrap; setters assert they are above it
         * and back-fill any gap below them with marker bytes.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpHeaderFW());
        }

        public AmqpHeaderFW.Builder durable(
            int durable)
        {
            assert lastFieldSet < INDEX_DURABLE : "Field \"durable\" cannot be set out of order";
            // The visitor receives the write position (buffer, offset, max) and returns the
            // encoded size, which the list builder uses to advance.
            amqpListRW.field((b, o, m) -> durableRW.wrap(b, o, m).set(durable).build().sizeof());
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        public AmqpHeaderFW.Builder priority(
            int priority)
        {
            assert lastFieldSet < INDEX_PRIORITY : "Field \"priority\" cannot be set out of order";
            // Skipping durable still needs a placeholder in slot 0 so that priority lands in slot
            // 1.
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field((b, o, m) -> priorityRW.wrap(b, o, m).set(priority).build().sizeof());
            lastFieldSet = INDEX_PRIORITY;
            return this;
        }

        public AmqpHeaderFW.Builder ttl(
            long ttl)
        {
            assert lastFieldSet < INDEX_TTL : "Field \"ttl\" cannot be set out of order";
            // For example, ttl(1000) on a fresh builder calls defaultPriority, which first calls
            // defaultDurable; the list then holds marker, marker, ttl and lastFieldSet ends at 2.
            if (lastFieldSet < INDEX_PRIORITY)
            {
                defaultPriority();
            }
            amqpListRW.field((b, o, m) -> ttlRW.wrap(b, o, m).set(ttl).build().sizeof());
            lastFieldSet = INDEX_TTL;
            return this;
        }

        public AmqpHeaderFW.Builder firstAcquirer(
            int firstAcquirer)
        {
            assert lastFieldSet < INDEX_FIRST_ACQUIRER : "Field \"firstAcquirer\" cannot be set out of order";
            if (lastFieldSet < INDEX_TTL)
            {
                defaultTtl();
            }
            amqpListRW.field((b, o, m) -> firstAcquirerRW.wrap(b, o, m).set(firstAcquirer).build().sizeof());
            lastFieldSet = INDEX_FIRST_ACQUIRER;
            return this;
        }

        public AmqpHeaderFW.Builder deliveryCount(
            long deliveryCount)
        {
            assert lastFieldSet < INDEX_DELIVERY_COUNT : "Field \"deliveryCount\" cannot be set out of order";
            if (lastFieldSet < INDEX_FIRST_ACQUIRER)
            {
                defaultFirstAcquirer();
            }
            amqpListRW.field((b, o, m) -> deliveryCountRW.wrap(b, o, m).set(deliveryCount).build().sizeof());
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        /**
         * Each default method first fills any lower empty slots, recursively, and then writes one
         * marker byte for its own slot, so a single call closes every gap below it.
         */
        private AmqpHeaderFW.Builder defaultDurable()
        {
            amqpListRW.field(AmqpHeaderFW.Builder::missingField);
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        private AmqpHeaderFW.Builder defaultPriority()
        {
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field(AmqpHeaderFW.Builder::missingField);
            lastFieldSet = INDEX_PRIORITY;
            return this;
        }

        private AmqpHeaderFW.Builder defaultTtl()
        {
            if (lastFieldSet < INDEX_PRIORITY)
            {
                defaultPriority();
            }
            amqpListRW.field(AmqpHeaderFW.Builder::missingField);
            lastFieldSet = INDEX_TTL;
            return this;
        }

        private AmqpHeaderFW.Builder defaultFirstAcquirer()
        {
            if (lastFieldSet < INDEX_TTL)
            {
                defaultTtl();
            }
            amqpListRW.field(AmqpHeaderFW.Builder::missingField);
            lastFieldSet = INDEX_FIRST_ACQUIRER;
            return this;
        }

        /**
         * Encodes an absent slot as the single marker byte at o and reports its size; m is not
         * used, so no bound is checked here.
         */
        private static int missingField(MutableDirectBuffer b, int o, int m)
        {
            b.putByte(o, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field writes bypass slot tracking, so lastFieldSet is pinned to the last slot and
         * any named setter called afterwards trips its order assertion.
         */
        @Override
        public AmqpHeaderFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        @Override
        public AmqpHeaderFW.Builder fields(
            int count,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(count, visitor);
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        @Override
        public AmqpHeaderFW.Builder fields(
            int count,
            DirectBuffer buffer,
            int offset,
            int length)
        {
            amqpListRW.fields(count, buffer, offset, length);
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        @Override
        public AmqpHeaderFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resets slot tracking and points the list builder at the same region, so a reused
            // builder starts a fresh header at offset.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpHeaderFW build()
        {
            // The list builder finalises the framing; its limit becomes this builder's limit
            // before the base build produces the flyweight.
            this.limit(amqpListRW.build().limit());
            return super.build();
        }
    }

    @Override
    public String toString()
    {
        // Placeholders are appended only for present slots, but all six arguments are always
        // passed, and MessageFormat ignores null ones whose index never appears; with only ttl
        // set, the pattern is "AMQP_HEADER [bitmask={0}, ttl={3}]".
        Object durable = null;
        Object priority = null;
        Object ttl = null;
        Object firstAcquirer = null;
        Object deliveryCount = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_HEADER [bitmask={0}");

        if (hasDurable())
        {
            format.append(", durable={1}");
            durable = durable();
        }

        if (hasPriority())
        {
            format.append(", priority={2}");
            priority = priority();
        }

        if (hasTtl())
        {
            format.append(", ttl={3}");
            ttl = ttl();
        }

        if (hasFirstAcquirer())
        {
            format.append(", firstAcquirer={4}");
            firstAcquirer = firstAcquirer();
        }

        if (hasDeliveryCount())
        {
            format.append(", deliveryCount={5}");
            deliveryCount = deliveryCount();
        }

        format.append("]");

        return MessageFormat.format(format.toString(),
                String.format("0x%016X", this.bitmask),
                durable, priority, ttl, firstAcquirer, deliveryCount);
    }

    /**
     * Position of each slot in the list; the MASK constants use the bit of the same number.
     */
    private static final int INDEX_DURABLE = 0;

    private static final int INDEX_PRIORITY = 1;

    private static final int INDEX_TTL = 2;

    private static final int INDEX_FIRST_ACQUIRER = 3;

    private static final int INDEX_DELIVERY_COUNT = 4;

    /**
     * Byte that marks an absent slot, both when reading and when the builder fills a gap.
     */
    private static final byte MISSING_FIELD_BYTE = 64;

    /**
     * An absent slot always occupies exactly this one byte.
     */
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

}
